/*
 * Declares an empty public class with no members of its own.
 */
package com.dalneto.mmcomp.net.ftp;

public class FtpQuery 
{
}
