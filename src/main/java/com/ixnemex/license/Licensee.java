package com.ixnemex.license;

/**
 * Indicates that some activity has reserved a license. This activity is notified if 
 * its reservation changes during system execution, e.g. when a license expires.
 */
public interface Licensee {
    void reservationChanged(String itemId, int qty);
}
