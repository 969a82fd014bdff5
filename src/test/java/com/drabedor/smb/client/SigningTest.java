/*
 * Tests against a server on port 4446 that requires signing. One test sends a signed echo after
 * authentication, with and without key exchange, and expects the echoed bytes back. The other puts
 * a relay thread between client and server and records every client byte. It then checks that the
 * signing key never appears in that traffic when key exchange is off.
 */
package com.drabedor.smb.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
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
            // Uses the user id from authentication, so the echo belongs to the signed session.
            pkt.setUserId(sess.getUserId());
            pkt.setFlags2(sess.getDefaultFlags2());
            pkt.setParameterCount(1);
            pkt.setParameter(0, 1); // echo count
            pkt.resetBytePointer();
            // No terminator is packed; setByteCount makes the byte area exactly four bytes long.
            pkt.packBytes(new byte[]{'p', 'i', 'n', 'g'}, 4);
            pkt.setByteCount();
            // With signingKey set on the session, ExchangeSMB signs this request.
            pkt.ExchangeSMB(sess, pkt, true);

            pkt.resetBytePointer();
            // The reply's byte area holds the echoed data, and unpackString stops at its byte
            // count because there is no null.
            assertEquals("ping", pkt.unpackString(false));
        }
    }

    @Test
    void signingKeyIsNotSentWithoutKeyExchange() throws Exception {
        // Relay to the server that records what the client sends
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Port 0 takes any free port; a backlog of 1 and a single accept serve the one client
        // connection.
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = relay.accept();
                     Socket server = new Socket(SessionFactoryTest.HOST, 4446)) {
                    // The inner thread copies server replies back without recording them; the
                    // outer thread records and forwards client bytes.
                    new Thread(() -> {
                        try {
                            server.getInputStream().transferTo(client.getOutputStream());
                        } catch (Exception e) {
                            // connection closed
                        }
                    }).start();
                    InputStream in = client.getInputStream();
                    OutputStream out = server.getOutputStream();
                    byte[] buf = new byte[4096];
                    // The loop ends when the client side closes and read returns -1.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        // Bytes are recorded before they are forwarded, so every request is
                        // already in sent before its reply can reach the client.
                        sent.write(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                } catch (Exception e) {
                    // connection closed
                }
            }).start();

            try (Session sess = SessionFactory.OpenSession(SessionFactoryTest.HOST, relay.getLocalPort(),
                    SessionFactoryTest.USER, SessionFactoryTest.PASSWORD, new SessionSettings())) {
                // ISO-8859-1 maps each byte to one char, so this substring test searches all sent
                // bytes for the key's byte sequence.
                assertFalse(new String(sent.toByteArray(), ISO_8859_1)
                        .contains(new String(sess.signingKey, ISO_8859_1)));
            }
        }
    }
}
