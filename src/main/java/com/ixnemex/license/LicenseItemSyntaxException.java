/*
 * Unchecked license exception, so unlike LicenseException callers need not declare it.
 */
package com.ixnemex.license;

public class LicenseItemSyntaxException extends RuntimeException {

    public LicenseItemSyntaxException() {
        super();
    }

    public LicenseItemSyntaxException(String message) {
        super(message);
    }

    
}
