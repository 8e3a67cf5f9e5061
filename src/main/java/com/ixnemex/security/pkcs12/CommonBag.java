package com.ixnemex.security.pkcs12;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

/**
 *  Common attribute: CommonBag ::= SEQUENCE {
 *         bag-Identifier BAG-TYPE.&amp;id( {SafeContentsBags} ),
 *         bag-Contents [0] EXPLICIT BAG-TYPE.&amp;Type ( { SafeContentsBags }{@bag-Identifier} )
 *  }
 *
 *  BAG-TYPE ::= CLASS {
 *         &amp;Type ,
 *     &amp;id OBJECT IDENTIFIER UNIQUE
 *  } WITH SYNTAX { &amp;Type IDENTIFIED BY &amp;id }
 *
 */
public class CommonBag extends AsnObject {
    protected AsnObjectIdentifier myId;
    protected AsnObject myContent;

    public CommonBag() {
        super(Asn.theTagSequence);
    }

    public CommonBag(AsnObjectIdentifier id, AsnObject content) {
        super(Asn.theTagSequence);
        myId = id;
        myContent = content;
    }

    /**
     * Decode a CommonBag from an input stream
     *
     * @param   input       Encoded data stream
     * @exception   AsnException    Error in decoding
     */
    public CommonBag(DerDecode input) throws AsnException {
        super(Asn.theTagSequence);
        decode(input);
    }

    public void decodeInner(DerDecode input) throws AsnException {
        //---------------------------------------------------------------------
        // Decode the id
        //---------------------------------------------------------------------
        myId = new AsnObjectIdentifier(input);
        // The decoded OID is swapped for the predefined instance, so later equals() checks and
        // getSyntaxInstance() act on the registered OID.
        myId = Oid.getOid(myId);  // Make sure we have one of the predefined oids

        //---------------------------------------------------------------------
        // Now decode the contents
        //---------------------------------------------------------------------
        myContent = myId.getSyntaxInstance();
        // For an unknown bag type, the content is kept as AsnAny so it can still be encoded again
        // unchanged.
        if( null == myContent ) {
            myContent = new AsnAny();  // Unknown bag type, keep the raw contents
        }
        // The content is wrapped in an explicit [0] tag. encodeInner() must use the same tag so a
        // bag survives a round trip.
        myContent.decodeExplicit(input, 1342177280);
    }

    /**
     * Encode fields in DER
     *
     * @param   output      Output stream
     * @return              Length of encoding
     * @throws AsnException on error
     */
    public int encodeInner(DerEncode output) throws AsnException {
        // Both the id and the content must be set before encoding. They are written in the same
        // order decodeInner() reads them.
        int l = myId.encode(output);
        l += myContent.encodeExplicit(output, 1342177280);
        return l;
    }

    public AsnObject getContent() {
        return myContent;
    }

    public AsnObjectIdentifier getId() {
        return myId;
    }

    public void setContent(AsnObject content) {
        myContent = content;
    }

    public void setId(AsnObjectIdentifier id) {
        myId = id;
    }

    public String toString() {
        String s =  myId + "= " + myContent;
        return s;
    }
}
