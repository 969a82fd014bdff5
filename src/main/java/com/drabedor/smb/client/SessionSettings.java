/*
 * Options passed through OpenSession to authentication. A new instance has virtual circuit 0 and
 * key exchange off.
 */
package com.drabedor.smb.client;

/**
 * Settings of an SMB session.
 */
public class SessionSettings {

    private int virtualCircuit;
    private boolean negotiateKeyExchange;

    public int getVirtualCircuit() {
        return virtualCircuit;
    }

    /**
     * Check if the session key is exchanged, RC4-encrypted, during authentication
     *
     * @return boolean
     */
    public boolean isNegotiateKeyExchange() {
        return negotiateKeyExchange;
    }

    public void setNegotiateKeyExchange(boolean negotiateKeyExchange) {
        this.negotiateKeyExchange = negotiateKeyExchange;
    }
}
