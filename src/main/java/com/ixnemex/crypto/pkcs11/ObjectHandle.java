/*
 * Wraps a PKCS#11 object handle within a session and runs the object calls (create, copy, destroy,
 * and get and set of attributes) through the session's Pkcs11 instance. Before each native call,
 * Pkcs11.convertAttributes turns a template into an int array and fills a parallel array of byte
 * arrays. A handle of zero means no object: create and copy treat a zero return as failure and
 * take the error code from the session. Two wrappers are equal only with the same handle and equal
 * sessions.
 */
package com.ixnemex.crypto.pkcs11;

/**
 * For managing a Pkcs11 object handle.
 *
 */
public class ObjectHandle
{
   private Session
      mySession;
   private int
      myHandle;

   public ObjectHandle (Session session)
   {
      mySession = session;
   }

   protected ObjectHandle (Session session, int handle)
   {
      mySession = session;
      myHandle = handle;
   }

   /**
    * A null template passes null arrays with a count of zero, which copies the object unchanged;
    * the new wrapper shares this one's session.
    */
   public ObjectHandle copy (Attribute[] template) throws Pkcs11Exception
   {  // copies entire object with optional additions and modifications
      ObjectHandle obj = new ObjectHandle(mySession);
      int[] attrs;
      byte[][] bytes;
      int n = 0;
      if (null != template) {
         n = template.length;
         bytes = new byte[n][];
         attrs = Pkcs11.convertAttributes(template, bytes);
      } else {
         bytes = null;
         attrs = null;
      }
      obj.myHandle = mySession.pkcs11().copyObject(mySession.handle(), myHandle, attrs, bytes, n);
      if (0 == obj.myHandle) throw new Pkcs11Exception(mySession.error(), "copyObject");
      return obj;
   }

   public void create (Attribute[] template) throws Pkcs11Exception
   {
      int[] attrs;
      byte[][] bytes;
      int n = 0;
      if (null != template) {
         n = template.length;
         bytes = new byte[n][];
         attrs = Pkcs11.convertAttributes(template, bytes);
      } else {
         bytes = null;
         attrs = null;
      }
      myHandle = mySession.pkcs11().createObject(mySession.handle(), attrs, bytes, n);
      if (0 == myHandle) throw new Pkcs11Exception(mySession.error(), "createObject");
   }

   /**
    * The handle is cleared before the result is checked, so this wrapper stops referring to the
    * object even when the call reports an error.
    */
   public void destroy () throws Pkcs11Exception
   {
      int i = mySession.pkcs11().destroyObject(mySession.handle(), myHandle);
      myHandle = 0;
      if (0 != i) throw new Pkcs11Exception(i, "destroyObject");
   }

   public boolean equals (Object other)
   {
      if (other == this) return true;
      if (other instanceof ObjectHandle) {
         ObjectHandle oh = (ObjectHandle)other;
         if (myHandle == oh.myHandle && mySession.equals(oh.mySession)) return true;
      }
      return false;
   }

   /**
    * Hashing on the handle alone agrees with equals, which also requires equal handles.
    */
   public int hashCode ()
   {
      return myHandle;
   }

   /**
    * Makes two native calls, giving each attribute three ints: type, an int value slot, and a
    * length. The first call, with no buffers, asks for each byte attribute's length, while int
    * attributes pass their negative size. The second call fills buffers of the reported lengths. A
    * null template returns at once.
    */
   public void getAttributeValue (Attribute[] template) throws Pkcs11Exception
   {
      if (null == template) return;
      int i, n = template.length;
      int[] attrs = new int[n*3];
      for (i = 0; i < n; i++) {
         attrs[i*3] = template[i].type();
         attrs[i*3 + 1] = 0;
         attrs[i*3 + 2] = template[i].size();
         if (attrs[i*3 + 2] > 0) {
            // Positive sizes are reset to zero so the first call reports the real length instead
            // of expecting a buffer.
            attrs[i*3 + 2] = 0;  // force query
         }
      }
      // query
      i = mySession.pkcs11().getAttributeValue(mySession.handle(), myHandle, attrs, null, n);
      if (0 != i) throw new Pkcs11Exception(i, "getAttributeValue");
      // get values
      byte[][] bytes = new byte[n][];
      for (i = 0; i < n; i++) {
         if (attrs[i*3 + 2] > 0) {
            bytes[i] = new byte[attrs[i*3 + 2]];
         }
         else {
            // Any non-positive length, whether an int attribute's marker or an empty value, goes
            // into the second call as zero with no buffer.
            attrs[i*3 + 2] = 0;
            bytes[i] = null;
         }
      }
      i = mySession.pkcs11().getAttributeValue(mySession.handle(), myHandle, attrs, bytes, n);
      if (0 != i) throw new Pkcs11Exception(i, "getAttributeValue");
      for (i = 0; i < n; i++) {
         // Example: an AttributeInteger reports size -4, so its value comes from the middle int of
         // its triple; an attribute of size 0 or more gets its buffer, or null when the length
         // came back zero.
         if (template[i].size() >= 0) {  // non-negative length in byte array
            template[i].setValue(bytes[i]);
         }
         else {  // the length is the size of the int attribute
            template[i].setInt(attrs[i*3 + 1]);
         }
      }
   }

   public Session getSession ()
   {
      return mySession;
   }

   public int handle ()
   {
      return myHandle;
   }

   /**
    * Writes all the template's attributes onto the object in one call; a null template sends null
    * arrays with a count of zero.
    */
   public void setAttributeValue (Attribute[] template) throws Pkcs11Exception
   {
      int[] attrs;
      byte[][] bytes;
      int n = 0;
      if (null != template) {
         n = template.length;
         bytes = new byte[n][];
         attrs = Pkcs11.convertAttributes(template, bytes);
      } else {
         bytes = null;
         attrs = null;
      }
      int i = mySession.pkcs11().setAttributeValue(mySession.handle(), myHandle, attrs, bytes, n);
      if (0 != i) throw new Pkcs11Exception(i, "setAttributeValue");
   }

   public String toString ()
   {
      return myHandle +" "+ mySession.toString();
   }
}
