package com.ixnemex.crypto.pkcs11;

import java.util.Locale;
import java.util.Map;

/**
 * SlotInfo is a wrapper class for a PKCS11 C_GetSlotInfo call. Slot
 * descriptions and manufacturer ids are extracted. Flags, hardware and software
 * version numbers are presented as integers.
 * 
 */
public class SlotInfo
{
  /**
   * Contructs a slot info instance. The corresponding query method must be called to provide actual slot information.
   * @param pkcs11 The configured wrapper for PKCS#11
   */
  public SlotInfo(Pkcs11 pkcs11)
  {
    myPkcs11 = pkcs11;
  }
  
  /**
   * The token's firmware version. E.g. an integer value
   * 120 means 1.20 for example.
   * @return Firmware version.
   */
  public int firmwareVersion()
  {
    return myFirmwareVersion;
  }
  
  /**
   * Provides the slot's flags bit mask. The bit constants starting with CKF_
   * provide tests for the individual slot flags.
   * @return Slot flags bit mask.
   */
  public int flags()
  {
    return myFlags;
  }
  
  /**
   * Creates and populates a slot info structure for a slot. A relatively
   * small buffer of 100 bytes is allocated for the description strings and
   * version numbers.
   * @param slot The slot to be queried
   * @throws Pkcs11Exception In case of problems
   */
  public void get(int slot) throws Pkcs11Exception
  {
    // 100 bytes is exactly the layout read below: 64 description, 32 manufacturer id, 2 hardware
    // version and 2 firmware version bytes (64+32+2+2).
    byte [] struct = new byte [100];
    // Only one integer comes back, the slot flags, read into myFlags at the end.
    int [] integers = new int [1];
    int rc = myPkcs11.getSlotInfo(slot, struct, struct.length, integers, integers.length);
    if (0 != rc)
    {
      throw new Pkcs11Exception(rc, "getSlotInfo");
    }
    int offs = 0;
    mySlotDescription = Info.stringInfo(struct, offs, 64);
    offs += 64;
    myManufacturerId = Info.stringInfo(struct, offs, 32);
    offs += 32;
    // Two bytes become major*100 + minor, e.g. 1 and 20 give 120. Java bytes are signed, so each
    // part is taken as a value up to 127.
    myHardwareVersion = struct[offs] * 100 + struct [offs+1];
    offs += 2;
    myFirmwareVersion = struct[offs] * 100 + struct [offs+1];
    myFlags = integers[0];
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
   * Obtains the token's manufacturer id. This string usually does not contain junk.
   * @return Manufacturer id string.
   */
  public String manufacturerId()
  {
    return myManufacturerId;
  }
  
  /**
   * Provides the slot's description string. Depending on the slot layout and
   * the implementation of the Pkcs11 library, this may be junk or possibly a
   * useless constant string.
   * @return Slot description string.
   */
  public String slotDescription()
  {
    return mySlotDescription;
  }
  
  /**
   * Provides a string with general information about the slot - for debugging purposes.
   * @return Info string showing the various details of the slot.
   */
  @Override
  public String toString()
  {
    // Versions are divided by 100.0 for display, so 120 prints as 1.2. Locale.ENGLISH keeps the
    // decimal point a dot.
    return String.format(Locale.ENGLISH, "%s,%n manID: %s, flags: %s, hw: %s, fw: %s", slotDescription(), manufacturerId(), flagsAsString(flags(), theSlotFlags), hardwareVersion() / 100.0, firmwareVersion() / 100.0);
  }

  
  private final Pkcs11 myPkcs11;                   // the wrapper
  private String mySlotDescription;                // slot description
  private String myManufacturerId;                 // manufacturer id
  private int myFlags;                             // flag bit mask
  private int myHardwareVersion;                   // hardware version
  private int myFirmwareVersion;                   // firmware version
  
  // slot flags
  public static final int CKF_TOKEN_PRESENT        = 0x01;   // a token is there
  public static final int CKF_REMOVABLE_DEVICE     = 0x02;   // removable devices
  public static final int CKF_HW_SLOT              = 0x04;   // hardware slot
  /**
   * Names for flagsAsString, built from this class's CKF_ constants.
   */
  private static final Map<Integer, String> theSlotFlags = Pkcs11.initIntConstantStrings(SlotInfo.class, "CKF_");
  
  /**
   * Nicely formats a bit mask with a map of bit masks and their names.
   * @param flags The bit mask.
   * @param flagNames The map of bit masks and names.
   * @return A readable version of the bit mask in terms of names from the map separated by a single blank.
   */
  static String flagsAsString(int flags, Map<Integer, String> flagNames)
  {
    // No bits set gives an empty string, not "0".
    if (0 == flags)
    {
      return ("");
    }
    StringBuilder sb = new StringBuilder();
    String delim = "";
    int mask = 1;
    // Walks the bits from the lowest upward. The loop stops once every set bit has been cleared,
    // so higher unset bits are never visited.
    while (0 != flags)
    {
      if (0 != (mask & flags))
      {
        sb.append(delim);
        String name = flagNames.get(mask);
        if (null != name)
        {
          sb.append(name);
        }
        else
        {
          // A bit with no name prints as its hex value, e.g. bit 0x08 here prints "8".
          sb.append(Integer.toString(mask & flags, 16));
        }
        // Clearing the handled bit is what ends the loop.
        flags ^= mask;
        delim = " ";
      }
      mask <<= 1;
    }
    return(sb.toString());
  }
  
}
