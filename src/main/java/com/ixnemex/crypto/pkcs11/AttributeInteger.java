/*
 * Holds a PKCS#11 attribute whose value is a plain int kept in its own field rather than in a byte
 * buffer, so getValue returns null and setValue ignores its input. Callers move the value through
 * getInt and setInt. toString prints a name when the attribute is a class, certificate type or key
 * type, and the decimal number otherwise.
 */
package com.ixnemex.crypto.pkcs11;

import java.util.Map;

/**
 * The Pkcs11 integer attribute.
 *
 */
public class AttributeInteger extends Attribute
{
   protected int
      myInt;
   private static final Map<Integer, String>
      theObjectClasses = Pkcs11.initIntConstantStrings(Attribute.class, "CKO_");
   private static final Map<Integer, String>
      theCertificateTypes = Pkcs11.initIntConstantStrings(Attribute.class, "CKC_");
   private static final Map<Integer, String>
      theKeyTypes = Pkcs11.initIntConstantStrings(Attribute.class, "CKK_");

   public AttributeInteger (int type)
   {
      super(type);
   }

   public AttributeInteger (int type, int data)
   {
      super(type);
      myInt = data;
   }

   @Override
   public boolean equals (Object obj)
   {
      if (this == obj) return true;
      if (obj instanceof AttributeInteger) {
         AttributeInteger that = (AttributeInteger)obj;
         return myType == that.myType && myInt == that.myInt;
      }
      return false;
   }

   @Override
   public int hashCode ()
   {
      // Shifts the type into the high bits and adds the value, so objects that equals treats as
      // equal hash alike; other pairs may still collide because the sum wraps on overflow.
      return (myType << 16) + myInt;
   }

   @Override
   public int getInt ()
   {
      return myInt;
   }

   @Override
   public byte[] getValue ()
   {
      return null;
   }

   @Override
   public void setInt (int data)
   {
      myInt = data;
   }

   @Override
   public void setValue (byte[] data) {}  // do nothing

   @Override
   protected int size ()
   {
      // The negative length marks this as an int attribute: ObjectHandle.getAttributeValue checks
      // size() >= 0 to choose between setValue and setInt, and a non-negative value here would
      // send the result to the setValue that does nothing.
      return -4;
   }

   @Override
   public String toString ()
   {
      String s;
      switch (type()) {
         case Attribute.CKA_CLASS:
            s = theObjectClasses.get(myInt);
            break;
         case Attribute.CKA_CERTIFICATE_TYPE:
            s = theCertificateTypes.get(myInt);
            break;
         case Attribute.CKA_KEY_TYPE:
            s = theKeyTypes.get(myInt);
            break;
         default:
            s = null;
            break;
      }
      return typeName() + '=' + (null != s ? s : Integer.toString(myInt));
   }
}
