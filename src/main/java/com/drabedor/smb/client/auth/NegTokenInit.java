/*
 * Builds the client's first SPNEGO token from a list of offered mechanism OIDs and one mechanism
 * token; SPNEGO.toASN1 nests it. Both setters must be called first, because toASN1 iterates the
 * list and wraps the token.
 */
package com.drabedor.smb.client.auth;

import com.ibm.security.util.ObjectIdentifier;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * SPNEGO NegTokenInit, the client's first token.
 */
public class NegTokenInit {

    private ObjectIdentifier[] mechTypeList;
    private byte[] mechToken;

    /**
     * Set the mechanisms offered, most preferred first
     *
     * @param mechTypeList ObjectIdentifier[]
     */
    public void setMechTypeList(ObjectIdentifier[] mechTypeList) {
        this.mechTypeList = mechTypeList;
    }

    /**
     * Set the token of the first mechanism
     *
     * @param mechToken byte[]
     */
    public void setMechToken(byte[] mechToken) {
        this.mechToken = mechToken;
    }

    /**
     * Return the NegTokenInit sequence: mechTypes [0] and mechToken [2]
     *
     * @return ASN1Primitive
     */
    ASN1Primitive toASN1() {
        ASN1EncodableVector mechTypes = new ASN1EncodableVector();
        // List order is kept, so the first entry stays the preferred mechanism.
        for (ObjectIdentifier mechType : mechTypeList) {
            mechTypes.add(new ASN1ObjectIdentifier(mechType.toString()));
        }

        ASN1EncodableVector fields = new ASN1EncodableVector();
        // Each field goes in its own explicit context tag. Only [0] mechTypes and [2] mechToken
        // are encoded, so [1] and [3] are absent.
        fields.add(new DERTaggedObject(true, 0, new DERSequence(mechTypes)));
        fields.add(new DERTaggedObject(true, 2, new DEROctetString(mechToken)));
        return new DERSequence(fields);
    }
}
