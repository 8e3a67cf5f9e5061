package com.ixnemex.license;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements a warning for a user. This class logs a warning and 
 * takes no other action. It encapsulates the license whose expiration date is 
 * approaching. 
 */
public class LicenseWarningEvent implements LicenseEvent {
    SingleLicense license;
    Logger log = Logger.getLogger(LicenseManager.class.getName());
    private Date time;

    /**
     * Make a new license warning
     * @param license 
     * @param time 
     */
    public LicenseWarningEvent(SingleLicense license, Date time) {
        super();
        this.license = license;
        this.time = time;
    }

    /**
     * Warn that a license will expire at a particular date.
     */
    public void action() {
        log.log(Level.WARNING, "License {0,bean,id} will expire at {0,bean,notAfter}", new Object[] { license });
    }

    public SingleLicense getLicense() {
        return license;
    }

    public Date getTime() {
        return time;
    }
    
    public String toString() {
        return "Warning: License " + license.getId() + " expires at " + license.getNotAfter() + " (warn at " + time + ")";
    }
}
