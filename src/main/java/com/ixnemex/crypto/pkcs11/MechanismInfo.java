/*
 * Fetches, for one slot and one mechanism, the key size range and the operation flags the token
 * reports, and formats them as one listing line. get must run first: it calls the native
 * getMechanismInfo with a three-int output array and throws on a non-zero return before touching
 * any field, so a failed call keeps the earlier values. toString resolves the mechanism name and
 * turns the flags into names using a table keyed on this class's CKF_ constants.
 */
package com.ixnemex.crypto.pkcs11;

import java.util.Locale;
import java.util.Map;

/**
 * For getting Pkcs11 mech info.
 *
 */
public class MechanismInfo
{
   public static final int
      CKF_HW                   = 0x00000001,
      CKF_ENCRYPT              = 0x00000100,
      CKF_DECRYPT              = 0x00000200,
      CKF_DIGEST               = 0x00000400,
      CKF_SIGN                 = 0x00000800,
      CKF_SIGN_RECOVER         = 0x00001000,
      CKF_VERIFY               = 0x00002000,
      CKF_VERIFY_RECOVER       = 0x00004000,
      CKF_GENERATE             = 0x00008000,
      CKF_GENERATE_KEY_PAIR    = 0x00010000,
      CKF_WRAP                 = 0x00020000,
      CKF_UNWRAP               = 0x00040000,
      CKF_DERIVE               = 0x00080000,
      CKF_EC_F_P               = 0x00100000,
      CKF_EC_F_2M              = 0x00200000,
      CKF_EC_ECPARAMETERS      = 0x00400000,
      CKF_EC_NAMEDCURVE        = 0x00800000,
      CKF_EC_UNCOMPRESS        = 0x01000000,
      CKF_EC_COMPRESS          = 0x02000000,
      CKF_EXTENSION            = 0x80000000;

   private final Pkcs11
      myPkcs11;
   private int
      myMechanism,
      myMinKeySize,
      myMaxKeySize,
      myFlags;  // supported operations
   private static final Map<Integer, String>
      theMechanismFlags = Pkcs11.initIntConstantStrings(MechanismInfo.class, "CKF_");

   public MechanismInfo (Pkcs11 pkcs11)
   {
      myPkcs11 = pkcs11;
   }

   public int flags ()
   {
      return myFlags;
   }

   public void get (int slotId, int mechanism) throws Pkcs11Exception
   {
      int[] ints = new int[3];
      int i = myPkcs11.getMechanismInfo(slotId, mechanism, null, 0, ints, ints.length);
      if (0 != i) throw new Pkcs11Exception(i, "getMechanismInfo");
      myMechanism = mechanism;
      myMinKeySize = ints[0];
      myMaxKeySize = ints[1];
      // Output order in the int array is minimum key size, maximum key size, then the flags word.
      myFlags = ints[2];
   }

   public int maxKeySize ()
   {
      return myMaxKeySize;
   }

   public int minKeySize ()
   {
      return myMinKeySize;
   }

   public String toString ()
   {
      // Default layout puts the mechanism name left-aligned in 30 columns, the minimum and maximum
      // key sizes right-aligned in 3 and 5 columns, then the flag names.
      return toString(" %-30s %3s %5s  %s");
   }

   public String toString (String format)
   {
      // Locale.ENGLISH keeps the output the same whatever the default locale; a custom format
      // receives its arguments in the order name, minimum key size, maximum key size, flags.
      return String.format(Locale.ENGLISH, format,
         Mechanism.mechanismName(myMechanism), minKeySize(), maxKeySize(), SlotInfo.flagsAsString(flags(), theMechanismFlags));
   }
}
