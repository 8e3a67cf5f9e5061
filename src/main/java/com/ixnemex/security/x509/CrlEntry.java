package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 *  An entry in a CRL.
 *  
 *  The serial number for a CRL entry is kept as a long where it fits,
 *  with a separate AsnInteger for serial numbers outside that range.
 *  
 *  Defined in RFC5280 as:
 *  
 *  <pre>
 *  CRLEntry ::= SEQUENCE  
 *  { 
 *      userCertificate    CertificateSerialNumber,
 *      revocationDate     Time,
 *      crlEntryExtensions X509ExtensionImpl OPTIONAL 
 *  }
 *  
 *  CertificateSerialNumber  ::=  INTEGER
 *  </pre>
 */
public class CrlEntry extends AsnObject
{
	//  Constants
	//////////////////////////////////////////////////

	//  Constant used to indicate that a CRL entry has not yet set its
	//  revocation reason.
	private static final int theReasonNotSet = -1;

	//  Used for comparison to certificate serial numbers held in the
	//  big integer field.
	private static final AsnInteger	theBigZero	= new AsnInteger(BigInteger.ZERO);

	//  Collection of standard CRL reason extensions, indexed by
	//  the reason value enumeration.
	private static final Extension [] crlReasonExtension = new Extension[CrlReason.theNames.length];

	//  Collection of X509ExtensionImpl object holding the standard reason
	//  extension and used by the various CrlEntry instances.
	private static final X509ExtensionImpl [] crlReasonX509Extension = new X509ExtensionImpl[CrlReason.theNames.length];

	//  Static preloaded reason extension values and hash codes to
	//  optimize searching for the standard reasons.
	private static final byte [][] encodedX509Extension = new byte[CrlReason.theNames.length][];
	/**
	 * Parallel to encodedX509Extension by reason index; a hash mismatch lets findReason skip the
	 * byte comparison.
	 */
	private static final int [] encodedX509XHashcode = new int[CrlReason.theNames.length];

	//  Constructor for one time initialization.
	static
	{

		// Covers every index of theNames, including 7, because setEnum is called directly rather
		// than CrlReason.set, which rejects 7.
		for(int i=0; i<CrlReason.theNames.length; i++)
		{
			CrlReason reason = new CrlReason();
			reason.setEnum(i);
			try
			{
				crlReasonExtension[i] = Extension.unmodifiable(X509.theCrlReason, reason.toByteArray());
				X509ExtensionImpl x = new X509ExtensionImpl(new Extension[]{crlReasonExtension[i]}, true);
				crlReasonX509Extension[i] = x;
			    // Keeps only the content of the wrapped extension list, the same form decodeInner
			    // sees after the outer tag is stripped.
			    encodedX509Extension[i] = new DerDecode(x.toByteArray()).getValue(Asn.theTagSequence);
			    encodedX509XHashcode[i] = hashCode(encodedX509Extension[i], encodedX509Extension[i].length);
			}
			catch(AsnException ex)
			{}
		}
	}

	//  Fast search for standard reason extension.
	private static int findReason(byte [] encodedX509Xvalue, int length)
	{
		// All preloaded encodings share one length, since each reason value fits in one content
		// byte, so any other length cannot be a standard reason.
		if (length == encodedX509Extension[0].length)
		{
			int hashCode = hashCode(encodedX509Xvalue, length);
			for(int reason=0; reason<CrlReason.theNames.length; reason++)
			{
				// A hash match can still be a collision; the byte loop confirms it.
				if (hashCode == encodedX509XHashcode[reason])
				{
				
				    byte [] expected = encodedX509Extension[reason];
				    int i;
				    for(i=0; i<length; i++)
				    {
					    if (expected[i] != encodedX509Xvalue[i]) break;
				    }
	
				    if (i == length)
				    	return reason;
				}
			}
		}
		// -1 equals theReasonNotSet, which decodeInner tests for.
		return theReasonNotSet;
	}

	//  Compute a hash code for the given byte array.
	private static int hashCode(byte [] bytes, int length)
	{
		// Polynomial hash over the first length bytes only. Example: bytes {1, 2} give
		// 31*(31*1+1)+2 = 994.
		int result = 1;
		for (int i=0; i<length; i++)
			result = 31*result + bytes[i];
		return result;
	}

	//  Get the pre-configured and encoded extension corresponding to
	//  a standard reason enumeration.
	public static Extension getStaticExtension(int reason)
	{
		// The reason must be 0 to theNames.length-1, otherwise ArrayIndexOutOfBoundsException. The
		// returned instance is shared by every caller.
		return crlReasonExtension[reason];
	}

	//  Get the pre-configured wrapped X509ExtensionImpl corresponding to
	//  a standard reason enumeration.
	public static X509ExtensionImpl getStaticX509Extension(int reason)
	{
		// The shared instance is also stored in entries by decodeInner and setRevocationReason;
		// changing it changes all of them.
		return crlReasonX509Extension[reason];
	}

	//  Data Members
	//////////////////////////////////////////////////

	//  Serial number for this CRL entry when it fits in a long.
	protected long			mySerialLong;

	//  Extra field for serial numbers outside the range of Long
	//  representation.
	protected AsnInteger	mySerialBig;

	//  Time of revocation, used in Java API and for comparison.
	protected long			myRevocationTime;

	//  Time of revocation for direct encoding within the CRL.
	private AsnTime			myRevocationDate;

	//  Reason for revocation. Enumerated value from CrlReason. Used in this
	//  class to quickly find reason without reparsing extension data.
	protected int			myRevocationReason = theReasonNotSet;

	//  X.509 extensions for the CRL entry. Provides an additional
	//  encoding for revocation information.
	protected X509ExtensionImpl	myExtensions;

	//  Constructors
	//////////////////////////////////////////////////

	/**
	 *  Default uninitialized constructor.
	 */
	public CrlEntry()
	{
		super(Asn.theTagSequence);
	}

	/**
	 *  Constructor with a serial number.
	 *  
	 *  @param serialNumber		Serial number for an entry in the CRL.
	 */
	protected CrlEntry(BigInteger serialNumber)
	{
		super(Asn.theTagSequence);
		setSerialNumber(serialNumber);
	}

	/**
	 *  Constructor with fields for the CRL entry.
	 *  
	 *  @param serialNumber		Serial number for an entry in the CRL.
	 *  @param revdate			Date of certificate revocation.
	 */
	public CrlEntry(BigInteger serialNumber, Date revdate)
	{
		super(Asn.theTagSequence);
		setSerialNumber(serialNumber);
		setRevocationDate(revdate);
	}

	/**
	 *  Constructor with fields for the CRL entry.
	 *  
	 *  @param serialNumber		Serial number for an entry in the CRL.
	 *  @param revdate			Date of certificate revocation.
	 */
	public CrlEntry(long serialNumber, Date revdate)
	{
		super(Asn.theTagSequence);
		setSerialNumber(serialNumber);
		setRevocationDate(revdate);
	}

	/**
	 *  Decode a CrlEntry from its DER encoding.
	 *
	 * @param data  DER encoding for CRL entry.
	 *
	 * @exception AsnException  DER encoding error.
	 */
	public CrlEntry(byte[] data) throws AsnException
	{
		super(Asn.theTagSequence);
		decode(new DerDecode(data));
	}

	//  Methods
	//////////////////////////////////////////////////

	/**
	 *  Decodes the contents of this CRL entry from DER encoding.
	 *
	 *  @param decoder DER decoder positioned to the inside of a CRL entry.
	 *
	 *  @exception AsnException  Invalid DER encoding.
	 */
	@Override
	public void decodeInner(DerDecode decoder)
			throws com.ixnemex.security.util.AsnException
	{
		//  Decode the required revoked serial number. Zap the long
		//  serial number if the serial number won't fit in a long.
		if (decoder.length() <= 8)
		{
			// Up to 8 content bytes fit a long; a null mySerialBig marks the long as the value.
			mySerialBig  = null;
			mySerialLong = decoder.getLongValue();
		}
		else
		{
			// Longer integers go to mySerialBig; mySerialLong 0 with a non-zero mySerialBig marks
			// the big field as the value.
			mySerialBig  = new AsnInteger(decoder);
			mySerialLong = 0;
		}

		//  Decode the required revocation date as a raw time value.
		myRevocationDate = null;
		// The AsnTime is dropped and rebuilt from this time only when encoding.
		myRevocationTime = decoder.getTime();

		//  Decode optional extensions. If the extension is the standard
		//  revocation reason extension, try an optimized lookup into a
		//  preloaded array of the standard extension.
		myRevocationReason = theReasonNotSet;
		myExtensions = null;
		// Extensions are optional; without this tag the entry ends after the date.
		if (decoder.isTag(Asn.theTagSequence)) 
		{
			// The length is read before getTempValue consumes the value; only the first length
			// bytes of temp are examined.
			int    length = decoder.length();
			byte[] temp   = decoder.getTempValue(Asn.theTagSequence); 

			//  Try to find this extension amongst the predefined standard
			//  extensions. A hit just gives the reason enumeration and the
			//  extension is reset to a predefined X509ExtensionImpl. A miss
			//  means decoding the extensions from their generic DER encoding.
			int reason = findReason(temp, length);
			if (reason != theReasonNotSet)
			{
				//  Found a standard extension; no need to decode the
				//  inner reason enumeration.
				myRevocationReason = reason;
				// Shares the preloaded instance, so a standard reason allocates no extension
				// objects.
				myExtensions = crlReasonX509Extension[reason];
			}
			else
			{
				//  Decode the non-standard extension or extension list so
				//  that other extensions don't get lost.
				myExtensions = new X509ExtensionImpl(new DerDecode(Asn.theTagSequence, length, new ByteArrayInputStream(temp)));
				// Also swaps a standard reason extension for the shared one; returns -1 when none
				// is found.
				myRevocationReason = findRevocationReason();
			}
		}
	}

	/**
	 *  Encode the contents of this CRL entry in DER.
	 *
	 *  @param encoder	DER encoder proplerly initialized.
	 *
	 *  @return  Number of bytes encoded.
	 *
	 *  @exception AsnException  DER encoding error.
	 */
	@Override
	public int encodeInner(DerEncode encoder)
			throws com.ixnemex.security.util.AsnException
	{
		//  Generate a serial number if required.
		if (mySerialBig == null)
		{
			// Caches the encoded form; mySerialLong is left as it is, so a non-zero long stays the
			// value.
			mySerialBig = new AsnInteger(mySerialLong);
		}

		//  Generate a date for encoding purposes.
		if (myRevocationDate == null)
		{
			// Built lazily; setRevocationDate clears it so a new date is picked up.
			myRevocationDate = AsnTime.getPkixTime(new Date(myRevocationTime));
		}

		//  Encode all the fields into a CRL entry.
		int l = mySerialBig.encode(encoder);
		l += myRevocationDate.encode(encoder);
		// An empty extension list is omitted rather than encoded as an empty field.
		if (myExtensions != null && myExtensions.size() != 0)
		{
			l += myExtensions.encode(encoder);
		}
		return l;
	}

	/**
	 *  Partial equality, comparing only the serial numbers.
	 *  
	 *  @param obj	Object with which to compare.
	 *  @return True if equal otherise false.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj) return true;

		if(!(obj instanceof CrlEntry)) return false;
		CrlEntry other = (CrlEntry) obj;

		// The big field is the real serial only when mySerialLong is 0 and the big value is
		// non-zero; a zero big value is just the cached encoding of serial 0.
		if ((mySerialBig != null && mySerialLong == 0 && !theBigZero.equals(mySerialBig)) ||
			(other.mySerialBig != null && other.mySerialLong == 0 && !theBigZero.equals(other.mySerialBig)))
		{
			// If only one side holds a big serial, the entries count as unequal.
			if (null != mySerialBig && null != other.mySerialBig)
			{
				return mySerialBig.equals(other.mySerialBig);
			}
			return false;
		}
		// Both serials live in the long field.
		return mySerialLong == other.mySerialLong;
	}

	/**
	 *  Find the standard revocation reason, if any.
	 *  A standard reason extension is replaced by the shared
	 *  predefined instance.
	 *  
	 *  @return	Enumerated value of reason, or -1 if none.
	 */
	protected int findRevocationReason()
	{
		int reason = theReasonNotSet;
		if (myExtensions != null)
		{
			int size = myExtensions.size();
			for(int i=0; i<size; i++)
			{
				Extension x = myExtensions.get(i);
				// Only the first CRL reason extension is examined; the break follows it whether or
				// not it decoded.
				if (X509.theCrlReason.equals(x.getOid()))
				{
					try
					{
						CrlReason crlReason = new CrlReason(x.getData().getValue());
						
						reason = crlReason.getEnum();
						// Out-of-range values are returned as they are, without substituting a
						// shared extension.
						if (reason >= 0 && reason < crlReasonX509Extension.length)
						{
							// A lone reason extension is replaced by the whole shared list;
							// otherwise only that element is swapped and the other extensions
							// stay.
							if (size == 1)
								myExtensions = crlReasonX509Extension[reason];
					        else
					        {
								myExtensions.set(i, crlReasonExtension[reason]);
							}
						}
					}
					catch(AsnException ex)
					{}
					break;
				}
			}
		}
		return reason;
	}

	/**
	 *  Accesor method for CRL entry extensions.
	 *
	 *  @return	Extensions for entry.
	 */
	public X509ExtensionImpl getExtensions()
	{
		return myExtensions;
	}

	/**
	 *  Access the revocation date of the certificate.
	 *
	 *  @return  Date is returned by value to avoid aliasing problems.
	 */
	public Date getRevocationDate()
	{
		return new Date(myRevocationTime);
	}

	/**
	 *  Return the revocation reason associated with this
	 *  entry, if the reason is known. If not, return
	 *  a zero (unspecified) reason.
	 *  
	 * @return  Enumeration value of logged reason.
	 *           See CrlReason.
	 */
	public int getRevocationReason()
	{
		// An unset reason reads as theUnspecified (0), so callers cannot tell "none" from
		// "unspecified" here.
		return myRevocationReason != theReasonNotSet ? myRevocationReason : CrlReason.theUnspecified;
	}

	/**
	 *  Get the serial number corresponding to this entry.
	 *  
	 *  @return	Serial number of revoked certificate.
	 */
	public BigInteger getSerialNumber()
	{
	    // For a long serial, mySerialBig is set only after encoding, and then it holds the same
	    // value.
	    return  mySerialBig != null ? mySerialBig.getInt() : BigInteger.valueOf(mySerialLong);
	}

	@Override
	public int hashCode()
	{
		if (mySerialBig != null && mySerialLong == 0)
		{
			return mySerialBig.hashCode();
		}

		//  Encode sign and convert long to int maintaining sign bit.
		int sign = 1;
		long l = mySerialLong;
		if (l < 0)
		{
			sign = -1;
			l = -l;
		}
		// Folds the high and low halves and restores the sign. Example: 0x100000002 gives 1*31 + 2
		// = 33, and its negation gives -33. For Long.MIN_VALUE the negation overflows and l stays
		// negative.
		return sign * (int) ((l >> 32) * 31L + (l & 0xFFFFFFFFL));
	}

	/**
	 *  Assign the crl entry extensions object.
	 *  
	 *  @param extensions	Extensions for entry.
	 */
	public void setExtensions(X509ExtensionImpl extensions)
	{
		myExtensions = extensions;
		// Re-derives the reason from the new list; a list holding only the reason may be replaced
		// by the shared instance.
		myRevocationReason = (extensions != null ? findRevocationReason() : theReasonNotSet);
	}

	/**
	 *  Assign the date of certificate revocation.
	 *
	 *  @param date  Date of certificate revocation, stored by value
	 *               to avoid aliasing problems.
	 */
	public void setRevocationDate(Date date)
	{
		myRevocationDate = null;
		// A null date stores time 0, the epoch.
		myRevocationTime = (date != null ? date.getTime() : 0L);
	}

	/**
	 *  Assign a standard reason extension for the entry.
	 *  
	 *  @param reason	Enumeration value for a stranard reason.
	 */
	public void setRevocationReason(int reason)
	{
		// Out-of-range reasons drop all extensions, yet are still stored as the reason.
		if (reason >= 0 && reason < crlReasonX509Extension.length)
			myExtensions = crlReasonX509Extension[reason];
		else
			myExtensions = null;

		myRevocationReason = reason;
	}

	/**
	 *  Set the certificate serial number.
	 *
	 *  @param serialNumber number to be stored.
	 */
	public void setSerialNumber(BigInteger serialNumber)
	{
	    // 63 bits plus sign fit a long, negatives included; 2^63 has bitLength 64 and goes to the
	    // big field. A null argument throws NullPointerException.
	    if (serialNumber.bitLength() <= 63)
	    {
	    	mySerialBig  = null;
	        mySerialLong = serialNumber.longValue();
        }
        else
        {
        	mySerialBig  = new AsnInteger(serialNumber);
        	mySerialLong = 0;
        }
	}

	/**
	 *  Set the certificate serial number.
	 *
	 *  @param serialNumber number to be stored.
	 */
	public void setSerialNumber(long serialNumber)
	{
		// Also drops any cached big encoding, so the next encode rebuilds it from this value.
		mySerialBig  = null;
		mySerialLong = serialNumber;
	}

	/**
	 *  Formats serial number, revocation date and any extensions into
	 *  a one line string.
	 *  
	 *  @return  Formated CRL entry.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		// Serial 0 in the long field prints as "0"; other long serials print in hex.
		if (mySerialBig != null && mySerialLong == 0)
		{
			sb.append("0x").append(mySerialBig.toString(16));
		}
		else if (mySerialLong != 0)
			sb.append("0x").append(Long.toHexString(mySerialLong));
		else
			sb.append(mySerialLong);

		sb.append(", ");

		//  Use the revocation date directly if it is set.
		//  Otherwise generate the equivalent.
		sb.append(myRevocationDate != null ? myRevocationDate : AsnTime.getPkixTime(new Date(myRevocationTime)));

		if (null != myExtensions)
		{
			sb.append((", ")).append(myExtensions.toString((", ")));
		}

		return sb.toString();
	}
}
