package com.ixnemex.security.x509;

import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.pkix.Pkix;
import com.ixnemex.util.conv.HexConv;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Utilities for handling RFC1779 strings. See RFC1779 for a better
 * explanation. Clients do not normally use this class. It is used internally
 * to handle Name parsing and decoding.
 * 
 * <p>
 * 
 */
public class Rfc1779 {
	/** Rfc1779 string being parsed */
	protected String myString;

	/** Next character to parse */
	protected int myOffset;

	/** Length of string being parsed */
	protected int myLength;

	/** Value delimiter */
	protected char myDelimiter;

	/** Default value encoding */
	protected String myDefaultEncoding;

	/** String encoding type */
	protected String myEncoding;

	/** X500 X520 name string for Common Name attribute */
	public static final String theCommonName = "cn";

	/** X500 X520 name string for Surname attribute */
	public static final String theSurname = "s";

	/** X500 X520 name string for Serial Number attribute */
	public static final String theSerialNumber = "serialNumber";

	/** X500 X520 name string for Country Name attribute */
	public static final String theCountryName = "c";

	/** X500 X520 name string for locality name attribute */
	public static final String theLocalityName = "l";

	/** X500 X520 name string for state or province name attribute */
	public static final String theStateOrProvinceName = "st";

	/** X500 X520 name string for street address attribute */
	public static final String theStreetAddress = "street";

	/** X500 X520 name string for Organization Identifier attribute */
	public static final String theOrganizationIdentifier = "organizationIdentifier";

	/** X500 X520 name string for Organization Name attribute */
	public static final String theOrganizationName = "o";

	/** X500 X520 name string for organizational unit name attribute */
	public static final String theOrganizationalUnitName = "ou";

	/** X500 X520 name string for Title attribute */
	public static final String theTitle = "title";

	/** X500 X520 name string for description attribute */
	public static final String theDescription = "description";

	/** X500 X520 name string for postal address attribute */
	public static final String thePostalAddress = "postalAddress";

	/** X500 X520 name string for postalCode attribute */
	public static final String thePostalCode = "postalCode";

	/** X500 X520 name string for postOfficeBox attribute */
	public static final String thePostOfficeBox = "postOfficeBox";

	/** X500 X520 name string for telephone number attribute */
	public static final String theTelephoneNumber = "telephoneNumber";

	/** X500 X520 name string for given name attribute */
	public static final String theGivenName = "g";

	/** X500 X520 name string for initials attribute */
	public static final String theInitials = "initials";

	/** X500 X520 name string for generation qualifier attribute */
	public static final String theGenerationQualifier = "generationQualifier";

	/** X500 X520 name string for Unique Identifier attribute */
	public static final String theUniqueIdentifier = "ui";

	/** X500 X520 name string for Distinguished Name Qualifier attribute */
	public static final String theDnQualifier = "dnQualifier";

	/** X500 X520 name string for DMD Name attribute */
	public static final String theDmdName = "dmdName";

	/** X500 X520 name string for Business Category attribute */
	public static final String theBusinessCategory = "businessCategory";

	/** X500 X520 name string for Domain Component attribute */
	public static final String theDomainComponent = "dc";

	/** X500 X520 name string for e mail attribute */
	public static final String theEmailAddress = "email";

	/** Name string for the jurisdiction locality name attribute */
	public static final String theJurisdictionLocalityName = "jurisdictionLocalityName";

	/** Name string for the jurisdiction state or province name attribute */
	public static final String theJurisdictionStateOrProvinceName = "jurisdictionStateOrProvinceName";

	/** Name string for the jurisdiction country name attribute */
	public static final String theJurisdictionCountryName = "jurisdictionCountryName";

	/**
	 * Static list of standard OID to string mappings. These are fixed for all
	 * on Name parsing classes.
	 */
	protected static final HashMap<AsnObjectIdentifier, String> theKeys = new HashMap<AsnObjectIdentifier, String>();

	/** Static mapping of string to OID for standard mappings. */
	protected static final HashMap<String, AsnObjectIdentifier> theOids = new HashMap<String, AsnObjectIdentifier>();

	/** Special characters that need escaping */
	protected static final char[] theSpecials = new char[] { ',', '+', '"', '\\', '<', '>', ';' };
	protected static final boolean[] theIsSpecial = new boolean[128];

	/** Chars that are escapable */
	protected static final char[] theEscapables = new char[] { ' ', ',', '=', '+', '<', '>', '#', ';', '\\', '"' };

	protected static final boolean[] theIsEscapable = new boolean[128];

	/** Hex digit characters */
	protected static final char[] theHexChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
			'c', 'd', 'e', 'f' };

	/**
	 * Initialize the class.
	 */
	static {
		// theKeys is filled first. The loop below derives theOids from it, so every name
		// registered here also parses.
		theKeys.put(X509.theCommonName, theCommonName);
		theKeys.put(X509.theSurname, theSurname);
		theKeys.put(X509.theSerialNumber, theSerialNumber);
		theKeys.put(X509.theCountryName, theCountryName);
		theKeys.put(X509.theLocalityName, theLocalityName);
		theKeys.put(X509.theStateOrProvinceName, theStateOrProvinceName);
		theKeys.put(X509.theStreetAddress, theStreetAddress);
		theKeys.put(X509.theOrganizationIdentifier, theOrganizationIdentifier);
		theKeys.put(X509.theOrganizationName, theOrganizationName);
		theKeys.put(X509.theOrganizationalUnitName, theOrganizationalUnitName);
		theKeys.put(X509.theTitle, theTitle);
		theKeys.put(X509.theDescription, theDescription);
		theKeys.put(X509.thePostalAddress, thePostalAddress);
		theKeys.put(X509.thePostalCode, thePostalCode);
		theKeys.put(X509.thePostOfficeBox, thePostOfficeBox);
		theKeys.put(X509.theTelephoneNumber, theTelephoneNumber);
		theKeys.put(X509.theGivenName, theGivenName);
		theKeys.put(X509.theInitials, theInitials);
		theKeys.put(X509.theGenerationQualifier, theGenerationQualifier);
		theKeys.put(X509.theUniqueIdentifier, theUniqueIdentifier);
		theKeys.put(X509.theDnQualifier, theDnQualifier);
		theKeys.put(X509.theDmdName, theDmdName);
		theKeys.put(X509.theBusinessCategory, theBusinessCategory);
		theKeys.put(Pkix.theDomainComponent, theDomainComponent);
		theKeys.put(Pkcs9.theEmailAddress, theEmailAddress);
		theKeys.put(X509.theJurisdictionLocalityName, theJurisdictionLocalityName);
		theKeys.put(X509.theJurisdictionStateOrProvinceName, theJurisdictionStateOrProvinceName);
		theKeys.put(X509.theJurisdictionCountryName, theJurisdictionCountryName);

		// Fill in name->oid map
		// use lower case for keys
		Iterator<AsnObjectIdentifier> kk = theKeys.keySet().iterator();
		while (kk.hasNext()) {
			AsnObjectIdentifier key = kk.next();
			// Keys are lower-cased because getOid lower-cases its argument, which makes type names
			// case-insensitive.
			theOids.put(theKeys.get(key).toLowerCase(), key);
		}

		// add a 'few' more
		theOids.put("e", Pkcs9.theEmailAddress);
		theOids.put("sn", X509.theSurname);
		theOids.put("givenname", X509.theGivenName);
		theOids.put("x500uniqueidentifier", X509.theUniqueIdentifier);
		theOids.put("dmd", X509.theDmdName);

		// fill in the special chars
		for (int i = 0; i < theSpecials.length; ++i) {
			theIsSpecial[theSpecials[i]] = true;
		}

		// fill in the escapables
		for (int i = 0; i < theEscapables.length; ++i) {
			theIsEscapable[theEscapables[i]] = true;
		}
	}

	/**
	 * Create an Rfc1779 object. Build an iterator to iterate over an rfc1779
	 * string.
	 * 
	 * @param pString
	 *            RFC1779 encoded name.
	 */
	public Rfc1779(String pString) {
		myString = pString;
		myLength = pString.length();
		myOffset = 0;
		// Leading spaces are skipped so the first nextType starts on a type character.
		while ((myOffset < myLength) && (' ' == myString.charAt(myOffset))) {
			++myOffset;
		}
	}

	/**
	 * Add the OID with associated name to the standard mapping. This
	 * associates an Oid with a DN element name. Parsing methods will then
	 * interpret the named element as specified.
	 * 
	 * @param pOid
	 *            standard object identifier.
	 * @param pName
	 *            DN name.
	 */
	public static void addName(AsnObjectIdentifier pOid, String pName) {
		// A new OID takes this name as its output form. An OID that already has a name keeps it
		// and only gains a parsing alias.
		if (theKeys.get(pOid) == null) {
			setName(pOid, pName.toLowerCase());
		} else {
			theOids.put(pName.toLowerCase(), pOid);
		}
	}

	/**
	 * Encode a value string so it is RFC1779 compliant. This method is useful
	 * when creating DN strings that would be parseable by these utilities.
	 * 
	 * @param pValue
	 *            DN value to encode.
	 * @return RFC1779 value string.
	 */
	public static String encodeValue(String pValue) {
		if (null == pValue) {
			return (null);
		}
		int l = pValue.length();
		if (0 == l) {
			return (pValue);
		}
		char c = pValue.charAt(0);
		int i = 0;
		// A leading space, a leading '#' or a trailing space always needs escaping. The scan is
		// skipped and i stays 0.
		if ((' ' == c) || ('#' == c) || (' ' == pValue.charAt(l - 1))) {
			// force it through
		} else {
			// Finds the first control or special character. If there is none, i reaches l and the
			// value is returned unchanged.
			for (; i < l; ++i) {
				c = pValue.charAt(i);
				if (c < ' ') {
					break;
				}
				if (c < 128) {
					if (theIsSpecial[c]) {
						break;
					}
				}
			}
		}
		if (i == l) {
			// already in good form
			return (pValue);
		}
		StringBuilder s = new StringBuilder(l + 10);
		int off = 0;
		c = pValue.charAt(0);
		// off counts the characters inserted ahead of position i in the builder. Example: " a"
		// becomes "\20a".
		if (' ' == c) {
			s.append("\\20");
			off = 3;
			pValue = pValue.substring(1);
			--l;
			if (i > 0) {
				--i;
			}
		} else if ('#' == c) {
			s.append('\\');
			off = 1;
		}
		s.append(pValue);
		for (; i < l; ++i) {
			c = pValue.charAt(i);
			if (c < ' ') {
				// A control character becomes a backslash and two hex digits in place, e.g. char
				// 10 gives "\0a".
				char[] h = { theHexChars[c / 16], theHexChars[c % 16] };
				s.setCharAt(i + off, '\\');
				s.insert(i + off + 1, h);
				off += 2;
			}
			if (c < 128) {
				if (theIsSpecial[c]) {
					s.insert(i + off, '\\');
					++off;
				}
			}
		}
		// After the loop i equals l, so i + off - 1 is the trailing space. It is overwritten with
		// a backslash, and "20" is appended.
		if ((l > 0) && (' ' == pValue.charAt(l - 1))) {
			s.setCharAt(i + off - 1, '\\');
			s.append("20");
		}
		return (s.toString());
	}

	/**
	 * Get the parsing delimiter character. This will be set after the next
	 * value parsed and specifies the delimiter for this AVA.
	 * 
	 * @return delimiter character found after the last tag. May be '\0' to
	 *         signal end of string.
	 */
	public char getDelimiter() {
		return (myDelimiter);
	}

	/**
	 * Get the name string for the given object. The resulting name string
	 * matches can be parsed by the parsing methods.
	 * 
	 * @param pOid
	 *            standard object identifier.
	 * @return standard name for OID. If this is not found, the OID string will
	 *         be returned
	 */
	public static String getName(AsnObjectIdentifier pOid) {
		String s = theKeys.get(pOid);
		if (null == s) {
			// OIDs without a registered name fall back to their OID string.
			s = Oid.getOid(pOid).getString();
		}
		return (s);
	}

	/**
	 * Get an object identifier for the given DN name.
	 * 
	 * @param pName
	 *            DN oid name.
	 * @return OID corresponding to this name. If this name is not a key, and
	 *         the name is not an OID string, will return null.
	 */
	public static AsnObjectIdentifier getOid(String pName) {
		// An unregistered name is accepted only if it is itself a valid OID string.
		pName = pName.toLowerCase();
		AsnObjectIdentifier oid = theOids.get(pName);
		if (null == oid) {
			if (!Oid.verifyOidString(pName)) {
				return (null);
			}
			oid = Oid.getOid(pName);
		}
		return (oid);
	}

	/**
	 * Predicate to test whether there is more data in this string.
	 * 
	 * @return true if more data to be parsed.
	 */
	public boolean hasMore() {
		return ((null != myString) && (myOffset < myLength));
	}

	/**
	 * Create a DN from the RFC1779 DN string representation.
	 * 
	 * @param pDn
	 *            Name object to initialize.
	 * @param pString
	 *            Rfc1779 name string.
	 * @exception AsnException
	 *                name string parsing error
	 */
	public static void makeDn(Name pDn, String pString) throws AsnException {
		Rfc1779.makeDn(pDn, pString, null);
	}

	/**
	 * Create a DN from the RFC1779 DN string representation.
	 * 
	 * @param pDn
	 *            Name object to initialize.
	 * @param pString
	 *            Rfc1779 name string.
	 * @param pDefaultEncoding
	 *            default encoding for string values. If null is passed, the
	 *            default ASN encoding is used.
	 * @exception AsnException
	 *                name string parsing error
	 */
	public static void makeDn(Name pDn, String pString, String pDefaultEncoding) throws AsnException {
		Rfc1779 n = new Rfc1779(pString);
		n.setDefaultEncoding(pDefaultEncoding);
		// At least one RDN is always parsed, so an empty or all-space string throws from nextAtv
		// instead of giving an empty Name.
		do {
			RelativeDistinguishedName rdn = new RelativeDistinguishedName();
			n.nextRdn(rdn);
			pDn.addElement(rdn);
		} while (n.hasMore());

		// reverse order of elements
		int l = pDn.size();
		for (int i = 0; i < (l / 2); ++i) {
			RelativeDistinguishedName e = pDn.get(i);
			pDn.set(i, pDn.get((l - i) - 1));
			pDn.set((l - i) - 1, e);
		}
	}

	/**
	 * Initialize an RDN from the RFC1779 RDN string representation.
	 * 
	 * @param pRdn
	 *            RDN object to initialize.
	 * @param pString
	 *            Rfc1779 name string for single RDN.
	 * @exception AsnException
	 *                name string parsing error
	 */
	public static void makeRdn(RelativeDistinguishedName pRdn, String pString) throws AsnException {
		Rfc1779 n = new Rfc1779(pString);
		n.nextRdn(pRdn);
	}

	/**
	 * Get the next attribute type value object. This returns the next value
	 * typed pair including type extraction from the string.
	 * 
	 * @param pAtv
	 *            attribute type value to initialize.
	 * @exception AsnException
	 *                string parsing error
	 */
	public void nextAtv(AttributeTypeValue pAtv) throws AsnException {
		String tag = nextType();
		if (null == tag) {
			throw (new AsnException("No more data in rfc1779 string"));
		}
		// Reset for each attribute so an encoding taken from an earlier '#' value does not carry
		// over. nextValue may replace it.
		myEncoding = myDefaultEncoding;
		String value = nextValue(); // encoding may be set here
		if (null == value) {
			throw (new AsnException("No value in rfc1779 string"));
		}

		tag = tag.toLowerCase();

		AsnObjectIdentifier oid;
		// A tag starting with a digit is a numeric OID, and an "oid." prefix is stripped before
		// the same parsing. Any other tag must be a registered name or an OID string.
		if (('0' <= tag.charAt(0)) && (tag.charAt(0) <= '9')) {
			// numeric oid
			oid = new AsnObjectIdentifier(tag);
		} else if (tag.startsWith("oid.")) {
			oid = new AsnObjectIdentifier(tag.substring(4));
		} else {
			oid = Rfc1779.getOid(tag);
			if (null == oid) {
				throw (new AsnException("Invalid rfc1779 type, " + tag));
			}
		}
		pAtv.setOid(oid);

		if (myEncoding != null) {
			// rfc1779 encoded value encoding
			pAtv.setDefaultEncoding(myEncoding);
		}
		pAtv.setString(value);
	}

	/**
	 * Get the next RDN object. This may contain multiple AVA objects.
	 * 
	 * @param pRdn
	 *            relative distinguished name to initialize.
	 * @exception AsnException
	 *                string parsing error
	 */
	public void nextRdn(RelativeDistinguishedName pRdn) throws AsnException {
		do {
			AttributeTypeValue atv = new AttributeTypeValue();
			nextAtv(atv);
			// Attributes joined by '+' stay in one RDN. A ',' or ';' ends it.
			pRdn.addElement(atv);
		} while (('+' == getDelimiter()) && hasMore());
	}

	/**
	 * Get the next type. Start parsing at the current token pointer and look
	 * for the next type specification. A type is a token ended by a space or
	 * by the '=' of the value specification.
	 * 
	 * @return next type.
	 */
	public String nextType() {
		if ((null == myString) || (myOffset >= myLength)) {
			return (null);
		}
		// Starting one past myOffset makes the type at least one character long. It ends at a
		// space or '='. The spaces after it are then skipped so myOffset lands on '='.
		int i = myOffset + 1;
		for (; i < myLength; ++i) {
			char c = myString.charAt(i);
			if ((' ' == c) || ('=' == c)) {
				break;
			}
		}
		String s = myString.substring(myOffset, i);
		for (; i < myLength; ++i) {
			char c = myString.charAt(i);
			if (' ' != c) {
				break;
			}
		}
		myOffset = i;
		return (s);
	}

	/**
	 * Get the next value. Start parsing with the current token and collect all
	 * encoded characters up to the ending delimiter of ',', '+' or ';'.
	 * 
	 * @return next value up to but not including the next delimiter.
	 */
	public String nextValue() {
		if ((null == myString) || (myOffset >= myLength)) {
			return (null);
		}
		// A value must start with '='. Otherwise null is returned and nextAtv throws.
		if ('=' != myString.charAt(myOffset)) {
			return (null);
		}
		myDelimiter = 0;
		int i = myOffset + 1;
		while ((i < myLength) && (' ' == myString.charAt(i)))
			++i;
		boolean q = false;
		char start = (i < myLength) ? myString.charAt(i) : 0;
		if ('"' == start) {
			q = true;
			++i;
		}
		String value = null;
		StringBuffer ans = null;
		int offset = i;
		for (; (0 == myDelimiter) && (i < myLength); ++i) {
			char c = myString.charAt(i);
			switch (c) {
			case ',':
			case '+':
			case ';':
				// Delimiters inside quotes belong to the value.
				if (!q) {
					myDelimiter = c;
				}
				break;
			case '"':
				if (q) {
					q = false;
					// A closing quote fixes the value as the quoted text. Characters after it, up
					// to the delimiter, are scanned but not kept.
					value = myString.substring(offset, i);
				}
				break;
			// Text before the escape is copied to ans. An escapable character is taken literally;
			// otherwise two hex digits make one character, e.g. "\41" gives 'A'.
			case '\\':
				if (null == ans) {
					ans = new StringBuffer(myLength - offset);
				}
				ans.append(myString.substring(offset, i));
				++i;
				c = myString.charAt(i);
				if ((c < 128) && theIsEscapable[c]) {
					ans.append(c);
				} else {
					char h = (char) (16 * (((c <= '9') ? (c - '0') : ((c - 'A') + 10)) & 15));
					++i;
					c = myString.charAt(i);
					h += ((c <= '9') ? (c - '0') : ((c - 'A') + 10)) & 15;
					ans.append(h);
				}
				offset = i + 1;
				break;
			}
		}
		if (null == value) {
			// When a delimiter ended the loop, i is one past it. Trailing spaces are trimmed, e.g.
			// "cn=a b ,o=x" gives "a b".
			int end = (i - ((0 != myDelimiter) ? 1 : 0));
			for (; end > offset; --end) {
				if (' ' != myString.charAt(end - 1)) {
					break;
				}
			}
			value = myString.substring(offset, end);
		}
		// A '#' value is hex of a DER encoding. Its tag becomes the encoding. If decoding throws
		// AsnException, the '#' text is kept as the value.
		if ('#' == start) {
			// encoded data
			byte[] encoding = HexConv.toByteArray(value.substring(1));
			try {
				DerDecode dec = new DerDecode(encoding);
				int transportCode = dec.tag();
				byte[] encodedValue = dec.getValue(transportCode);
				value = DerDecode.decodeString(transportCode, encodedValue);
				myEncoding = Integer.toString(transportCode);
			} catch (AsnException ex) {
				// ignore
			}
		}
		// Text collected before the last escape goes in front of the remaining text.
		if (null != ans) {
			// data already converted
			ans.append(value);
			value = new String(ans);
		}
		// Spaces after the delimiter are skipped so the next nextType starts on a type.
		offset = i;
		while (offset < myLength) {
			char c = myString.charAt(offset);
			if (' ' != c) {
				break;
			}
			++offset;
		}
		myOffset = offset;
		return (value);
	}

	/**
	 * Associate an Oid to a DN element name. Parsing methods will then
	 * interpret the named element as specified.
	 * 
	 * @param pOid
	 *            standard object identifier.
	 * @param pName
	 *            DN name.
	 */
	public static void setName(AsnObjectIdentifier pOid, String pName) {
		// Both maps are updated so the name works for parsing and output. Any earlier name for the
		// OID is replaced as the output form.
		theKeys.put(pOid, pName);
		theOids.put(pName.toLowerCase(), pOid);
	}

	/**
	 * Create a DN from the RFC1779 DN string representation.
	 * 
	 * @param pString
	 *            Rfc1779 name string.
	 * @exception AsnException
	 *                name string parsing error
	 */
	public static Name toDn(String pString) throws AsnException {
		return (toDn(pString, null));
	}

	/**
	 * Create a DN from the RFC1779 DN string representation.
	 * 
	 * @param pString
	 *            Rfc1779 name string.
	 * @param pDefaultEncoding
	 *            default encoding for string values. If null is passed, the
	 *            default ASN encoding is used.
	 * @exception AsnException
	 *                name string parsing error
	 */
	public static Name toDn(String pString, String pDefaultEncoding) throws AsnException {
		Name dn = new Name();
		Rfc1779.makeDn(dn, pString, pDefaultEncoding);
		return (dn);
	}

	/**
	 * Convert a DN object into the equivalent RFC1779 string. This uses the
	 * RFC 1779 mapping to translate into the RFC 1779 string representation.
	 * 
	 * @param pDn
	 *            DN to convert to string.
	 * @return RFC 1779 DN string representation.
	 */
	public static String toString(Name pDn) {
		int rdns = pDn.size();
		if (0 == rdns) {
			return ("");
		}

		StringBuffer s = new StringBuffer(100);

		// RDNs are written from last to first, the same reversal makeDn applies when parsing.
		for (int i = rdns; i > 0;) {
			if (i != rdns) {
				s.append(",");
			}
			--i;
			RelativeDistinguishedName rdn = pDn.elementAt(i);
			int avas = rdn.size();
			for (int k = 0; k < avas; ++k) {
				if (k > 0) {
					s.append("+");
				}
				AttributeTypeValue ava = rdn.elementAt(k);
				String key = theKeys.get(ava.getOid());
				// Unregistered OIDs are written as their OID string, which getOid parses back.
				s.append((null != key) ? key : ava.getOid().getString());
				s.append("=");
				s.append(encodeValue(ava.getString()));
			}
		}

		return (new String(s));
	}

	/**
	 * Set the default encoding for values in this string.
	 * 
	 * @param pEncoding
	 *            new encoding.
	 */
	public void setDefaultEncoding(String pEncoding) {
		myDefaultEncoding = pEncoding;
	}
}
