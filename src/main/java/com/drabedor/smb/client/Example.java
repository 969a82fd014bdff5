/*
 * A command-line demo that opens an authenticated session with default settings and prints the
 * user id and the server operating system. Try-with-resources closes the connection afterwards.
 */
package com.drabedor.smb.client;

import com.drabedor.smb.SMBException;

/**
 * Example: authenticate a user to an SMB server.
 * <p/>
 * Arguments: host port user password
 */
public class Example {

    public static void main(String[] args) {
        try (Session sess = SessionFactory.OpenSession(args[0], Integer.parseInt(args[1]), args[2], args[3],
                new SessionSettings())) {
            System.out.println("User id: " + sess.getUserId());
            System.out.println("Server operating system: " + sess.getOperatingSystem());
        } catch (SMBException e) {
            // SMBException is caught before Exception, so a server refusal prints its NT status;
            // missing or bad arguments and I/O errors fall to the general case.
            System.out.println(String.format("Failed: status 0x%08X", e.getErrorCode()));
        } catch (Exception e) {
            System.out.println("Failed: " + e);
        }
    }
}
