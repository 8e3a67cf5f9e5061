package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.GeneralName;
import com.ixnemex.security.x509.X509ExtensionImpl;

import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * This class corresponds to the <I>TBSrequest</I> type of OCSP.
 * It contains all the information about the requester and request list.
 *
 */

public class TBSRequest extends AsnObject {
	protected AsnInteger myVersion;
	protected GeneralName myRequestorName;
	protected AsnArray myRequestList;
	protected X509ExtensionImpl myRequestExtensions;
	protected byte[] myOriginalTbs = null;

	/** value of <I>v1</I> version */
	static final int theV1 = 0;

	/**
	 * 	Creates an empty TBSRequest object, tagged as a sequence.
	 */
	public TBSRequest() {
		super(Asn.theTagSequence);
	}//TBSRequest()

	/**
	 * Creates an empty TBSRequest object.
	 *
	 * @param tag the new tag for this object.
	 */
	public TBSRequest(int tag) {
		super(tag);
	}


	/**
	 *
	 * Creates a TBSRequest object with the specified tag and original encoding.
	 * 
	 * @param	tag  The new tag to associate with this object.
	 * @param	val The original encoded value of the ASN1 object.
	 */
	protected TBSRequest(int tag, byte[] val) {
		super(tag, val);
	}

	/**
	 *
	 * Creates a TBSRequest object by decoding the specified DerDecode.
	 */
	public TBSRequest(DerDecode d) throws AsnException {
		this();
		myOriginalTbs = d.getEncoded();//remember Original
		decode(new DerDecode(myOriginalTbs));
	}//TBSRequest(DerDecode d)

	/**
	 *
	 *  Add an Extension to the <I>requestExtensions</I> field.
	 *  
	 */
	public void addExtension(Extension e) throws CertificateException {
		myOriginalTbs = null;
		if (myRequestExtensions == null)
			myRequestExtensions = new X509ExtensionImpl();

		myRequestExtensions.addElement(e);
	}


	/**
	 * 
	 * Appends a <I>singleRequest</I> to the <I>requestList</I> field.
	 *
	 */
	public void addRequest(SingleRequest r) {
		myOriginalTbs = null;
		if (myRequestList == null)
			myRequestList = new AsnArray(SingleRequest.class, 0);
		myRequestList.addElement(r);
	}

	/**
	 * 
	 * Decode a ASN.1 Der encoded data stream. When decoding data from an
	 * external source, the developer should use 
	 * <code>TBSRequest(DerDecode)</code>
	 * instead of calling this method directly.
	 *
	 *	@param		d The <code>DerDecode</code> associated with this object.
	 *  @exception	AsnException The data stream does not represent a valid
	 * 				DER-encoded value for this object.
	 *
	 */
	public void decodeInner(DerDecode d) throws AsnException {
		myVersion = new AsnInteger();
		if (d.isTag(0x50000000)) {
			myVersion.decodeExplicit(d, 0x50000000);
		} else {
			myVersion.setInt(0l);
		}

		if (d.isTag(0x50000001)) {
			myRequestorName = new GeneralName();
			myRequestorName.decodeExplicit(d, 0x50000001);
		}

		myRequestList = new AsnArray(d, SingleRequest.class,
				Asn.theTagSequence);

		if (d.isTag(0x50000002)) {
			myRequestExtensions = new X509ExtensionImpl();
			myRequestExtensions.decodeExplicit(d, 0x50000002);
		}
	}//decodeInner(DerDecode)

	/**
	 * This function determine the TBS length from the fields inside. 
	 * TBS includes all fields except <I>optionalSignature</I>
	 * 
	 * @param e The <code>DerEncode</code> associated with this object.
	 * @return  The length of the encoded inner contents.
	 * @exception AsnException Unknown error.
	 */
	public int encodeInner(DerEncode e) throws AsnException {
		int l = 0;

		if ((myVersion != null) && (myVersion.getInt().intValue() != theV1)) {
			l += myVersion.encodeExplicit(e, 0x50000000);
		}

		if (myRequestorName != null) {
			l += myRequestorName.encodeExplicit(e, 0x50000001);
		}

		l += myRequestList.encode(e);

		if (myRequestExtensions != null) {
			l += myRequestExtensions.encodeExplicit(e, 0x50000002);
		}

		return l;
	}//encodeInner(DerEncode)

	/**
	 *
	 *  <P>Retrieves an enumeration of the optional <I>requestExtensions</I> for
	 *  this request.   </P>
	 *
	 * @return	an enumeration of the optional extensions for request, or
	 * 			<CODE>null</CODE> if no extensions exist.
	 */
	public Enumeration extensions() {
		if (myRequestExtensions == null)
			return null;
		return myRequestExtensions.elements();
	}

	/**
	 *
	 *  Retrieves the optional <I>nonce</I> value for this request.
	 *  
	 */
	public byte[] getNonce() {
		if (myRequestExtensions == null)
			return null;
		return myRequestExtensions
				.getExtensionInnerValue(com.ixnemex.security.pkix.ocsp.OCSP.theNonce.getString());
	}

	/**
	 *
	 *  Retrieves the optional <I>requestorName</I> for this request.
	 */
	public GeneralName getRequestorName() {
		return myRequestorName;
	}

	/**
	 *
	 * Retrieves the <I>requestList</I> associated with this request.
	 * 
	 */
	public SingleRequest[] getRequests() {
		return (SingleRequest[]) myRequestList.getElements();
	}

	/**
	 * Retrieves the <I>version</I> of this request.The current version is 
	 * <I>v1</I>.
	 */
	public int getVersion() {
		return (myVersion == null) ? theV1 : myVersion.getInt().intValue();
	}

	/**
	 * Retrieves an <CODE>Enumeration</CODE> object of the
	 * <CODE>singleRequest</CODE> values (of type <CODE>SingleRequest</CODE>)
	 * for this request.
	 */
	public Enumeration requests() {
		return myRequestList.elements();
	}//requests()


	/**
	 *
	 *  Sets the optional <I>nonce</I> value for this request.
	 */
	public void setNonce(byte[] nonce) {
		myOriginalTbs = null;
		if (myRequestExtensions == null) {
			myRequestExtensions = new X509ExtensionImpl();
		}

		myRequestExtensions.addElement(new Extension(com.ixnemex.security.pkix.ocsp.OCSP.theNonce, nonce));
	}

	/**
	 *
	 *  Sets the optional <I>requestorName</I> for this request.
	 *  
	 */
	public void setRequestorName(GeneralName g) {
		myOriginalTbs = null;
		myRequestorName = g;
	}


	/**
	 *
	 * Sets the <I>version</I> for this request.
	 */
	public void setVersion(int v) {
		myOriginalTbs = null;
		myVersion = new AsnInteger(v);
	}

	public byte[] toByteArray() throws AsnException {
		return (myOriginalTbs != null) ? myOriginalTbs : super.toByteArray();
	}

	/**
	 *
	 * Returns a string representation of the TBSRequest.
	 */
	public String toString() {
		String s = "";

		if (myVersion != null) {
			s += "\nversion: " + myVersion.toString();
		}

		if (myRequestorName != null) {
			s += "\nrequestorName: " + myRequestorName.toString();
		}

		s += "\nrequestList: " + myRequestList.toString();

		if (myRequestExtensions != null) {
			s += "\nrequestExtensions: " + myRequestExtensions.toString();
		}

		return s;
	}//toString()

	
}//class TBSRequest
