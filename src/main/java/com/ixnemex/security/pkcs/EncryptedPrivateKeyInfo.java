package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;

/**
 * Class representing the PKCS#8 EncryptedPrivateKeyInfo structure. 
 *  
 * The ASN.1 for this structure is
 * <pre>
 * EncryptedPrivateKeyInfo ::= SEQUENCE {
 *     encryptionAlgorithm EncryptionAlgorithmIdentifier, 
 *     encryptedData       EncryptedData 
 * }
 * 
 * EncryptedData ::= OCTET STRING
 * </pre>
 */
public class EncryptedPrivateKeyInfo extends AsnObject {
   /** Holds the value of the algorithm to be used for decrypting the private key. */
   protected AlgorithmId          myAlgorithm;
   /** Holds the encrypted private key. */
   protected AsnOctetString       myEncryptedKey;
   
   /**
    * Both fields stay null. Set them before encoding, because encodeInner dereferences them
    * without a check.
    */
   public EncryptedPrivateKeyInfo() {
      super(Asn.theTagSequence);
   }

   /**
    * Reads this structure from the decoder's current position; endOfObject is not called here.
    */
   public EncryptedPrivateKeyInfo(DerDecode decoder) throws AsnException {
      super(Asn.theTagSequence);
      this.decode(decoder);
   }

   public EncryptedPrivateKeyInfo(AlgorithmId algorithm, AsnOctetString encryptedKey) {
      super(Asn.theTagSequence);
      this.myAlgorithm = algorithm;
      this.myEncryptedKey = encryptedKey;
   }
   
   @Override
   public void decodeInner(DerDecode decoder) throws AsnException {
      // Algorithm first, then the octet string, matching the schema order.
      this.myAlgorithm = new AlgorithmId(decoder);
      this.myEncryptedKey = new AsnOctetString(decoder);
   }

   @Override
   public int encodeInner(DerEncode encoder) throws AsnException {
      // Both fields must be non-null here; a missing one throws NullPointerException.
      int l = this.myAlgorithm.encode(encoder);
      l += this.myEncryptedKey.encode(encoder);
      return l;
   }

   /**
    * Returns the algorithm object
    * 
    * @return the algorithm object holding the provided algorithm identifier
    */
   public AlgorithmId getAlgorithm() { 
      return this.myAlgorithm; 
   }

   /**
    * Returns the encrypted key object
    * 
    * @return Encrypted key as an octet string
    */
   public AsnOctetString getEncryptedKey() { 
      return this.myEncryptedKey; 
   }
   
   /**
    * Sets the algorithm to be used for decrypting the key. 
    * 
    * @param algorithm algorithm identifier object.
    */
   public void setAlgorithm(AlgorithmId algorithm) { 
      this.myAlgorithm = algorithm; 
   }

   /**
    * Sets the private key in encrypted form
    * 
    * @param encryptedKey encrypted key.
    */
   public void setEncryptedKey(AsnOctetString encryptedKey) { 
      this.myEncryptedKey = encryptedKey; 
   }
   
   /**
    * Returns the object as a human readable string. 
    * 
    * @return Readable string with the algorithm and key.
    */
   @Override
   public String toString() { 
      // Formatted as algorithm=key; a null field appears as "null".
      String s = this.myAlgorithm + "=" + this.myEncryptedKey;
      return s;
   }
}
