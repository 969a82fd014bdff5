/*
 * Reads and writes the SPNEGO token of later rounds. decode parses a server token and keeps only
 * its response token, which getResponseToken returns. encode builds a client token from the values
 * given to setMechType and setResponseToken. Decoding leaves mechType as it was, and encoding
 * writes no negState or mechListMIC.
 */
package com.drabedor.smb.client.auth;

import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * SPNEGO NegTokenTarg, the token of each later round: [1] { negState [0], supportedMech [1],
 * responseToken [2], mechListMIC [3] }.
 */
public class NegTokenTarg {

    private ObjectIdentifier mechType;
    private byte[] responseToken;

    /**
     * Decode a token
     *
     * @param buf    buffer holding the token
     * @param offset offset of the token
     * @throws IOException thrown if the token can not be decoded
     */
    public void decode(byte[] buf, int offset) throws IOException {
        // Reads one ASN.1 object from offset onward; any bytes after it in the buffer are not
        // read.
        ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(buf, offset, buf.length - offset));
        ASN1TaggedObject token = ASN1TaggedObject.getInstance(in.readObject());
        // The outer [1] tag is explicit, so the sequence is taken from inside it.
        for (ASN1Encodable field : ASN1Sequence.getInstance(token, true)) {
            ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(field);
            // Fields other than [2] are skipped; with no [2] field, responseToken keeps its
            // earlier value, which is null on a fresh object.
            if (tagged.getTagNo() == 2) {
                responseToken = ASN1OctetString.getInstance(tagged, true).getOctets();
            }
        }
    }

    /**
     * Return the mechanism token
     *
     * @return byte[]
     */
    public byte[] getResponseToken() {
        return responseToken;
    }

    /**
     * Set the mechanism
     *
     * @param mechType ObjectIdentifier
     */
    public void setMechType(ObjectIdentifier mechType) {
        this.mechType = mechType;
    }

    /**
     * Set the mechanism token
     *
     * @param responseToken byte[]
     */
    public void setResponseToken(byte[] responseToken) {
        this.responseToken = responseToken;
    }

    /**
     * Encode the token with its mechanism and mechanism token
     *
     * @return byte[]
     * @throws IOException thrown if the token can not be encoded
     */
    public byte[] encode() throws IOException {
        ASN1EncodableVector fields = new ASN1EncodableVector();
        // mechType must be set first, since its dotted string is read here.
        fields.add(new DERTaggedObject(true, 1, new ASN1ObjectIdentifier(mechType.toString())));
        fields.add(new DERTaggedObject(true, 2, new DEROctetString(responseToken)));
        // The explicit [1] marks the NegTokenTarg choice of the negotiation token.
        return new DERTaggedObject(true, 1, new DERSequence(fields)).getEncoded();
    }
}
