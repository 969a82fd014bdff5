package com.drabedor.smb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabedor.smb.SMBException;

import org.junit.jupiter.api.Test;

/**
 * Authentication against the Samba test server that scripts/test-server starts.
 */
class SessionFactoryTest {

    static final String HOST = "127.0.0.1";
    static final String USER = "smbtest";
    static final String PASSWORD = "Secret123";

    @Test
    void rightPasswordGivesUserIdAndOperatingSystem() throws Exception {
        try (Session sess = SessionFactory.OpenSession(HOST, 4445, USER, PASSWORD, new SessionSettings())) {
            assertNotEquals(0, sess.getUserId());
            // Expects the exact operating system string that the test server reports.
            assertEquals("Windows 6.1", sess.getOperatingSystem());
        }
    }

    @Test
    void wrongPasswordIsLogonFailure() {
        SMBException e = assertThrows(SMBException.class,
                () -> SessionFactory.OpenSession(HOST, 4445, USER, "wrong", new SessionSettings()));
        // The hex literal is a negative int, the same raw value that getErrorCode returns.
        assertEquals(0xC000006D, e.getErrorCode());
    }
}
