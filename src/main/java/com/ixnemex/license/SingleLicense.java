/*
 * Parses a license given as properties text into a config tree and answers queries about its id,
 * validity dates, period and items. Items are wrapped config nodes addressed by dot-separated ids,
 * and the license caches them by the id asked for. Each item keeps its reservations in a map
 * shared by the whole license, keyed by item and then by licensee. Consumed quantities live in the
 * LicenseManager, so the remaining quantity of an item is its quantity minus what is reserved here
 * minus what the manager has recorded.
 */
package com.ixnemex.license;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.ConfigNodeUtil;
import com.ixnemex.config.io.PropertiesConfigNodeWriter;
import com.ixnemex.file.ReadAll;
import com.ixnemex.util.time.DateConverter;
import com.ixnemex.util.time.TimeSpan;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A <code>License</code> implementation which stores a single License read
 * from properties text.
 */
public class SingleLicense implements License {

    /**
     * Keyed by SingleLicenseItem, whose equals and hashCode use only the full id, so separately
     * created wrappers of one node share an entry; the inner map is created on the first
     * reserveQuantity call for that item.
     */
    Map<SingleLicenseItem, Map<Licensee, SingleLicenseItem.LicenseReservation>> reservations = new HashMap<SingleLicenseItem, Map<Licensee, SingleLicenseItem.LicenseReservation>>();
    /**
     * Keys are the exact ids passed to getItem; only successful lookups are stored.
     */
    Map<String, LicenseItem> items = new HashMap<String, LicenseItem>();
    ConfigNode config;

    public Date getNotAfter() {

        ConfigNode cn = config.get("license").get("notAfter");
        String notAfter = null;
        if (cn != null) {
            notAfter = cn.getString();
        }
        // A missing, empty or blank notAfter yields null.
        if (notAfter == null || notAfter.trim().length() == 0) {
            return null;
        } else {
            // A date-only value of at most ten characters with no colon gets " 23:59:59" appended,
            // so the whole final day is included.
            if ((notAfter.length() <= 10) && (notAfter.indexOf(':') < 0)) {
                notAfter += " 23:59:59";
            }
            Date result = DateConverter.toDate(notAfter);
            if (result == null) {
                // The method declares no checked exception, so LicenseItemSyntaxException reaches
                // callers unchecked.
                throw new LicenseItemSyntaxException(
                        "Malformed date in license " + getId() + ": "
                                + notAfter);
            }
            return result;
        }
    }

    public Date getNotBefore() {
        ConfigNode cn = config.get("license").get("notBefore");
        String notBefore = null;
        if (cn != null) {
            notBefore = cn.getString();
        }
        // Unlike notAfter, a whitespace-only value is not treated as empty and no time of day is
        // added; the text goes to DateConverter unchanged.
        if (notBefore == null || notBefore.equalsIgnoreCase("")) {
            return null;
        } else {

            Date result = DateConverter.toDate(notBefore);
            if (result == null) {
                throw new LicenseItemSyntaxException(
                        "Malformed date in license " + getId() + ": "
                                + notBefore);
            }
            return result;
        }
    }

    /**
     * Implementation of single license item, wrapping a config node.
     */
    public final class SingleLicenseItem implements LicenseItem {

        private ConfigNode config;

        /**
         * -1 means the quantity has not been read yet; getQuantity caches the parsed value here.
         */
        private int quantity = -1;

        protected SingleLicenseItem(ConfigNode cn) {
            this.config = cn;
        }

        public void consumeQuantity(int q) throws LicenseException {
            // Consumption is recorded by the manager against this license and item, not in this
            // object.
            manager.consumeQuantity(SingleLicense.this, this, q);
        }

        public int getQuantity() {
            if (quantity != -1) {
                return quantity;
            }
            // A missing quantity means unlimited, using Integer.MAX_VALUE as the marker that
            // getRemainingQuantity and reserveQuantity test.
            if (config.get("quantity") == null) {
                quantity = Integer.MAX_VALUE;
                return Integer.MAX_VALUE;
            }
            try {
                // If parsing fails the cache stays at -1, so every later call parses again and
                // throws again.
                quantity = config.get("quantity").getInt();
            } catch (NumberFormatException n) {
                throw new RuntimeException("quantity of " + getId() + " in "
                        + SingleLicense.this.getId() + " is not a number: "
                        + config.get("quantity"));
            }
            return quantity;
        }

        public int getRemainingQuantity() {
            if (getQuantity() == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            } else {
                // For example, quantity 10 with 3 reserved and 2 consumed leaves 5.
                return getQuantity()
                        - getReservedQuantity()
                        - manager.getConsumedQuantity(SingleLicense.this,
                                getId());
            }
        }

        public String getId() {
            // The full key serves as identity for equals, hashCode, the reservation map and
            // lookups in the license's item cache.
            return ConfigNodeUtil.getFullKey(config);
        }

        public LicenseItem getItem(String id) {
            // A child already cached by the license under "parentId.childId" is returned from
            // there; otherwise a new wrapper is built and not cached.
            if (items.containsKey(this.getId() + "." + id)) {
                return SingleLicense.this.getItem(this.getId() + "." + id);
            } else {
                ConfigNode sub = config.get(id);
                if (sub == null) {
                    return null;
                }
                return new SingleLicenseItem(sub);
            }
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof SingleLicenseItem)) {
                return false;
            }
            SingleLicenseItem other = (SingleLicenseItem) obj;
            return other.getId().equals(this.getId());
        }

        public int hashCode() {
            return getId().hashCode();
        }

        public int getReservedQuantity() {
            int result = 0;
            Map<Licensee, LicenseReservation> reservationMap = reservations
                    .get(this);
            if (reservationMap == null) {
                return 0;
            }
            Collection<LicenseReservation> rs = reservationMap.values();
            for (LicenseReservation licenseReservation : rs) {
                result += licenseReservation.getQuantity();
            }
            return result;
        }

        public int reserveQuantity(Licensee licensee, int q) {
            if (getQuantity() != Integer.MAX_VALUE) {
                // Limited items clamp the request: quantity 10 with 8 reserved turns a request of
                // 5 into 2; the granted amount is returned.
                if (q > getQuantity() - getReservedQuantity()) {
                    q = getQuantity() - getReservedQuantity();
                }
            }
            LicenseReservation reservation = null;
            // With no map for this item yet, reservations.get(this) is null and the chained get
            // throws, so the catch creates the map while reservation stays null.
            try {
                reservation = reservations.get(this).get(licensee);
            } catch (Exception e) {
                reservations.put(this, new HashMap<Licensee, LicenseReservation>());
            }
            if (reservation == null) {
                reservations.get(this).put(licensee,
                        reservation = new LicenseReservation(licensee, q));
            } else {
                // A second reservation by the same licensee adds to its earlier amount.
                reservation.setQuantity(reservation.getQuantity() + q);
            }
            return q;
        }

        public int getReservedQuantity(Licensee licensee) {
            Map<Licensee, LicenseReservation> reservationMap = reservations
                    .get(this);
            if (reservationMap == null) {
                return 0;
            }
            LicenseReservation reservation = reservationMap.get(licensee);
            if (reservation == null) {
                return 0;
            }
            return reservation.quantity;
        }

        public void register(Licensee licensee) {
            // A zero-quantity reservation makes the licensee appear in this item's map and in
            // getReservations without taking any quantity.
            reserveQuantity(licensee, 0);
        }

        public boolean isValidVersion(String version) {
            ConfigNode cn = config.get("version");
            if (cn == null || cn.getString().trim().length() == 0) {
                return true;
            } else {

                // Each dot-separated token of the configured version must equal, ignoring case,
                // the token at the same position of the given version; further tokens are ignored.
                // "2.1" accepts "2.1.5" but rejects "2" and "2.2".
                String lv = cn.getString().trim();
                StringTokenizer vtok = new StringTokenizer(version, ".");
                StringTokenizer tok = new StringTokenizer(lv, ".");
                while (tok.hasMoreTokens()) {
                    if (!vtok.hasMoreTokens()) {
                        return false;
                    }
                    if (!tok.nextToken().equalsIgnoreCase(vtok.nextToken())) {
                        return false;
                    }
                }
                return true;
            }
        }

        public String getValue() {
            return config.getString();
        }

        /**
         * Keeps track of the quantity of this item reserved by a Licensee.
         */
        public class LicenseReservation {

            /**
             * The -1 default is always overwritten by the constructor.
             */
            int quantity = -1;
            Licensee licensee;

            public LicenseReservation(Licensee licensee, int quantity) {
                this.licensee = licensee;
                this.quantity = quantity;
            }

            public int getQuantity() {
                return quantity;
            }

            public void setQuantity(int quantity) {
                this.quantity = quantity;
            }

            public Licensee getLicensee() {
                return licensee;
            }

            public LicenseItem getItem() {
                return SingleLicenseItem.this;
            }

            public String toString() {
                return "LicenseReservation: {" + licensee + " reserved "
                        + quantity + " of " + SingleLicenseItem.this.getId()
                        + " of " + SingleLicense.this.getId() + "}";
            }

        }

    }

    /**
     * The logger is named after LicenseManager, not this class.
     */
    private Logger log = Logger.getLogger(LicenseManager.class.getName());

    private LicenseManager manager;

    /**
     * @param manager the license manager tracking consumed quantities
     * @param l the license text in properties format
     */
    SingleLicense(LicenseManager manager, String l) throws LicenseException {
        try {
            this.manager = manager;
            // The properties text is fed through the writer, and the resulting tree is taken
            // before the try-with-resources block closes the writer.
            try (PropertiesConfigNodeWriter w = new PropertiesConfigNodeWriter()) {
                ReadAll.fromTo(new StringReader(l), w);
                this.config = w.getConfigNode();
            }
            // init runs after config is set because it reads license.id from it.
            init();
        } catch (IOException e) {
            // IOException is rethrown unchecked; LicenseException from init passes through as is.
            throw new RuntimeException(e);
        }
    }

    private void init() throws LicenseException {
        String id = getId();
        if (id == null || id.trim().length() == 0) {
            throw new LicenseException("Field 'license.id' missing.");
        }
    }

    /**
     * Returns the 'license.id' field of the license config.
     */
    public String getId() {
        return config.getMandatory("license").getMandatory("id").getString();
    }

    /**
     * Returns the item for a dot-separated id (e.g. "editors.octopus") and
     * caches it.
     */
    public LicenseItem getItem(String id) {
        if (this.items.containsKey(id)) {
            return this.items.get(id);
        } else {
            LicenseItem result = null;
            // The first segment is looked up in the root config and the rest go through the item's
            // own getItem; for "editors.octopus", node "editors" is wrapped, then asked for
            // "octopus". Only the full id is cached, and a null result is not cached, so a failing
            // id is walked again on each call.
            for (String sub : id.split("\\.")) {
                if (result == null) {
                    ConfigNode cn = this.config.get(sub);
                    if (cn == null) {
                        return null;
                    }
                    result = new SingleLicenseItem(cn);
                } else {
                    result = result.getItem(sub);
                    if (result == null) {
                        return null;
                    }
                }
            }
            this.items.put(id, result);
            return result;
        }
    }

    public List<SingleLicenseItem.LicenseReservation> getReservations() {
        // A new list is built on each call, holding every reservation of every item in HashMap
        // order.
        List<SingleLicenseItem.LicenseReservation> result = new LinkedList<SingleLicenseItem.LicenseReservation>();
        Collection<Map<Licensee, SingleLicenseItem.LicenseReservation>> perlicense = this.reservations
                .values();
        for (Map<Licensee, SingleLicenseItem.LicenseReservation> map : perlicense) {
            result.addAll(map.values());
        }
        return result;
    }

    /**
     * Remove any quantity, reserved for any consumer.
     * 
     * @param licensee
     */
    public void release(Licensee licensee) {
        Collection<Map<Licensee, SingleLicenseItem.LicenseReservation>> rs = this.reservations
                .values();
        // The licensee is removed from each item's map; the emptied maps stay in place.
        for (Map<Licensee, SingleLicenseItem.LicenseReservation> reservationMap : rs) {
            reservationMap.remove(licensee);
        }
    }

    public TimeSpan getPeriod() {

        // A license without a period yields null.
        if (config.getMandatory("license").get("period") == null) {
            return null;
        }
        try {
            return new TimeSpan(config.getMandatory("license").get("period")
                    .getString());
        } catch (NoSuchElementException e) {
            // NoSuchElementException returns null silently, while a ParseException is logged as a
            // warning with the raw text before returning null.
            return null;
        } catch (ParseException e) {
            this.log.log(Level.WARNING,
                    "License period \"{0}\" does not parse.", new Object[]{config
                            .getMandatory("license").get("period").getString()});
            return null;
        }

    }
}
