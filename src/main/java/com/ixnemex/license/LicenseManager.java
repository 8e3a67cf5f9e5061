package com.ixnemex.license;

import com.ixnemex.config.wiring.Autowired;
import com.ixnemex.file.ReadAll;
import com.ixnemex.file.filter.SuffixFilter;
import com.ixnemex.security.pkcs7.SignerInfo;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.x509.Attributes;
import com.ixnemex.service.ServiceRunnable;
import com.ixnemex.service.ServiceThread;
import com.ixnemex.util.clock.Clock;
import com.ixnemex.util.clock.RealTimeClock;
import com.ixnemex.util.time.AnchoredTimeSpan;
import com.ixnemex.util.time.TimeSpan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;

/**
 * Represents a collection of licenses.
 * The init method opens the license files and sets up the license infrastructure.
 * Other methods provide reservation and consumption services and information on the
 * various pieces of the overall license.
 */
public class LicenseManager implements Autowired {
    private final class PeriodicLicenseResetEvent implements LicenseEvent {
        Date time;
        SingleLicense l;

        public PeriodicLicenseResetEvent(Date t, SingleLicense sl) {
            time = t;
            l = sl;
        }

        public Date getTime() {
            return time;
        }

        public SingleLicense getLicense() {
            return l;
        }

        public void action() {
            // archive the consumption.
            archiveConsumption(l, time);

            // advance our start time to the next instance of the license period and reschedule this same event.
            time = next(time, l.getPeriod());
            events.add(this);
        }
    }

    /**
     * This class represents a low water mark level.
     *
     * A watermark-level is a percentage value and a logger level value. A warning is logged
     * when the remaining quantity falls below that percentage of the total quantity.
     */
    public static class LowWaterMarkLevel {
        int percentage;
        Level level = Level.WARNING;

        /**
         * Initialize the object. 
         * @param percentage 
         * @param level 
         */
        public LowWaterMarkLevel(int percentage, Level level) {
            this.percentage = percentage;
            this.level = level;
        }

        /**
         * Empty constructor to allow us to simplify configuration of this class
         */
        public LowWaterMarkLevel() {
        }

        /**
         * Get the percentage of the length below which we should issue logs
         */
        public int getPercentage() {
            return percentage;
        }

        /**
         * The logger level to use
         */
        public Level getLevel() {
            return level;
        }

        /**
         * Set the logger level
         *
         * @param level the logger level
         */
        public void setLevel(Level level) {
            this.level = level;
        }

        /**
         * Set the percentage
         *
         * @param percentage the percentage level
         */
        public void setPercentage(int percentage) {
            this.percentage = percentage;
        }
    }

    /**
     * This class implements a background thread that monitors the 
     * system timeline for license events that 
     * need to be handled at particular points in time.
     */
    public class LicenseEventScheduler extends ServiceRunnable {
        public void run() {
            while (true) {
                try {
                    while (true) {
                        if (myRunningState == 2) {
                            goToSleep();
                        }

                        if (myRunningState == 0) {
                            return;
                        }

                        handleFirstEvent();

                        // we wait at most 2 seconds, whether or not we have anything in our event queue,
                        // so that the event queue is still checked regularly.
                        if (events.size() > 0) {
                            LicenseEvent licEvent = (LicenseEvent)events.first();
                            Thread.sleep(Math.min(2 * 1000, Math.max(0, new AnchoredTimeSpan(
                                    new Date(clock.getTime()), licEvent.getTime()).toMillis())));
                            continue;
                        } else {
                            Thread.sleep(2 * 1000);
                        }
                    }
                } catch (InterruptedException e) {
                    System.out.println(e);
                }
            }
        }

        public void setRunningState(int state) {
            myRunningState = state;

            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Checks the first event in the event queue, and if its time is before the current time,
     * then removes it and runs it. 
     */
    void handleFirstEvent() {
        synchronized (events) {
            if (events.size() > 0) {
                LicenseEvent e = (LicenseEvent)events.first();
                Date d = e.getTime();

                if ((d != null && e.getTime().before(new Date(clock.getTime())))) {
                    events.remove(e);

                    e.action();
                }
            }
        }
    }

    private static final String[] theRequiredAttrs = {
            "1.2.752.36.2.6.2",
            "1.2.752.36.2.6.3"
        };

    /**
     * The special sentinel value representing infinity.
     */
    public final static int INFINITY = Integer.MAX_VALUE;

    Logger log = Logger.getLogger(this.getClass().getName());

    // the directory where we find our license files.
    File directory;

    List<TimeSpan> warnings = new LinkedList<TimeSpan>();
    List<LowWaterMarkLevel> lowWatermarkLevels = new LinkedList<LowWaterMarkLevel>();
    Clock clock = new RealTimeClock();
    String customerId;
    AggregateLicense license;
    private Object emobj;
    private boolean drop;
    private final SortedSet<LicenseEvent> events = new TreeSet<LicenseEvent>(new Comparator<LicenseEvent>() {
            public int compare(LicenseEvent o1, LicenseEvent o2) {
                // we assume the date exists at this stage, anything else is an error

                return ((LicenseEvent)o1).getTime().compareTo(((LicenseEvent)o2).getTime());
            }
        });

    private ServiceThread eventSchedulerThread;

    private String jdbcDriver = "org.apache.derby.jdbc.EmbeddedDriver";

    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    private String jdbcUrl = "jdbc:derby:licdb;create=true";

/**
     * Initializes a license manager. 
     */
    public LicenseManager() {
        addLowWatermarkLevel(new LowWaterMarkLevel(10, Level.WARNING));
    }

    private boolean persistenceInitialized = false;

    /**
     * Convenience method for allowing easier unit testing.
     * @param drop whether database tables should be dropped and recreated
     */
    LicenseManager(boolean drop) {
        this.drop = drop;
    }

    /**
     * @return The customer ID of the customer for which these licenses are bought.
     */
    public String getCustomerId() {
        return customerId;
    }

    /**
     * @return The directory where the license manager looks for files.
     */
    public File getDirectory() {
        return directory.getAbsoluteFile();
    }

    /**
     * Set the directory where the license manager will look for file. During the init() method,
     * all files that end in '.license' will be opened and parsed.
     *
     * @param directory Where to look for files.
     */
    public void setDirectory(File directory) {
        this.directory = directory;
    }

    /**
     * Adds a warning interval. Licenses with a notAfter property set will have events added to emit
     * warnings at the appropriate time...
     *
     * @param advance
     */
    public void addWarning(TimeSpan advance) {
        warnings.add(advance);
    }

    /**
     * Adds a level at which to warn users about being low on license availability.
     *
     * @param level The level at which to warn users.
     */
    public void addLowWatermarkLevel(LowWaterMarkLevel level) {
        lowWatermarkLevels.add(level);
    }

    /**
     * Initializes the license and checks for any files that need to be read.
     */

    public void init() {
        File[] files = getDirectory().listFiles(new SuffixFilter(new String[] {"license"}));

        if (files == null || files.length == 0) {
            log.log(Level.SEVERE, "No license files were found in directory {0}.",
                new Object[] {directory.getAbsolutePath()});
            throw new RuntimeException("License directory contains no .license files: " +
                directory.getAbsolutePath());
        }

        license = new AggregateLicense();

        for (File file : files) {
            try {
                SignatureVerifyingReader r = new SignatureVerifyingReader(new FileReader(file), new PropertiesC14nr());

                String licenseText = ReadAll.fromReader(r);
                boolean productionKey = validateLicense(r);

                if (!productionKey) {
                    log.log(Level.SEVERE,
                        "WARNING: LICENSE FILE {0} WAS NOT SIGNED BY THE PROPER PRODUCTION KEY. THIS LICENSE MAY ONLY BE USED FOR EXAMPLECORP INTERNAL DEVELOPMENT PURPOSES.",
                        new Object[] {file});
                }

                SingleLicense sl = new SingleLicense(this, licenseText);

                if ((sl.getNotBefore() != null) && sl.getNotBefore().getTime() > clock.getTime()) {
                    log.log(Level.WARNING,
                        "License {1,bean,id} in file {0} not valid until {1,bean,notBefore}. Skipping.",
                        new Object[] {file, sl});
                    continue;
                } else {
                    if ((sl.getNotAfter() != null) && (sl.getNotAfter().getTime() < clock.getTime())) {
                        log.log(Level.WARNING,
                            "License {1,bean,id} in file {0} expired at {1,bean,notAfter}. Skipping.",
                            new Object[] {file, sl});
                        continue;
                    } else {
                        log.log(Level.INFO, "License {1,bean,id} in file {0} validated.", new Object[] {file, sl});
                    }
                }

                if (sl.getNotAfter() != null) {
                    // we have a license expiration date: schedule warnings ahead of it
                    // and an expiration event at that date.

                    addWarnings(sl);
                    events.add(new LicenseExpirationEvent(this, sl, sl.getNotAfter()));
                }

                // Checks that the file is being issued to the same customer as any previously-read files.
                SingleLicense.SingleLicenseItem customer = (SingleLicense.SingleLicenseItem)sl.getItem(
                        "license.customer");
                String cid;

                if (customer == null) {
                    cid = "unknown-customer";
                } else {
                    cid = ((SingleLicense.SingleLicenseItem)customer).getValue().trim();
                }

                if (customerId == null) {
                    customerId = cid;
                }

                if (!customerId.equals(cid)) {
                    log.log(Level.SEVERE, "License file {0} issued to {1}. All license files must be issued to the same customer.",
                        new Object[] {file, cid});
                    throw new LicenseException("License file " + file + " issued to " + cid +
                        ". All license files must be issued to the same customer.");
                } else {
                    log.log(Level.FINE, "License file {0} issued to {1}.", new Object[] {file, cid});
                }

                license.add(sl);

                Date t = sl.getNotBefore();

                if (t == null && sl.getPeriod() != null) {
                    log.log(Level.WARNING, "License file {0} has a period but no start date. Period will be ignored.",
                        file);
                } else {
                    if (sl.getPeriod() != null) {
                        // advance t to the next TimeSpan occurance.
                        t = next(t, sl.getPeriod());
                        events.add(new PeriodicLicenseResetEvent(t, sl));
                    }
                }
            } catch (FileNotFoundException e) {
                log.log(Level.SEVERE, "The directory {0} does not exist.", new Object[] {directory});
                throw new RuntimeException("Directory for license files does not exist: " + directory);
            } catch (SignatureException e) {
                log.log(Level.SEVERE, "Incorrect signature on the license file {0}. File is ignored.",
                    new Object[] {file, e.getMessage()});
            } catch (IOException e) {
                log.log(Level.SEVERE, "Unable to read license file {0}. File is ignored.",
                    new Object[] {file, e.getMessage()});
            } catch (LicenseException e) {
                log.log(Level.SEVERE, "License file {0} has incorrect syntax or contents: {1}. File is ignored.",
                    new Object[] {file, e.getMessage()});
            }
        }

        if (license.size() == 0) {
            throw new RuntimeException("No valid license found.");
        }
        eventSchedulerThread = new ServiceThread(new LicenseEventScheduler(), "License Event Scheduler");
        eventSchedulerThread.setPriority(Thread.MIN_PRIORITY);
        eventSchedulerThread.start();
    }

    /**
     * Advances t by whole periods until it is no longer before the current time.
     */
    public Date next(Date t, TimeSpan period) {
        Date now = new Date(clock.getTime());

        for (; t.before(now); t = new AnchoredTimeSpan(t, period).getEnd()) {
        }

        return t;
    }


    /**
     * Creates the entity manager once. Call this method from any method that
     * requires an entitymanager. 
     */
    public void initPersistence() {
        if (persistenceInitialized) {
            return;
        }

        Map<String, Object> props = new HashMap<String, Object>();
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("license", props);

        props.put("javax.persistence.provider", "org.eclipse.persistence.jpa.PersistenceProvider");
        props.put("javax.persistence.jdbc.driver", jdbcDriver);
        props.put("javax.persistence.jdbc.url", jdbcUrl);

        if (drop) {
            props.put("eclipselink.ddl-generation", "drop-and-create-tables");
        } else {
            props.put("eclipselink.ddl-generation", "create-tables");
        }

        props.put("eclipselink.ddl-generation.output-mode", "database");

        try {
            props.put("eclipselink.application-location", File.createTempFile("kaka", null).getParent());
        } catch (IOException e) {
            e.printStackTrace();
        }

        props.put("eclipselink.logging.level", "SEVERE");
        props.put("eclipselink.logging.logger", "JavaLogger");
        props.put("eclipselink.logging.exceptions", "false");

        emobj = emf.createEntityManager(props);
        persistenceInitialized = true;
    }

    private void addWarnings(SingleLicense sl) {
        for (TimeSpan warning : warnings) {
            events.add(new LicenseWarningEvent(sl, new AnchoredTimeSpan(warning, sl.getNotAfter()).getStart()));
        }
    }

    private boolean validateLicense(SignatureVerifyingReader r) throws SignatureException {
        boolean prodKeyUsed = true;

        LicenseKeys.addLicenseSigners(r.getSignedData());
        r.verifySignature();

        for (SignerInfo signerInfo : r.getSignedData().getSignerInfos()) {
            X509Certificate cert = r.getSignedData().getCertificates().findCertificate(signerInfo.getIssuerAndSerialNumber());
            prodKeyUsed = prodKeyUsed && LicenseKeys.isProductionKey(cert.getPublicKey());

            Attributes attr = signerInfo.getSignedAttributes();
            boolean attrsExist = true;

            for (int j = 0; j < theRequiredAttrs.length; j++)
                attrsExist = attrsExist &&
                    (attr.findAttribute(new AsnObjectIdentifier(theRequiredAttrs[j])) != null);

            if (!attrsExist)
                throw new SignatureException("not a properly signed license");
        }

        return prodKeyUsed;
    }

    /**
     * Get the license item associated with a given ID from the aggregate of all
     * licenses held by the manager.
     *
     * @param id The ID corresponding to the item in the SingleLicense class.
     * @return A LicenseItem, possibly representing the total license state across all licenses.
     */
    public LicenseItem getLicenseItem(String id) {
        return license.getItem(id);
    }

    /**
     * Release a licensee's reservation across all the license items.
     *
     * @param licensee The licensee holding the reservation. Will attempt to release existing reservations on
     * all items.
     */
    public void releaseLicensee(Licensee licensee) {
        license.release(licensee);
    }

    /**
     * Reserves some quantity of a license item.
     *
     * @param id The LicenseItem to reserve.
     * @param licensee Who is reserving the quantity.
     * @param quantity How much to reserve.
     *
     * @return How much was reserved.
     */
    @Deprecated
    public int reserveQuantity(String id, Licensee licensee, int quantity)
        throws LicenseException {
        return getLicenseItem(id).reserveQuantity(licensee, quantity);
    }

    protected int getConsumedQuantity(SingleLicense license, String id) {
        Consumption c = getConsumption(license, id);

        return c.getCount();
    }

    /**
     * Return the consumption record for an item in a license, creating a new one if none exists.
     * @param license 
     * @param id 
     * @return
     */
    private Consumption getConsumption(SingleLicense license, String id) {
        initPersistence();

        Consumption c;

        EntityManager em = (EntityManager)emobj;
        Query query = em.createQuery("SELECT c from Consumption c WHERE c.license = :license AND c.item = :item");
        query.setParameter("license", license.getId());
        query.setParameter("item", id);

        List<Consumption> result = query.getResultList();

        // of course, there should be only one item
        if (result.size() == 0) {
            // have none because it's the first time the item has been accessed.
            c = new Consumption(license.getId(), id);
        } else if (result.size() == 1) {
            // we have had a consumption item already, so use that item to make changes.
            c = result.get(0);
        } else {
            throw new RuntimeException("License " + license.getId() + " item " + id + " returned " +
                result.size() + " rows ");
        }

        return c;
    }

    /**
     * Get list of consumption for a single license.
     * @param license 
     * @return 
     */

    public List<Consumption> getConsumption(SingleLicense license) {
        initPersistence();

        EntityManager em = (EntityManager)emobj;
        Query query = em.createQuery("SELECT c from Consumption c WHERE c.license = :license");
        query.setParameter("license", license.getId());

        List<Consumption> result = query.getResultList();

        return result;
    }

    /**
     * Moves consumption for a license.
     * @param license 
     */

    synchronized void archiveConsumption(SingleLicense license, Date t) {
        initPersistence();

        EntityManager em = (EntityManager)emobj;
        EntityTransaction tx = em.getTransaction();
        tx.begin();

        Query query = em.createQuery("SELECT c from Consumption c WHERE c.license = :license");
        query.setParameter("license", license.getId());

        List<Consumption> result = query.getResultList();

        for (Consumption c : result) {
            log.log(Level.INFO, "Archiving consumption of {0,bean,item} from file {0,bean,license} (count {0,bean,count})",
                new Object[] {c});

            c.setLicense(c.getLicense() + "." + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(t));

            clearWarnings(license, license.getItem(c.getItem()));

            em.merge(c);
        }

        tx.commit();
    }

    /**
     * Adds to the quantity of a license item's consumption. If the item's quantity is INFINITY, then the
     * consumption is not limited.
     *
     * @param license The license
     * @param item the requested license item
     * @param q the number of items to consume
     *
     * @throws LicenseException If no more quantity is available. Note that if INFINITY is returned as the
     * quantity available, then this error will never be thrown.
     */
    protected synchronized void consumeQuantity(SingleLicense license, LicenseItem item, int q)
        throws LicenseException {
        initPersistence();

        if (q > item.getRemainingQuantity()) {
            // asked for more than we have
            throw new LicenseException("Requested " + q + ", only " + item.getRemainingQuantity() +
                " available for " + item.getId() + " in license " + license.getId());
        }

        for (LowWaterMarkLevel level : lowWatermarkLevels) {
            if (item.getQuantity() == Integer.MAX_VALUE) {
                // if we have an "infinite" item, then we don't need a warning and should disable any existing
                // watermarks for it.

                clearWarning(license, item, level);
            } else {
                if (item.getRemainingQuantity() < ((double)level.getPercentage() / 100 * item.getQuantity() + 1)) {
                    setWarning(license, item, level);
                } else {
                    clearWarning(license, item, level);
                }
            }
        }

        Consumption c = getConsumption(license, item.getId());

        EntityManager em = (EntityManager)emobj;
        EntityTransaction tx = em.getTransaction();
        tx.begin();
        c.incrementCount(q);

        if (item.getQuantity() != INFINITY && c.getCount() > item.getQuantity()) {
            throw new LicenseException("No more available for " + item.getId() + " in license " + license.getId());
        }

        em.merge(c);
        tx.commit();
    }

    private void clearWarning(SingleLicense l, LicenseItem item, LowWaterMarkLevel level) {
        initPersistence();
        EntityManager em = (EntityManager)emobj;
        em.getTransaction().begin();

        Query q = em.createQuery("select l from LowWaterMark l where l.itemId = :itemId and l.licenseId = :licenseId and l.percentage = :percentage");

        q.setParameter("itemId", item.getId());
        q.setParameter("licenseId", l.getId());
        q.setParameter("percentage", level.getPercentage());

        List<LowWaterMark> result = q.getResultList();

        for (LowWaterMark lowWaterMark : result) {
            em.remove(lowWaterMark);
        }

        em.getTransaction().commit();
    }

    private void clearWarnings(SingleLicense l, LicenseItem item) {
        initPersistence();
        EntityManager em = (EntityManager)emobj;

        Query q = em.createQuery("select l from LowWaterMark l where l.itemId = :itemId and l.licenseId = :licenseId");

        q.setParameter("itemId", item.getId());
        q.setParameter("licenseId", l.getId());

        List<LowWaterMark> result = q.getResultList();

        for (LowWaterMark lowWaterMark : result) {
            em.remove(lowWaterMark);
        }
    }

    private void setWarning(SingleLicense l, LicenseItem item, LowWaterMarkLevel level) {
        initPersistence();
        EntityManager em = (EntityManager)emobj;

        Query q = em.createQuery("select l from LowWaterMark l where l.itemId = :itemId and l.licenseId = :licenseId and l.percentage = :percentage");
        q.setParameter("itemId", item.getId());
        q.setParameter("licenseId", l.getId());
        q.setParameter("percentage", level.getPercentage());

        try {
            if (q.getSingleResult() != null) {
                return; // already have one, return.
            }
        } catch (RuntimeException e) {
            if (!(e instanceof NoResultException)) {
                throw e;
            }
        }

        em.getTransaction().begin();
        em.merge(new LowWaterMark(new Date(clock.getTime()), l.getId(), item.getId(), level.getPercentage(),
                level.getLevel()));

        em.getTransaction().commit();

        log.log(level.getLevel(),
            "License {0,bean,id} {1,bean,id} is running below {2} percent. Only {1,bean,remainingQuantity} of {1,bean,quantity} remaining.",
            new Object[] {l, item, level.percentage});
    }

    /**
     * Get a list of low water marks for a given item.
     * @param itemId 
     * @return 
     */
    public List<LowWaterMark> getLowWaterMarks(String itemId) {
        initPersistence();

        EntityManager em = (EntityManager)emobj;
        Query q = em.createQuery("select l from LowWaterMark l where l.itemId = :itemId");
        q.setParameter("itemId", itemId);

        List<LowWaterMark> result = q.getResultList();

        return result;
    }

    /**
     * Removes the license and moves its reservations to the remaining licenses, notifying
     * licensees whose reservations change.
     * @param l 
     */
    void remove(SingleLicense l) {
        license.remove(l);

        List<SingleLicense.SingleLicenseItem.LicenseReservation> reservations = l.getReservations();

        for (SingleLicense.SingleLicenseItem.LicenseReservation reservation : reservations) {
            String id = reservation.getItem().getId();
            LicenseItem item = license.getItem(id);
            int reserved = 0;

            if (item != null) {
                reserved = item.reserveQuantity(reservation.getLicensee(), reservation.getQuantity());

                if (reserved != reservation.getQuantity()) {
                    reservation.getLicensee()
                               .reservationChanged(id, item.getReservedQuantity(reservation.getLicensee()));
                }
            } else {
                // item does not exist in new, aggregate license, so remove reservation.
                reservation.getLicensee().reservationChanged(id, -1);
            }
        }
    }

    public Iterator<SingleLicense> licenses() {
        return license.licenses();
    }

    void init(Clock c) {
        clock = c;
        init();
   }
}
