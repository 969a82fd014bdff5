/*
 * A checked exception that carries the NT status of a failed SMB reply; the message shows the
 * status as eight hex digits, for example "SMB error, status 0xC000006D".
 */
package com.drabedor.smb;

/**
 * SMB exception, holding the NT status of a failed reply.
 */
public class SMBException extends Exception {

    private final int errorCode;

    /**
     * Class constructor
     *
     * @param errorCode NT status code
     */
    public SMBException(int errorCode) {
        super(String.format("SMB error, status 0x%08X", errorCode));
        this.errorCode = errorCode;
    }

    /**
     * Return the NT status code
     *
     * @return int
     */
    public int getErrorCode() {
        return errorCode;
    }
}
