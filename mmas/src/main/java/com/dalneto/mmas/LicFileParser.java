/*
 * Contract for parsers that accept a licence file version and build a LicenceBundle.
 */
package com.dalneto.mmas;

import java.io.File;

public interface LicFileParser {
    public boolean canParse(String version);
    public LicenceBundle parse(File licFile);
}
