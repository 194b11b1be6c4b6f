package com.zaltevia.minion.util;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The JUnique stand-in: one holder per id, and messages reach the holder's handler.
 */
class JUniqueTest {

    static {
        // Keeps the lock files out of the real home.
        try {
            System.setProperty("user.home", Files.createTempDirectory("minion-home").toString());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void secondAcquireFailsAndMessageReachesHolder() throws Exception {
        JUnique.acquireLock("test.app", message -> "got " + message);
        assertThrows(AlreadyLockedException.class, () -> JUnique.acquireLock("test.app", message -> null));
        assertEquals("got open", JUnique.sendMessage("test.app", "open"));
    }
}
