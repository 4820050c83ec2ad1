/*
 * Empty abstract subclass exposing org.obsara.log.Logger under the util package.
 */
package org.obsara.util;

public abstract class Logger extends org.obsara.log.Logger
{
}
