/*
 * Ordered JUnit tests that check behaviour only visible across processes. Each test starts child
 * JVMs through child(), which runs Launch with the preloader, a home and the feed URL, then checks
 * their exit codes and the files they leave. Order matters: the first two tests share StandIn's
 * home, so the second start reads the bounds the close saved. Test 6 sets app, so the last two
 * tests run from a copy of the classes that the update may rewrite.
 */
package com.zaltevia.minion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs that end the program or need a second one, each run in child JVMs started as the
 * launcher starts the program (Launch fires the buttons): close, a second start, licence
 * Disagree, the network error pane's Exit, the links opened outside, the client update.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaunchTest {

    static {
        // Run in a static block so the home and feed server exist before any test method starts.
        StandIn.prepare();
    }

    /**
     * Null until the badmd5 test copies the classes. From then on every child JVM loads the
     * program from that copy instead of target/classes.
     */
    static Path app;

    @Test
    @Order(1)
    void closeKeepsTheMovedWindowsBounds() throws Exception {
        assertEquals(0, exit(child(home, "close", Map.of())));
        String xml = Files.readString(home.resolve(".minion/minion.xml"));
        // (?s) lets . match line breaks, and the four elements must appear in this order with only
        // whitespace between them.
        assertTrue(xml.matches("(?s).*<x>120</x>\\s*<y>90</y>\\s*<width>1300</width>\\s*<height>688</height>.*"), xml);
    }

    @Test
    @Order(2)
    void secondStartHandsOverAndExitsWhileTheFirstStaysWhole() throws Exception {
        // The first instance blocks in "second" mode. The second, started in the same home with
        // mode "none", must exit 0 on its own while the first stays alive.
        Process first = child(home, "second", Map.of());
        waitFor("first start", () -> Files.exists(home.resolve("first-ready")));
        Process second = child(home, "none", Map.of());
        assertEquals(0, exit(second));
        assertTrue(first.isAlive());
        Files.createFile(home.resolve("second-done"));
        assertEquals(0, exit(first));
    }

    @Test
    @Order(3)
    void licenceDisagreeExitsAndRemovesTheSettings() throws Exception {
        // A fresh home from make-home.sh, so the licence has not been agreed and no minion.xml is
        // expected to remain.
        Path h = newHome();
        assertEquals(0, exit(child(h, "disagree", Map.of())));
        assertFalse(Files.exists(h.resolve(".minion/minion.xml")));
    }

    @Test
    @Order(4)
    void failedNetworkCheckShowsTheErrorPaneWhoseButtonExits() throws Exception {
        Path h = newHome();
        // Removing this marker from the fresh home makes the child run its network check, and the
        // test expects the error pane's button to end it with 0.
        Files.delete(h.resolve(".minion/skip-network-check"));
        assertEquals(0, exit(child(h, "network", Map.of())));
    }

    /**
     * The browser and the file browser are the system's: here the stand-in of stubs/browser, the
     * default for web pages and folders, records what it is given.
     */
    @Test
    @Order(5)
    void lostPasswordAndLogFolderOpenOutside() throws Exception {
        // The record sits beside the home, is given to the browser command through BROWSER_LOG,
        // and is given to Launch as -Drecord so it can wait on it.
        Path h = newHome(), record = h.resolveSibling("opened.txt");
        assertEquals(0, exit(child(h, "links", Map.of("BROWSER_LOG", record.toString()), "-Drecord=" + record)));
        // The browser command must have received the info page on the feed server first, then the
        // home's .minion folder.
        assertEquals(List.of(base + "pages/info.html", h.resolve(".minion").toString()), Files.readAllLines(record));
    }

    @Test
    @Order(6)
    void updateWithAWrongMd5StopsBeforeUnpacking() throws Exception {
        app = Files.createTempDirectory("minion-app");
        // The copy holds the program's compiled classes, so the update can write into it without
        // touching the build output.
        FileUtils.copyDirectory(new File("target/classes"), app.resolve("classes").toFile());
        Path h = newHome();
        assertEquals(3, exit(child(h, "badmd5", Map.of())));
        // The archive was downloaded, but no updater script was unpacked into app and the saved
        // build is still 1.
        assertTrue(Files.exists(h.resolve(".minion/updates/client.zip")));
        assertFalse(Files.exists(app.resolve("minion_updater.sh")));
        assertTrue(Files.readString(h.resolve(".minion/minion.xml")).contains("<build>1</build>"));
    }

    /**
     * The update script of the stand-in's client archive marks the new build and runs MINION_START:
     * here a start of the updated copy that records whether an update is offered again.
     */
    @Test
    @Order(7)
    void updateDownloadsChecksUnpacksAndRestarts() throws Exception {
        Path h = newHome();
        List<String> restart = command(h, "restarted");
        // Each argument of the restart command is single-quoted so paths with spaces survive. exec
        // replaces the shell with that JVM.
        Path script = Files.writeString(h.resolveSibling("restart.sh"), "#!/bin/sh\nexec '" + String.join("' '", restart) + "'\n");
        script.toFile().setExecutable(true);
        assertEquals(0, exit(child(h, "update", Map.of("MINION_START", script.toString()))));
        assertTrue(Files.exists(app.resolve("minion_updater.sh")));
        assertTrue(Files.exists(app.resolve("libs-build.txt")));
        assertTrue(Files.readString(app.resolve("classes/minion.xml")).contains("<build>2</build>"));
        assertTrue(Files.readString(h.resolve(".minion/minion.xml")).contains("<libs-build>2</libs-build>"));
        // The restarted copy writes this file in mode "restarted", after the updated program has
        // started.
        waitFor("restart", () -> Files.exists(h.resolve("restarted")));
        assertEquals("ok", Files.readString(h.resolve("restarted")));
    }

    private static int exit(Process p) throws Exception {
        // A child still running after two minutes is killed and the test fails instead of hanging.
        if (!p.waitFor(2, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            fail("Still running");
        }
        return p.exitValue();
    }

    private static Path newHome() throws Exception {
        // Every home is "home" inside a new temporary directory, so logs and records written
        // beside it never collide between tests.
        Path h = Files.createTempDirectory("minion-test").resolve("home");
        run("stubs/make-home.sh", h.toString());
        return h;
    }

    /**
     * The command that starts Launch in the mode with the home; from the copy in app when there is one.
     */
    private static List<String> command(Path h, String mode, String... properties) {
        List<String> cp = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Path.endsWith compares whole name elements, so only an entry ending in
            // target/classes is swapped, and only once app is set.
            cp.add(app != null && Paths.get(entry).endsWith("target/classes") ? app.resolve("classes").toString() : entry);
        }
        // The child uses the running JDK's java. Extra -D properties are added before -cp, so they
        // stay JVM options rather than program arguments.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavafx.preloader=" + MinionPreloader.class.getName(), "-Duser.home=" + h,
                "-Dclient/global-version=" + base + "globalconfig.json"));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", String.join(File.pathSeparator, cp), Launch.class.getName(), mode));
        return command;
    }

    private static Process child(Path h, String mode, Map<String, String> env, String... properties) throws Exception {
        // Output and errors go to one file beside the home, such as home-close.log for mode
        // "close".
        ProcessBuilder pb = new ProcessBuilder(command(h, mode, properties)).redirectErrorStream(true)
                .redirectOutput(new File(h + "-" + mode + ".log"));
        // These variables are added to the environment the child inherits.
        pb.environment().putAll(env);
        return pb.start();
    }
}
