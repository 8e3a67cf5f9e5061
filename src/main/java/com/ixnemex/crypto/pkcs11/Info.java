/*
 * Reads the library-wide information block through one native getInfo call and keeps it as Java
 * fields, so get must run before the accessors return anything but zero or null. The call fills a
 * byte buffer holding a two-byte version, two 32-byte space-padded text fields and a two-byte
 * library version, plus a one-int array for the flags. get walks that buffer by offset, and stores
 * each version as major times 100 plus minor.
 */
package com.ixnemex.crypto.pkcs11;

import java.nio.charset.StandardCharsets;

/**
 * For Pkcs11 library info and version.
 *
 */
public class Info
{
   private final Pkcs11
      myPkcs11;
   private int
      myVersion,   // natural * 100
      myFlags,
      myLibraryVersion;
   private String
      myManufacturerId,
      myLibraryDescription;

   public Info (Pkcs11 pkcs11)
   {
      myPkcs11 = pkcs11;
   }

   public int flags ()
   {
      return myFlags;
   }

   public void get () throws Pkcs11Exception
   {
      byte[] bytes = new byte[2 + 32 + 32 + 2];  // see CK_INFO struct
      int[] ints = new int[1];
      int i = myPkcs11.getInfo(bytes, bytes.length, ints, ints.length);
      if (0 != i) throw new Pkcs11Exception(i, "getInfo");

      i = 0;
      // Example: bytes 2 and 40 give 2 * 100 + 40 = 240, which toString prints as 2.4.
      myVersion = bytes[i] * 100 + bytes[i + 1];  i += 2;  // version major.minor
      myManufacturerId = stringInfo(bytes, i, 32);  i += 32;
      myLibraryDescription = stringInfo(bytes, i, 32);  i += 32;
      myLibraryVersion = bytes[i] * 100 + bytes[i + 1];  // library version major.minor
      myFlags = ints[0];
   }

   public String libraryDescription ()
   {
      return myLibraryDescription;
   }

   public int libraryVersion ()   // natural * 100, for example 101 means version 1.01
   {
      return myLibraryVersion;
   }

   public String manufacturerId ()
   {
      return myManufacturerId;
   }

   protected static String stringInfo (byte[] bytes, int offset, int length)
   {
      int i = 0;
      while (i < length && 0 != bytes[offset + i]) ++i;
      while (i > 0 && 32 == bytes[offset + i - 1]) --i;  // remove padding
      return new String(bytes, offset, i, StandardCharsets.UTF_8);
   }

   public String toString ()
   {
      return "Version: "+ myVersion / 100.0
             +"\nManufacturerID: "+ myManufacturerId
             +"\nFlags: "+ myFlags
             +"\nLibraryDescription: "+ myLibraryDescription
             +"\nLibraryVersion: "+ myLibraryVersion / 100.0
             +'\n';
   }

   public int version ()
   {
      return myVersion;
   }
}
