/*
 * Converts EC public keys between the standard id-ecPublicKey form with a Brainpool named curve
 * and the CVC form, where an ECDSA signature OID stands as the key algorithm and the curve is its
 * parameter. A static initializer registers display names for the three signature OIDs and fills
 * two maps: signature OID to curve, and the inverse. The export method rewrites standard keys into
 * the CVC form. The two verify methods go the other way through a shared private helper, which
 * accepts a CVC key only if its parameter is exactly the curve that its OID maps to.
 */
package se.jalrelin.security.cv.pkcs10;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.util.TypeIdentifier;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.EcParameters;
import com.ixnemex.security.x509.PublicKeyInfo;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import se.jalrelin.security.cv.cert.CVCertificateException;

/**
 * Special handling of PKCS-10 structures containing CVC EC certificate signatures and public keys as well.
 */
public class CvcPkcs10Util
{
  private CvcPkcs10Util()
  {
    // Prevent others from making objects of this type
  }

  /**
   * One parameter descriptor shared by the three signature OIDs declared below.
   */
  private static final TypeIdentifier paramAnyOptional = new TypeIdentifier(AsnAny.class, 0, true);
  private static final AsnObjectIdentifier theCvcEcdsaWithSha256 = new AsnObjectIdentifier("1.2.840.10045.4.3.2", "SHA256withECDSA", paramAnyOptional);
  private static final AsnObjectIdentifier theCvcEcdsaWithSha384 = new AsnObjectIdentifier("1.2.840.10045.4.3.3", "SHA384withECDSA", paramAnyOptional);
  private static final AsnObjectIdentifier theCvcEcdsaWithSha512 = new AsnObjectIdentifier("1.2.840.10045.4.3.4", "SHA512withECDSA", paramAnyOptional);

  /**
   * Keys are the signature OIDs and values their curves; the map below holds the same pairs
   * reversed.
   */
  private static final Map<AsnObjectIdentifier, AsnObjectIdentifier> theP10PublicKeyOid2EcCurve = new HashMap<>();
  private static final Map<AsnObjectIdentifier, AsnObjectIdentifier> theP10EcCurve2PublicKeyOid = new HashMap<>();

  static
  {
    // static

    Oid.addOidName(theCvcEcdsaWithSha256, "ecdsa-with-SHA256");
    Oid.addOidName(theCvcEcdsaWithSha384, "ecdsa-with-SHA384");
    Oid.addOidName(theCvcEcdsaWithSha512, "ecdsa-with-SHA512");

    theP10PublicKeyOid2EcCurve.put(theCvcEcdsaWithSha256, Oid.theBrainpoolP256r1);
    theP10PublicKeyOid2EcCurve.put(theCvcEcdsaWithSha384, Oid.theBrainpoolP384r1);
    theP10PublicKeyOid2EcCurve.put(theCvcEcdsaWithSha512, Oid.theBrainpoolP512r1);

    // Each curve appears once, so the inverse is one-to-one; for example brainpoolP384r1 maps back
    // to the SHA384withECDSA OID.
    for (AsnObjectIdentifier keyOid : theP10PublicKeyOid2EcCurve.keySet())
      theP10EcCurve2PublicKeyOid.put(theP10PublicKeyOid2EcCurve.get(keyOid), keyOid);

  } // static

  public static void addOids()
  {
    // Triggers class initialization, which registers the OID names
  } // addOids()

  public static byte[] updateCvcEcPublicKeyForExport(byte[] publicKeyInfo)
          throws AsnException, CVCertificateException
  {
    // updateCvcEcPublicKeyForExport(byte[])

    PublicKeyInfo pki = new PublicKeyInfo(publicKeyInfo);

    AlgorithmId algId = pki.getAlgorithmId();

    // Keys of any other algorithm are returned as the same unchanged byte array.
    if (Oid.theEcPublicKey.equals(algId.getOid()))
    {
      // With id-ecPublicKey the parameter is cast to EcParameters, so a parameter of another type
      // ends in a ClassCastException.
      AsnObjectIdentifier curve = ((EcParameters) algId.getParameter()).getNamedCurve();

      AsnObjectIdentifier keyAlg = theP10EcCurve2PublicKeyOid.get(curve);

      // Only the three Brainpool curves in the map have a CVC form.
      if (keyAlg == null) // Invalid EC named curve in request
        throw new CVCertificateException("Invalid EC named curve in request: " + algId);

      // The key bits are kept and only the algorithm identifier changes; a brainpoolP256r1 key
      // becomes OID 1.2.840.10045.4.3.2 with brainpoolP256r1 as its parameter.
      PublicKeyInfo cvcPki = new PublicKeyInfo(new AlgorithmId(keyAlg, curve), pki.getKey());

      publicKeyInfo = cvcPki.getEncoded();
    } // if (Oid.theEcPublicKey.equals(algId.getOid()))

    return publicKeyInfo;
  } // updateCvcEcPublicKeyForExport(byte[])

  /**
   * Mutates the caller's PublicKeyInfo and returns its new encoding, or null when the key is not a
   * valid CVC EC key.
   */
  public static byte[] verifyAndUpdateCvcEcPublicKey(PublicKeyInfo key)
  {
    // verifyAndUpdateCvcEcPublicKey(PublicKeyInfo)

    AsnObjectIdentifier parameter = verifyCvcEcPublicKeyParameter(key);

    if (parameter != null)
    {
      // Substitute the OID with the algorithm parameter

      key.setAlgorithmId(new AlgorithmId(Oid.theEcPublicKey, parameter));
      return key.getEncoded();
    }

    return null;
  } // verifyAndUpdateCvcEcPublicKey(PublicKeyInfo)

  public static PublicKey verifyCvcEcPublicKey(PublicKeyInfo key)
  {
    // verifyCvcEcPublicKey(PublicKeyInfo)

    AsnObjectIdentifier parameter = verifyCvcEcPublicKeyParameter(key);

    if (parameter != null)
    {
      // Builds a new PublicKeyInfo, so unlike the method above it leaves the caller's key
      // untouched.
      PublicKeyInfo pki = new PublicKeyInfo(new AlgorithmId(Oid.theEcPublicKey, parameter), key.getKey());
      return pki.getKeyInstance();
    }

    // Non-CVC keys are returned as given.
    return key;
  }

  private static AsnObjectIdentifier verifyCvcEcPublicKeyParameter(PublicKeyInfo key)
  {
    // verifyCvcEcPublicKeyParameter(PublicKeyInfo)

    AlgorithmId algId = key.getAlgorithmId();

    AsnObjectIdentifier oid = algId.getOid();

    // If CVC key, replace the key OID with the EC named curve OID
    // Any (curve) parameter for the CVC key must be present and identical

    AsnObjectIdentifier curveFromKeyOid = theP10PublicKeyOid2EcCurve.get(oid);

    // A null lookup means the OID is not one of the three CVC signature OIDs.
    if ((curveFromKeyOid != null))
    {
      // The parameter can arrive as a generic ASN.1 object, and it must be turned into an
      // AsnObjectIdentifier before the equals check below can match.
      AsnObject parameter = algId.getParameter();

      // Tag 6 is OBJECT IDENTIFIER
      if ((parameter != null) && !(parameter instanceof AsnObjectIdentifier) && (parameter.getTag() == 6))
        parameter = Oid.getOid(DerDecode.decodeObjectIdentifier(parameter.getValue()));

      // A missing parameter or a different curve fails this check and leads to the null return.
      if (curveFromKeyOid.equals(parameter))
        return (AsnObjectIdentifier) parameter;
    } // if

    return null;
  } // verifyCvcEcPublicKeyParameter(PublicKeyInfo)

} // CvcPkcs10Util

//----------------------------------------------------------------------------------------------------------------------
// [EOF]
