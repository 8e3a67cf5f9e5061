package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.util.TypeIdentifier;

import java.util.Vector;

/**
 * An attribute type with either a value set or one single value. The setters and addValue clear
 * whichever form they replace.
 */
public class Attribute extends AsnObject
{
  protected AsnObjectIdentifier myType;
  protected AsnArray<AsnObject> myValues;

  // if it is a one.and.only.one attribute, we put value here instead
  // of in the above AsnArray
  protected AsnObject mySingleValue;


  public Attribute ()
  {
    super( Asn.theTagSequence );
  }


  public Attribute (AsnObjectIdentifier type)
  {
    super( Asn.theTagSequence );
    myType = type;
  }


  public Attribute (AsnObjectIdentifier type, AsnObject[] values)
  {
    super( Asn.theTagSequence );
    myType = type;
    myValues = new AsnArray<>( values, Asn.theTagSet );
  }


  public Attribute (AsnObjectIdentifier type, AsnObject singleValue)
  {
    super( Asn.theTagSequence );
    myType = type;
    mySingleValue = singleValue;
  }

  public Attribute (AsnObjectIdentifier type, Vector<? extends AsnObject> values)
  {
    super( Asn.theTagSequence );
    myType = type;
    myValues =
      new AsnArray<>( values, Asn.theTagSet );
  }

  public Attribute (DerDecode decoder) throws AsnException
  {
    super( Asn.theTagSequence );
    decode( decoder );
  }



  public void decodeInner (DerDecode decoder) throws AsnException
  {
    myType = new AsnObjectIdentifier( decoder );

    // we need to patch old oids and set preferred oid
    myType = Oid.getOid( myType );

    // Known types decide the shape: a single-value type is read as one explicitly tagged value,
    // and any other type is read as a value set of its syntax. Unknown types fall back to the
    // OID's syntax class, then to AsnAny.
    TypeIdentifier type = myType.getTypeIdentifier();
    if (null != type) {
      if (type.isSingleValue()) {
        mySingleValue = type.newInstance();
        mySingleValue.decodeExplicit( decoder, Asn.theTagSet );
        myValues = null;
        // Return here so the reset of mySingleValue below does not wipe the value just read.
        return;
      }
      else {
        myValues = new AsnArray<AsnObject>( decoder, type.syntax(),
                                            Asn.theTagSet );
      }
    }
    else {
      Class<? extends AsnObject> syntax = myType.getSyntaxClass();
      if (null != syntax) {
        myValues = new AsnArray<AsnObject>( decoder, syntax,
                                            Asn.theTagSet );
      }

      else {
        myValues = new AsnArray<AsnObject>( decoder, AsnAny.class,
                                            Asn.theTagSet );
      }
    }

    mySingleValue = null;
  }



  public int encodeInner (DerEncode encoder) throws AsnException
  {
    int i = myType.encode( encoder );
    // A single value wins over a value set and is written with the same explicit tag that
    // decodeInner expects. Otherwise myValues must be non-null.
    if (null != mySingleValue) {
      i += mySingleValue.encodeExplicit( encoder, Asn.theTagSet );
    }
    else {
      i += myValues.encode( encoder );
    }
    return i;
  }




  /**
   * Returns the value of this single value attribute.  Returns null if
   * the attribute is not a single value attribute, or no value set.
   */
  public AsnObject getSingleValue ()
  {
    // A value set with exactly one element returns that element, and myValues is left in
    // place. With zero or several values, null is returned unless a single value was already set.
    if (null == mySingleValue && null != myValues && 1 == myValues.size()) {
      return myValues.elementAt( 0 );
    }
    return mySingleValue;
  }




  /**
   * Returns the attribute type, as decl in the ASN.1 spec.  See the methods
   * OIDs in X509 for common types.
   */
  public AsnObjectIdentifier getType ()
  {
    return myType;
  }



  public AsnArrayElem[] getValueArray ()
  {
    if (null == myValues) return null;
    return myValues.getElements();
  }


  /**
   * Get all values for this attribute.
   *
   * @return the values of this attribute, or null if no value set is held.
   */
  public Vector<AsnObject> getValues ()
  {
    if (null == myValues) return null;

    return myValues.getVector();
  }



  /**
   * True only while a single value is held. A one-element set does not count.
   */
  public boolean isSingleValue ()
  {
    return null != mySingleValue;
  }


  /**
   * Use this method if the attribute is a one-and-only-one attribute.
   * Usually these attributes has an OID of type id-at-...  Note that
   * this method will remove any previous values set or read for this
   * attribute.
   *
   * @param value a referance to the value to be set.
   *
   * @return a referance to itself.
   */
  public Attribute setSingleValue (AsnObject value)
  {
    myValues = null;
    mySingleValue = value;
    return this;
  }




  public Attribute setType (AsnObjectIdentifier type)
  {
    myType = type;
    return this;
  }



  /**
   * Set all values for this attribute.
   *
   * @param values a referance to an array with the values for this atribute.
   */
  public Attribute setValues (AsnObject[] values)
  {
    myValues = new AsnArray<>( values, Asn.theTagSet );
    mySingleValue = null;
    return this;
  }


  /**
   * Add a value to this attribute.  If the attribute already have a value
   * set it will be converted into a valu set.
   *
   * @param value a referance to the value to be added.
   */
  public Attribute addValue (AsnObject value)
  {
    // With no set yet, an existing single value becomes the first element so it is not lost. The
    // attribute then switches to set form.
    if (myValues == null) {
      Vector<AsnObject> v = new Vector<AsnObject>();
      if (mySingleValue != null) {
        v.add( mySingleValue );
      }
      v.add( value );
      myValues = new AsnArray<AsnObject>( v, Asn.theTagSet );
      mySingleValue = null;
    }
    else {
      myValues.addElement( value );
    }
    return this;
  }



  /**
   * Set all values for this attribute.
   *
   * @param values a referance to a vector with the values for this atribute.
   */
  public Attribute setValues (Vector<? extends AsnObject> values)
  {
    myValues = new AsnArray<>( values, Asn.theTagSet );
    mySingleValue = null;
    return this;
  }


  public String toString ()
  {
    if (null != mySingleValue) {
      return myType + "= " + mySingleValue;
    }
    return myType + "= " + myValues;
  }
}
