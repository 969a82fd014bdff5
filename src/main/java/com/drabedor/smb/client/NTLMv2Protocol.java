package com.drabedor.smb.client;

import com.ibm.security.util.ObjectIdentifier;
import com.drabedor.debug.Debug;
import com.drabedor.smb.NTTime;
import com.drabedor.smb.SMBException;
import com.drabedor.smb.client.auth.GSSAPI;
import com.drabedor.smb.client.auth.GSSAPIConst;
import com.drabedor.smb.client.auth.NegTokenInit;
import com.drabedor.smb.client.auth.NegTokenTarg;
import com.drabedor.smb.client.auth.SPNEGO;
import com.drabedor.util.Copy;
import com.drabedor.util.DataPacker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The NTLM protocol implementation.
 * <p/>
 * This class implements NTLM protocol. This implementation
 * supports NTLMv2 protocol.
 */
public class NTLMv2Protocol {

    /**
     * Constants used by NTLM and NTLMv2 protocols
     */
    private static final int NTLMSSP_UNICODE = 0x01;
    private static final int NTLMSSP_REQUEST_TARGET = 0x04;
    private static final int NTLMSSP_NEGOTIATE_SIGN = 0x00000010;
    private static final int NTLMSSP_NEGOTIATE_LAN_MAN = 0x00000080;
    private static final int NTLMSSP_NEGOTIATE_NTLM = 0x02;
    private static final int NTLMSSP_DOMAIN_AND_WORKSTATION_SUPPLIED = 0x30;
    private static final int NTLMSSP_NEGOTIATE_ALWAYS_SIGN = 0x80;
    private static final int NTLMSSP_NEGOTIATE_NTLM2_KEY = 0x08;
    private static final int NTLMSSP_NEGOTIATE_128BITS_ENCRYPTION = 0x20;
    private static final int NTLMSSP_NEGOTIATE_VERSION = 0x02;
    private static final int NTLMSSP_NEGOTIATE_KEY_EXCHANGE = 0x40;
    private static final int NTLMSSP_NEGOTIATE_56BITS_ENCRYPTION = 0x80;

    /**
     * Packet and buffer field offsets
     */
    private static final int SMB_COM_SESSION_SETUP_ANDX = 0x73;
    private final static String NTLMSSP_HEADER = "NTLMSSP";
    private static final int TYPE2_MESSAGE_CHALLENGE_OFFSET = 24;
    private static final int TYPE2_MESSAGE_CHALLENGE_LENGTH = 8;
    private static final int TYPE2_MESSAGE_CONTEXT_LENGTH = 8;

    private static final String DEFAULT_WORKSTATION = "WORKSTATION";
    private static final String DEFAULT_DOMAIN = "";

    /**
     * Nothing in this class assigns these, so every session sends the same domain and workstation.
     */
    private static String workstation = DEFAULT_WORKSTATION;
    private static String domain = DEFAULT_DOMAIN;

    // Size of the NetBIOS header that precedes SMB request and response
    private final static int NETBIOS_HEADER_LENGTH = 4;
    private final static int SMB_HEADER_LENGTH = 32;
    private final static int SESSION_SETUP_ANDX_RESPONSE_SECURITY_BLOB_OFFSET = 11;

    /**
     * Sends NTLM authentication request to SMB server.
     *
     * @param pkt      SMBPacket
     * @param sess     Session
     * @param settings SessionSettings
     * @throws IOException  thrown if there is an I/O error
     * @throws SMBException thrown by the server for SMB specific errors
     */
    public static void authenticate(SMBPacket pkt, Session sess,
                                    SessionSettings settings)
            throws IOException, SMBException {

        byte[] type1Message = createType1Message(sess, settings);

        NegTokenInit negTokenInit = new NegTokenInit();
        negTokenInit.setMechTypeList(new ObjectIdentifier[]{GSSAPIConst.OID_NTLMSSP});
        negTokenInit.setMechToken(type1Message);

        SPNEGO spnego = new SPNEGO();
        spnego.init(negTokenInit);

        GSSAPI gssapi = new GSSAPI();
        gssapi.init(spnego);

        byte[] gssAPIType1ObjectBytes = gssapi.getPacketBytes();

        generateNTLMv2Request(pkt, sess, settings, gssAPIType1ObjectBytes);

        // Only the "more processing required" status leads on to the Type 3 message, so if the
        // first exchange succeeds the method returns after a single round.
        try {
            // send the request and read the response
            pkt.ExchangeSMB(sess, pkt, true);
        } catch (SMBException e) {
            // 0xC0000016, more processing required: the server sent its challenge
            if (e.getErrorCode() != 0xC0000016) {
                throw e;
            }

            // The challenge response carries the user id the server assigned, and the Type 3
            // request below must be sent under it.
            sess.setUserId(pkt.getUserId());

            NegTokenTarg negTokenTarg = new NegTokenTarg();

            // 4 + 32 + 11 = 47: the security blob starts past the NetBIOS header, the SMB header
            // and the 11 bytes of word count, response words and byte count that precede it.
            int securityBlobOffset = NETBIOS_HEADER_LENGTH + SMB_HEADER_LENGTH
                    + SESSION_SETUP_ANDX_RESPONSE_SECURITY_BLOB_OFFSET;
            negTokenTarg.decode(pkt.getBuffer(), securityBlobOffset);

            int ntlmsspIndex = -1;
            byte[] buffer = negTokenTarg.getResponseToken();
            int bufferLength = buffer.length;

            // Offsets inside the challenge are counted from the "NTLMSSP" signature, so the
            // signature is found first by a byte-by-byte search of the response token.
            for (int i = 0; i < bufferLength; i++) {

                int j = 0;

                while (j < NTLMSSP_HEADER.length()) {
                    if (i + j >= bufferLength) {
                        break;
                    }

                    if (buffer[i + j] != (byte) NTLMSSP_HEADER.charAt(j))
                        break;
                    j++;
                }

                if (j == NTLMSSP_HEADER.length()) {
                    ntlmsspIndex = i;
                    break;
                }
            }

            // 24 + 8 + 8 + 8 = 48 bytes must follow the signature: challenge at 24, then the
            // 8-byte context and the 8-byte target-info field read below.
            if (ntlmsspIndex < 0 || bufferLength - ntlmsspIndex < TYPE2_MESSAGE_CHALLENGE_OFFSET
                    + TYPE2_MESSAGE_CHALLENGE_LENGTH + TYPE2_MESSAGE_CONTEXT_LENGTH + 8) {
                throw new IOException("Invalid NTLMSSP challenge message");
            }

            byte[] challenge = new byte[TYPE2_MESSAGE_CHALLENGE_LENGTH];
            System.arraycopy(buffer, ntlmsspIndex + TYPE2_MESSAGE_CHALLENGE_OFFSET, challenge, 0, TYPE2_MESSAGE_CHALLENGE_LENGTH);

            int targetInfoOffsetPos = ntlmsspIndex + TYPE2_MESSAGE_CHALLENGE_OFFSET
                    + TYPE2_MESSAGE_CHALLENGE_LENGTH
                    + TYPE2_MESSAGE_CONTEXT_LENGTH;

            // The target-info field starts at signature + 40 as a 2-byte length, a 2-byte maximum
            // length and a 4-byte offset, all little-endian.
            int targetInfoSize = DataPacker.getIntelShort(buffer, targetInfoOffsetPos);
            // Skip the length and maximum length (2 bytes each) to reach the offset.
            targetInfoOffsetPos += 4;
            int targetInfoOffset = DataPacker.getIntelInt(buffer, targetInfoOffsetPos);
            // The offset is used as an index from the start of the token buffer, and these checks
            // keep the whole copy inside it, so a bad header raises IOException instead of an
            // array error.
            if (targetInfoSize < 0 || targetInfoSize > bufferLength || targetInfoOffset < 0
                    || targetInfoOffset > bufferLength - targetInfoSize) {
                throw new IOException("Invalid NTLMSSP target information");
            }
            byte[] targetInfo = new byte[targetInfoSize];
            Copy.copyBytes(buffer, targetInfoOffset, targetInfo, 0, targetInfoSize);

            pkt = new SMBPacket();
            pkt.setProcessId(sess.getProcessId());
            pkt.setUserId(sess.getUserId());
            pkt.setCommand(SMB_COM_SESSION_SETUP_ANDX);

            byte[] type3Message = createType3Message(sess, settings, challenge, targetInfo);

            NegTokenTarg negTokenTarg2 = new NegTokenTarg();
            negTokenTarg2.setMechType(GSSAPIConst.OID_NTLMSSP);
            negTokenTarg2.setResponseToken(type3Message);

            // The Type 3 token goes in a bare NegTokenTarg; only the initial SPNEGO token gets the
            // GSSAPI framing added above.
            byte[] gssAPIType3ObjectBytes = negTokenTarg2.encode();
            generateNTLMv2Request(pkt, sess, settings, gssAPIType3ObjectBytes);

            pkt.ExchangeSMB(sess, pkt, true);

            pkt.resetParameterPointer();
            pkt.skipBytes(10 + pkt.getParameter(3));

            sess.setOperatingSystem(pkt.unpackString(pkt.isUnicode()));
        }
    }

    /**
     * Build the session setup andx request details
     *
     * @param pkt      SMBPacket
     * @param sess     Session
     * @param message  encoded security blob
     * @param settings SessionSettings
     * @throws IOException thrown if there is an I/O error
     */
    private static void generateNTLMv2Request(SMBPacket pkt, Session sess,
                                              SessionSettings settings, byte[] message)
            throws IOException {

        // Both pointers are reset so the same packet can be rebuilt for each round.
        pkt.resetBytePointer();
        pkt.resetParameterPointer();

        pkt.setProcessId(sess.getProcessId());
        pkt.setParameterCount(12);
        pkt.setAndXCommand(0xFF); // no chained command
        pkt.setParameter(1, 0); // secondary chained packet offset
        pkt.setParameter(2, SessionFactory.DefaultPacketSize());
        pkt.setParameter(3, sess.getMaximumMultiplexedRequests());
        pkt.setFlags2(sess.getDefaultFlags2());
        pkt.setParameter(4, settings.getVirtualCircuit());
        // Two parameter words, 5 and 6, are zeroed by this long.
        pkt.setParameterLong(5, 0);
        pkt.setParameter(7, message.length); // blob length
        pkt.setParameter(8, 0);
        pkt.setParameter(9, 0);
        // unicode, large files, NT SMBs, RPC APIs, NT status codes, extended security
        int caps = 0x8000007C;

        // The capabilities take parameter words 10 and 11, the last of the 12.
        pkt.setParameterLong(10, caps);
        pkt.setPosition(pkt.getByteOffset()); // start of the packet byte area
        // The security blob opens the byte area; its length was set in parameter 7, so the strings
        // that follow are not taken as part of it.
        pkt.packBytes(message, message.length);
        pkt.packString("Java VM", sess.supportsUnicode());
        pkt.packString("JLan", sess.supportsUnicode());
        pkt.setByteCount();
    }

    /**
     * Add message header, consisting of 'NTLMSSP' string followed by null byte.
     *
     * @param buffer to pack message to
     * @param offset offset to start packing message at
     * @return int    offset of the next byte after message header
     */
    private static int addNTLMSSPHeader(byte[] buffer, int offset) {

        for (int i = 0; i < NTLMSSP_HEADER.length(); i++) {
            buffer[offset++] = (byte) NTLMSSP_HEADER.charAt(i);
        }

        buffer[offset++] = 0;

        return offset;
    }

    /**
     * Add the message type byte, followed by three zero bytes.
     *
     * @param buffer to pack message to
     * @param offset offset to start packing message at
     * @param type   message type
     * @return int   offset of the next byte after message type
     */
    private static int addNTLMSSPMessageType(byte[] buffer, int offset, byte type) {

        buffer[offset++] = type;

        for (int i = 0; i < 3; i++) {
            buffer[offset++] = 0;
        }

        return offset;
    }

    /**
     * Pack NTLMSSP Type1 or Type3 message flags to the specified buffer at the specified offset.
     *
     * @param buffer   to pack flags to
     * @param offset   offset to pack flags at
     * @param settings SessionSettings
     * @return int    offset of the next byte after the flags
     */
    private static int addNTLMSSPFlags(byte[] buffer, int offset, SessionSettings settings) {

        // Fixed negotiate flags, with the key exchange flag added when enabled

        byte byte1 = (byte) 0x95;
        // These four bytes form the little-endian flag word 0xa008b295; with key exchange enabled
        // it becomes 0xe008b295. Type 1 and Type 3 send the same word.
        byte byte2 = (byte) 0xb2;
        byte byte3 = NTLMSSP_NEGOTIATE_NTLM2_KEY;
        byte byte4 = (byte) 0xa0;

        if (settings.isNegotiateKeyExchange()) {
            byte4 |= NTLMSSP_NEGOTIATE_KEY_EXCHANGE;
        }

        buffer[offset++] = byte1;
        buffer[offset++] = byte2;
        buffer[offset++] = byte3;
        buffer[offset++] = byte4;

        return offset;
    }

    /**
     * Pack integer to the buffer at the specified offset in the order specified by
     * the specified number of bytes that can be used to encode this number.
     * This method also pads the remaining space with zeros.
     *
     * @param buffer  to pack int to
     * @param offset  offset of the place where int must be packed
     * @param size    number of bytes to use to encode the int
     * @param integer to pack
     * @return int    next offset after encoded integer
     */
    private static int packInt(byte[] buffer, int offset, int size, int integer) {
        // Writes little-endian, low byte first; packInt(buf, o, 4, 32) writes 20 00 00 00. The
        // value must be non-negative and fit in size bytes: the loop runs until the value is zero,
        // so extra bytes would be written past size.
        while (integer != 0) {
            buffer[offset++] = (byte) (integer & 0xFF);
            integer >>= 8;
            size--;
        }

        // Pads with zeros up to size bytes when the value needs fewer.
        while (size > 0) {
            buffer[offset++] = 0;
            size--;
        }

        return offset;
    }

    private static int packString(byte[] dst, int dstIdx, String s, boolean unicode) {
        if (!unicode) {
            return DataPacker.putString(s, dst, dstIdx, false);
        }
        return DataPacker.putUnicodeString(s, dst, dstIdx, false);
    }

    private static int packBytes(byte[] dst, byte[] src, int srcLen, int dstIdx) {
        for (int i = 0; i < srcLen; i++) {
            dst[dstIdx++] = src[i];
        }
        return dstIdx;
    }

    /**
     * Create first NTLMSSP message Type1. First NTLMSSP message is used to provide SMB
     * client authentication state to the server. It is sent from the client to
     * server after SMB Negotiate Protocol Response.
     *
     * @param sess     Session details
     * @param settings SessionSettings
     * @return NTLMSSP Type 1 message as a byte array
     */
    private static byte[] createType1Message(Session sess, SessionSettings settings) {

        // Fixed part: 8-byte signature, 4-byte type, 4-byte flags, two 8-byte name fields = 32
        // bytes, so the domain starts at 32 and the workstation right after it.
        byte[] message = new byte[4096];
        int offset = 0;

        offset = addNTLMSSPHeader(message, offset);
        offset = addNTLMSSPMessageType(message, offset, (byte) 1);
        offset = addNTLMSSPFlags(message, offset, settings);

        int domainLength = domain.length();
        int workstationLength = workstation.length();

        offset = packInt(message, offset, 2, domainLength);
        offset = packInt(message, offset, 2, domainLength);
        offset = packInt(message, offset, 4, 32);

        offset = packInt(message, offset, 2, workstationLength);
        offset = packInt(message, offset, 2, workstationLength);
        offset = packInt(message, offset, 4, 32 + domainLength);

        // Names here are packed as single-byte strings, so their char counts serve as byte
        // lengths.
        offset = packString(message, offset, domain, false);
        offset = packString(message, offset, workstation, false);

        byte[] response = new byte[offset];
        System.arraycopy(message, 0, response, 0, offset);

        return response;
    }

    /**
     * Create third NTLMSSP message Type3. It is the authentication response
     * from the SMB client to the server. It is sent from the client to
     * server after the client receives the challenge from the server.
     *
     * @param sess            Session details
     * @param settings        SessionSettings
     * @param serverChallenge Server challenge
     * @param targetInfo      targetInfo received with server challenge
     * @return NTLMSSP Type 3 message as a byte array
     * @throws IOException thrown if there is an I/O error
     */
    private static byte[] createType3Message(Session sess, SessionSettings settings,
                                             byte[] serverChallenge, byte[] targetInfo) throws IOException {

        // Everything, including targetInfo inside the NTLMv2 response, must fit in 4096 bytes; the
        // result is trimmed to the bytes written.
        byte[] message = new byte[4096];
        int offset = 0;

        offset = addNTLMSSPHeader(message, offset);
        offset = addNTLMSSPMessageType(message, offset, (byte) 3);

        byte[] lmv2Response = getLMv2Response(sess.getUserName(), sess.getPassword(), domain, serverChallenge);

        offset = packInt(message, offset, 2, lmv2Response.length);
        offset = packInt(message, offset, 2, lmv2Response.length);

        // Payload data starts at byte 64, and each payload offset is the previous one plus the
        // previous length. The LMv2 response is always 24 bytes (16-byte HMAC + 8-byte challenge),
        // so the NTLMv2 response starts at 88.
        final int DATA_OFFSET = 64;
        offset = packInt(message, offset, 4, DATA_OFFSET);

        byte[] userChallenge = createUserChallenge();

        byte[] ntlmv2Response = getNTLMv2Response(sess.getUserName(), sess.getPassword(), domain,
                targetInfo, userChallenge, serverChallenge);

        offset = packInt(message, offset, 2, ntlmv2Response.length);
        offset = packInt(message, offset, 2, ntlmv2Response.length);
        offset = packInt(message, offset, 4, DATA_OFFSET + lmv2Response.length);

        // Names are sent as UTF-16LE, two bytes per String char, so length() * 2 matches the byte
        // arrays packed below.
        offset = packInt(message, offset, 2, domain.length() * 2);
        offset = packInt(message, offset, 2, domain.length() * 2);
        offset = packInt(message, offset, 4, DATA_OFFSET + lmv2Response.length + ntlmv2Response.length);

        String user = sess.getUserName();

        offset = packInt(message, offset, 2, user.length() * 2);
        offset = packInt(message, offset, 2, user.length() * 2);
        offset = packInt(message, offset, 4, DATA_OFFSET + lmv2Response.length + ntlmv2Response.length + domain.length() * 2);

        offset = packInt(message, offset, 2, workstation.length() * 2);
        offset = packInt(message, offset, 2, workstation.length() * 2);
        offset = packInt(message, offset, 4, DATA_OFFSET + lmv2Response.length + ntlmv2Response.length
                + domain.length() * 2 + user.length() * 2);

        byte[] ntlmv2SessionKey = new byte[0];

        // flags2 bit 0x0004 requests signing, which needs a session key
        if ((sess.getDefaultFlags2() & 4) == 4) {

            try {
                byte[] responseKeyNT = getNTLMv2Hash(user, sess.getPassword(), domain);

                boolean negotiateKeyExchange = settings.isNegotiateKeyExchange();
                // With key exchange, a random 16-byte key signs the session and is sent
                // RC4-encrypted under the derived key, which the server can derive as well to
                // decrypt it.
                if (negotiateKeyExchange) {
                    // Fresh random key; it becomes the signing key and is not stored here.
                    byte[] sessionKey = createUserChallenge(16);
                    ntlmv2SessionKey = createNTLM2SessionKey(serverChallenge, userChallenge,
                            ntlmv2Response, responseKeyNT, negotiateKeyExchange, sessionKey);
                    sess.enableSMBSigning(sessionKey);
                } else {
                    // The server derives this key itself, so it is not sent.
                    sess.enableSMBSigning(createNTLM2SessionKey(serverChallenge, userChallenge,
                            ntlmv2Response, responseKeyNT, negotiateKeyExchange, null));
                }
            } catch (GeneralSecurityException e) {
                if (SessionFactory.hasDebug()) {
                    Debug.println("createType3Message(): " + e.toString());
                }
                // Security failures are rethrown as IOException with the original as cause, to fit
                // the declared exceptions.
                IOException e1 = new IOException(e.getMessage());
                e1.initCause(e);
                throw e1;
            }

            offset = packInt(message, offset, 2, ntlmv2SessionKey.length);
            offset = packInt(message, offset, 2, ntlmv2SessionKey.length);

        } else {
            offset = packInt(message, offset, 4, 0);
        }

        // The session key is packed after the workstation name, so its offset is the sum of every
        // earlier payload length.
        int sessionKeyOffset = DATA_OFFSET + lmv2Response.length + ntlmv2Response.length
                + domain.length() * 2 + user.length() * 2 + workstation.length() * 2;

        offset = packInt(message, offset, 4, sessionKeyOffset);

        offset = addNTLMSSPFlags(message, offset, settings);

        offset = packBytes(message, lmv2Response, lmv2Response.length, offset);
        offset = packBytes(message, ntlmv2Response, ntlmv2Response.length, offset);

        // "Unmarked" gives UTF-16LE with no byte-order mark, so the byte counts equal length() * 2
        // as packed in the header.
        byte[] domainBytes = domain.getBytes("UnicodeLittleUnmarked");
        byte[] userBytes = user.getBytes("UnicodeLittleUnmarked");
        byte[] hostBytes = workstation.getBytes("UnicodeLittleUnmarked");

        offset = packBytes(message, domainBytes, domainBytes.length, offset);
        offset = packBytes(message, userBytes, userBytes.length, offset);
        offset = packBytes(message, hostBytes, hostBytes.length, offset);
        offset = packBytes(message, ntlmv2SessionKey, ntlmv2SessionKey.length, offset);

        byte[] response = new byte[offset];
        System.arraycopy(message, 0, response, 0, offset);

        return response;
    }

    private static byte[] createNTLM2SessionKey(byte[] serverChallenge, byte[] clientChallenge, byte[] ntlm2Response,
                                                byte[] responseKeyNT, boolean negotiateKeyExchange, byte[] sessionKey)
            throws IOException, GeneralSecurityException {

        // Only the first 16 bytes of the NTLMv2 response, its HMAC, are hashed to derive the key.
        byte[] ntlm2SessionKey = getHmacMD5(responseKeyNT, ntlm2Response, 16);

        if (negotiateKeyExchange) {

            return encryptWithRC4(ntlm2SessionKey, sessionKey, 16);
        }

        return ntlm2SessionKey;
    }

    /**
     * Create LM v2 Response.
     *
     * @param user            username
     * @param password        user password to authenticate with
     * @param domain          user domain
     * @param serverChallenge server challenge, received from the server
     * @return byte[]
     * @throws IOException thrown if there is an I/O error
     */
    private static byte[] getLMv2Response(String user, String password, String domain, byte[] serverChallenge)
            throws IOException {

        // The LMv2 response draws its own client challenge, separate from the one in the NTLMv2
        // blob.
        byte[] userChallenge = createUserChallenge();
        byte[] hash = getNTLMv2Hash(user, password, domain);

        return createLMv2Response(hash, userChallenge, serverChallenge);
    }

    /**
     * Construct NTLMv2 response content blob
     *
     * @param targetInfo    targetInfo received with server challenge
     * @param userChallenge Client Challenge
     * @return NTLMv2 Response blob
     */
    private static byte[] createNTLMv2ResponseContent(byte[] targetInfo, byte[] userChallenge) {

        // Blob layout: 4-byte header, 4 reserved, 8-byte time, 8-byte client challenge, 4 zero,
        // target info, 4 zero; 32 + targetInfo.length bytes in total.
        byte[] header = new byte[]{0x01, 0x01, 0x00, 0x00};
        byte[] reserved = new byte[]{0x00, 0x00, 0x00, 0x00};
        byte[] time = new byte[8];
        // The time is packed as a 64-bit little-endian NT time value.
        long currentDate = NTTime.toNTTime(System.currentTimeMillis());
        DataPacker.putIntelLong(currentDate, time, 0);
        byte[] unknown1 = new byte[]{0x00, 0x00, 0x00, 0x00};
        byte[] unknown2 = new byte[]{0x00, 0x00, 0x00, 0x00};

        byte[] content = new byte[header.length + reserved.length + time.length + userChallenge.length +
                unknown1.length + targetInfo.length + unknown2.length];

        int offset = 0;
        offset = Copy.copyBytes(header, 0, content, offset, header.length);
        offset = Copy.copyBytes(reserved, 0, content, offset, reserved.length);
        offset = Copy.copyBytes(time, 0, content, offset, time.length);
        offset = Copy.copyBytes(userChallenge, 0, content, offset, userChallenge.length);
        offset = Copy.copyBytes(unknown1, 0, content, offset, unknown1.length);
        offset = Copy.copyBytes(targetInfo, 0, content, offset, targetInfo.length);
        Copy.copyBytes(unknown2, 0, content, offset, unknown2.length);

        return content;
    }

    private static byte[] createUserChallenge() {
        byte[] userChallenge = new byte[8];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(userChallenge);
        return userChallenge;
    }

    private static byte[] createUserChallenge(int length) {
        byte[] userChallenge = new byte[length];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(userChallenge);
        return userChallenge;
    }

    private static byte[] createLMv2Response(byte[] hash, byte[] data, byte[] serverChallenge)
            throws IOException {

        int offset = 0;

        // Result is HMAC-MD5(hash, serverChallenge || data) followed by data: 16 + data.length
        // bytes, so 24 for an 8-byte challenge.
        byte[] dataToHash = new byte[serverChallenge.length + data.length];
        offset = Copy.copyBytes(serverChallenge, 0, dataToHash, offset, serverChallenge.length);
        Copy.copyBytes(data, 0, dataToHash, offset, data.length);

        byte[] md5Digest = getHmacMD5(hash, dataToHash);

        byte[] result = new byte[md5Digest.length + data.length];

        offset = 0;
        offset = Copy.copyBytes(md5Digest, 0, result, offset, md5Digest.length);
        Copy.copyBytes(data, 0, result, offset, data.length);

        return result;
    }

    /**
     * Get NTLM v2 Response.
     *
     * @param user            username
     * @param password        user password to authenticate with
     * @param domain          user domain
     * @param targetInfo      target info received with the server challenge
     * @param userChallenge   client challenge
     * @param serverChallenge server challenge
     * @return byte[]
     * @throws IOException thrown if there is an I/O error
     */
    private static byte[] getNTLMv2Response(String user, String password, String domain,
                                            byte[] targetInfo, byte[] userChallenge, byte[] serverChallenge) throws IOException {

        byte[] hash = getNTLMv2Hash(user, password, domain);
        byte[] ntlmv2ResponseContent = createNTLMv2ResponseContent(targetInfo, userChallenge);

        return createLMv2Response(hash, ntlmv2ResponseContent, serverChallenge);
    }

    /**
     * Create NTLMv2 Hash.
     *
     * @param user     user name
     * @param pass     user password
     * @param domain   user authentication domain
     * @return byte[]
     * @throws IOException thrown if there is an I/O error
     */

    private static byte[] getNTLMv2Hash(String user, String pass, String domain)
            throws IOException {
        try {
            // The password is hashed as UTF-16LE without case change; only user and domain are
            // upper-cased below.
            byte[] key = pass.getBytes("UnicodeLittleUnmarked");

            byte[] keyForHmacMD5 = getMD4Digest(key);

            // Upper-cased user followed by upper-cased domain, HMAC-keyed with the MD4 hash of the
            // password.
            String mergedData = new StringBuffer().append(user.toUpperCase()).append(domain.toUpperCase()).toString();

            byte[] dataForHmacMD5 = mergedData.getBytes("UnicodeLittleUnmarked");

            return getHmacMD5(keyForHmacMD5, dataForHmacMD5);

        } catch (UnsupportedEncodingException e) {
            throw new IOException("UnicodeLittleUnmarked is not supported: " + e.getMessage());
        }
    }

    /**
     * Return MD4 digest of the passed data
     *
     * @param message message data
     * @return byte array with MD4 digest of the passed data
     * @throws IOException thrown if there is an I/O error
     */
    private static byte[] getMD4Digest(byte[] message) throws IOException {

        try {
            // Needs an installed provider offering MD4; without one this surfaces as IOException.
            MessageDigest digester = MessageDigest.getInstance("MD4");
            return digester.digest(message);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("MD4 is not supported: " + ex.getMessage());
        }
    }

    private static byte[] getHmacMD5(byte[] key, byte[] message) throws IOException {
        return getHmacMD5(key, message, message.length);
    }

    /**
     * Return HmacMD5 digest of the passed data
     *
     * @param key     algorithm key
     * @param message message data
     * @param len     number of message bytes to digest
     * @return byte array with HmacMD5 digest of the passed data
     * @throws IOException thrown if there is an I/O error
     */
    private static byte[] getHmacMD5(byte[] key, byte[] message, int len) throws IOException {
        // Digests the first len bytes of message, so len must not exceed message.length; HmacMD5
        // always yields 16 bytes.
        try {
            SecretKeySpec k = new SecretKeySpec(key, 0, key.length, "HmacMD5");

            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(k);
            mac.update(message, 0, len);
            return mac.doFinal();

        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("HmacMD5 is not supported: " + ex.getMessage());
        } catch (InvalidKeyException ex) {
            throw new IOException("Invalid Key for HmacMD5: " + ex.getMessage());
        }
    }

    private static byte[] encryptWithRC4(byte[] key, byte[] data, int len) throws IOException {

        // RC4 is a stream cipher, so exactly len input bytes give len output bytes; data must hold
        // at least len bytes.
        byte[] result = new byte[len];

        try {
            Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
            rc4.update(data, 0, len, result, 0);

            return result;
        } catch (GeneralSecurityException e) {

            IOException e1 = new IOException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }
}
