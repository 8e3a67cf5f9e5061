/*
 * Combines several single licenses into one view, kept in expiry order with licenses that have no
 * end date first. A lookup by item id returns one composite over the matching item of each
 * license, in that order. Totals are summed across the parts, while consuming and reserving draw
 * from the parts in turn, so earlier licenses are used up first. The id map and the sorted set are
 * updated together by add and remove.
 */
package com.ixnemex.license;

import com.ixnemex.config.wiring.Autowired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Aggregates several licenses, ordered by expiry date (licenses without
 * expiry first). Quantity of items is summarized.
 */
public class AggregateLicense implements License, Autowired {
    /**
     * Composite over same-id items, one per license or sub-item, in the order they were added; its
     * only state is that list.
     */
    class AggregateLicenseItem implements LicenseItem {
        List<LicenseItem> items = new LinkedList<LicenseItem>(); 
        void addItem(LicenseItem item) {
            items.add(item);
        }
        public int size() {
            return items.size();
        }
        /**
         * Takes one unit at a time from the current part until that part throws, then moves to the
         * next part with what is still owed. Example: parts with 2 and 5 left, consuming 4 takes 2
         * from each. Units taken before a final shortfall stay consumed, and a zero or negative
         * quantity does nothing.
         */
        public void consumeQuantity(int quantity) throws LicenseException {
            for (LicenseItem item : items) {
                try {
                    while (quantity > 0) {
                        item.consumeQuantity(1);
                        quantity--;
                    }
                } catch (LicenseException e) {
                }
            }
            if (quantity > 0) {
                throw new LicenseException("Insufficient quantity left"); //$NON-NLS-1$
            }
        }
        public int getQuantity() {
            int result = 0;
            for (LicenseItem item : items) {
                result += item.getQuantity();
            }
            return result;
        }
        public int getRemainingQuantity() {
            int result = 0;
            for (LicenseItem item : items) {
                result += item.getRemainingQuantity();
            }
            return result;
        }
        public int getReservedQuantity() {
            int result = 0;
            for (LicenseItem item : items) {
                result += item.getReservedQuantity();
            }
            return result;
        }
        /**
         * Each part is asked only for the amount still missing, so asking 5 where the first part
         * grants 3 asks the second for 2. The sum may be less than requested.
         */
        public int reserveQuantity(Licensee licensee, int quantity) {
            int result = 0;
            for (LicenseItem item : items) {
                result += item.reserveQuantity(licensee, quantity - result);
                if (result >= quantity) {
                    break;
                }
            }
            return result;
        }
        /**
         * Repeats the lookup on every part and wraps the hits in a new composite, returning null
         * rather than an empty one.
         */
        public LicenseItem getItem(String id) {
            AggregateLicenseItem result = new AggregateLicenseItem();
            for (LicenseItem item : items) {
                if (item.getItem(id) != null) {
                    result.addItem(item.getItem(id));
                }
            }
            if (result.size() == 0) {
                return null;
            } else {
                return result;
            }
        }
        /**
         * The first part's id is reported; an empty composite reports null.
         */
        public String getId() {
            if (items.size() == 0) {
                return null;
            } else {
                return items.get(0).getId();
            }
        }
        public int getReservedQuantity(Licensee licensee) {
            int result = 0;
            for (LicenseItem item : items) {
                result += item.getReservedQuantity(licensee);
            }
            return result;
        }
        /**
         * The loop body returns at once, so the exception is reached only when there are no parts.
         */
        public void register(Licensee licensee) {
            // only the first item gets the registration
            for(LicenseItem item : items) {
                item.register(licensee);
                return;
            }
            throw new RuntimeException("Unable to register for license " + getId());
        }
        public boolean isValidVersion(String version) {
            for(LicenseItem item : items) {
                if(item.isValidVersion(version)) return true;
            }            
            return false;
        }
    }

    /**
     * Used by add to reject duplicate ids; it must hold the same licenses as the sorted set.
     */
    Map<String, SingleLicense> licenseIds = new HashMap<String, SingleLicense>();
    /**
     * Licenses without an expiry date come before dated ones, earlier dates come first, and ties
     * are ordered by id. Distinct ids never compare equal, so the set keeps every license.
     */
    SortedSet<SingleLicense> licenses = new TreeSet<SingleLicense>(new Comparator<SingleLicense>() {
        public int compare(SingleLicense o1, SingleLicense o2) {
            if (o1.getNotAfter() == null && o2.getNotAfter() == null) {
                return o1.getId().compareTo(o2.getId());
            }
            if (o1.getNotAfter() == null) {
                return -1;
            }
            if (o2.getNotAfter() == null) {
                return 1;
            }
            int dateCompare = o1.getNotAfter().compareTo(o2.getNotAfter());
            if (dateCompare == 0) {
                return o1.getId().compareTo(o2.getId());
            } else {
                return dateCompare;
            }
        }
    });

    /**
     * The duplicate check runs before either collection changes, so a rejected license leaves both
     * untouched.
     */
    void add(SingleLicense sl) throws LicenseException {
        if (licenseIds.containsKey(sl.getId())) {
            throw new LicenseException("Duplicate license id " + sl.getId()); //$NON-NLS-1$
        }
        licenseIds.put(sl.getId(), sl);
        licenses.add(sl);
    }
    
    /**
     * The sorted set finds the license through the comparator, so its id and expiry must match
     * those it had when added.
     */
    void remove(SingleLicense sl) {
        licenseIds.remove(sl.getId());
        licenses.remove(sl);
    }
    public int size() {
        return licenses.size();
    }

    /**
     * Results follow the set's expiry order, so the composite draws on non-expiring licenses
     * first. Returns null when no license has the item.
     */
    public LicenseItem getItem(String id) {
        AggregateLicenseItem result = new AggregateLicenseItem();
        for (License license : licenses) {
            if (license.getItem(id) != null) {
                result.addItem(license.getItem(id));
            }
        }
        if (result.size() == 0) {
            return null;
        } else {
            return result;
        }
    }

    public void release(Licensee licensee) {
        for (License license : licenses) {
            license.release(licensee);
        }
    }

    public Iterator<SingleLicense> licenses() {
        return licenses.iterator();
    }

}
