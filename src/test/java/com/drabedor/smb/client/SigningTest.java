package com.drabedor.smb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Signed sessions against the Samba test server that requires signing; it drops a connection
 * whose signature is wrong.
 */
class SigningTest {

    private static final int SMB_COM_ECHO = 0x2B;

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void requestAfterAuthenticationIsAccepted(boolean keyExchange) throws Exception {
        SessionSettings settings = new SessionSettings();
        settings.setNegotiateKeyExchange(keyExchange);
        try (Session sess = SessionFactory.OpenSession(SessionFactoryTest.HOST, 4446,
                SessionFactoryTest.USER, SessionFactoryTest.PASSWORD, settings)) {
            SMBPacket pkt = new SMBPacket();
            pkt.setCommand(SMB_COM_ECHO);
            pkt.setProcessId(sess.getProcessId());
            pkt.setUserId(sess.getUserId());
            pkt.setFlags2(sess.getDefaultFlags2());
            pkt.setParameterCount(1);
            pkt.setParameter(0, 1); // echo count
            pkt.resetBytePointer();
            pkt.packBytes(new byte[]{'p', 'i', 'n', 'g'}, 4);
            pkt.setByteCount();
            pkt.ExchangeSMB(sess, pkt, true);

            pkt.resetBytePointer();
            assertEquals("ping", pkt.unpackString(false));
        }
    }
}
