/*
 * Opens a socket and sends an SMB negotiate request naming one dialect. It copies security mode,
 * the multiplex limit and capabilities from the reply into the Session. It then builds a session
 * setup packet and passes it, with the session and settings, to NTLMv2Protocol.authenticate. The
 * static block registers the Bouncy Castle provider once, when the class loads. On any failure the
 * socket is closed before the exception propagates.
 */
package com.drabedor.smb.client;

import com.drabedor.smb.SMBException;
import com.drabedor.util.DataPacker;

import java.io.IOException;
import java.net.Socket;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Opens authenticated SMB sessions.
 */
public class SessionFactory {

    private static final int SMB_COM_NEGOTIATE = 0x72;
    private static final int SMB_COM_SESSION_SETUP_ANDX = 0x73;

    private static boolean debug;

    static {
        // MD4, needed by the NTLMv2 hash, comes from Bouncy Castle's provider
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Return the buffer size offered to the server
     *
     * @return int
     */
    public static int DefaultPacketSize() {
        return 4356;
    }

    public static boolean hasDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        SessionFactory.debug = debug;
    }

    /**
     * Connect to an SMB server, negotiate the NT LM 0.12 dialect and authenticate the user.
     *
     * @param host     server host
     * @param port     server port
     * @param user     user name
     * @param password password
     * @param settings SessionSettings
     * @return Session the authenticated session
     * @throws IOException  thrown if there is an I/O error
     * @throws SMBException thrown by the server for SMB specific errors
     */
    public static Session OpenSession(String host, int port, String user, String password,
                                      SessionSettings settings) throws IOException, SMBException {

        // Not built in try-with-resources, because on success the session must be returned open to
        // the caller.
        Session sess = new Session(new Socket(host, port), user, password);
        try {
            SMBPacket pkt = new SMBPacket();
            pkt.setCommand(SMB_COM_NEGOTIATE);
            pkt.setProcessId(sess.getProcessId());
            // securityMode is still 0 here, so the negotiate request goes out with flags2 0xC801.
            pkt.setFlags2(sess.getDefaultFlags2());
            pkt.setParameterCount(0);
            pkt.resetBytePointer();
            // A 0x02 byte precedes each dialect name in the negotiate byte area.
            pkt.packBytes(new byte[]{0x02}, 1); // dialect buffer format
            pkt.packString("NT LM 0.12", false);
            pkt.setByteCount();
            // The reply overwrites this same packet, and an error status throws before the offsets
            // below are read.
            pkt.ExchangeSMB(sess, pkt, true);

            // Reply words: dialect index (2 bytes), security mode (1), max mpx (2), max VCs (2),
            // max buffer (4), max raw (4), session key (4), capabilities (4)
            byte[] buf = pkt.getBuffer();
            sess.securityMode = buf[SMBPacket.PARAMETERS + 2] & 0xFF;
            sess.maximumMultiplexedRequests = DataPacker.getIntelShort(buf, SMBPacket.PARAMETERS + 3);
            // Offset 19 is the sum 2+1+2+2+4+4+4 of the fields listed above.
            sess.capabilities = DataPacker.getIntelInt(buf, SMBPacket.PARAMETERS + 19);

            // A fresh packet, so no negotiate bytes carry over into the session setup.
            pkt = new SMBPacket();
            pkt.setCommand(SMB_COM_SESSION_SETUP_ANDX);
            NTLMv2Protocol.authenticate(pkt, sess, settings);
            return sess;
        } catch (Exception e) {
            sess.close();
            // Because Java infers the precise types thrown in the try, this rethrow still throws
            // only IOException and SMBException.
            throw e;
        }
    }
}
