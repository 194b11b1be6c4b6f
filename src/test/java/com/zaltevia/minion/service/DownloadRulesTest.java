/*
 * Checks the rules of add-on downloads against the running program that StandIn starts, with tests
 * run in the order of their @Order values. The tests share static state: the controller, the game
 * install gi, its add-on folder, and the batch sizes the log handler collects. Each test leaves
 * state the later ones rely on: 1005 is never installed by the order-2 tests, 1006 is installed in
 * test 3, and 1002 is ignored, unignored and then uninstalled before test 6 installs 1002, 1004,
 * 1005 and 1006 together. The download helpers build an AddOnDetails, start a DownloadService for
 * it and poll until it ends in SUCCEEDED or FAILED.
 */
package com.zaltevia.minion.service;

import com.sun.net.httpserver.HttpServer;
import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.controller.cell.InstalledAddOnCell;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnDetails;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.AddOnUtils;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.DownloadManager;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.concurrent.Worker;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the download jobs rest on: the install-later loop, the MD5 check, the guard on zip
 * entries, the out-of-date and ignored bookkeeping, and the batch size of concurrent downloads.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DownloadRulesTest {

    static {
        // Static initializers and static field initializers run in textual order, so this block
        // empties the install-later list on the server before StandIn.start() below builds the
        // controller.
        StandIn.prepare();
        try {
            // Nothing waits for the player: the install-later list is empty.
            HttpURLConnection c = (HttpURLConnection) new URL(base + "installlater/list/player@example.com.json").openConnection();
            c.setRequestMethod("POST");
            // HttpURLConnection refuses getOutputStream with a ProtocolException unless doOutput
            // is set first.
            c.setDoOutput(true);
            c.getOutputStream().write("[]".getBytes());
            // Asking for the response code is what sends the request; a POST to this URL is
            // answered 204 with no body.
            assertEquals(204, c.getResponseCode());
        } catch (Exception ex) {
            // A static initializer cannot throw checked exceptions, so any failure is wrapped; the
            // class then fails to load and none of its tests run.
            throw new IllegalStateException(ex);
        }
    }

    static MinionController minion = StandIn.start();
    static GameInstall gi;
    static Path addOns;
    static final Logger downloadLog = Logger.getLogger(DownloadManager.class.getName());
    /**
     * The handler's publish runs on whatever thread logs, while the test thread reads the list, so
     * a copy-on-write list keeps the two from clashing.
     */
    static final List<Integer> batches = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() {
        // Read when the updater starts, at the end of the start-up.
        fx(() -> {
            // The value 2 is the largest batch that test 6 expects in its 1, 2, 1 sequence.
            ConfigurationManager.setConcurrentUpdates(2);
            return null;
        });
        gi = toMainView(toBackupOffer("player@example.com", "secret"));
        addOns = gi.getAddOnPath();
    }

    static AddOn addOn(String uid) {
        return gi.getGameConfig().getAddOn(uid);
    }

    /**
     * Gives the label's text only while its pane is shown, and "" otherwise, so the tests compare
     * against "" to mean that no update count is shown.
     */
    static String badge() {
        return fx(() -> minion.lookup("#updateCountPane").isVisible() ? ((Label) minion.lookup("#updateCountLabel")).getText() : "");
    }

    /** Runs a download of these details through DownloadService and returns its end state. */
    static Worker.State download(AddOnDetails details) {
        // A JavaFX Service has to be started and queried on the JavaFX thread, so both the start
        // here and every state read below go through fx.
        DownloadService service = fx(() -> {
            DownloadService s = new DownloadService(details, gi, DownloadType.INSTALL);
            s.start();
            return s;
        });
        waitFor("download done", () -> fx(() -> service.getState() == Worker.State.SUCCEEDED || service.getState() == Worker.State.FAILED));
        return fx(service::getState);
    }

    /**
     * Serves the body under the content type from a server of its own, with its MD5 in the
     * add-on's details, and runs the download of it.
     */
    static Worker.State download(String uid, String type, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the download URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", type);
            // The body's length is sent as a fixed content length, then the bytes, and close ends
            // the exchange.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            AddOnDetails details = details(uid);
            // The path always ends in .zip, so in the archive test a good zip sent as octet-stream
            // is expected to fail because of the content type, not because of the name.
            details.setUiDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/" + uid + ".zip");
            // The MD5 is taken over exactly the served bytes, so the hash check passes and any
            // failure comes from the unpacking that follows it.
            details.setUiMD5(AddOnUtils.toHexString(MessageDigest.getInstance("MD5").digest(body)));
            return download(details);
        } finally {
            // By now download(details) has already waited for the service to end, so stopping at
            // once with no delay cuts off no exchange that is still in use.
            server.stop(0);
        }
    }

    static AddOnDetails details(String uid) {
        return fx(() -> AddOnUtils.getAddOnDetails(addOn(uid), gi.getGameConfig(), true).getDetails());
    }

    /**
     * The test is meant to end with the loop still running. The wait ends either when the task is
     * done or when a thread named "Install Later Thread" shows a Thread.sleep frame. The assertion
     * then fails if the loop ended on the empty list.
     */
    @Test
    @Order(1)
    void installLaterLoopGoesOnAfterAnEmptyList() {
        // Done at once after a break; asleep until the next poll after a continue.
        waitFor("first poll done", () -> MinionController.getInstallLaterTask().isDone()
                || Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getName().equals("Install Later Thread")
                && Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().equals(Thread.class.getName()) && e.getMethodName().startsWith("sleep"))));
        assertFalse(MinionController.getInstallLaterTask().isDone());
    }

    @Test
    @Order(2)
    void md5MismatchInstallsNothing() {
        AddOnDetails details = details("1005");
        // This is a well-formed value of 32 hex digits that differs from the archive's digest, so
        // the MD5 comparison is what rejects the download, not the parsing of the value.
        details.setUiMD5("0123456789abcdef0123456789abcdef");
        assertEquals(Worker.State.FAILED, download(details));
        assertFalse(Files.exists(addOns.resolve("LootAlert")));
        // xml() is searched for any uid attribute of 1005, so not even a partial record of the
        // add-on may be left behind.
        assertFalse(xml().contains("uid=\"1005\""));
        assertFalse(fx(() -> gi.isInstalled(addOn("1005"))));
    }

    @Test
    @Order(2)
    void archivesThatCannotBeUnpackedInstallNothing() throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("LootAlert/LootAlert.lua"));
            zip.write("-- test".getBytes());
        }
        // A broken rar, a broken zip, and a good zip sent under a type that is neither.
        Map<String, byte[]> cases = Map.of("application/x-rar-compressed", "not a rar".getBytes(),
                "application/zip", "not a zip".getBytes(), "application/octet-stream", zipBytes.toByteArray());
        // Map.of has no fixed iteration order, so each assertion carries the content type as its
        // message to show which case failed.
        for (Map.Entry<String, byte[]> c : cases.entrySet()) {
            assertEquals(Worker.State.FAILED, download("1005", c.getKey(), c.getValue()), c.getKey());
            assertFalse(xml().contains("uid=\"1005\""), c.getKey());
            assertFalse(fx(() -> gi.isInstalled(addOn("1005"))), c.getKey());
        }
    }

    @Test
    @Order(3)
    void zipEntriesOutsideTheAddOnFolderAreRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The first entry stays inside the add-on folder. The second climbs one level above
            // it. The third enters ChatStamp and then climbs two levels, ending in the same place
            // as the second.
            for (String name : new String[]{"ChatStamp/ChatStamp.lua", "../Escaped.lua", "ChatStamp/../../Escaped2.lua"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("-- test".getBytes());
            }
        }
        // The download is expected to succeed as a whole: the two escaping entries are dropped
        // while the good one is still written.
        assertEquals(Worker.State.SUCCEEDED, download("1006", "application/zip", bytes.toByteArray()));
        assertTrue(Files.exists(addOns.resolve("ChatStamp/ChatStamp.lua")));
        // The escaped files are looked for in the parent of the add-on folder, where both entry
        // names would land.
        assertFalse(Files.exists(addOns.resolve("../Escaped.lua")));
        assertFalse(Files.exists(addOns.resolve("../Escaped2.lua")));
    }

    @Test
    @Order(4)
    void ignoredAddOnsStayOutOfDateButLeaveTheCountAndUpdateAll() {
        // BagSorter, uid 1002, is expected to be the only out-of-date add-on at this point, which
        // gives a count of 1.
        waitFor("badge 1", () -> badge().equals("1"));
        menu(cell(InstalledAddOnCell.class, "BagSorter"), "Ignore Updates");
        // Ignoring an add-on writes an empty addon element with its uid into xml(), and unignoring
        // removes it again.
        assertTrue(xml().contains("<addon uid=\"1002\"/>"));
        assertTrue(fx(() -> gi.isOutOfDate(addOn("1002")) && gi.isIgnored(addOn("1002"))));
        // Clicking updateAll and reading inProgress happen in the same fx call, so an ignored
        // add-on that had been queued would still show as in progress here.
        assertFalse(fx(() -> {
            click(gi.getGameTabs(), "updateAll");
            minion.recalcUpdateCount();
            return DownloadManager.inProgress(addOn("1002"), gi);
        }));
        // The count drops to nothing because its only out-of-date add-on is now ignored, even
        // though isOutOfDate is still true.
        waitFor("badge gone", () -> badge().isEmpty());
        menu(cell(InstalledAddOnCell.class, "BagSorter"), "Unignore Updates");
        assertFalse(xml().contains("<addon uid=\"1002\"/>"));
        // The test recalculates the count itself after unignoring instead of waiting for the menu
        // action to do it.
        fx(() -> {
            minion.recalcUpdateCount();
            return null;
        });
        waitFor("badge 1 again", () -> badge().equals("1"));
    }

    @Test
    @Order(5)
    void uninstallingAnOutOfDateAddOnClearsItsMark() {
        menu(cell(InstalledAddOnCell.class, "BagSorter"), "Uninstall");
        assertFalse(Files.exists(addOns.resolve("BagSorter")));
        // Uninstalling removes the out-of-date mark, so the count goes back to empty instead of
        // keeping a stale 1.
        assertFalse(fx(() -> gi.isOutOfDate(addOn("1002"))));
        waitFor("badge gone", () -> badge().isEmpty());
    }

    @Test
    @Order(6)
    void concurrentDownloadsRunInBatchesOfTheSetting() {
        // Lowering the logger to FINE lets FINE records reach the handler, which keeps the default
        // handler level of ALL and so filters nothing itself.
        downloadLog.setLevel(Level.FINE);
        downloadLog.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getMessage().startsWith("Drained")) {
                    // The second parameter of each "Drained" record is taken as that batch's size.
                    // The list is static and only this test fills it.
                    batches.add((Integer) r.getParameters()[1]);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The first request is taken alone while the JavaFX thread is held, so the other three
        // wait in the queue and the next batches show the setting.
        fx(() -> {
            DownloadManager.download(new DownloadRequest(addOn("1002"), gi, false, DownloadType.INSTALL));
            Thread.sleep(500);
            for (String uid : new String[]{"1004", "1005", "1006"}) {
                DownloadManager.download(new DownloadRequest(addOn(uid), gi, false, DownloadType.INSTALL));
            }
            return null;
        });
        // Three drained batches are expected. 1006 was queued last, so once it is no longer in
        // progress the whole run has ended.
        waitFor("all installed", () -> batches.size() == 3 && fx(() -> !DownloadManager.inProgress(addOn("1006"), gi)));
        // Four requests with the setting at 2: 1002 is drained alone while the JavaFX thread is
        // held (1), then 1004 and 1005 together (2), then 1006 (1).
        assertEquals(List.of(1, 2, 1), batches);
        // LootAlert is 1005's folder, the one the failed downloads in the order-2 tests never
        // created.
        assertTrue(Files.exists(addOns.resolve("LootAlert/LootAlert.toc")));
    }
}
