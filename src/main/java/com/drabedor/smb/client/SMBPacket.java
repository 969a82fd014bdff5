/*
 * Builds one SMB request or reply in a single byte buffer and exchanges it with the server.
 * Callers set the header fields and the word count, then the parameters. They then move to the
 * byte area with resetBytePointer, pack data and call setByteCount before ExchangeSMB, because the
 * length sent is taken from the byte count. The position field is the one cursor shared by every
 * pack and unpack call. The streams and the signing state come from the Session.
 */
package com.drabedor.smb.client;

import com.drabedor.smb.SMBException;
import com.drabedor.util.Copy;
import com.drabedor.util.DataPacker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * SMB packet.
 * <p/>
 * One buffer holds the 4-byte session header of SMB over TCP, the 32-byte SMB header, the word
 * count, the parameter words, the byte count and the bytes. Offsets count from the buffer start.
 */
public class SMBPacket {

    /**
     * Offsets include the 4-byte session header, so COMMAND at 8 is byte 4 of the SMB header.
     */
    private static final int COMMAND = 8;
    private static final int STATUS = 9;
    private static final int FLAGS2 = 14;
    private static final int SIGNATURE = 18;
    private static final int PROCESS_ID = 30;
    private static final int USER_ID = 32;
    private static final int WORD_COUNT = 36;
    /**
     * Package access lets SessionFactory read negotiate reply words at fixed offsets from here.
     */
    static final int PARAMETERS = 37;

    /**
     * Starts at the default size; ExchangeSMB replaces it with a larger copy when a reply does not
     * fit.
     */
    private byte[] buffer = new byte[SessionFactory.DefaultPacketSize()];
    private int position;

    /**
     * Class constructor
     */
    public SMBPacket() {
        // Writes the protocol marker at offset 4; every other header byte starts at zero.
        Copy.copyBytes(new byte[]{(byte) 0xFF, 'S', 'M', 'B'}, 0, buffer, 4, 4);
    }

    public void setCommand(int cmd) {
        buffer[COMMAND] = (byte) cmd;
    }

    public void setProcessId(int pid) {
        DataPacker.putIntelShort(pid, buffer, PROCESS_ID);
    }

    public void setUserId(int uid) {
        DataPacker.putIntelShort(uid, buffer, USER_ID);
    }

    public int getUserId() {
        return DataPacker.getIntelShort(buffer, USER_ID);
    }

    public void setFlags2(int flags2) {
        DataPacker.putIntelShort(flags2, buffer, FLAGS2);
    }

    /**
     * Check if the strings of the packet are unicode
     *
     * @return boolean
     */
    public boolean isUnicode() {
        return (DataPacker.getIntelShort(buffer, FLAGS2) & 0x8000) != 0;
    }

    public void setParameterCount(int cnt) {
        // Must be set before resetBytePointer, getByteOffset or setByteCount, because the offset
        // of the byte area is computed from it.
        buffer[WORD_COUNT] = (byte) cnt;
    }

    /**
     * Set the chained command, the low byte of parameter word 0
     *
     * @param cmd command, 0xFF for none
     */
    public void setAndXCommand(int cmd) {
        setParameter(0, cmd);
    }

    public void setParameter(int idx, int val) {
        // Word idx lies at PARAMETERS + 2*idx, with no check against the word count.
        DataPacker.putIntelShort(val, buffer, PARAMETERS + idx * 2);
    }

    public int getParameter(int idx) {
        return DataPacker.getIntelShort(buffer, PARAMETERS + idx * 2);
    }

    /**
     * Set a 32-bit value over two parameter words
     *
     * @param idx index of the first word
     * @param val value
     */
    public void setParameterLong(int idx, int val) {
        DataPacker.putIntelInt(val, buffer, PARAMETERS + idx * 2);
    }

    /**
     * Return the offset of the byte area, after the byte count
     *
     * @return int
     */
    public int getByteOffset() {
        // With 0 words the byte count sits at 37–38 and the byte area starts at 39; with 1 word it
        // starts at 41.
        return PARAMETERS + (buffer[WORD_COUNT] & 0xFF) * 2 + 2;
    }

    /**
     * Return the offset of the end of the byte area, from the byte count
     *
     * @return int
     */
    private int getByteEnd() {
        // The end is taken from the stored byte count, which bounds string unpacking in a reply.
        return getByteOffset() + DataPacker.getIntelShort(buffer, getByteOffset() - 2);
    }

    public void setPosition(int pos) {
        position = pos;
    }

    /**
     * Point at the first parameter word
     */
    public void resetParameterPointer() {
        position = PARAMETERS;
    }

    /**
     * Point at the start of the byte area
     */
    public void resetBytePointer() {
        position = getByteOffset();
    }

    public void skipBytes(int cnt) {
        position += cnt;
    }

    public void packBytes(byte[] bytes, int len) {
        position = Copy.copyBytes(bytes, 0, buffer, position, len);
    }

    /**
     * Pack a null terminated string, word aligned when unicode
     *
     * @param str     string to pack
     * @param unicode pack as UTF-16LE
     */
    public void packString(String str, boolean unicode) {
        if (unicode) {
            // Alignment counts from the SMB header at offset 4: position 41 is 37 bytes in, so one
            // pad byte moves it to 42.
            position += (position - 4) % 2;
            position = DataPacker.putUnicodeString(str, buffer, position, true);
        } else {
            position = DataPacker.putString(str, buffer, position, true);
        }
    }

    /**
     * Unpack a null terminated string, word aligned when unicode
     *
     * @param unicode string is UTF-16LE
     * @return String
     */
    public String unpackString(boolean unicode) {
        int charLen = unicode ? 2 : 1;
        if (unicode) {
            position += (position - 4) % 2;
        }
        // When no terminator is found, the scan stops at the end of the byte area.
        int end = getByteEnd();
        int start = position;
        // For unicode, both bytes of a character must be zero to end the string.
        while (position + charLen <= end && (buffer[position] != 0 || buffer[position + charLen - 1] != 0)) {
            position += charLen;
        }
        String str = new String(buffer, start, position - start,
                unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
        position += charLen;
        return str;
    }

    /**
     * Set the byte count from the bytes packed so far
     */
    public void setByteCount() {
        // This must follow all packing. For negotiate, 1 byte plus "NT LM 0.12" and its null run
        // from 39 to 51, so the count is 12.
        DataPacker.putIntelShort(position - getByteOffset(), buffer, getByteOffset() - 2);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Sign the packet: the first 8 bytes of MD5(key + SMB message) with the sequence number in the
     * signature field. Each exchange counts two, the request and its reply.
     *
     * @param sess Session
     * @param len  length of the SMB message
     * @throws IOException thrown if MD5 is not supported
     */
    private void sign(Session sess, int len) throws IOException {
        // The sequence number fills the signature field before hashing, so the MAC covers it; the
        // digest then overwrites those same 8 bytes.
        DataPacker.putIntelLong(sess.signingSequence, buffer, SIGNATURE);
        // The first request after enableSMBSigning carries 0 and the next carries 2.
        sess.signingSequence += 2;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(sess.signingKey);
            // Hashes from offset 4, which is the SMB message without the session header.
            md5.update(buffer, 4, len);
            Copy.copyBytes(md5.digest(), 0, buffer, SIGNATURE, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 is not supported: " + e.getMessage());
        }
    }

    /**
     * Send this packet on the session's connection and read the reply.
     *
     * @param sess       Session
     * @param reply      packet to read the reply into, may be this packet
     * @param throwError throw SMBException when the reply status is an error
     * @throws IOException  thrown if there is an I/O error
     * @throws SMBException thrown with the reply's NT status
     */
    public void ExchangeSMB(Session sess, SMBPacket reply, boolean throwError)
            throws IOException, SMBException {

        // The length excludes the 4-byte session header; for the negotiate example an end of 51
        // gives 47.
        int len = getByteEnd() - 4;
        // The session header is a type byte 0 followed by a 3-byte big-endian length, unlike the
        // little-endian SMB fields.
        buffer[0] = 0;
        buffer[1] = (byte) (len >> 16);
        buffer[2] = (byte) (len >> 8);
        buffer[3] = (byte) len;
        // Signing needs the final length and must happen before writing; without a key the
        // signature field is sent as built.
        if (sess.signingKey != null) {
            sign(sess, len);
        }
        sess.out.write(buffer, 0, len + 4);
        sess.out.flush();

        // The request is fully sent before any reply byte is read, which is why reply may be this
        // same packet.
        sess.in.readFully(reply.buffer, 0, 4);
        // Only the low bit of byte 1 is used, so the length is at most 17 bits (131071).
        int replyLen = ((reply.buffer[1] & 0x01) << 16) | ((reply.buffer[2] & 0xFF) << 8) | (reply.buffer[3] & 0xFF);
        if (replyLen + 4 > reply.buffer.length) {
            reply.buffer = Arrays.copyOf(reply.buffer, replyLen + 4);
        }
        sess.in.readFully(reply.buffer, 4, replyLen);

        int status = DataPacker.getIntelInt(reply.buffer, STATUS);
        // Statuses with both top bits set are error severity: 0xC000006D throws, while success and
        // warning statuses return normally.
        if (throwError && (status & 0xC0000000) == 0xC0000000) {
            throw new SMBException(status);
        }
    }
}
