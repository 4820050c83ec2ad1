/*
 * Checks whether a serial has the expected shape. It must have four non-empty '-'-separated items
 * and an empty fifth item. Each of the four items, once decrypted with fixed key arguments, must
 * start with "b", "i", "u" and "d" respectively. isValid is the only non-private entry point.
 */
package com.dalneto.mmas;

import org.obsara.util.Encryption;
import org.obsara.util.StringParser;

public class Utils {

    protected static boolean isValid(String test) {
        return checkSerial(test);
    }

    // --------------------- helpers ----------------------

    private static boolean checkSerial(String serial) {
        // The four numbers are passed unchanged to Encryption.decrypt for every item.
        return checkFormat(serial, 10, 52748, 11781, 138);
    }

    private static boolean checkFormat(String serial, int fk1, int fk2, int fk3, int fk4) {
        StringParser parser = new StringParser(serial, '-');

        String b = parser.nextItem();
        String i = parser.nextItem();
        String u = parser.nextItem();
        String d = parser.nextItem();
        String e = parser.nextItem();

        // Any empty item among the first four, or a non-empty fifth item, rejects the serial
        // before anything is decrypted.
        if(b.length() == 0) return false;
        if(i.length() == 0) return false;
        if(u.length() == 0) return false;
        if(d.length() == 0) return false;
        if(e.length() != 0) return false;

        b = Encryption.decrypt(b, fk1, fk2, fk3, fk4);
        i = Encryption.decrypt(i, fk1, fk2, fk3, fk4);
        u = Encryption.decrypt(u, fk1, fk2, fk3, fk4);
        d = Encryption.decrypt(d, fk1, fk2, fk3, fk4);

        // The prefixes are tested in order, and the first mismatch returns false.
        if(!b.startsWith("b")) return false;
        if(!i.startsWith("i")) return false;
        if(!u.startsWith("u")) return false;
        if(!d.startsWith("d")) return false;
        return true;
    }
}
