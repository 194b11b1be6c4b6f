/*
 * Answers platform questions from system properties read once, when the class loads: which OS
 * family is running, which platform key applies, and which roots or mount points to scan for
 * games. Detection only tests the prefix of the lowercased os.name. So every system that is
 * neither Windows nor macOS is treated as Linux.
 */
package com.zaltevia.minion.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Operating system helpers: the user's home, the platform and the drives to scan for games.
 */
public class OSUtils {

    private static final Logger logger = Logger.getLogger(OSUtils.class.getName());

    /**
     * Lowercased with Locale.ROOT so that the prefix tests do not depend on the default locale's
     * case rules.
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.ROOT);

    /**
     * The user's home directory, without a trailing separator. Read once, when the class loads.
     */
    public static final String USER_HOME = System.getProperty("user.home");

    public static String getUserHome() {
        return USER_HOME;
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    /**
     * The platform key used by the GameExe maps: "win32", "win64", "mac" or "linux".
     */
    public static String getOsShortName() {
        if (isWindows()) {
            // An os.arch such as "amd64" contains 64 and gives "win64", while "x86" gives "win32".
            return System.getProperty("os.arch").contains("64") ? "win64" : "win32";
        }
        return isMac() ? "mac" : "linux";
    }

    /**
     * Windows: the filesystem roots. macOS: the volumes under /Volumes. Linux: the user's home and
     * the mount points under /media and /mnt.
     */
    public static List<Path> getDrives() {
        // An IOException is logged and the drives collected so far are returned. On Linux an
        // unreadable /proc/mounts still leaves the home in the list, and on macOS a missing
        // /Volumes gives an empty list.
        List<Path> drives = new ArrayList<>();
        try {
            if (isWindows()) {
                FileSystems.getDefault().getRootDirectories().forEach(drives::add);
            } else if (isMac()) {
                try (DirectoryStream<Path> volumes = Files.newDirectoryStream(Paths.get("/Volumes"))) {
                    volumes.forEach(drives::add);
                }
            } else {
                drives.add(Paths.get(USER_HOME));
                // /proc/mounts writes a space in a mount point as \040.
                for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
                    // The second space-separated field is the mount point, so "/dev/sdb1
                    // /media/usb\040disk vfat rw 0 0" yields "/media/usb disk".
                    String mount = line.split(" ")[1].replace("\\040", " ");
                    // The trailing slash keeps /media and /mnt themselves out and admits only the
                    // mounts below them.
                    if (mount.startsWith("/media/") || mount.startsWith("/mnt/")) {
                        drives.add(Paths.get(mount));
                    }
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return drives;
    }
}
