/*
 * Models the content of a timestamp token and encodes it as a DER sequence. The fields are
 * version, policy, message imprint, serial number and time, plus optional accuracy, ordering flag,
 * nonce, TSA name and extensions. Setters wrap plain Java values into the matching ASN.1 objects,
 * and getters unwrap them again. decodeInner reads the fields in a fixed order, telling optional
 * ones apart by their tags, and encodeInner writes them back in that same order, skipping absent
 * ones. Policy, message imprint and serial number have no null checks when encoding, so they must
 * be set first.
 */
package com.ixnemex.security.pkix.tsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBoolean;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnGeneralizedTime;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.GeneralName;
import com.ixnemex.security.x509.X509ExtensionImpl;
import com.ixnemex.util.time.GeneralizedTime;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Enumeration;

public class TSTInfo extends AsnObject {

	/**
	 * Version defaults to 1, set both here and in the constructor; decoding replaces it with the
	 * value read.
	 */
	private AsnInteger version = new AsnInteger(1L);
    private AsnObjectIdentifier policy;
    private MessageImprint messageImprint;
    private AsnInteger serialNumber;
    private AsnGeneralizedTime genTime;
    private Accuracy accuracy;
    private AsnBoolean ordering;
    private AsnInteger nonce;
    private GeneralName tsa;
    private X509ExtensionImpl extensions;
    
    public TSTInfo() {
        super(Asn.theTagSequence);
        this.version = new AsnInteger(1L);
      }

	    public TSTInfo(DerDecode decoder) throws AsnException {
		this();
        decode(decoder);
      }
	    
	    public void setVersion(int version) {
	    	this.version = new AsnInteger(version);
	    }
	    
	    public void setMessageImprint (MessageImprint mImp) {
	    	this.messageImprint = mImp;
	    }
	    
	    public void setReqPolicy(AsnObjectIdentifier reqPolicy) {
	    	this.policy = reqPolicy;
	    }
	    
	    public void setSerialNumber(BigInteger serialNumber) {
	    	this.serialNumber = new AsnInteger(serialNumber);
	    }
	    
	    public void setGeneralizedTime(GeneralizedTime genTime) {
	    	// Only the Date from the given GeneralizedTime is kept; getGeneralizedTime rebuilds a
	    	// GeneralizedTime from the stored time to format it.
	    	this.genTime = new AsnGeneralizedTime(genTime.getDate());
	    }
	    
	    public void setAccuracy(Accuracy accuracy) {
	    	this.accuracy = accuracy;
	    }
	    
	    public void setOrdering(boolean ordering) {
	    	this.ordering = new AsnBoolean(ordering);
	    }
	    
	    public void setNonce(BigInteger nonce) {
	    	this.nonce = new AsnInteger(nonce);
	    }
	    
	    public int getVersion() {
	    	return (this.version.getInt().intValue());
	    }
	    
	    public MessageImprint getMessageImprint() {
	    	return (this.messageImprint);
	    }
	    
	    public AsnObjectIdentifier getReqPolicy() {
	    	return (this.policy);
	    }
	    
	    public BigInteger getSerialNumber() {
	    	// Throws a NullPointerException if no serial number was set or decoded; getNonce
	    	// behaves the same for nonce, which is optional.
	    	return (this.serialNumber.getInt());
	    }
	    
	    public String getGeneralizedTime() {
	    	 GeneralizedTime gt = new GeneralizedTime(this.genTime.getTime());
             return (gt.getString());
	    }
	    
	    public Accuracy getAccuracy() {
	    	return (this.accuracy);
	    }
	    
	    public AsnBoolean getOrdering() {
	    	return (this.ordering);
	    }
	    
	    public BigInteger getNonce() {
	    	return (this.nonce.getInt());
	    }
	    
	    public void setTsa(GeneralName tsa) {
	    	this.tsa = tsa;
	    }

	    public GeneralName getTsa() {
	    	return (this.tsa);
	    }
	    
	    public void setExtensions(X509ExtensionImpl extensions) {
	        this.extensions = extensions;
	      }

	    public void addExtension(Extension extension) throws CertificateException {
	        // The container is created on first use, and a RuntimeException from adding an element
	        // surfaces as a CertificateException with the original as its cause.
	        if (extensions == null) {
	        	extensions = new X509ExtensionImpl();
	        }
	        try {
	          extensions.addElement(extension);
	        }
	        catch (RuntimeException ex) {
	          throw new CertificateException(ex);
	        }
	      }
	    
	    public X509ExtensionImpl getExtensions() {
	        return (this.extensions);
	      }
	    
	    /**
	     * Returns an enumeration of the extensions in this container.
	     *
	     * @return the enumeration, or null if no extensions are set
	     */
	    public Enumeration<Extension> extensions() {
	        if (extensions == null) {
	          return (null);
	        }
	        return (extensions.elements());
	    }
	      
	    /**
	     * Performs decode operations.
	     *
	     * @param decoder Decode buffer
	     * @exception AsnException
	     */
	    public void decodeInner(final DerDecode decoder) throws AsnException {
    	
	    	// The first four fields are read without tag checks. The later optional ones are told
	    	// apart only by tag: a sequence can only be accuracy because the message imprint
	    	// sequence has already been consumed, and an integer can only be the nonce because the
	    	// serial number came before it.
	    	this.version = new AsnInteger(decoder);
    		this.policy = new AsnObjectIdentifier(decoder);
    		this.messageImprint = new MessageImprint(decoder);
    		this.serialNumber = new AsnInteger(decoder);
    		
    		if (decoder.isTag(Asn.theTagGeneralizedTime)) {
    			this.genTime = new AsnGeneralizedTime(decoder);
    		}
    		if (decoder.isTag(Asn.theTagSequence)) {
    			this.accuracy = new Accuracy(decoder);
    		}
    		if (decoder.isTag(Asn.theTagBoolean)) {
    			this.ordering = new AsnBoolean(decoder);
    		}
    		if (decoder.isTag(Asn.theTagInteger)) {
    			this.nonce = new AsnInteger(decoder);
    		}
    		// tsa uses explicit tagging, extensions implicit (RFC 3161). These tag values must match
    		// the ones passed in encodeInner.
    		if (decoder.isTag(1342177280)) {
    			this.tsa = new GeneralName();
    			// decodeExplicit takes the same tag number that encodeInner passes to
    			// encodeExplicit; an element with the other tag number is skipped here and left
    			// for the extensions check below.
    			this.tsa.decodeExplicit(decoder, 1342177280);
    		}
    		if (decoder.isTag(1342177281)) {
    			this.extensions = new X509ExtensionImpl();
    			this.extensions.decodeEx(decoder, 1342177281);
    		}  
    }
	    
	    /**
	     * Performs encode operations.
	     *
	     * @param encoder Encode buffer
	     * @exception AsnException
	     */
	    public int encodeInner(final DerEncode encoder) throws AsnException {
	      int length = 0;
	      length += this.version.encode(encoder);
	      length += this.policy.encode(encoder);
	      length += this.messageImprint.encode(encoder);
	      length += this.serialNumber.encode(encoder);
	      
	      if (null != this.genTime) {
	    	  length += this.genTime.encode(encoder);
	      }
	      if (null != this.accuracy) {
	    	  length += this.accuracy.encode(encoder);
	      }
	      // Because a false flag is left out, an object whose ordering was set to false decodes
	      // back with ordering null, and toString then omits the Ordering line.
	      if (null != this.ordering &&
	    		  this.ordering.equals(new AsnBoolean(true))) { // only encoded when true
	    	  length += this.ordering.encode(encoder);
	      }
	      if (null != this.nonce) {
	    	  length += this.nonce.encode(encoder);
	      }
	      if (null != this.tsa) {
	    	  length += this.tsa.encodeExplicit(encoder, 1342177280);
	      }
	      if (null != this.extensions) 
	      { 
	    	  // An empty extensions container is left out entirely rather than written as an empty
	    	  // tagged element, so decoding that output leaves extensions null.
	    	  if(this.extensions.size() > 0) {
	    		  length += this.extensions.encodeEx(encoder, 1342177281); 
	    	  }
          }
	      return length;
	    }
	    
	    public String toString() {
	      StringBuilder sb = new StringBuilder();
	      sb.append("TSTInfo: ");
	      sb.append("Version: " + this.getVersion() + "\n");
	      if (null != this.policy) {
	    	  sb.append("TSAPolicyId: " + this.getReqPolicy() + "\n");
	      }
	      // No null check here: StringBuilder appends the text "null" when no message imprint is
	      // set, while most of the other fields are only printed when present.
	      sb.append(this.getMessageImprint());

	      if (null != this.serialNumber) {
	        sb.append("SerialNumber: " + this.getSerialNumber() + "\n");
	      }
	      if (null != this.genTime) {
		        sb.append("GeneralizedTime: " + this.getGeneralizedTime() + "\n");
		      }
	      if (accuracy instanceof Accuracy) {
		        sb.append(accuracy.toString());
		      }
	      if (null != this.ordering) {
	    	  sb.append("Ordering: " + this.getOrdering() + "\n");
	      }
	      if (null != this.nonce) {
	    	  sb.append("Nonce: " + this.getNonce() + "\n");
	      }
	      if (null != this.tsa) {
	    	  sb.append("tsa: " + this.tsa.getName() + "\n");
	      }
	      if (extensions instanceof X509ExtensionImpl) {
		        sb.append("Extensions:");
		        // Elements are printed in the container's enumeration order, each in brackets
		        // followed by a space.
		        Enumeration<Extension> enu = extensions.elements();
		        while (enu.hasMoreElements()) {
		          sb.append("[" + enu.nextElement().toString() + "] ");
		        }
		        sb.append("\n");
		      }
	      return sb.toString();
	    }
}
