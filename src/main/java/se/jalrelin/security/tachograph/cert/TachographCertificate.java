package se.jalrelin.security.tachograph.cert;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Tachograph certificate.
 */
public class TachographCertificate extends Certificate
{
  /**
   * Constructor.
   */
  public TachographCertificate()
  {
    // TachographCertificate()

    super("Tachograph");

    // Layout of the 194 bytes: signature 0..127, second content part 128..185, CAR 186..193. All
    // zero until the setters or sign fill them.
    myData = new byte[TOTAL_LENGTH];

    // TachographCertificate()
  }

  /**
   * Constructor of certificate from data.
   * @param data Complete certificate data.
   * @throws CertificateException if data represents a corrupt certificate.
   */
  public TachographCertificate(byte[] data)
          throws CertificateException
  {
    // TachographCertificate(byte[])

    this();

    if (data.length != TOTAL_LENGTH)
      throw new CertificateException("Wrong length of certificate data: " + data.length);

    // Copied, so later changes to data do not reach this certificate.
    System.arraycopy(data, 0, myData, 0, TOTAL_LENGTH);

    // TachographCertificate(byte[])
  }

  /**
   * Constructor of certificate from content.
   * @param content Content for new certificate.
   */
  public TachographCertificate(TachographCertificateContent content)
  {
    // TachographCertificate(TachographCertificateContent)

    this();
    // Only the content is kept. The encoded bytes stay zero until sign is called.
    myContent = content;

    // TachographCertificate(TachographCertificateContent)
  }

  /**
   * Get content of this certificate.
   * @return Certificate content, null if not initiated.
   */
  public TachographCertificateContent getContent()
  {
    // getContent()

    return myContent;

    // getContent()
  }

  /**
   * Set signature of certificate.
   * @param signature Signature, 128 bytes.
   * @throws CertificateException if signature is corrupt.
   */
  public void setSignature(byte[] signature)
          throws CertificateException
  {
    // setSignature(byte[])

    if (signature.length != SIGNATURE_LENGTH)
      throw new CertificateException("Wrong length of tachograph certificate signature, should be 128 bytes.");

    System.arraycopy(signature, 0, myData, 0, SIGNATURE_LENGTH);

    // setSignature(byte[])
  }

  /**
   * Set second part of certificate.
   * @param part Second part of certificate, 58 bytes.
   * @throws CertificateException if part is corrupt.
   */
  public void setSecondContentPart(byte[] part)
          throws CertificateException
  {
    // setSecondContentPart(byte[])

    if (part.length != SECOND_CONTENT_LENGTH)
      throw new CertificateException("Wrong length of tachograph certificate second part, should be 58 bytes.");

    System.arraycopy(part, 0, myData, SIGNATURE_LENGTH, SECOND_CONTENT_LENGTH);

    // setSecondContentPart(byte[])
  }

  /**
   * Set CAR of certificate.
   * @param CAR Certification authority reference.
   * @throws CertificateException if CAR is corrupt.
   */
  public void setCAR(byte[] CAR)
          throws CertificateException
  {
    // setCAR(byte[])

    if (CAR.length != CAR_LENGTH)
      throw new CertificateException("Wrong length of CAR: " + CAR.length);

    System.arraycopy(CAR, 0, myData, CAR_POS, CAR_LENGTH);

    // setCAR(byte[])
  }

  /**
   * Get signature of this certificate.
   * @return Signature, never null.
   */
  public byte[] getSignature()
  {
    // getSignature()

    byte[] signature = Arrays.copyOfRange(myData, 0, SIGNATURE_LENGTH);
    return signature;

    // getSignature()
  }

  /**
   * Get second part of certificate content.
   * @return Second part of content, never null.
   */
  public byte[] getSecondContentPart()
  {
    // getSecondContentPart()

    byte[] part = Arrays.copyOfRange(myData, SIGNATURE_LENGTH, SIGNATURE_LENGTH + SECOND_CONTENT_LENGTH);
    return part;

    // getSecondContentPart()
  }

  /**
   * Get certification authority reference.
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
   * Get certficate data.
   * @return Entire certificate, never null.
   */
  @Override
  public byte[] getEncoded()
  {
    // getEncoded()

    byte[] data = Arrays.copyOf(myData, myData.length);
    return data;

    // getEncoded()
  }

  /**
   * Get public key from certificate.
   * @return Public key, possibly a null value.
   */
  @Override
  public PublicKey getPublicKey()
  {
    // getPublicKey()

    return (myContent != null) ? myContent.getPublicKey() : null;

    // getPublicKey()
  }

  /**
   * Sign certificate.
   * @param key Private signature key.
   * @return Signed and encoded certificate.
   * @throws GeneralSecurityException if certificate cannot be signed.
   */
  public byte[] sign(PrivateKey key)
          throws GeneralSecurityException
  {
    // sign(PrivateKey)

    return sign(key, null);

    // sign(PrivateKey)
  }

  /**
   * Sign certificate, using signature from given provider.
   * @param key Private signature key.
   * @param sigProvider Signature provider.
   * @return Signed and encoded certificate.
   * @throws GeneralSecurityException if certificate cannot be signed.
   */
  public byte[] sign(PrivateKey key, String sigProvider)
          throws GeneralSecurityException
  {
    // sign(PrivateKey, String)

    Cipher rsa = (sigProvider != null) ? Cipher.getInstance(theSignatureAlgorithm, sigProvider) : Cipher.getInstance(theSignatureAlgorithm);

    rsa.init(Cipher.ENCRYPT_MODE, key);

    MessageDigest sha1 = MessageDigest.getInstance(theHashAlgorithm);
    // Requires content given to the constructor. The hash covers all 164 content bytes: both the
    // part carried inside the signature and the part stored in clear.
    byte[] contentHash = sha1.digest(myContent.getData());

    // Block for raw RSA: prefix at 0, first 106 content bytes at 1..106, 20-byte hash at 107..126,
    // suffix at 127. That is 1 + 106 + 20 + 1 = 128 bytes.
    byte[] data = new byte[128];

    data[0] = TBS_PREFIX;
    System.arraycopy(myContent.getFirstContentPart(), 0, data, 1, FIRST_CONTENT_LENGTH);
    System.arraycopy(contentHash, 0, data, 107, HASH_LENGTH);
    data[127] = TBS_SUFFIX;

    // setSignature below rejects any result that is not 128 bytes, which ties the key to a
    // 128-byte modulus.
    byte[] signature = rsa.doFinal(data);

    setSignature(signature);
    // Only the 58 bytes not recoverable from the signature, and the CAR, are stored beside it.
    setSecondContentPart(myContent.getSecondContentPart());
    setCAR(myContent.getCAR());

    return getEncoded();

    // sign(PrivateKey, String)
  }

  /**
   * Verify certificate, and set content.
   * <p>The signature verification is done using an installed RSA provider.</p>
   * @param key Public verification key.
   * @throws CertificateException If certificate content is corrupt.
   * @throws NoSuchAlgorithmException If RSA is not available.
   * @throws InvalidKeyException If verification key is not usable.
   * @throws NoSuchProviderException If RSA provider is not available.
   * @throws SignatureException If signature verification failure.
   */
  @Override
  public void verify(PublicKey key)
          throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
                 NoSuchProviderException, SignatureException
  {
    // verify(PublicKey)

    verify(key, (String)null);

    // verify(PublicKey)
  }

  /**
   * Verify certificate, and set content.
   * <p>The signature verification is done using the signature provider.</p>
   * @param key Public verification key.
   * @param provider Signature provider.
   * @throws CertificateException If certificate content is corrupt.
   * @throws NoSuchAlgorithmException If RSA is not available.
   * @throws InvalidKeyException If verification key is not usable.
   * @throws NoSuchProviderException If RSA provider is not available.
   * @throws SignatureException If signature verification failure.
   */
  @Override
  public void verify(PublicKey key, String provider)
          throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
                 NoSuchProviderException, SignatureException
  {
    // verify(PublicKey, String)

    byte[] recover = null;

    try
    {
      Cipher rsa = (provider != null) ? Cipher.getInstance(theSignatureAlgorithm, provider) : Cipher.getInstance(theSignatureAlgorithm);
      rsa.init(Cipher.DECRYPT_MODE, key);

      byte[] signature = getSignature();
      recover = rsa.doFinal(signature);
    }
    catch (NoSuchPaddingException e)
    {
      // Certificate.verify cannot declare NoSuchPaddingException, so it is reported as a missing
      // algorithm.
      throw new NoSuchAlgorithmException(e.getMessage(), e);
    }
    catch (IllegalBlockSizeException | BadPaddingException e)
    {
      throw new SignatureException("Signature verification failure", e);
    }

    // The recovered block must have the layout built in sign: 128 bytes framed by TBS_PREFIX and
    // TBS_SUFFIX.
    if ((recover.length != SIGNATURE_LENGTH) || (recover[0] != TBS_PREFIX) || (recover[127] != TBS_SUFFIX))
      throw new SignatureException("Signature verification failure");

    // Rebuilds the 164 content bytes, 106 from the signature block plus the 58 stored in clear, in
    // the order sign hashed them.
    byte[] certData = new byte[TachographCertificateContent.FIRST_CONTENT_LENGTH + SECOND_CONTENT_LENGTH];
    System.arraycopy(recover, 1, certData, 0, TachographCertificateContent.FIRST_CONTENT_LENGTH);
    System.arraycopy(getSecondContentPart(), 0, certData, TachographCertificateContent.FIRST_CONTENT_LENGTH, SECOND_CONTENT_LENGTH);

    MessageDigest sha1 = MessageDigest.getInstance(theHashAlgorithm);
    byte[] hash = sha1.digest(certData);

    // Bytes 107..126 of the block hold the hash written by sign.
    byte[] contentHash = Arrays.copyOfRange(recover, 107, 127);

    if (!Arrays.equals(contentHash, hash))
      throw new SignatureException("Signature verification failure");

    try
    {
      // Content is parsed only after the hash matched.
      myContent = new TachographCertificateContent(certData);
    }
    catch (TachographException e)
    {
      throw new SignatureException("Certificate data failure", e);
    }

    // The CAR stored in clear must equal the CAR inside the signed content.
    if (!Arrays.equals(myContent.getCAR(), getCAR()))
      throw new SignatureException("Certificate data failure");

    // verify(PublicKey, String)
  }

  /**
   * Get string representation of object.
   * @return String representation of object.
   */
  @Override
  public String toString()
  {
    // toString()

    if (myContent != null)
      return myContent.toString();

    StringBuilder sb = new StringBuilder();

    sb.append("Tachograph certificate:");

    // Hex digits are not zero-padded, so 0x0A prints as "a".
    for (int i = 0 ; i < myData.length ; ++i)
      sb.append(" ").append(Integer.toHexString(myData[i] & 0xFF));

    sb.append(".");
    return sb.toString();

    // toString()
  }

  /**
   * Null unless given to the constructor or set by verify.
   */
  private TachographCertificateContent myContent;
  private byte[] myData;

  protected static final int HASH_LENGTH = 20;
  protected static final int SIGNATURE_LENGTH = 128;
  /**
   * Must equal TachographCertificateContent.SECOND_CONTENT_LENGTH.
   */
  private static final int SECOND_CONTENT_LENGTH = 58;
  private static final int CAR_POS = SIGNATURE_LENGTH + SECOND_CONTENT_LENGTH;
  protected static final int CAR_LENGTH = 8;
  /**
   * 128 + 58 + 8 = 194 bytes.
   */
  public static final int TOTAL_LENGTH = CAR_POS + CAR_LENGTH;
  /**
   * Must equal TachographCertificateContent.FIRST_CONTENT_LENGTH. sign uses this constant and
   * verify uses that one.
   */
  private static final int FIRST_CONTENT_LENGTH = 106;
  private static final byte TBS_PREFIX = 0x6A;
  private static final byte TBS_SUFFIX = (byte)0xBC;
  protected static final String theHashAlgorithm = "SHA-1";
  /**
   * No padding: sign and verify build and check the 128-byte block themselves.
   */
  protected static final String theSignatureAlgorithm = "RSA/ECB/NoPadding";
}

//----------------------------------------------------------------------------------------------------------------------
// [EOF]
