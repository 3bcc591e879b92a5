/*
 * STAND-IN for the maker's licence library (com.galrotix.xl.util.LicenseUtil), which is not
 * available here. It holds no key and reads no licence file: every request for a licence
 * parameter is refused, so whatever a licence governs stops at its check.
 */
package com.galrotix.xl.util;

public class LicenseUtil {

    /**
     * Always refuses: there is no licence here.
     */
    public String getLicensePara(String para, String licenseFile) throws Exception {
        throw new Exception("licence refused: no valid licence for " + para + " (" + licenseFile + ")");
    }
}
