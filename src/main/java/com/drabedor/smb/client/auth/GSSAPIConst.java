package com.drabedor.smb.client.auth;

import com.ibm.security.util.ObjectIdentifier;

/**
 * GSS-API object identifiers.
 */
public class GSSAPIConst {

    /**
     * SPNEGO mechanism
     */
    public static final ObjectIdentifier OID_SPNEGO = new ObjectIdentifier("1.3.6.1.5.5.2");

    /**
     * NTLMSSP mechanism
     */
    public static final ObjectIdentifier OID_NTLMSSP = new ObjectIdentifier("1.3.6.1.4.1.311.2.2.10");
}
