package com.ixnemex.crypto.pkcs11;

import java.security.NoSuchAlgorithmException;

/**
 * Static methods delegate to one shared instance, which loads the library named by
 * setPkcs11Library on first use. Instances made with a Pkcs11 use that wrapper instead.
 */
public class SlotManager
{
  /**
   * Used only for the shared instance. myPkcs11 stays null until initPkcs11 creates it.
   */
  private SlotManager()
  {
    
  }
  
  /**
   * Creates a session manager on a given PKCS#11 wrapper instance.
   * @param pkcs11 The wrapper.
   */
  public SlotManager(Pkcs11 pkcs11)
  {
    myPkcs11 = pkcs11;
  }
  
  /**
   * Finds a slot that is supporting a given PKCS#11 mechanism.
   * <p>
   * Calling this methods lazy-inits the wrapper for a given library. Thereafter, list of slots and
   * the list of mechanisms per slot are available and the search begins.
   * @param alg The mechanism in question.
   * @return The slot number if found.
   * @throws java.security.NoSuchAlgorithmException if the mechanism is not found
   */
  public static int findSlot(int alg) throws NoSuchAlgorithmException
  {
    return(theSlotManager.findSlot2(alg));
  }
  
  /**
   * Fetches an open session for a given mechanism by finding a slot that supports
   * it and opening a session on that slot.
   * @param alg The mechanism in question.
   * @return An open session.
   * @throws Pkcs11Exception In case of problems.
   * @throws java.security.NoSuchAlgorithmException if the mechanism is not found
   */
  public static Session getSession(int alg) throws Pkcs11Exception, NoSuchAlgorithmException
  {
    return(theSlotManager.getSession2(alg));
  }
  
  /**
   * Finds an appropriate slot for the mechanism and creates a non-open session instance.
   * @param alg The mechanism in question.
   * @return The created session-instance.
   * @throws java.security.NoSuchAlgorithmException if the mechanism is not found
   */
  public static Session getSessionInstance(int alg) throws NoSuchAlgorithmException
  {
    return(theSlotManager.getSessionInstance2(alg));
  }
  
  /**
   * Simple string setter, separated for convenience. This simple method
   * also enables to use the Slot Manager in environments without a
   * convenient set method for a bean attribute.
   * The variable controls the path to the PKCS#11 library, which is
   * actually a shared library or DLL. Once this parameter is set and
   * any method like findSlot or getSession is called, the manager
   * will lazy-init an instance of a PKCS#11 wrapper for a PKCS#11
   * library attached to it.
   * @param name The absolute or relative path to the PKCS#11 shared library.
   */
  public static void setPkcs11Library(String name)
  {
    // Only read while the shared wrapper is still null. After the first successful load, changing
    // the path has no effect on the shared instance.
    thePkcs11Library = name;
  }
  
  
   /**
   * Finds a slot that is supporting a given PKCS#11 mechanism.
   * @param alg The mechanism in question.
   * @return The slot number if found.
   * @throws java.security.NoSuchAlgorithmException if the mechanism is not found
   */
  public int findSlot2(int alg) throws NoSuchAlgorithmException
  {
    String msg = null;
    // Loads slots once. If loading fails, mySlots stays null, so the next call tries again, and
    // the reason is appended to the exception text.
    if (null == mySlots)
    {
      try
      {
        initPkcs11();
      }
      catch (Pkcs11Exception e)
      {
        System.out.println("Problem with getting lib. " + e.getMessage());
        msg = ", Pkcs11 " + e.getMessage();
      }
    }
    if (null != mySlots)
    {
      // The first slot in getSlots order that lists the mechanism wins. Null entries are slots
      // whose mechanisms could not be read.
      for (int i = 0; i < mySlots.length; ++i)
      {
        if (null != myMechs[i])
        {
          for (int j = 0; j < myMechs[i].length; ++j)
          {
            if (alg == myMechs[i][j])
            {
              return mySlots[i];
            }
          }
        }
      }
    }
    throw new NoSuchAlgorithmException("Mech: " + alg + (msg != null ? msg : ""));
  }
  
  /**
   * Fetches an open session for a given mechanism by finding a slot that supports
   * it and opening a session on that slot.
   * @param alg The mechanism in question.
   * @return An open session.
   * @throws Pkcs11Exception In case of problems.
   * @throws java.security.NoSuchAlgorithmException if the mechanism is not found
   */
  public Session getSession2(int alg) throws Pkcs11Exception, NoSuchAlgorithmException
  {
    // A session is opened only after a slot is found. An unknown mechanism throws before any
    // Session exists.
    int slot = findSlot2(alg);
    Session session = new Session(myPkcs11, slot);
    session.open();
    return(session);   
  }
  
  /**
   * Finds an appropriate slot for the mechanism and creates a non-open session instance.
   * @param alg The mechanism in question.
   * @return The created session-instance.
   * @throws java.security.NoSuchAlgorithmException if the mechanism is not found
   */
  public Session getSessionInstance2(int alg) throws NoSuchAlgorithmException
  {
    int slot = findSlot2(alg);
    Session session = new Session(myPkcs11, slot);
    return(session);    
  }
  
  
  /* opens a session on a given slot */
  public Session getSessionOnSlot(int slot) throws Pkcs11Exception, NoSuchAlgorithmException
  {
    // No mechanism lookup is done. The slot is used as given.
    Session session = new Session(myPkcs11, slot);
    session.open();
    return(session);
  }
  
  /**
   * This class is lazy init. This is the tool for it.
   * Inits the Pkcs11 library if necessary. This is basically to have a wrapper
   * and fill its slotId and mechanism lists.
   */
  private synchronized void initPkcs11() throws Pkcs11Exception
  {
    // Both null checks run inside the lock, so concurrent first callers that passed the
    // unsynchronized check in findSlot2 load the slots only once.
    if (null == myPkcs11)
    {
      myPkcs11 = new Pkcs11(thePkcs11Library);
    }
    if (mySlots == null)
    {
      int [] slots = myPkcs11.getSlots(false);
      
      /* Fill into array as long as possible. Do not throw to let clients proceed.
       * Slots whose mechanisms cannot be read are skipped by findSlot. */
      myMechs = new int[slots.length][];
      // myMechs is parallel to mySlots: index i holds the mechanisms of slot mySlots[i].
      for (int i = 0; i < slots.length; ++i)
      {
        try
        {
          myMechs[i] = myPkcs11.getMechanisms(slots[i]);
        }
        catch (Pkcs11Exception e)
          { } // Fail silently -- perhaps the user does not care about all slots
      }
      mySlots = slots;
    }
  }
  

  protected Pkcs11 myPkcs11;
  protected volatile int [] mySlots;
  protected int [][] myMechs;

  protected static String thePkcs11Library;
  /**
   * Created with the private constructor, so it has no wrapper until first use.
   */
  protected static final SlotManager theSlotManager = new SlotManager();
}
