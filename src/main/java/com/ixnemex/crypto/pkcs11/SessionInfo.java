package com.ixnemex.crypto.pkcs11;

import java.util.Locale;
import java.util.Map;

/**
 * Session info
 */
public class SessionInfo {
  /** Open session object (members are accessed with it) */
  private final Session mySession;
  /** Slot ID */
  private int mySlotId;
  /** Session state */
  private int myState;
  /** Session flags */
  private int myFlags;
  /** Device-specific error code */
  private int myDeviceError;

  //
  // user types (auth)
  //
  public static final int CKU_SO = 0;
  public static final int CKU_USER = 1;
  public static final int CKU_CONTEXT_SPECIFIC = 2;
  //
  // states
  //
  public static final int CKS_RO_PUBLIC_SESSION = 0;
  public static final int CKS_RO_USER_FUNCTIONS = 1;
  public static final int CKS_RW_PUBLIC_SESSION = 2;
  public static final int CKS_RW_USER_FUNCTIONS = 3;
  public static final int CKS_RW_SO_FUNCTIONS = 4;
  //
  // session flags
  //
  public static final int CKF_RW_SESSION = 0x2;
  public static final int CKF_SERIAL_SESSION = 0x4;

  /** Session flag names, used in toString() */
  private static final Map<Integer, String> theSessionFlags = Pkcs11.initIntConstantStrings(SessionInfo.class, "CKF_");
  /** State names, used in toString() */
  private static final Map<Integer, String> theSessionStates = Pkcs11.initIntConstantStrings(SessionInfo.class, "CKS_");

  /** Constructor
   * @param session Open session
   */
  public SessionInfo(final Session session) {
    // Only the session is stored; all numeric fields stay 0 until getInfo succeeds.
    mySession = session;
  }

  /**
   * Get device error
   * @return device-specific error code
   */
  public int deviceError() {
    return myDeviceError;
  }

  /**
   * Get session flags
   * @return session flags
   */
  public int flags() {
    return myFlags;
  }

  /**
   * Get all session info
   * @throws Pkcs11Exception if operation failed
   */
  public void getInfo() throws Pkcs11Exception {
    final int[] ints = new int[4];
    // No byte buffer is requested (null, 0); ints receive slot ID, state, flags and device error
    // in that order, so it needs exactly 4 entries.
    int i = mySession.pkcs11().getSessionInfo(mySession.handle(), null, 0, ints, ints.length);
    if (Pkcs11.CKR_OK != i) {
      throw new Pkcs11Exception(i, "getSessionInfo");
    }
    // Fields change only after CKR_OK, so a failed call keeps the previous values.
    mySlotId = ints[0];
    myState = ints[1];
    myFlags = ints[2];
    myDeviceError = ints[3];
  }

  /**
   * Get slot ID
   * @return slot ID
   */
  public int slotId() {
    return mySlotId;
  }

  /**
   * Get session state
   * @return session state
   */
  public int state() {
    return myState;
  }

  /** Get all session info description
   * @return all info in a string
   */
  @Override
  public String toString() {
    String state = theSessionStates.get(myState);
    if (null == state) {
      // A state with no CKS_ name, such as 5, prints in hex as 0x5.
      state = "0x" + Integer.toHexString(myState);
    }

    // Locale.ENGLISH keeps the output independent of the default locale.
    return String.format(Locale.ENGLISH, "slotId: %s, state: %s, flags: %s, dev-err: %s", slotId(), state,
        SlotInfo.flagsAsString(flags(), theSessionFlags), deviceError());
  }
}
