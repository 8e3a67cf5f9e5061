package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Attributes;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;

import java.io.InputStream;
import java.security.PublicKey;

/**
 * Class representing the CertificationRequestInfo structure used in certificate requests. 
 * 
 * The ASN.1 for this structure is
 * <pre>
 * CertificationRequestInfo ::= SEQUENCE {
 *     version       INTEGER { v1(0) } (v1,...),
 *     subject       Name,
 *     subjectPKInfo SubjectPublicKeyInfo{{ PKInfoAlgorithms }},
 *     attributes    [0] Attributes{{ CRIAttributes }} 
 * } 
 * </pre>
 */
public class CertificationRequestInfo extends AsnObject {
   /** Holds the structure version number */
   protected AsnEnumInteger         myVersion;
   /** Holds the subject of this request */
   protected Name                   mySubject;
   /** Holds the public key provided with this request */
   protected PublicKeyInfo          myPublicKey;
   /** Holds a collection of attributes encoded as a sequence of sets. */
   protected Attributes             myAttributes;
   
   public CertificationRequestInfo(){
      super(Asn.theTagSequence);
   }
   
   /**
    * Only this constructor calls endOfObject after decoding; the DerDecode and InputStream
    * constructors leave that check to the caller.
    */
   public CertificationRequestInfo(byte[] enc) throws AsnException {
      super(Asn.theTagSequence);
      DerDecode asn = new DerDecode(enc);
      decode(asn);
      asn.endOfObject();
   }
   
   public CertificationRequestInfo(DerDecode asn) throws AsnException {
      super(Asn.theTagSequence);
      decode(asn);
   }
   
   public CertificationRequestInfo(InputStream is) throws AsnException {
      super(Asn.theTagSequence);
      DerDecode asn = new DerDecode(is);
      decode(asn);
   }
   
   
   /**
    * Fields are read in schema order: version, subject, public key, then the optional attributes.
    * When the attributes element is absent, myAttributes stays null.
    */
   @Override
   public void decodeInner(DerDecode asn) throws AsnException {
      // Decode the basic version number, subject and public key
      myVersion = new AsnEnumInteger(asn);
      mySubject = new Name(asn);
      myPublicKey = new PublicKeyInfo(asn);
      
      // Note that this decoder and encoder does not understand the CRIAttributes construct. 
      // Attributes is the only one known to the system, but if other types of attributes occur 
      // a different decoder/encoder would be required. 
      if (asn.isTag(1342177280)) {
         // The attributes are taken only when the next element carries this tag, and encodeInner
         // writes them with the same tag value, so the two must stay equal.
         myAttributes = new Attributes();
         myAttributes.decodeEx(asn, 1342177280);
      }
   }
   
   @Override
   public int encodeInner(DerEncode asn) throws AsnException {
      // Encoding fills in defaults on the object itself: version 0 and an empty Attributes. The
      // attributes element is therefore always written, even for a request decoded without one.
      // Subject and public key get no default, so both must be set, or encode throws
      // NullPointerException.
      if (null == myVersion) {
         myVersion = new AsnEnumInteger(0);
      }
      if (null == myAttributes) {
         myAttributes = new Attributes();
      }
      int l = myVersion.encode(asn);
      l += mySubject.encode(asn);
      l += myPublicKey.encode(asn);
      l += myAttributes.encodeEx(asn, 1342177280);
      return l;
   }
   
   /**
    * Returns the attributes
    * 
    * @return the Attributes object holding the collection of attributes provided with the request, or null if no 
    *         attributes were located.
    */
   public Attributes getAttributes(){
      // An empty collection is reported as null. This also hides the empty Attributes that
      // encodeInner creates, so callers cannot tell absent from empty.
      return (null == myAttributes || 0 == myAttributes.size()) ? null : myAttributes;
   }

   /**
    * Returns a PublicKey object representing the public key provided with the certificate request
    * 
    * @return the public key as a PublicKey object.
    */
   public PublicKey getPublicKey() {
      if (null == myPublicKey) {
         return null;
      } else {
         return myPublicKey.getKeyInstance();
      }
   }

   /**
    * Returns the public key information. 
    * <p>
    * The public key information includes both the public key itself and the algorithm supported by the key. 
    * In ASN.1, this object is referenced as SubjectPublicKeyInfo. 
    * 
    * @return the public key information object as a PublicKeyInfo object.
    */
   public PublicKeyInfo getPublicKeyInfo(){
      return myPublicKey;
   }
   
   /**
    * Returns the Subject of the request
    * 
    * @return the subject as a Name object
    */
   public Name getSubject() {
      return mySubject;
   }
   
   /**
    * Returns the specification version. 
    * 
    * @return the version number as an int, 0 if no version is set.
    */
   public int getVersion() {
      // An unset version reads as 0, the same value encodeInner writes by default.
      if (null == myVersion) {
         return 0;
      } else {
         return myVersion.getInt();
      }
   }
   
   /**
    * Sets the attributes for the request
    * 
    * @param attributes attributes object
    */
   public void setAttributes(Attributes attributes) {
      myAttributes = attributes;
   }
   
   /**
    * Sets the public key for this request
    * 
    * @param publicKey public key object
    */
   public void setPublicKeyInfo(PublicKeyInfo publicKey) {
      myPublicKey = publicKey;
   }
   
   /**
    * Sets the subject name object. 
    * 
    * @param subject Subject name object.
    */
   public void setSubject(Name subject) {
      mySubject = subject;
   }
   
   /**
    * Returns the object as a human-readable string in rows
    * 
    * @return The object as a human-readable string.
    */
   @Override
   public String toString() {
      StringBuffer ret = new StringBuffer(100);
      ret.append("Version: ");
      ret.append(getVersion());
      ret.append("\nSubject: ");
      // Subject and public key must be set before calling toString, or it throws
      // NullPointerException; attributes are printed only when present.
      ret.append(mySubject.toString());
      ret.append("\nPublicKey: ");
      ret.append(myPublicKey.toString());
      if(null != myAttributes) {
         ret.append("\nAttributes: ");
         ret.append(myAttributes.toString());
      }
      ret.append("\n");
      return new String(ret);
   }
}
