/*
 * Holds the socket streams of one SMB connection together with what negotiation and authentication
 * produced. SessionFactory fills securityMode, capabilities and the multiplex limit from the
 * negotiate reply. The user id, operating system and signing key arrive through the setters and
 * enableSMBSigning. SMBPacket.ExchangeSMB uses the streams and signing fields directly through
 * package access. Closing the session closes the socket.
 */
package com.drabedor.smb.client;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * SMB session: the connection to the server and what negotiation learned.
 */
public class Session implements Closeable {

    // Capability bit and security mode bit of the negotiate reply
    private static final int CAP_UNICODE = 0x0004;
    private static final int SECURITY_SIGNATURES_REQUIRED = 0x08;

    private final Socket socket;
    final DataInputStream in;
    final OutputStream out;

    private final String userName;
    private final String password;
    /**
     * Keeps the low 16 bits of the JVM's process id, because the SMB header field is 16 bits wide.
     */
    private final int processId = (int) ProcessHandle.current().pid() & 0xFFFF;
    private int userId;
    private String operatingSystem;
    // Key and sequence number of the next request, once signing is on
    byte[] signingKey;
    /**
     * SMBPacket advances this on each signed request; it is not used while signingKey is null.
     */
    int signingSequence;

    // Set from the negotiate reply
    int maximumMultiplexedRequests;
    /**
     * These stay zero until the negotiate reply is parsed, so earlier calls see no unicode and no
     * required signing.
     */
    int capabilities;
    int securityMode;

    /**
     * Class constructor
     *
     * @param socket   connection to the server
     * @param userName user name
     * @param password password
     * @throws IOException thrown if there is an I/O error
     */
    Session(Socket socket, String userName, String password) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.userName = userName;
        this.password = password;
    }

    public int getProcessId() {
        return processId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getMaximumMultiplexedRequests() {
        return maximumMultiplexedRequests;
    }

    /**
     * Return the flags2 of requests: unicode, NT status, extended security, long names, and
     * security signature when the server requires signing
     *
     * @return int
     */
    public int getDefaultFlags2() {
        // 0xC805 differs from 0xC801 only in bit 0x0004. Before negotiation securityMode is 0, so
        // the result is 0xC801.
        return (securityMode & SECURITY_SIGNATURES_REQUIRED) != 0 ? 0xC805 : 0xC801;
    }

    public boolean supportsUnicode() {
        return (capabilities & CAP_UNICODE) != 0;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    /**
     * Turn signing on: every request sent from now on is signed with the key
     *
     * @param key session key
     */
    public void enableSMBSigning(byte[] key) {
        signingKey = key;
        // Restarting at 0 makes the first signed request carry 0 in its signature field.
        signingSequence = 0;
    }

    /**
     * Close the connection
     *
     * @throws IOException thrown if there is an I/O error
     */
    public void close() throws IOException {
        socket.close();
    }
}
