/*
 * Checks OSUtils on Linux: it must report neither Windows nor Mac, give the short name "linux",
 * and list among its drives the user home, which here is the temporary folder set in the static
 * block.
 */
package com.zaltevia.minion.util;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs on the build machine, a Linux one.
 */
class OSUtilsTest {

    static {
        // Like ConfigurationManagerTest: whichever test loads OSUtils first, its home is a temporary one.
        try {
            System.setProperty("user.home", Files.createTempDirectory("minion-home").toString());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void linux() {
        assertFalse(OSUtils.isWindows() || OSUtils.isMac());
        assertEquals("linux", OSUtils.getOsShortName());
        assertTrue(OSUtils.getDrives().contains(Paths.get(OSUtils.getUserHome())));
    }
}
