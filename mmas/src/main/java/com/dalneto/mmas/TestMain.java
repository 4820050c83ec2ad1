/*
 * Prints to standard output what Encryption.encstr returns for two fixed strings.
 */
package com.dalneto.mmas;

import org.obsara.util.Encryption;

public class TestMain {

    public static void main(String[] args) {
        System.out.println(Encryption.encstr("0", "xx"));
     }
}
