/*
 * Wraps a NegTokenInit as the [0] choice of a SPNEGO negotiation token, for GSSAPI to embed; init
 * must be called before toASN1.
 */
package com.drabedor.smb.client.auth;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * SPNEGO negotiation token holding a NegTokenInit.
 */
public class SPNEGO {

    private NegTokenInit negTokenInit;

    /**
     * Initialize with the client's first token
     *
     * @param negTokenInit NegTokenInit
     */
    public void init(NegTokenInit negTokenInit) {
        this.negTokenInit = negTokenInit;
    }

    /**
     * Return the negotiation token, the NegTokenInit choice [0]
     *
     * @return ASN1Primitive
     */
    ASN1Primitive toASN1() {
        return new DERTaggedObject(true, 0, negTokenInit.toASN1());
    }
}
