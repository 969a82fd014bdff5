/*
 * Wraps a SPNEGO token in the GSS-API initial context token. init must be called before
 * getPacketBytes, which encodes the SPNEGO OID and the SPNEGO token's ASN.1 as one DER byte array.
 */
package com.drabedor.smb.client.auth;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * GSS-API initial context token carrying a SPNEGO token.
 */
public class GSSAPI {

    private SPNEGO spnego;

    /**
     * Initialize with the SPNEGO token
     *
     * @param spnego SPNEGO
     */
    public void init(SPNEGO spnego) {
        this.spnego = spnego;
    }

    /**
     * Return the encoded token: [APPLICATION 0] { SPNEGO OID, negotiation token }
     *
     * @return byte[]
     * @throws IOException thrown if the token can not be encoded
     */
    public byte[] getPacketBytes() throws IOException {
        ASN1EncodableVector fields = new ASN1EncodableVector();
        // The dotted string converts the OID to Bouncy Castle's type.
        fields.add(new ASN1ObjectIdentifier(GSSAPIConst.OID_SPNEGO.toString()));
        fields.add(spnego.toASN1());
        // Implicit tagging puts [APPLICATION 0] in place of the SEQUENCE tag.
        return new DERTaggedObject(false, BERTags.APPLICATION, 0, new DERSequence(fields)).getEncoded();
    }
}
