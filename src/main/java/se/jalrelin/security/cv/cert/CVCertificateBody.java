/*
 * Holds the body of a card verifiable certificate and converts it between separate fields and
 * encoded bytes for two fixed-position binary layouts (CPI 0x03/0x04 and 0x21/0x22) and one DER
 * layout shared by CPI 0x70 and 0x00. Decoding runs from the byte-array constructor, which picks
 * the layout from the leading bytes; encoding starts from the CPI constructor and the setters,
 * after which getEncoded picks the layout from myCpi. Each setter clears the held encoding, and
 * setCpi and setCar also clear the cached CA name. The public key is held twice: as a CvPublicKey
 * element, which is what gets encoded, and as a PublicKey built from its curve and point through
 * CVCertificate's lookup tables. The nested CvPublicKey and CvChat classes read and write their
 * own constructed elements.
 */
package se.jalrelin.security.cv.cert;

import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.HexConv;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.EccPublicKeyX509;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;

/**
 * <p>
 * Internal representation and parsing of an eID card verifiable certificate
 * body according to SE eID- card and middleware specifications.
 * </p>
 */
public class CVCertificateBody
{
	// Constants (partially) defined by ASN.1. Values as defined in card
	// specifications.
	/** CPI number according to ASN.1 */
	public static final byte theCpiG0Ca = 0x03;
	/** CPI number according to ASN.1 */
	public static final byte theCpiG0Card = 0x04;
	/** CPI number according to ASN.1 */
	public static final byte theCpiG1Ca = 0x21;
	/** CPI number according to ASN.1 */
	public static final byte theCpiG1Card = 0x22;
	/** CPI number according to ASN.1 */
	public static final byte theCpi70 = 0x70;
	/**
	 * CPI 0x00 uses the same DER layout as 0x70, but the holder type cannot be derived from the
	 * body, so isHolderCA and isHolderCard throw for it.
	 */
	public static final byte theCpi00 = 0x00;

	/**
	 * Dotted OID strings; the first two back the flag-list identifiers that the static block
	 * registers with Oid.
	 */
	public static final String oid_cvc_fl_ti = "1.2.276.0.76.4.152";
	public static final String oid_cvc_fl_cms = "1.2.276.0.76.4.153";
	public static final String oid_cvc_bsi_tr_03110_id_at = "0.4.0.127.0.7.3.1.2.2";

	// Application-specific OIDs that can be referenced from other decoders.
	public static final AsnObjectIdentifier cvc_FlagList_TI = new AsnObjectIdentifier(oid_cvc_fl_ti,
	        "cvc_FlagList_TI");
	public static final AsnObjectIdentifier cvc_FlagList_CMS = new AsnObjectIdentifier(oid_cvc_fl_cms,
	        "cvc_FlagList_CMS");

	// Registers the OIDs above, so it must run after they are initialized.
	static
	{
		Oid.addAllOidsInClass(CVCertificateBody.class);
	}

	private static final int theCvCpi = 0x20000029; // Certificate Profile
	// identifier
	protected static final int theCvCar = 0x20000002; // Certificate Authority
	// Reference
	private static final int theCvChr = 0x20000020; // Certificate Holder
	// Reference
	private static final int theCvChat = 0x3000004C; // Certificate Holder
	// Authorization
	// Template
	private static final int theCvChatFlags = 0x20000013; // CHAT flags
	private static final int theCvCed = 0x20000025; // Certificate Effective
	// Date
	private static final int theCvCxd = 0x20000024; // Certificate Expiration
	// Date
	private static final int theCvPublicKey = 0x30000049; // Public key
	/**
	 * Tag of the plain EC point inside the public key; it has the same value as CvPublicKey's
	 * point tag used after the domain parameters, so both key forms carry the point under one tag.
	 */
	private static final int theCvPublicKeyOID = 0x40000006;
	/**
	 * Upper bound that setOid enforces; the exact 6 or 7 byte length is checked only when a binary
	 * layout is encoded.
	 */
	private static final int theMaxOidLength = 8;

	/**
	 * Platform line separator used between every line of the toString output.
	 */
	protected static final String lineSeparator = System.getProperty("line.separator");

	// Defines the coded data for the body
	private byte[] myData;

	// Defines the body specific fields
	private byte myCpi;
	private byte[] myCar;
	/**
	 * Lazily filled by getCaName and cleared by setCpi and setCar, because the name depends on
	 * both.
	 */
	private String myCaName;
	private byte[] myChr;
	private byte[] myCha;
	/**
	 * Raw OID bytes used only by the binary layouts; the DER layouts carry their OIDs inside
	 * CvPublicKey and CvChat instead.
	 */
	private byte[] myOid;
	private String myCed;
	private String myCxd;
	private CvChat myChat;
	/**
	 * The element that is actually encoded; myPublicKey is derived from it in setCvPublicKey but
	 * can also be replaced on its own through setPublicKey.
	 */
	private CvPublicKey myCvPublicKey;
	private PublicKey myPublicKey;
	/**
	 * Shared two-digit-year day format used only to check that CED and CXD strings parse;
	 * SimpleDateFormat keeps internal state, so checkDateString locks on it.
	 */
	protected static final DateFormat theDateFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);

	// --------------- Constructors

	/**
	 * <p>
	 * Constructor for EAC CVCertificate body, used for encoding.
	 * </p>
	 * 
	 * @param cpi
	 *            certificate profile identifier.
	 */
	public CVCertificateBody(byte cpi)
	{
		// Only the CPI is set here; the binary layouts read each field's length, so every field a
		// layout writes must be set before getEncoded is called.
		myCpi = cpi;
	}

	/**
	 * <p>
	 * Constructor for EAC CVCertificate body, used for decoding.
	 * </p>
	 * 
	 * @param dataelements
	 *            encoded body data.
	 * @throws CVCertificateException
	 *             in case of corrupted data.
	 */
	public CVCertificateBody(byte[] dataelements) throws CVCertificateException
	{
		// The given array is kept as the current encoding, and decode fills every field the layout
		// carries from it straight away.
		myData = dataelements;
		decode();
	}

	// ----------------methods

	/**
	 * <p>
	 * Method to get the encoded EAC CVCertificate body for signing.
	 * </p>
	 * 
	 * @return the encoded body.
	 * @throws CVCertificateException
	 *             in case of corrupted data.
	 */
	public byte[] getEncoded() throws CVCertificateException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try
		{
			// Dispatch is on myCpi as set now, so changing the CPI through setCpi switches the
			// layout of the next encoding.
			switch (myCpi)
			{

			case theCpi00:
			{
				encode00(data);
				break;
			}
			case theCpiG0Ca:
			case theCpiG0Card:
			{
				encode03and04(data);
				break;
			}

			case theCpiG1Ca:
			case theCpiG1Card:
			{
				encode21and22(data);
				break;
			}

			case theCpi70:
			{
				encode70(data);
				break;
			}
			default:
				throw new CVCertificateException("Illegal CPI value, cpi = " + HexConv.toHexString(myCpi));
			}
		}
		catch (IOException ioe)
		{

			// Ignore, should not occur, we use ByteArrayOutputStream
		}
		// The fresh encoding replaces the held bytes, and the same array instance is returned to
		// the caller.
		myData = data.toByteArray();
		return myData;
	}

	/**
	 * Certificate format for G0 (CPI 3 and 4).
	 * 
	 * @param data
	 * @throws CVCertificateException
	 * @throws IOException
	 */
	private void encode03and04(OutputStream data) throws IOException, CVCertificateException
	{
		// Layout is CPI, CAR (8), CHR (12), CHA (7), then OID, giving 1+8+12+7+7 = 35 bytes for a
		// CA and 34 for a card.
		data.write(myCpi);

		if (myCar.length != 8)
		{
			throw new CVCertificateException("CAR value has illegal length, car = " + HexConv.toHexString(myCar));
		}
		data.write(myCar);

		if (myChr.length != 12)
		{
			throw new CVCertificateException("CHR value has illegal length, chr = " + HexConv.toHexString(myChr));
		}
		data.write(myChr);

		if (myCha.length != 7)
		{
			throw new CVCertificateException("CHA value has illegal length, cha = " + HexConv.toHexString(myCha));
		}
		data.write(myCha);

		// For CPI 0x03 the OID must be 7 bytes, for 0x04 it must be 6; decode03and04 uses the same
		// sizes.
		int oidLength = (myCpi == theCpiG0Ca) ? 7 : 6;
		if (myOid.length != oidLength)
		{
			throw new CVCertificateException("OID value has illegal length, oid = " + HexConv.toHexString(myOid));
		}
		data.write(myOid);
	}

	/**
	 * Certificate format for G1 (CPI 33 and 34).
	 * 
	 * @param data
	 * @throws IOException
	 * @throws CVCertificateException
	 */
	private void encode21and22(OutputStream data) throws IOException, CVCertificateException
	{
		// Order differs from G0: CPI, OID, CHA only for a card, CHR, CAR. A CA body is 1+7+8+8 =
		// 24 bytes and a card body 1+6+7+12+8 = 34 bytes.
		data.write(myCpi);

		int oidLength = (myCpi == theCpiG1Ca) ? 7 : 6;
		if (myOid.length != oidLength)
		{
			throw new CVCertificateException("OID value has illegal length, oid = " + HexConv.toHexString(myOid));
		}
		data.write(myOid);

		if (myCpi == theCpiG1Card)
		{
			if (myCha.length != 7)
			{
				throw new CVCertificateException("CHA value has illegal length, cha = " + HexConv.toHexString(myCha));
			}
			data.write(myCha);
		}

		// A G1 CA has an 8-byte CHR and no CHA, while a G1 card has a 12-byte CHR.
		int chrLength = (myCpi == theCpiG1Ca) ? 8 : 12;
		if (myChr.length != chrLength)
		{
			throw new CVCertificateException("CHR value has illegal length, chr = " + HexConv.toHexString(myChr));
		}
		data.write(myChr);

		if (myCar.length != 8)
		{
			throw new CVCertificateException("CAR value has illegal length, car = " + HexConv.toHexString(myCar));
		}
		data.write(myCar);

	}

	/**
	 * Certificate format for CPI 70, encoded as ASN.1. The optional CA domain parameters of the public key are
	 * supported.
	 * 
	 * @throws CVCertificateException
	 */
	private void encode70(OutputStream data) throws CVCertificateException
	{
		encodeCVCertificateContentAsAsn1(data);
	}

	/**
	 * Checks only the CAR and CHR lengths for CPI 0x70: CAR must be 8 bytes, and CHR 8 for a CA or
	 * 12 for a card, which is the same split isHolderCA uses to tell the two apart.
	 */
	void validateCPI70Fields(boolean isCa) throws CVCertificateException
	{
		if (myCar.length != 8)
		{
			throw new CVCertificateException("CAR value has illegal length, car = " + HexConv.toHexString(myCar));
		}
		int expectedLength = isCa ? 8 : 12;
		if (myChr.length != expectedLength)
		{
			throw new CVCertificateException("CHR value has illegal length, chr = " + HexConv.toHexString(myChr));
		}
	}

	/**
	 * Writes the body as one constructed element whose members come in a fixed order, CPI, CAR,
	 * public key, CHR, optional CHAT, CED, CXD; decode70and00 reads them back in exactly this
	 * order.
	 */
	private void encodeCVCertificateContentAsAsn1(OutputStream data) throws CVCertificateException
	{
		try
		{
			DerEncode encoder = new DerEncode(data);

			encoder.putConstructed(CVCertificate.CvcAsn.theCvCertificateBody);

			AsnEnumInteger cpi = new AsnEnumInteger(myCpi);
			cpi.encodeEx(encoder, theCvCpi);

			AsnOctetString car = new AsnOctetString(myCar);
			car.encodeEx(encoder, theCvCar);

			// If no public key is set, an empty one is encoded.
			if (myCvPublicKey == null)
			{
				// The placeholder is kept in myCvPublicKey after encoding, so later getters see it
				// instead of null.
				myCvPublicKey = new CvPublicKey(new AsnObjectIdentifier(), null);
			}

			myCvPublicKey.encode(encoder);

			AsnOctetString chr = new AsnOctetString(myChr);
			chr.encodeEx(encoder, theCvChr);

			// The CHAT is only encoded if present.
			if (myChat != null)
			{
				myChat.encode(encoder);
			}

			// Dates are stored as six digit characters and written as one unpacked BCD value per
			// byte, so "250131" becomes 02 05 00 01 03 01.
			AsnOctetString ced = new AsnOctetString(getBCDBytes(myCed));
			ced.encodeEx(encoder, theCvCed);

			AsnOctetString cxd = new AsnOctetString(getBCDBytes(myCxd));
			cxd.encodeEx(encoder, theCvCxd);

			encoder.endOfConstructed();

		}
		catch (AsnException ae)
		{
			throw new CVCertificateException(ae.getMessage(), ae);
		}
	}

	/**
	 * Certificate format for CPI 00, where CA and card certificates share the same ASN.1 structure.
	 * 
	 * @throws CVCertificateException
	 */
	private void encode00(OutputStream data) throws CVCertificateException
	{
		// Same encoding as CPI 70.
		encodeCVCertificateContentAsAsn1(data);
	}

	/**
	 * The caller states whether the holder is a CA, since a CPI 0x00 body cannot tell. Both
	 * variants need a public key, a CHR that CertificateReferenceCpi00 accepts, CHAT flags of at
	 * most 5 bytes, and dates that pass checkDateString if set.
	 */
	void validateCPI00Fields(boolean isCa) throws CVCertificateException
	{
		if (isCa)
		{
			validateCPI00CaFields();
		}

		if (myPublicKey == null)
		{
			throw new CVCertificateException("Public key must not be null");
		}
		if (myChr == null)
		{
			throw new CVCertificateException("CHR must not be null");
		}
		try
		{
			CertificateReferenceCpi00.parse(myChr);
		}
		catch (IllegalArgumentException e)
		{
			throw new CVCertificateException("Invalid CHR value: " + e);
		}
		if (getChatFlags() == null)
		{
			throw new CVCertificateException("CHAT flags must not be null");
		}
		if (getChatFlags().length > 5)
		{
			throw new CVCertificateException(
			        "Invalid CHAT flags, must not be more than 5 bytes: " + HexConv.toHexString(getChatFlags()));
		}
		checkDateString("CED", myCed);
		checkDateString("CXD", myCxd);
	}

	/**
	 * A CA body additionally needs a CAR that CertificateReferenceCpi00 accepts, a CHAT OID and
	 * both dates present; for a card these may be null.
	 */
	private void validateCPI00CaFields() throws CVCertificateException
	{
		if (myCar == null)
		{
			throw new CVCertificateException("CAR must not be null");
		}
		try
		{
			CertificateReferenceCpi00.parse(myCar);
		}
		catch (IllegalArgumentException e)
		{
			throw new CVCertificateException("Invalid CAR value: " + e);
		}
		if (getChatOid() == null)
		{
			throw new CVCertificateException("CHAT OID must not be null");
		}
		if (myCed == null)
		{
			throw new CVCertificateException("CED must not be null");
		}
		if (myCxd == null)
		{
			throw new CVCertificateException("CXD must not be null");
		}
	}

	/**
	 * Decodes the certificate body according to its CPI.
	 */
	protected void decode() throws CVCertificateException
	{
		// An empty array throws ArrayIndexOutOfBoundsException here, before any CPI check.
		byte cpiInt = myData[0];
		if (cpiInt == theCpiG0Ca || cpiInt == theCpiG0Card)
		{
			decode03and04();
		}
		else if (cpiInt == theCpiG1Ca || cpiInt == theCpiG1Card)
		{
			decode21and22();
		}
		else if (myData[0] * 256 + myData[1] == 0x7f4e)
		{
			decode70and00();
		}
		else
		{
			throw new CVCertificateException("Illegal CPI value, cpi = " + cpiInt);
		}
	}

	private void decode03and04()
	{
		myCpi = myData[0];

		// Offsets for a G0 body: CAR at 1, CHR at 9, CHA at 21, OID at 28, with the OID 7 bytes
		// for a CA and 6 for a card.
		int offs = 1;
		myCar = getDataBytes(offs, 8);
		offs = offs + 8;
		myChr = getDataBytes(offs, 12);
		offs = offs + 12;
		myCha = getDataBytes(offs, 7);
		offs = offs + 7;
		int size = (myCpi == theCpiG0Ca) ? 7 : 6;
		myOid = getDataBytes(offs, size);
	}

	private void decode21and22()
	{
		myCpi = myData[0];

		// Offsets for a G1 CA: OID 1..7, CHR 8..15, CAR 16..23; for a G1 card: OID 1..6, CHA
		// 7..13, CHR 14..25, CAR 26..33.
		int offs = 1;
		int size = (myCpi == theCpiG1Ca) ? 7 : 6;
		myOid = getDataBytes(offs, size);
		offs = offs + size;
		if (myCpi == theCpiG1Card)
		{
			myCha = getDataBytes(offs, 7);
			offs = offs + 7;
		}

		size = (myCpi == theCpiG1Ca) ? 8 : 12;
		myChr = getDataBytes(offs, size);
		offs = offs + size;

		myCar = getDataBytes(offs, 8);
	}

	private void decode70and00() throws CVCertificateException
	{
		try
		{
			DerDecode decoder = new DerDecode(myData);

			AsnEnumInteger cpi = new AsnEnumInteger();

			decoder.getConstructed(CVCertificate.CvcAsn.theCvCertificateBody);
			cpi.decodeEx(decoder, theCvCpi);
			// Only 0x70 and 0x00 are accepted; any other value is raised as AsnException and
			// turned into a CVCertificateException below.
			if (cpi.getInt() != 0x70 && cpi.getInt() != 0x00)
			{
				throw new AsnException(
				        "CPI: " + cpi.getInt() + " is not a valid CPI number. Expected either 0x70 or 0x00");
			}
			// The CPI byte is taken from the first content byte of the decoded integer.
			myCpi = cpi.getValue()[0];

			AsnOctetString car = new AsnOctetString();
			car.decodeEx(decoder, theCvCar);
			myCar = car.getValue();

			myCvPublicKey = new CvPublicKey(decoder);
			// Derives myPublicKey from the decoded key. An empty point leaves it null, and a key
			// OID with no curve mapping aborts decoding.
			setCvPublicKey(myCvPublicKey);

			AsnOctetString chr = new AsnOctetString();
			chr.decodeEx(decoder, theCvChr);
			myChr = chr.getValue();

			// The CHAT is read unconditionally here, while encoding writes it only when set.
			myChat = new CvChat(decoder);

			AsnOctetString ced = new AsnOctetString();
			ced.decodeEx(decoder, theCvCed);
			myCed = getBCDString(ced);

			AsnOctetString cxd = new AsnOctetString();
			cxd.decodeEx(decoder, theCvCxd);
			myCxd = getBCDString(cxd);
		}
		catch (AsnException ae)
		{
			throw new CVCertificateException(ae.getMessage(), ae);
		}
	}

	/**
	 * Internal methods to be used for handling the common structure of the different CV certificate formats.
	 */
	private byte[] getDataBytes(int offs, int length)
	{
		// Arrays.copyOfRange pads with zero bytes when the range runs past the end, so a short
		// input yields zero-filled fields rather than an error; a start beyond the array length
		// throws.
		return Arrays.copyOfRange(myData, offs, offs + length);
	}

	public byte getCpi()
	{
		return myCpi;
	}

	public byte[] getCar()
	{
		return myCar;
	}

	public byte[] getChr()
	{
		return myChr;
	}

	public byte[] getCha()
	{
		return myCha;
	}

	public byte[] getOid()
	{
		return myOid;
	}

	/**
	 * Returns null when no CHAT is set or the CHAT has no OID, otherwise the OID's string form.
	 */
	public String getChatOid()
	{
		if (null == myChat)
		{
			return null;
		}

		if (myChat.getOid() == null)
		{
			return null;
		}

		return myChat.getOid().getString();
	}

	public byte[] getChatFlags()
	{
		if (null != myChat && null != myChat.getFlags())
		{
			return myChat.getFlags().getValue();
		}

		return null;
	}

	public String getCed()
	{
		return myCed;
	}

	public String getCxd()
	{
		return myCxd;
	}

	/**
	 * This method extract the iccsn from the CHR elements. This only works when the certificate belongs to a card.
	 * 
	 * @return The iccsn extracted from the CHR data.
	 */
	public byte[] getISSSN()
	{
		if (isHolderCard())
		{
			// Skips the first two bytes of the 12-byte card CHR and returns the remaining ten; CA
			// holders give null, and CPI 0x00 throws from isHolderCard.
			return Arrays.copyOfRange(myChr, 2, 12);
		}
		return null;
	}

	public boolean isHolderCA()
	{
		switch (myCpi)
		{
		case theCpiG0Ca:
		case theCpiG1Ca:
			return true;
		case theCpiG0Card:
		case theCpiG1Card:
			return false;
		case theCpi70:
			// For CPI 0x70 the holder type follows from the CHR length alone: 8 bytes means CA,
			// any other length a card.
			return myChr.length == 8;
		case theCpi00:
			// Callers handling CPI 0x00 must know the holder type from elsewhere, as
			// validateCPI00Fields takes it as a parameter.
			throw new IllegalArgumentException("Coding error: CPI 0x00 cannot distinguish between CA or not");
		default:
			throw new IllegalArgumentException("Cannot handle CPI 0x" + HexConv.toHexString(myCpi));
		}
	}

	protected boolean isHolderCard()
	{
		switch (myCpi)
		{
		case theCpiG0Ca:
		case theCpiG1Ca:
			return false;
		case theCpiG0Card:
		case theCpiG1Card:
			return true;
		case theCpi70:
			return myChr.length != 8;
		case theCpi00:
			throw new IllegalArgumentException("Coding error: CPI 0x00 cannot distinguish between CA or not");
		default:
			throw new IllegalArgumentException("Cannot handle CPI 0x" + HexConv.toHexString(myCpi));
		}
	}

	@Override
	public String toString()
	{
		StringBuilder answer = new StringBuilder();
		answer.append("Certificate Profile Identifier (CPI) = ");
		answer.append(HexConv.toHexString(myCpi)).append(lineSeparator);

		answer.append(lineSeparator);
		answer.append("Certificate Authority Reference (CAR)").append(lineSeparator);
		getDetailsCar(answer);

		answer.append(lineSeparator);
		answer.append("Certificate Holder Reference (CHR)").append(lineSeparator);
		getDetailsChr(answer);

		// A G1 CA body has no CHA field, so only the other three binary profiles print it.
		if (myCpi == theCpiG0Ca || myCpi == theCpiG0Card || myCpi == theCpiG1Card)
		{
			answer.append(lineSeparator);
			answer.append("Certificate Holder Authority (CHA)").append(lineSeparator);
			getDetailsCha(answer);
		}

		if (myOid != null)
		{
			answer.append(lineSeparator);
			answer.append("OID = ").append(HexConv.toHexString(myOid)).append(lineSeparator);
		}

		// Only the DER layouts carry a CHAT and dates, so these lines are limited to CPI 0x70 and
		// 0x00.
		if (myCpi == theCpi70 || myCpi == theCpi00)
		{
			answer.append(lineSeparator);
			answer.append("Certificate Holder Authorization Template (CHAT)").append(lineSeparator);
			answer.append("  OID = ").append(oidToString(getChatOid())).append(lineSeparator);
			answer.append("  Flags = ").append(HexConv.toHexString(getChatFlags())).append(lineSeparator);

			answer.append(lineSeparator);
			answer.append("CED = ").append(myCed).append(lineSeparator);
			answer.append("CXD = ").append(myCxd).append(lineSeparator);
		}
		return answer.toString();
	}

	private void getDetailsCar(StringBuilder answer)
	{
		if (myCpi == theCpi00)
		{
			getDetailsFromChrStruct(answer, myCar);
		}
		else
		{
			String caName = getCaName();
			answer.append("  CA name = ").append(caName).append(lineSeparator);
			// The offsets treat each byte as two hex characters, so CAR bytes 5 to 7 are passed
			// on; for bytes 12 34 56 the output shows service "1", discretionary "2", algorithm
			// "34" and date "56".
			answer.append(getDetailsExtensionForKeyReferencing(HexConv.toHexString(myCar).substring(5 * 2, 8 * 2)));
		}
	}

	private void getDetailsChr(StringBuilder answer)
	{
		if (myCpi == theCpi00)
		{
			getDetailsFromChrStruct(answer, myChr);
		}
		else
		{
			String caName = getChrCaName();
			byte[] iccsn = getISSSN();
			if (caName != null)
			{
				// The key-referencing bytes follow the 5-byte name: in a 12-byte G0 CA CHR the
				// name sits at bytes 4 to 8, so they start at byte 9; in an 8-byte CHR the name is
				// bytes 0 to 4 and they start at byte 5.
				int chrOffset = myCpi == theCpiG0Ca ? 9 : 5;
				answer.append("  CA name = ").append(caName).append(lineSeparator);
				answer.append(getDetailsExtensionForKeyReferencing(HexConv.toHexString(myChr).substring(chrOffset * 2)));
			}
			else if (iccsn != null)
			{
				answer.append("  ICCSN: ");
				answer.append(HexConv.toHexString(iccsn)).append(lineSeparator);
			}
		}
	}

	private void getDetailsCha(StringBuilder answer)
	{
		final int lenPrefix = 12;
		final int lenRole = 2;
		int i = 0;
		String hexvalue = HexConv.toHexString(myCha);
		answer.append("  Prefix: ");
		// A 7-byte CHA gives 14 hex characters: the first 12 (six bytes) are the prefix and the
		// last two (one byte) the role ID.
		answer.append(hexvalue.substring(i, i + lenPrefix)).append(lineSeparator);
		i += lenPrefix;
		answer.append("  Role ID: ");
		answer.append(hexvalue.substring(i, i + lenRole)).append(lineSeparator);
		i += lenRole;
	}

	/**
	 * Splits a hex string into 1, 1, 2 and 2 characters, so exactly six characters, three bytes,
	 * are read; a shorter string throws StringIndexOutOfBoundsException.
	 */
	private String getDetailsExtensionForKeyReferencing(String hexvalues)
	{
		final int lenServiceIndicator = 1;
		final int lenDiscretionaryData = 1;
		final int lenKeyDomain = 2;
		final int lenDate = 2;
		int i = 0;
		StringBuilder answer = new StringBuilder();
		answer.append("  Service indicator: ");
		answer.append(hexvalues.substring(i, i + lenServiceIndicator)).append(lineSeparator);
		i += lenServiceIndicator;
		answer.append("  Discretionary data: ");
		answer.append(hexvalues.substring(i, i + lenDiscretionaryData)).append(lineSeparator);
		i += lenDiscretionaryData;
		answer.append("  Algorithm Reference: ");
		answer.append(hexvalues.substring(i, i + lenKeyDomain)).append(lineSeparator);
		i += lenKeyDomain;
		answer.append("  Date: ");
		answer.append(hexvalues.substring(i, i + lenDate)).append(lineSeparator);
		i += lenDate;
		return answer.toString();
	}

	private void getDetailsFromChrStruct(StringBuilder answer, byte[] chr)
	{
		// Parse failures are not caught here, so an unparsable CPI 0x00 reference throws out of
		// toString.
		CertificateReferenceCpi00 ref = CertificateReferenceCpi00.parse(chr);
		answer.append("  Country code = ").append(ref.getCountryCode()).append(lineSeparator);
		answer.append("  Holder Mnemomic = ").append(ref.getHolderMnemonic()).append(lineSeparator);
		answer.append("  Sequence Number = ").append(ref.getSequenceNumber()).append(lineSeparator);
	}

	// ----------------Getters and Setters--------------------

	public void setCpi(byte value)
	{
		myCpi = value;
		// The cached CA name depends on both CPI and CAR, so it is cleared here and in setCar; the
		// held encoding is dropped so it is not taken as current.
		myCaName = null;
		myData = null;

	}

	public void setCar(byte[] value)
	{
		myCar = value;
		myCaName = null;
		myData = null;
	}

	public void setChr(byte[] value)
	{
		myChr = value;
		myData = null;
	}

	public void setCha(byte[] value)
	{
		myCha = value;
		myData = null;
	}

	public void setOid(byte[] value) throws CVCertificateException
	{
		// Only an upper bound is enforced here; an OID of the wrong exact length is rejected later
		// by the binary encoders.
		if (theMaxOidLength < value.length)
		{
			throw new CVCertificateException(
			        "value len too large=" + value.length + ". Expected max len=" + theMaxOidLength);
		}
		myOid = value;
		myData = null;
	}

	public void setChatOid(String oid) throws CVCertificateException
	{
		if (oid != null && !Oid.verifyOidString(oid))
		{
			throw new CVCertificateException("Invalid CHAT OID: " + oid);
		}

		if (myChat == null)
		{
			myChat = new CvChat();
		}

		myChat.setOid(new AsnObjectIdentifier(oid));
		myData = null;
	}

	public void setChatFlags(byte[] flags) throws CVCertificateException
	{
		// The check depends on the CPI set at call time: 0x70 requires exactly 7 bytes, 0x00 at
		// most 5, and any other CPI accepts any length.
		if (myCpi == theCpi70 && flags.length != 7)
		{
			throw new CVCertificateException(
			        "Invalid CHAT flags, must be 7 bytes: " + HexConv.toHexString(flags));
		}

		if (myCpi == theCpi00 && flags.length > 5)
		{
			throw new CVCertificateException(
			        "Invalid CHAT flags, must not be more than 5 bytes: " + HexConv.toHexString(flags));
		}

		if (myChat == null)
		{
			myChat = new CvChat();
		}
		myChat.setFlags(new AsnOctetString(flags));
		myData = null;
	}

	public void setCed(String ced) throws CVCertificateException
	{
		checkDateString("CED", ced);
		myCed = ced;
		myData = null;
	}

	public void setCxd(String cxd) throws CVCertificateException
	{
		checkDateString("CXD", cxd);
		myCxd = cxd;
		myData = null;
	}

	/**
	 * Null passes unchecked; otherwise the string must be exactly six characters and parse under
	 * yyMMdd, as "250131" does.
	 */
	private void checkDateString(String name, String s) throws CVCertificateException
	{
		if (s != null)
		{
			if (s.length() != 6)
			{
				throw new CVCertificateException("Invalid " + name + ", must be 6 chars: " + s);
			}
			else
			{
				try
				{
					synchronized (theDateFormat)
					{
						theDateFormat.parse(s);
					}
				}
				catch (Exception e)
				{
					throw new CVCertificateException("Illegal date string: " + e.getMessage(), e);
				}
			}
		}
	}

	public String getChrCaName()
	{
		// CPI 0x00 is handled before isHolderCA, which throws for that CPI.
		if (myCpi == theCpi00)
		{
			return CertificateReferenceCpi00.parse(myChr).toDisplayName();
		}

		if (isHolderCA())
		{
			int size = 5;
			byte[] tmp = new byte[size];
			// The name is 5 bytes read from CHR offset 4 for a G0 CA and offset 0 for other CA
			// holders, decoded as ISO-8859-1; card holders yield null.
			int chrOffset = myCpi == theCpiG0Ca ? 4 : 0;
			System.arraycopy(myChr, chrOffset, tmp, 0, size);
			return new String(tmp, StandardCharsets.ISO_8859_1);
		}
		else
		{
			return null;
		}

	}

	public String getCaName()
	{
		if (null == myCaName)
		{

			if (myCpi == theCpi00)
			{
				myCaName = CertificateReferenceCpi00.parse(myCar).toDisplayName();
			}
			else
			{
				// ISO-8859-1 maps each byte to one character, so the first five characters are the
				// first five CAR bytes.
				myCaName = new String(myCar, StandardCharsets.ISO_8859_1).substring(0, 5);
			}
		}

		return myCaName;
	}

	/**
	 * Looks the OID up first in CVCertificate.theOidNames, then in the Oid registry, and returns
	 * "name (oid)", or the bare OID when no name is found or the name equals the OID ignoring
	 * case.
	 */
	public static String oidToString(String oid)
	{
		String name = CVCertificate.theOidNames.get(oid);
		if (name == null)
		{
			AsnObjectIdentifier known = Oid.getKnownOid(oid);
			if (known != null)
			{
				name = known.getName();
			}
		}
		if (name == null || name.equalsIgnoreCase(oid))
		{
			return oid;
		}
		else
		{
			return name + " (" + oid + ")";
		}
	}

	private String getBCDString(AsnOctetString os)
	{
		byte[] value = os.getValue();

		if (value == null || value.length == 0)
		{
			return null;
		}
		else
		{
			char[] chars = new char[value.length];
			for (int i = 0; i < value.length; i++)
			{
				// OR-ing 0x30 turns a digit value into its character, so byte 0x02 becomes '2';
				// null or empty content gives null.
				chars[i] = (char) (value[i] | 0x30);
			}
			return new String(chars);
		}
	}

	private byte[] getBCDBytes(String s)
	{
		if (s == null || s.length() == 0)
		{
			return null;
		}
		else
		{
			byte[] value = s.getBytes(StandardCharsets.ISO_8859_1);
			for (int i = 0; i < value.length; i++)
			{
				// Keeps the low four bits of each character, so '2' (0x32) becomes 0x02; null or
				// empty text gives null, the inverse of getBCDString.
				value[i] = (byte) (value[i] & 0x0F);
			}
			return value;
		}
	}

	public AsnObjectIdentifier getPublicKeyOid()
	{
		return myCvPublicKey != null ? myCvPublicKey.myOid : null;
	}

	/**
	 * Chains two lookups: key OID to named curve through thePublicKeyCurves, then curve to CA OID
	 * through theCaPublicKeyOids; a miss at any step returns null.
	 */
	public AsnObjectIdentifier getSignatureAlgorithm()
	{
		if (null != myCvPublicKey)
		{
			AsnObjectIdentifier namedCurve = getCvPublicKeyCurveOid();
			if (null != namedCurve)
			{
				AsnObjectIdentifier caOid = CVCertificate.theCaPublicKeyOids.get(namedCurve);
				if (null != caOid)
				{
					return caOid;
				}
			}
		}

		return null;
	}

	public static AsnObjectIdentifier getSignatureAlgorithm(String namedCurve)
	{
		// Same second lookup as above, but starts from a curve name resolved through the Oid
		// registry instead of the stored key.
		AsnObjectIdentifier oid = Oid.getKnownOid(namedCurve);
		if (null != oid)
		{
			return CVCertificate.theCaPublicKeyOids.get(oid);
		}
		else
		{
			return null;
		}
	}

	public void setCvPublicKey(CvPublicKey cvKey) throws AsnException
	{
		// The key is assigned first because getCvPublicKeyCurveOid reads myCvPublicKey to find the
		// curve.
		myCvPublicKey = cvKey;
		byte[] ecPoint = cvKey.myECPoint.getValue();
		if (null == ecPoint || ecPoint.length == 0)
		{
			myPublicKey = null;
		}
		else
		{
			AsnObjectIdentifier namedCurve = getCvPublicKeyCurveOid();
			if (namedCurve == null)
			{
				// A non-empty point needs a curve mapping for the key OID; without one there is no
				// way to build the PublicKey.
				throw new AsnException("Invalid EC public key OID: " + cvKey.myOid);
			}
			myPublicKey = new EccPublicKeyX509(namedCurve, ecPoint);
		}
	}

	public CvPublicKey getCvPublicKey()
	{
		return myCvPublicKey;
	}

	private AsnObjectIdentifier getCvPublicKeyCurveOid()
	{
		return CVCertificate.thePublicKeyCurves.get(getPublicKeyOid());
	}

	public void setPublicKey(PublicKey publicKey)
	{
		// Only the derived key is replaced; encoding reads myCvPublicKey, so the two can differ
		// until setCvPublicKey is called.
		this.myPublicKey = publicKey;
	}

	public PublicKey getPublicKey()
	{
		return myPublicKey;
	}

	/**
	 * Needs myCvPublicKey set and its OID mapped to a curve whose registered name Bouncy Castle's
	 * ECNamedCurveTable knows. Fills all six domain parameters, so encodeInner then writes the
	 * full parameter form.
	 */
	public void setCvPublicKeyDomainParametersForCpi00()
	{
		X9ECParameters curveParameters = ECNamedCurveTable.getByName(getCvPublicKeyCurveOid().getName());
		ECCurve curve = curveParameters.getCurve();
		myCvPublicKey.setPrimeModulus(encodeAsUnsigned(curve.getField().getCharacteristic()));
		myCvPublicKey.setFirstCoef(encodeAsUnsigned(curve.getA().toBigInteger()));
		myCvPublicKey.setSecondCoef(encodeAsUnsigned(curve.getB().toBigInteger()));
		// The base point is written uncompressed, as getEncoded(false) requests.
		myCvPublicKey.setBasePoint(new AsnOctetString(curveParameters.getG().getEncoded(false)));
		myCvPublicKey.setBasePointsOrder(encodeAsUnsigned(curveParameters.getN()));
		myCvPublicKey.setCoFactor(encodeAsUnsigned(curveParameters.getH()));
	}

	private static AsnOctetString encodeAsUnsigned(BigInteger v)
	{
		// BigInteger.toByteArray is two's complement and adds a 0x00 sign byte when the top bit is
		// set, so 255 gives 00 FF and is stripped to FF.
		byte[] val = v.toByteArray();
		// Zero is encoded as the single byte 00 because stripping it would remove every byte and
		// run off the end.
		if (BigInteger.ZERO.equals(v))
		{
			return new AsnOctetString(val);
		}
		return new AsnOctetString(stripLeadingZeroes(val));
	}

	/**
	 * Drops leading zero bytes one at a time; the array must hold at least one non-zero byte,
	 * which encodeAsUnsigned ensures by handling zero first.
	 */
	private static byte[] stripLeadingZeroes(byte[] val)
	{
		// strip 0 at beginning of byte array (positive)
		while (val[0] == 0)
		{
			val = Arrays.copyOfRange(val, 1, val.length);
		}
		return val;
	}

	/**
	 * Public key element: an OID followed by either the EC point alone or the full ECDSA domain
	 * parameters with the point placed between the base point order and the cofactor.
	 */
	public static class CvPublicKey extends AsnObject
	{

		protected AsnObjectIdentifier myOid;
		private AsnOctetString myECPoint;
		// Optional ECDSA domain parameters
		private AsnOctetString myPrimeModulus;
		private AsnOctetString myFirstCoef;
		private AsnOctetString mySecondCoef;
		private AsnOctetString myBasePoint;
		private AsnOctetString myBasePointsOrder;
		private AsnOctetString myCoFactor;
		private static final int theCvPKeyPrimeMod = 0x40000001;
		private static final int theCvPKeyFirstCoef = 0x40000002;
		private static final int theCvPKeySecondCoef = 0x40000003;
		private static final int theCvPKeyBasePoint = 0x40000004;
		private static final int theCvPKeyBasePointsOrder = 0x40000005;
		private static final int theCvPKeyECPoint = 0x40000006;
		private static final int theCvPKeyCofactor = 0x40000007;

		CvPublicKey(AsnObjectIdentifier oid, byte[] ecPoint)
		{
			// The outer public-key tag is passed to AsnObject, while decodeInner and encodeInner
			// handle only the members.
			super(theCvPublicKey);
			myOid = oid;
			myECPoint = new AsnOctetString(ecPoint);
		}

		CvPublicKey(DerDecode decoder) throws AsnException
		{
			super(theCvPublicKey);
			decode(decoder);
		}

		public AsnObjectIdentifier getOid()
		{
			return myOid;
		}

		public void setOid(AsnObjectIdentifier myOid)
		{
			this.myOid = myOid;
		}

		public AsnOctetString getECPoint()
		{
			return myECPoint;
		}

		public void setECPoint(AsnOctetString myECPoint)
		{
			this.myECPoint = myECPoint;
		}

		public AsnOctetString getPrimeModulus()
		{
			return myPrimeModulus;
		}

		public void setPrimeModulus(AsnOctetString myPrimeModulus)
		{
			this.myPrimeModulus = myPrimeModulus;
		}

		public AsnOctetString getFirstCoef()
		{
			return myFirstCoef;
		}

		public void setFirstCoef(AsnOctetString myFirstCoef)
		{
			this.myFirstCoef = myFirstCoef;
		}

		public AsnOctetString getSecondCoef()
		{
			return mySecondCoef;
		}

		public void setSecondCoef(AsnOctetString mySecondCoef)
		{
			this.mySecondCoef = mySecondCoef;
		}

		public AsnOctetString getBasePoint()
		{
			return myBasePoint;
		}

		public void setBasePoint(AsnOctetString myBasePoint)
		{
			this.myBasePoint = myBasePoint;
		}

		public AsnOctetString getBasePointsOrder()
		{
			return myBasePointsOrder;
		}

		public void setBasePointsOrder(AsnOctetString myBasePointsOrder)
		{
			this.myBasePointsOrder = myBasePointsOrder;
		}

		public AsnOctetString getCoFactor()
		{
			return myCoFactor;
		}

		public void setCoFactor(AsnOctetString myCoFactor)
		{
			this.myCoFactor = myCoFactor;
		}

		@Override
		public void decodeInner(DerDecode decoder) throws AsnException
		{
			myOid = Oid.getOid(new AsnObjectIdentifier(decoder));

			// If the element after the OID carries the point tag, the key is in point-only form;
			// anything else is read as the full parameter sequence.
			if (decoder.isTag(theCvPublicKeyOID))
			{
				myECPoint = new AsnOctetString();
				myECPoint.decodeEx(decoder, theCvPublicKeyOID);
			}
			else
			{
				// Parameters must appear in this exact order; a missing or reordered member fails
				// decodeEx with AsnException.
				myPrimeModulus = new AsnOctetString();
				myPrimeModulus.decodeEx(decoder, theCvPKeyPrimeMod);
				myFirstCoef = new AsnOctetString();
				myFirstCoef.decodeEx(decoder, theCvPKeyFirstCoef);
				mySecondCoef = new AsnOctetString();
				mySecondCoef.decodeEx(decoder, theCvPKeySecondCoef);
				myBasePoint = new AsnOctetString();
				myBasePoint.decodeEx(decoder, theCvPKeyBasePoint);
				myBasePointsOrder = new AsnOctetString();
				myBasePointsOrder.decodeEx(decoder, theCvPKeyBasePointsOrder);
				myECPoint = new AsnOctetString();
				myECPoint.decodeEx(decoder, theCvPKeyECPoint);
				myCoFactor = new AsnOctetString();
				myCoFactor.decodeEx(decoder, theCvPKeyCofactor);
			}

		}

		@Override
		public int encodeInner(DerEncode encoder) throws AsnException
		{
			int l = 0;
			l += myOid.encode(encoder);
			// Returns the sum of the member lengths reported by each encode call.
			if (shouldIncludeDomainParametersForCPI00ECKey())
			{
				// ECDSA public key with domain parameters
				l += myPrimeModulus.encodeEx(encoder, theCvPKeyPrimeMod);
				l += myFirstCoef.encodeEx(encoder, theCvPKeyFirstCoef);
				l += mySecondCoef.encodeEx(encoder, theCvPKeySecondCoef);
				l += myBasePoint.encodeEx(encoder, theCvPKeyBasePoint);
				l += myBasePointsOrder.encodeEx(encoder, theCvPKeyBasePointsOrder);
				l += myECPoint.encodeEx(encoder, theCvPKeyECPoint);
				l += myCoFactor.encodeEx(encoder, theCvPKeyCofactor);
			}
			else
			{
				l += myECPoint.encodeEx(encoder, theCvPublicKeyOID);
			}
			return l;
		}

		/**
		 * Decides the form from the six domain parameters; the EC point is not part of the check
		 * because both forms carry it.
		 */
		private boolean shouldIncludeDomainParametersForCPI00ECKey() throws AsnException
		{
			Object[] fields = new Object[] { myPrimeModulus, myFirstCoef, mySecondCoef, myBasePoint, myBasePointsOrder,
			        myCoFactor };
			if (Stream.of(fields).allMatch(Objects::isNull))
			{
				return false;
			}
			if (Stream.of(fields).allMatch(Objects::nonNull))
			{
				return true;
			}
			// A partly filled set, for example only the prime modulus, is rejected so that no
			// incomplete parameter list is encoded.
			throw new AsnException("Not Enough parameters for CVC CA (CPI 00) Public Key");
		}
	}

	/**
	 * CHAT element with an optional OID and the flags octet string; the body's getters and setters
	 * create it on first use.
	 */
	protected static class CvChat extends AsnObject
	{

		private AsnObjectIdentifier myOid;
		private AsnOctetString myFlags;

		AsnObjectIdentifier getOid()
		{
			return myOid;
		}

		AsnOctetString getFlags()
		{
			return myFlags;
		}

		void setOid(AsnObjectIdentifier myOid)
		{
			this.myOid = myOid;
		}

		void setFlags(AsnOctetString myFlags)
		{
			this.myFlags = myFlags;
		}

		CvChat()
		{
			super(theCvChat);
		}

		CvChat(DerDecode decoder) throws AsnException
		{
			super(theCvChat);
			decode(decoder);
		}

		@Override
		public void decodeInner(DerDecode decoder) throws AsnException
		{
			// 6 is the universal tag of an OBJECT IDENTIFIER
			if (decoder.isTag(6))
			{
				myOid = Oid.getOid(new AsnObjectIdentifier(decoder));
			}
			else
			{
				myOid = null;
			}

			// Flags are required when decoding, so a CHAT without them fails with AsnException.
			myFlags = new AsnOctetString();
			myFlags.decodeEx(decoder, theCvChatFlags);
		}

		@Override
		public int encodeInner(DerEncode encoder) throws AsnException
		{
			int l = 0;
			// When encoding, each member is written only if set, so a CHAT built through
			// setChatFlags alone carries just the flags.
			if (myOid != null)
			{
				l += myOid.encode(encoder);
			}
			if (myFlags != null)
			{
				l += myFlags.encodeEx(encoder, theCvChatFlags);
			}
			return l;
		}
	}
}
