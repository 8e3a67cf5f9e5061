package com.ixnemex.license;

import java.util.Date;

/**
 * Event that may change state of the license manager. 
 */
public interface LicenseEvent {
    
    //Method to perform actual event action. 
    abstract void action();
    //Time when this event should happen
    abstract Date getTime();
    //License this event concerns
    abstract SingleLicense getLicense();
    
}
