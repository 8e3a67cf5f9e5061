/*
 * Represents a DSA public key in X.509 SubjectPublicKeyInfo form and exposes it through the
 * standard DSAPublicKey interface. Decoding reads an AlgorithmId whose parameter must be
 * DSAParameters, then a bit string whose content is itself a DER INTEGER holding y. Encoding
 * reverses those two steps. The DER form is cached in myEncoded: the byte-array constructor keeps
 * its input there, each decode clears it, and otherwise getEncoded builds it on first use.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

public class DsaPublicKeyX509 extends AsnObject implements DSAPublicKey
{  
  protected AlgorithmId  myAlgId;
  protected DSAParameters         myDsaParams;
  protected BigInteger            myY;
  
  protected byte[]       myEncoded;


  private static final long serialVersionUID = -3395652717499676043L;

  public DsaPublicKeyX509()
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed
  }

  public DsaPublicKeyX509(byte[] b)  throws AsnException
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed

    DerDecode ddec = new DerDecode(b);
    // decodeInner clears myEncoded, so the input bytes can only be kept by assigning them after
    // decode returns.
    decode(ddec);
    
    // Keep the original encoding

    myEncoded = b;
  }
  
  public DsaPublicKeyX509(DSAParameters params, BigInteger y)
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed
    
    myDsaParams = params;
    // Built here because encodeInner writes myAlgId, so a key made from parameters can still be
    // encoded.
    myAlgId     = new AlgorithmId(Oid.theDsa, myDsaParams);
    myY         = y;
  }
  
  @Override
  public void decodeInner(DerDecode ddec) throws AsnException
  {
    myEncoded = null;
    
    myAlgId     = new AlgorithmId(ddec);
    // A parameter that is not DSAParameters fails here with a ClassCastException rather than an
    // AsnException.
    myDsaParams = (DSAParameters)myAlgId.getParameter();
    
    AsnBitString asnBitStr = new AsnBitString(ddec);
    myY         = new AsnInteger(asnBitStr.getValue()).getInt();
  }

  @Override
  public int encodeInner(DerEncode denc) throws AsnException
  {
    int i = myAlgId.encode(denc);
    byte[] b  = new AsnInteger(myY).toByteArray();
    
    AsnBitString asnBitStr = new AsnBitString(b);
    i += asnBitStr.encode(denc);
    
    return i;
  }
  
  @Override
  public boolean equals(Object obj) 
  {
    if (this == obj)
      return true;

    if(!(obj instanceof DSAPublicKey))
      return false;
    
    DSAPublicKey pub = (DSAPublicKey) obj;
    
    // Any DSAPublicKey implementation can equal this one when y, the parameters and the algorithm
    // name all match. A key with no y equals only itself.
    if(myY == null || !myY.equals(pub.getY()) || !myDsaParams.equals(pub.getParams()) || !getAlgorithm().equals(pub.getAlgorithm()))
      return false;
    else
      return true;
  }

  /**
   * Returns the algorithm's parameters.
   *
   * @return the algorithm's parameters.
   */
  @Override
  public DSAParams getParams()
  {
    return myDsaParams;
  }
  
  @Override
  public String getAlgorithm()
  {
    return "DSA";
  }

  @Override
  public String getFormat()
  {
    return "X.509";
  }

  @Override
  public byte[] getEncoded()
  {
    if (myEncoded == null)
    {
      // If encoding fails, the AsnException is dropped and null is returned; the next call tries
      // again.
      try
      {
        myEncoded = toByteArray();
      }
      catch (AsnException e)
      {
      }
    }
    return myEncoded;
  }
 
  /**
   * Returns the y value of the Public key.
   * @return The y value of the Public key.
   */
  @Override
  public BigInteger getY()
  {
    return myY;
  }
  
  @Override
  public int hashCode()
  {
    return (myY == null ? 0 : myY.hashCode() + myAlgId.hashCode());
  }
  
  @Override
  public String toString()
  {
    if (myY != null)
      return myAlgId + "=#" + myY.toString(16);
    else
      return "";
  }

}
