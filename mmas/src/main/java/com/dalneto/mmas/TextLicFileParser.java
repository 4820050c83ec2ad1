/*
 * Reads a version 1 licence file line by line into a LicenceBundle, splitting each line on white
 * space. Only "licence" and "invalid" lines with the exact number of arguments count, and a failed
 * read yields null, which LicenceManager skips.
 */
package com.dalneto.mmas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Parser for plain text licence files of version 1, one entry a line:
 * <pre>
 * version 1
 * licence &lt;unitId&gt; &lt;serial&gt; &lt;quantity&gt;
 * invalid &lt;serial&gt;
 * </pre>
 * Blank lines, lines starting with # and lines of any other form are skipped.
 */
public class TextLicFileParser implements LicFileParser {
    public static final String VERSION = "1";

    public boolean canParse(String version) {
        // A null version simply gives false.
        return VERSION.equals(version);
    }

    public LicenceBundle parse(File licFile) {
        LicenceBundle bundle = new LicenceBundle();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(licFile), "UTF-8"));
            String line;
            while((line = in.readLine()) != null) {
                StringTokenizer tokens = new StringTokenizer(line);
                if(!tokens.hasMoreTokens()) continue;
                String key = tokens.nextToken();
                // countTokens counts only the tokens after the key, so "licence u s 5" passes
                // while a line with a fourth argument is skipped.
                if(key.equals("licence") && tokens.countTokens() == 3) {
                    String unitId = tokens.nextToken();
                    String serial = tokens.nextToken();
                    int quantity = quantity(tokens.nextToken());
                    // A non-numeric quantity becomes 0 and, like a negative one, drops the
                    // licence.
                    if(quantity > 0) bundle.addLicence(unitId, serial, quantity);
                }
                else if(key.equals("invalid") && tokens.countTokens() == 1) {
                    bundle.addInvalidSerial(tokens.nextToken());
                }
            }
            // A file with no matching line still returns an empty bundle, not null.
            return bundle;
        }
        catch(IOException e) {
            e.printStackTrace();
            // Callers treat null as an unreadable file and add nothing from it.
            return null;
        }
        finally {
            try {
                // Closing happens on both the normal and the failing path, and a failure to close
                // is ignored.
                if(in != null) in.close();
            }
            catch(IOException e) {
            }
        }
    }

    private int quantity(String text) {
        try {
            return Integer.parseInt(text);
        }
        catch(NumberFormatException e) {
            return 0;
        }
    }
}
