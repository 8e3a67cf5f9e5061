/*
 * Event that, when run, logs a warning with the license's id and end date and removes that license
 * from the manager it was built with. Its time is stored as given rather than read from the
 * license.
 */
package com.ixnemex.license;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * LicenseEvent implementation for
 * License expiration. Removes license from License Manager
*/
public class LicenseExpirationEvent implements LicenseEvent {


    LicenseManager manager;
    SingleLicense license;
    /**
     * Logs under the manager's class name rather than this class's.
     */
    Logger log = Logger.getLogger(LicenseManager.class.getName());
    private Date time;
    public LicenseExpirationEvent(LicenseManager manager, SingleLicense license, Date time) {
        super();
        this.manager = manager;
        this.license = license;
        this.time = time;
    }

    public void action() {
        log.log(Level.WARNING, "License {0,bean,id} expired at {0,bean,notAfter}", new Object[]{license});
        // The warning is logged before removal.
        manager.remove(license);

    }

    public SingleLicense getLicense() {
        return license;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Expiration: License " + license.getId() + " expires at " + license.getNotAfter();
    }

    
}
