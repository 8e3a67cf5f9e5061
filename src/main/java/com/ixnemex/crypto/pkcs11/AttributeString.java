/*
 * Stores a string attribute as UTF-8 bytes in the inherited myData buffer, so the byte form and
 * the string form are always the same value. A null string clears the buffer; getString then
 * returns null and toString prints "null".
 */
package com.ixnemex.crypto.pkcs11;

import java.nio.charset.StandardCharsets;

/**
 * The Pkcs11 string attribute.
 *
 */
public class AttributeString extends Attribute
{
   public AttributeString (int type)
   {
      super(type);
   }

   public AttributeString (int type, String str)
   {
      super(type);
      setString(str);
   }

   public String getString ()
   {
      String s;
      if (null != myData) {
         s = new String(myData, StandardCharsets.UTF_8);
      }
      else {
         s = null;
      }
      return s;
   }

   public void setString (String str)
   {
      if (null != str) {
         myData = str.getBytes(StandardCharsets.UTF_8);
      }
      else {
         myData = null;
      }
   }

   public String toString ()
   {
      String s = null != myData ? getString() : "null";
      return typeName() + '=' + s;
   }
}
