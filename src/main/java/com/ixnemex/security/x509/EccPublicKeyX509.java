/*
 * Represents an EC public key in X.509 SubjectPublicKeyInfo form: an AlgorithmId carrying
 * EcParameters, plus a bit string holding the encoded curve point. The byte-array constructor,
 * decode and the parameter constructor each set myEncoded first. They then reach
 * createEcAttributes, which hands those bytes to a JCA KeyFactory to fill the ECParameterSpec and
 * ECPoint that ECPublicKey requires. The static helpers parse keys and curve parameters with the
 * default provider. If it rejects them, they fall back to Bouncy Castle, or to SunEC when Bouncy
 * Castle is the default.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.HexConv;
import com.ixnemex.security.util.Oid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

public class EccPublicKeyX509 extends AsnObject implements ECPublicKey
{  
//  This implementation only supports ASN.1 encoding/decoding:   
//                          SubjectPublicKeyInfo type
//                          AlgorithmIdentifier type
//                          for EC Public key

  protected AlgorithmId  myAlgId;
  /**
   * Raw content of the subjectPublicKey bit string, kept as given and not parsed here.
   */
  protected byte[]       myECPoint;

  protected ECParameterSpec myParams;
  protected ECPoint         myW;
  
  protected byte[]       myEncoded;

  private static final long serialVersionUID = -2921120798145615771L;

  public EccPublicKeyX509() throws AsnException
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed
  }

  public EccPublicKeyX509(byte[] b)  throws AsnException
  {
    super(Asn.theTagSequence);

    myEncoded = b;
    
    // Calls the superclass decode directly, so this class's decode override, which would re-read
    // the bytes through ddec.getEncoded(), is skipped. myEncoded is set first because decodeInner
    // ends in createEcAttributes, which parses it.
    super.decode(new DerDecode(new ByteArrayInputStream(b, 0, b.length)));
  }
  
  public EccPublicKeyX509(AsnObjectIdentifier namedCurve, byte[] ecPoint) throws AsnException
  {
    this(new EcParameters(namedCurve), ecPoint);
  }
  
  public EccPublicKeyX509(EcParameters params, byte[] ecPoint) throws AsnException
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed
    
    myAlgId        = new AlgorithmId(Oid.theEcPublicKey, params);  // parameter == EcParameters
    myECPoint      = ecPoint;
    // Must run before createEcAttributes, which parses myEncoded. toByteArray works here because
    // myAlgId and myECPoint were set just above.
    myEncoded      = toByteArray();
    
    createEcAttributes();
  }
  
  protected void createEcAttributes() throws AsnException
  {
    try
    {
      ECPublicKey pubKey = getDefaultImpl(myEncoded);
      myParams  = pubKey.getParams();
      myW       = pubKey.getW();
    }
    catch (Exception e)
    {
      // Any provider or parsing failure, including an unsupported curve, surfaces as an
      // AsnException with the original exception as its cause.
      throw new AsnException(e.getMessage(), e);
    }
  }

  @Override
  public void decode(DerDecode ddec) throws AsnException
  {
    // Keeps the bytes that ddec.getEncoded() returns and decodes a fresh DerDecode over them.
    // myEncoded then holds the encoding that createEcAttributes parses at the end of decodeInner.
    myEncoded = ddec.getEncoded();
    
    super.decode(new DerDecode(myEncoded));
  }

  @Override
  public void decodeInner(DerDecode ddec) throws AsnException
  {
    myAlgId    = new AlgorithmId(ddec);
    
    AsnBitString bs = new AsnBitString(ddec);
    myECPoint  = bs.getValue();
    
    createEcAttributes();
  }

  @Override
  public int encodeInner(DerEncode denc) throws AsnException
  {
    int i = myAlgId.encode(denc);
    
    AsnBitString bs = new AsnBitString(myECPoint);
    
    i += bs.encode(denc);
    
    return i;
  }
  
  @Override
  public boolean equals(Object obj) 
  {
    if (this == obj)
      return true;

    if (obj instanceof EccPublicKeyX509)
    {
      EccPublicKeyX509 otherKey = (EccPublicKeyX509)obj;
      
      // Two keys of this class compare by point bytes and algorithm identifier; any other
      // ECPublicKey compares by its full encoding, byte for byte.
      if(myECPoint == null || !Arrays.equals(myECPoint, otherKey.myECPoint) || !myAlgId.equals(otherKey.myAlgId))
        return false;

      return true;
    }
    else
    if (obj instanceof ECPublicKey)
      return Arrays.equals(getEncoded(), ((ECPublicKey)obj).getEncoded());

  
    return false;
  }
  
  @Override
  public String getAlgorithm()
  {
    return "EC";
  }
  
  public AlgorithmId getAlgorithmId()
  {
    return myAlgId;
  }


  public AsnObjectIdentifier getNamedCurve()
  {
    EcParameters params;
    AsnObjectIdentifier  asnOid = null;
    
    // Casts the parameter to EcParameters. Null comes back when there is no algorithm identifier,
    // no parameter, or a form other than a named curve.
    if (myAlgId != null && (params = (EcParameters)myAlgId.getParameter()) != null)
      asnOid = params.getNamedCurve();

    return asnOid;
  }
  
  public byte[] getECPoint()
  {
    return myECPoint;
  }

  @Override
  public byte[] getEncoded()
  {
    return myEncoded;
  }

  @Override
  public String getFormat()
  {
    return new String("X.509");
  }

  @Override
  public int hashCode()
  {
    return myECPoint == null ? 0 : Arrays.hashCode(myECPoint) + myAlgId.hashCode();
  }
  
  @Override
  public String toString()
  {
    if (myECPoint != null)
      return myAlgId + "=#" + HexConv.toHexString(myECPoint);
    else
      return "";
  }

  //---------

  @Override
  public ECParameterSpec getParams()
  {
    return myParams;
  }

  @Override
  public ECPoint getW()
  {
    return myW;
  }
  
  
  // Static methods
  
  /**
   * Returns the default provider's implementation of the encoded key.
   * If that provider rejects the key, retries with BC, or with SunEC
   * when the default provider is BC.
   * 
   * @param publicKey public key encoded
   * @return ECPublicKey
   * @throws GeneralSecurityException if no provider accepts the key
   */
  public static ECPublicKey getDefaultImpl(byte[] publicKey) throws GeneralSecurityException
  {
    PublicKey key = null;
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
    KeyFactory kf = KeyFactory.getInstance("EC");

    try
    {
      key = kf.generatePublic(keySpec);
    }
    catch (InvalidKeySpecException e)
    {
      try
      {
        String provName = "BC";

        // With BC as the default provider the retry goes to SunEC; otherwise BC is registered
        // globally if absent and then used. If the retry fails in any way, the original
        // InvalidKeySpecException is thrown instead of the retry's error.
        if (provName.equalsIgnoreCase(kf.getProvider().getName()))
          provName = "SunEC";
        else
        if (Security.getProvider("BC") == null)
          Security.addProvider(new BouncyCastleProvider());

        kf = KeyFactory.getInstance("EC", provName);
        key = kf.generatePublic(keySpec);
      }
      catch(Exception ignore)
      {
        throw e;
      }
    }

    return (ECPublicKey)key;
  }

  public static ECParameterSpec getECParameterSpec(byte[] encoded) throws IOException, GeneralSecurityException
  {
    ECParameterSpec spec = null;

    try
    {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");

      params.init(encoded);
      spec = params.getParameterSpec(ECParameterSpec.class);
    }
    catch(IOException e)
    {
      // Only an IOException from AlgorithmParameters triggers the Bouncy Castle lookup. If that
      // also yields null, the original IOException is rethrown.
      spec = getECParameterSpecBc(encoded);

      if(spec == null)
        throw e;
    }

    return spec;
  }

  protected static ECParameterSpec getECParameterSpecBc(byte[] encoded)
  {
    try
    {
      DerDecode ddec = new DerDecode(encoded);
      EcParameters params = new EcParameters(ddec);
      // Works only for the named-curve form. For the other forms getNamedCurve returns null, this
      // call fails, and the catch below turns that into a null result.
      String id = params.getNamedCurve().getName();

      // Looks the curve up by the OID's name in Bouncy Castle's named-curve table and converts it
      // to the JCA ECParameterSpec.
      ECNamedCurveParameterSpec bcSpec = ECNamedCurveTable.getParameterSpec(id);
      EllipticCurve curve = EC5Util.convertCurve(bcSpec.getCurve(), null);
      return EC5Util.convertSpec(curve, bcSpec);
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
