package com.ixnemex.license;

/**
 * Interface for certain item within license.
 * These can be reserved individually.
 */
public interface LicenseItem {
    public abstract int getQuantity();
    /**
     * Returns how many units were actually reserved, which may be fewer than requested.
     */
    public abstract int reserveQuantity(Licensee licensee, int quantity);
    public abstract int getReservedQuantity();
    public abstract int getReservedQuantity(Licensee licensee);
    public abstract int getRemainingQuantity();
    public abstract void consumeQuantity(int quantity) throws LicenseException;
    /**
     * Returns null when no item has the given id.
     */
    public abstract LicenseItem getItem(String id);
    public abstract String getId();
    
    /**
     * Report successful allocation of item for certain client.
     * 
     * @param client Licensee
     */
    void register(Licensee client);
    
    public boolean isValidVersion(String version);
}
