package com.ixnemex.license;

/**
 * Checked exception for license problems.
 */
@SuppressWarnings("serial")
public class LicenseException extends Exception {
    /**
     * Checked, so every caller must catch it or declare it.
     */
    public LicenseException(String string) {
        super(string);
    }

    
}
