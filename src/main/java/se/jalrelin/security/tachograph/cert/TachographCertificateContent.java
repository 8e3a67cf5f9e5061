package se.jalrelin.security.tachograph.cert;

import com.ixnemex.security.x509.RsaPublicKeyX509;
import com.ixnemex.util.conv.HexConv;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tachograph certificate content.
 */
public class TachographCertificateContent
{
  /**
   * Constructor.
   */
  public TachographCertificateContent()
  {
    // TachographCertificateContent()

    myData = new byte[TOTAL_LENGTH];

    // TachographCertificateContent()
  }

  /**
   * Constructor from certificate content data.
   * @param content Certificate content data.
   * @throws TachographException if data is corrupt.
   */
  public TachographCertificateContent(byte[] content)
          throws TachographException
  {
    // TachographCertificateContent(byte[])

    if (content.length != TOTAL_LENGTH)
      throw new TachographException("Wrong length of certificate content: " + content.length);

    // Copied, so the caller's array can change without affecting this content.
    myData = new byte[TOTAL_LENGTH];
    System.arraycopy(content, 0, myData, 0, TOTAL_LENGTH);

    // TachographCertificateContent(byte[])
  }

  /**
   * Set CPI.
   * @param cpi Certificate profile identifier.
   */
  public void setCPI(byte cpi)
  {
    // setCPI(byte)

    myData[CPI_POS] = cpi;

    // setCPI(byte)
  }

  /**
   * Set CAR.
   * @param CAR Certification authority reference.
   * @throws TachographException if CAR is corrupt.
   */
  public void setCAR(byte[] CAR)
          throws TachographException
  {
    // setCAR(byte[])

    if (CAR.length != CAR_LENGTH)
      throw new TachographException("Wrong length of CAR: " + CAR.length);

    System.arraycopy(CAR, 0, myData, CAR_POS, CAR_LENGTH);

    // setCAR(byte[])
  }

  /**
   * Set CHA.
   * @param CHA Certificate holder authorisation.
   * @throws TachographException if CHA is corrupt.
   */
  public void setCHA(byte[] CHA)
          throws TachographException
  {
    // setCHA(byte[])

    if (CHA.length != CHA_LENGTH)
      throw new TachographException("Wrong length of CHA: " + CHA.length);

    System.arraycopy(CHA, 0, myData, CHA_POS, CHA_LENGTH);

    // setCHA(byte[])
  }

  /**
   * Set equipment type.
   * @param equipmentType Equipment type.
   */
  public void setEquipmentType(int equipmentType)
  {
    // setEquipmentType(int)

    for (int i = 0 ; i < 6 ; ++i)
      myData[CHA_POS + i] = theApplicationId[i];

    // The six bytes before this one get theApplicationId. Only the low 8 bits of equipmentType are
    // kept, e.g. 0x105 stores 0x05.
    myData[CHA_POS + CHA_LENGTH - 1] = (byte)equipmentType;

    // setEquipmentType(int)
  }

  /**
   * Set certificate expiration date.
   * @param eov Certificate expiration date.
   * @throws TachographException if EOV is corrupt.
   */
  public void setEOV(byte[] eov)
          throws TachographException
  {
    // setEOV(byte[])

    if (eov.length != EOV_LENGTH)
      throw new TachographException("Wrong length of EOV: " + eov.length);

    System.arraycopy(eov, 0, myData, EOV_POS, EOV_LENGTH);

    // setEOV(byte[])
  }

  /**
   * Set certificate expiration date.
   * @param eov Certificate expiration date.
   * @throws TachographException if EOV is corrupt.
   */
  public void setEovTime(long eov)
          throws TachographException
  {
    // setEovTime(long)

    long l = (eov != -1) ? eov / 1000L : 0xFFFFFFFFL;

    // Stored big-endian in 4 bytes as seconds, with -1 stored as 0xFFFFFFFF. E.g. 1000000000000 ms
    // becomes 1000000000 s, stored as 3B 9A CA 00. Milliseconds are dropped, and seconds above
    // 0xFFFFFFFF keep only their low 32 bits.
    for (int i = EOV_LENGTH ; --i >= 0 ;)
    {
      myData[EOV_POS + i] = (byte)(l & 0xFF);
      l >>= 8;
    } // for

    // setEovTime(long)
  }

  /**
   * Set CHR.
   * @param CHR Certificate Holder Reference.
   * @throws TachographException If CHR is corrupt.
   */
  public void setCHR(byte[] CHR)
          throws TachographException
  {
    // setCHR(byte[])

    if (CHR.length != CHR_LENGTH)
      throw new TachographException("Wrong length of CHR: " + CHR.length);

    System.arraycopy(CHR, 0, myData, CHR_POS, CHR_LENGTH);

    // setCHR(byte[])
  }

  /**
   * Set public key.
   * @param key RSA public key.
   * @throws TachographException if wrong key type.
   */
  public void setPublicKey(PublicKey key)
          throws TachographException
  {
    // setPublicKey(PublicKey)

    if (!(key instanceof RSAPublicKey))
      throw new TachographException("Must be an RSA key: " + key.getClass());

    RSAPublicKey rsa = (RSAPublicKey)key;

    // BigInteger.toByteArray adds a leading zero byte when the top bit is set, so a 1024-bit
    // modulus gives 129 bytes. Dropping that byte leaves the 128 that setModulus requires. A
    // shorter modulus is not padded and is rejected.
    byte[] modulus = rsa.getModulus().toByteArray();

    if ((modulus.length > MODULUS_LENGTH) && (modulus[0] == 0))
      modulus = Arrays.copyOfRange(modulus, 1, modulus.length);

    setModulus(modulus);

    byte[] exponent = rsa.getPublicExponent().toByteArray();

    // Short exponents are left-padded with zeros to 8 bytes, e.g. 65537 gives 01 00 01 and is
    // stored as 00 00 00 00 00 01 00 01. A 9-byte encoding starting with a zero sign byte is
    // trimmed instead.
    if (exponent.length < EXPONENT_LENGTH)
    {
      byte[] e2 = new byte[EXPONENT_LENGTH];
      Arrays.fill(e2, (byte)0);
      System.arraycopy(exponent, 0, e2, EXPONENT_LENGTH - exponent.length, exponent.length);

      exponent = e2;
    }
    else if ((exponent.length > EXPONENT_LENGTH) && (exponent[0] == 0))
      exponent = Arrays.copyOfRange(exponent, 1, exponent.length);

    setPublicExponent(exponent);

    // setPublicKey(PublicKey)
  }

  /**
   * Set modulus.
   * @param modulus RSA modulus.
   * @throws TachographException if modulus is corrupt.
   */
  protected void setModulus(byte[] modulus)
          throws TachographException
  {
    // setModulus(byte[])

    if (modulus.length != MODULUS_LENGTH)
      throw new TachographException("Wrong length of modulus: " + modulus.length);

    System.arraycopy(modulus, 0, myData, MODULUS_POS, MODULUS_LENGTH);
    myPublicKey = null;

    // setModulus(byte[])
  }

  /**
   * Set exponent.
   * @param exponent RSA public exponent.
   * @throws TachographException if exponent is corrupt.
   */
  protected void setPublicExponent(byte[] exponent)
          throws TachographException
  {
    // setPublicExponent(byte[])

    if (exponent.length != EXPONENT_LENGTH)
      throw new TachographException("Wrong length of exponent: " + exponent.length);

    System.arraycopy(exponent, 0, myData, EXPONENT_POS, EXPONENT_LENGTH);
    myPublicKey = null;

    // setPublicExponent(byte[])
  }

  /**
   * Get first part of content.
   * @return First part of content, never null.
   */
  public byte[] getFirstContentPart()
  {
    // getFirstContentPart()

    byte[] part = Arrays.copyOfRange(myData, 0, FIRST_CONTENT_LENGTH);
    return part;

    // getFirstContentPart()
  }

  /**
   * Get second part of content.
   * @return Second part of content, never null.
   */
  public byte[] getSecondContentPart()
  {
    // getSecondContentPart()

    byte[] part = Arrays.copyOfRange(myData, FIRST_CONTENT_LENGTH, FIRST_CONTENT_LENGTH + SECOND_CONTENT_LENGTH);
    return part;

    // getSecondContentPart()
  }

  /**
   * Get CPI.
   * @return Certificate profile identifier.
   */
  public byte getCPI()
  {
    // getCPI()

    return myData[CPI_POS];

    // getCPI()
  }

  /**
   * Get CAR.
   * @return CAR, never null.
   */
  public byte[] getCAR()
  {
    // getCAR()

    byte[] CAR = Arrays.copyOfRange(myData, CAR_POS, CAR_POS + CAR_LENGTH);
    return CAR;

    // getCAR()
  }

  /**
   * Get CHA.
   * @return CHA, never null.
   */
  public byte[] getCHA()
  {
    // getCHA()

    byte[] CHA = Arrays.copyOfRange(myData, CHA_POS, CHA_POS + CHA_LENGTH);
    return CHA;

    // getCHA()
  }

  /**
   * Get equipment type.
   * @return Equipment type, or -1 if unknown.
   */
  public int getEquipmentType()
  {
    // getEquipmentType()

    for (int i = 0 ; i < 6 ; ++i)
      if (myData[CHA_POS + i] != theApplicationId[i])
        return -1;

    // Result is 0..255 when the first six CHA bytes equal theApplicationId.
    return (myData[CHA_POS + CHA_LENGTH - 1] & 0xFF);

    // getEquipmentType()
  }

  /**
   * Get EOV.
   * @return EOV.
   */
  public byte[] getEOV()
  {
    // getEOV()

    byte[] EOV = Arrays.copyOfRange(myData, EOV_POS, EOV_POS + EOV_LENGTH);
    return EOV;

    // getEOV()
  }

  /**
   * Get EOV as a long value, i.e. milliseconds from epoch.
   * @return EOV in milliseconds from epoch, -1 if not set.
   */
  public long getEovTime()
  {
    // getEovTime()

    long l = 0L;

    for (int i = 0 ; i < EOV_LENGTH ; ++i)
      l = (l << 8) + (myData[EOV_POS + i] & 0xFF);

    // Reverse of setEovTime. A stored 0xFFFFFFFF reads as -1, and the milliseconds dropped there
    // do not come back.
    return (l == 0xFFFFFFFFL) ? -1 : l * 1000L;

    // getEovTime()
  }

  /**
   * Get CHR.
   * @return CHR.
   */
  public byte[] getCHR()
  {
    // getCHR()

    byte[] CHR = Arrays.copyOfRange(myData, CHR_POS, CHR_POS + CHR_LENGTH);
    return CHR;

    // getCHR()
  }

  /**
   * Get CHR string.
   * @return CHR string.
   */
  public String getCHRString()
  {
    // getCHRString()

    boolean isCa = Arrays.equals(theApplicationIdCa, getCHA());

    String chrString;

    // A CA holder prints its CHR in the short reference form.
    if (isCa)
      chrString = "CHR:" + toSimpleRef(getCHR());
    else
      chrString = toStringCHR(getCHR(), isCa);

    return chrString;

    // getCHRString()
  }

  /**
   * Get modulus.
   * @return Modulus, never null.
   */
  protected byte[] getModulus()
  {
    // getModulus()

    byte[] modulus = Arrays.copyOfRange(myData, MODULUS_POS, MODULUS_POS + MODULUS_LENGTH);
    return modulus;

    // getModulus()
  }

  /**
   * Get public exponent.
   * @return Public exponent, never null.
   */
  protected byte[] getPublicExponent()
  {
    // getPublicExponent()

    byte[] exponent = Arrays.copyOfRange(myData, EXPONENT_POS, EXPONENT_POS + EXPONENT_LENGTH);
    return exponent;

    // getPublicExponent()
  }

  /**
   * Get public key.
   * @return Public key, never null.
   */
  public PublicKey getPublicKey()
  {
    // getPublicKey()

    if (myPublicKey == null)
    {
      byte[] n = getModulus();
      byte[] e = getPublicExponent();

      // Built once and then reused until the modulus or exponent is set again.
      // Signum 1 makes the stored bytes read as unsigned.
      myPublicKey = new RsaPublicKeyX509(new BigInteger(1, n), new BigInteger(1, e));
    }

    return myPublicKey;

    // getPublicKey()
  }

  /**
   * Get public key data.
   * @return Public key data, never null.
   */
  public byte[] getPublicKeyData()
  {
    // getPublicKeyData()

    byte[] publicKey = Arrays.copyOfRange(myData, MODULUS_POS, MODULUS_POS + (TOTAL_LENGTH - MODULUS_POS));
    // Covers modulus and exponent, bytes 28..163, 136 bytes in all.
    return publicKey;

    // getPublicKeyData()
  }

  /**
   * Get data.
   * @return Data, never null.
   */
  public byte[] getData()
  {
    // getData()

    return myData;

    // getData()
  }

  /**
   * Get representation of certificate content as text.
   * @return Certificate content as text.
   */
  @Override
  public String toString()
  {
    // toString()

    byte[] cha = getCHA();
    // CA content is recognised by the whole 7-byte CHA equalling theApplicationIdCa. This selects
    // how CHR is printed.
    boolean isCa = Arrays.equals(theApplicationIdCa, cha);

    StringBuilder sb = new StringBuilder();

    sb.append("{ ").
      append(toStringCAR(getCAR())).append(",\r\n ").
      append(toStringCHA(cha)).append(",\r\n ").
      append(toStringEOV(getEovTime())).append(",\r\n ").
      append(toStringCHR(getCHR(), isCa)).append(" }");

    return sb.toString();

    // toString()
  }

  protected static String toString(byte[] data, int offset, int length)
  {
    // toString(byte[], int, int)

    int i = 0;

    // Bytes are signed, so values 0x80 and up are negative and, like control bytes, switch the
    // output to hex. Only all-printable ASCII is shown quoted, and length 0 gives ''.
    while ((i < length) && (data[offset + i] >= 0x20))
      ++i;

    String s;

    if (i != length)
      s = new String(HexConv.encode(data, offset, length), StandardCharsets.ISO_8859_1);
    else
      s = "'" + new String(data, offset, length, StandardCharsets.ISO_8859_1) + "'";

    return s;

    // toString(byte[], int, int)
  }

  public static String toStringCAR(byte[] car)
  {
    // toStringCAR(byte[])

    return "CAR=" + toStringRef(car);

    // toStringCAR(byte[])
  }

  protected static String toStringCHA(byte[] cha)
  {
    // toStringCHA(byte[])

    byte[] applId = Arrays.copyOfRange(cha, 0, 6);
    // cha needs at least 7 bytes. Byte 6 is the equipment type.
    String type = Integer.toHexString(cha[6] & 0xFF);

    if (Arrays.equals(theApplicationId, applId))
      return "CHA= ff'TACHO', EquipmentType=" + type;
    else
      return "CHA= " + HexConv.toHexString(applId) + ' ' + type;

    // toStringCHA(byte[])
  }

  protected static String toStringCHR(byte[] chr, boolean isCA)
  {
    // toStringCHR(byte[], boolean)

    String s;

    if (isCA)
      s = "CHR=" + toStringRef(chr);
    else
    {
      s = HexConv.toHexString(chr);
      // Splits the 16 hex digits of an 8-byte CHR after its first four bytes.
      s = "CHR= " + s.substring(0, 8) + ' ' + s.substring(8);
    }

    return s;

    // toStringCHR(byte[], boolean)
  }

  protected static String toStringEOV(long eov)
  {
    // toStringEOV(long)

    String s;

    synchronized (theDateFormat)
    {
      s = (eov == -1) ? "Undefined" : theDateFormat.format(new Date(eov));
    }

    return "EOV= " + s;

    // toStringEOV(long)
  }

  /**
   * ref needs 8 bytes, with the same fields as toStringRef in compact form.
   */
  protected static String toSimpleRef(byte[] ref)
  {
    // toSimpleRef(byte[])

    return String.format("%02x:%s:%d:%s:%d", (ref[0] & 0xFF), toString(ref, 1, 3), (ref[4] & 0xFF), toString(ref, 5, 2), (ref[7] & 0xFF));

    // toSimpleRef(byte[])
  }

  protected static String toStringRef(byte[] ref)
  {
    // toStringRef(byte[])

    return String.format("{ NationNumeric=%02x, NationAlpha=%s, KeySerial=%d, AdditionalInfo=%s, CaIdentifier=%d }", (ref[0] & 0xFF), toString(ref, 1, 3), (ref[4] & 0xFF), toString(ref, 5, 2), (ref[7] & 0xFF));

    // toStringRef(byte[])
  }

  protected static final int FIRST_CONTENT_LENGTH = 106;
  protected static final int SECOND_CONTENT_LENGTH = 58;

  /**
   * Content layout, 164 bytes: CPI 0, CAR 1..8, CHA 9..15, EOV 16..19, CHR 20..27, modulus
   * 28..155, exponent 156..163. The first 106 bytes go inside the signature, and the last 58 are
   * stored in clear.
   */
  private static final int CPI_POS = 0;
  private static final int CAR_POS = CPI_POS + 1;
  private static final int CAR_LENGTH = 8;
  private static final int CHA_POS = CAR_POS + CAR_LENGTH;
  private static final int CHA_LENGTH = 7;
  private static final int EOV_POS = CHA_POS + CHA_LENGTH;
  private static final int EOV_LENGTH = 4;
  private static final int CHR_POS = EOV_POS + EOV_LENGTH;
  protected static final int CHR_LENGTH = 8;
  private static final int MODULUS_POS = CHR_POS + CHR_LENGTH;
  private static final int MODULUS_LENGTH = 128;
  private static final int EXPONENT_POS = MODULUS_POS + MODULUS_LENGTH; // 28 + 128 = 156
  private static final int EXPONENT_LENGTH = 8;

  public static final int TOTAL_LENGTH = EXPONENT_POS + EXPONENT_LENGTH; // 156 + 8 = 164.

  private static final byte[] theApplicationId = HexConv.toByteArray("ff544143484f");
  private static final String theApplicationIdStr = "ff'TACHO'";

  private static final byte[] theApplicationIdCa = HexConv.toByteArray("ff544143484f00");

  private static final TimeZone theGMT = TimeZone.getTimeZone("GMT");
  private static final SimpleDateFormat theDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

  static
  {
    // Dates print in GMT whatever the default time zone.
    theDateFormat.setTimeZone(theGMT);
  }

  private byte[] myData;
  private PublicKey myPublicKey;
}

//----------------------------------------------------------------------------------------------------------------------
// [EOF]
