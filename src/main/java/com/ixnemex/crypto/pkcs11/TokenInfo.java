package com.ixnemex.crypto.pkcs11;

import java.util.Locale;
import java.util.Map;

/**
 * TokenInfo is a wrapper class for a PKCS11 C_GetTokenInfo call. Slot
 * descriptions and manufacturer ids are extracted. Flags, hardware and software
 * version numbers are presented as integers.
 * @invariant Assumes the slot to be present, so this data are valid.
 * 
 */
public class TokenInfo
{
  /**
   * Constructs a token info instance.
   * @param pkcs11 The configured wrapper for PKCS#11
   */
  public TokenInfo(Pkcs11 pkcs11)
  {
    myPkcs11 = pkcs11;
  }
  
  /**
   * Obtains the token's firmware version. E.g. an integer value
   * 120 means 1.20 for example.
   * @return Firmware version.
   */
  public int firmwareVersion()
  {
    return myFirmwareVersion;
  }
  
  /**
   * Provides the token's flags bit mask. The bit constants starting with CKF_
   * provide tests for the individual token flags.
   * @return Token flags bit mask.
   */
  public int flags()
  {
    return myFlags;
  }
  
  /**
   * Creates and populates a token info structure for a token. A relatively
   * small buffer of 116 bytes is allocated for the description strings,
   * version numbers and the time.
   * @param slot The slot to be queried
   * @throws Pkcs11Exception In case of problems
   */
  public void get(int slot) throws Pkcs11Exception
  {
    // 116 bytes is exactly the layout read below: 32 label, 32 manufacturer, 16 model, 16 serial,
    // 2+2 version bytes and 16 time bytes (32+32+16+16+4+16).
    byte [] struct = new byte [116];
    // Seven integers are returned. Only indexes 0, 2, 4, 5 and 6 are kept.
    int [] integers = new int[7];
    int rc = myPkcs11.getTokenInfo(slot, struct, struct.length, integers, integers.length);
    if (0 != rc)
    {
      throw new Pkcs11Exception(rc, "getTokenInfo");
    }
    myFlags = integers[0];
    mySessionCount = integers[2];
    myRwSessionCount = integers[4]; // [3] is max session - no info text
    myMaxPinLength = integers[5];
    myMinPinLength = integers[6];
    
    int offs = 0;
    myLabel = Info.stringInfo(struct, offs, 32);
    offs += 32;
    myManufacturerId = Info.stringInfo(struct, offs, 32);
    offs += 32;
    myModel = Info.stringInfo(struct, offs, 16);
    offs += 16;
    mySerialNumber = Info.stringInfo(struct, offs, 16);
    offs += 16;
    // Same major*100 + minor encoding as SlotInfo, e.g. bytes 2 and 5 give 205.
    myHardwareVersion = struct[offs] * 100 + struct [offs+1];
    offs += 2;
    myFirmwareVersion = struct[offs] * 100 + struct [offs+1];
    offs += 2;
    // utc time is valid only if clock flag set
    if (0 != (CKF_CLOCK_ON_TOKEN & myFlags))
    {
      // The time occupies bytes 100..115. Without the clock flag this field is not assigned, so a
      // fresh instance returns null from utcTime().
      myUtcTime = Info.stringInfo(struct, offs, 16);
    }
  }
  
  /**
   * The token's hardware version. E.g. an integer value
   * 120 means 1.20 for example.
   * @return Hardware version.
   */
  public int hardwareVersion()
  {
    return myHardwareVersion;
  }
  
  /**
   * This is a label assigned to a slot by an application or user.
   * @return The label.
   */
  public String label()
  {
    return myLabel;
  }
  
  /**
   * The token's manufacturer Id.
   * @return The token's manufacturer id.
   */
  public String manufacturerId()
  {
    return myManufacturerId;
  }
  
  /**
   * The maximum PIN length that the token supports. E.g. 8.
   * @return The maximum PIN length.
   */
  public int maxPinLength()
  {
    return myMaxPinLength;
  }

  /**
   * The minimum PIN length that the token supports. E.g. 4.
   * @return The minimum PIN length.
   */
  public int minPinLength()
  {
    return myMinPinLength;
  }

  /**
   * The token's model identifier - usually useless.
   * @return Token's model assigned by manufacturer.
   */
  public String model()
  {
    return myModel;
  }

  /**
   * The number of open R/W sessions to the token.
   * @return The number of open R/W sessions to the token.
   */
  public int rwSessionCount()
  {
    return myRwSessionCount;
  }
  
  /**
   * The token's serial number assigned by the manufacturer.
   * @return The manufacturer assigned token's serial number.
   */
  public String serialNumber()
  {
    return mySerialNumber;
  }
  
  /**
   * The number of open sessions to the token.
   * @return The number of open sessions to the token.
   */
  public int sessionCount()
  {
    return mySessionCount;
  }
  
  /**
   * Provides a string with general information about the token - for debugging purposes.
   * @return Info string showing the various details of the token.
   */
  @Override
  public String toString()
  {
    // Uses the same flag test as get(), so the time is printed only when it was read.
    boolean clock = (0 != (CKF_CLOCK_ON_TOKEN & flags()));
    return String.format(Locale.ENGLISH,
            "Token: %s,%n manID: %s, model: %s, serial: %s,%n flags: %s,%n sessions: %s, rwSessions: %s, maxPin: %s, minPin: %s, hw: %s, fm: %s%s%s",
            label(), manufacturerId(), model(), serialNumber(),
            SlotInfo.flagsAsString(flags(), theTokenFlags),
            sessionCount(), rwSessionCount(), maxPinLength(), minPinLength(),
            hardwareVersion() / 100.0, firmwareVersion() / 100.0,
            (clock ? ", time: " : ""),
            (clock ? utcTime() : ""));
  }
  
  /**
   * The token's current time in UTC in the format YYYYMMDDhhmmss00 - Only valid with flag CKF_CLOCK_ON_TOKEN set.
   * @return The current time according to the token's clock. 
   */
  public String utcTime()
  {
    return myUtcTime;
  }
  
  private Pkcs11 myPkcs11;         // the wrapper
  private String myLabel;          // label assigned by administrative application
  private String myManufacturerId; // manufacturer id
  private String myModel;          // model assigned by manufacturer
  private String mySerialNumber;   // serial number assigned by manufacturer
  private int myFlags;             // bit mask
  private int mySessionCount;       // # open sessions
  private int myRwSessionCount;    // # open R/W sessions
  private int myMaxPinLength;      // in bytes ASCII
  private int myMinPinLength;      // in bytes ASCII
  private int myHardwareVersion;   // hardware version
  private int myFirmwareVersion;   // firmware version
  private String myUtcTime;        // current time with empty formatting "YYYYMMDDhhmmss00"
  
  // token flags
  public static final int CKF_RNG                          = 0x00001;   // token has rng
  public static final int CKF_WRITE_PROTECTED              = 0x00002;   // token is w/p
  public static final int CKF_LOGIN_REQUIRED               = 0x00004;   // needs login
  public static final int CKF_USER_PIN_INITIALIZED         = 0x00008;   // user set pin
  public static final int CKF_RESTORE_KEY_NOT_NEEDED       = 0x00020;   // has not to support
  public static final int CKF_CLOCK_ON_TOKEN               = 0x00040;   // has a clock on board
  public static final int CKF_PROTECTED_AUTHENTICATION_PATH= 0x00100;   // may have dedicated screen
  public static final int CKF_DUAL_CRYPTO_OPERATIONS       = 0x00200;   // parallel operations possible
  public static final int CKF_TOKEN_INITIALIZED            = 0x00400;   // pin may change, see CKF_SO_PIN_LOCKED and above
  public static final int CKF_SECONDARY_AUTHENTICATION     = 0x00800;
  public static final int CKF_USER_PIN_COUNT_LOW           = 0x10000;   // preconditions for
  public static final int CKF_USER_PIN_FINAL_TRY           = 0x20000;   // PIN blocking
  public static final int CKF_USER_PIN_LOCKED              = 0x40000;
  public static final int CKF_USER_PIN_TO_BE_CHANGED       = 0x80000;
  public static final int CKF_SO_PIN_COUNT_LOW             = 0x100000;
  public static final int CKF_SO_PIN_FINAL_TRY             = 0x200000;
  public static final int CKF_SO_PIN_LOCKED                = 0x400000;
  public static final int CKF_SO_PIN_TO_BE_CHANGED         = 0x800000;
  public static final int CKF_ERROR_STATE                  = 0x1000000;
  /**
   * Bits with no constant here, e.g. 0x10, are printed by flagsAsString as hex ("10").
   */
  private static final Map<Integer, String> theTokenFlags = Pkcs11.initIntConstantStrings(TokenInfo.class, "CKF_");

}
