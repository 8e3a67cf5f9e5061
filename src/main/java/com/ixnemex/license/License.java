package com.ixnemex.license;

/**
 * License interface. Common to aggregate license and single license.
 */
public interface License {
    /**
     * Lookup item for certain id.
     * @param id lookup id.
     * @return license item.
     */
    public abstract LicenseItem getItem(String id);

    /**
     * Release all reserved items unconditionally.
     * @param licensee reservation key.
     */
    public abstract void release(Licensee licensee);

}
