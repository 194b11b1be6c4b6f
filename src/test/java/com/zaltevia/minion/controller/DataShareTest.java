/*
 * Checks the data a logged-in user shares: the Wowhead box and share button of the WoW install,
 * and the Hearthstone log tailer, listener and uploader. Uploads land as files beside the home
 * folder, each body paired with a designator record naming its site. uploads reads them back in
 * order, and next waits for one more. The tests run in order and share the injector, the HST data
 * collection and the access token held by ConfigurationManager, which the last two tests change.
 */
package com.zaltevia.minion.controller;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.model.DataCollection;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.module.MinionModule;
import com.zaltevia.minion.module.logtailer.HSTLogTailerListener;
import com.zaltevia.minion.module.logtailer.LogTailerFactory;
import com.zaltevia.minion.module.uploader.UploaderFactory;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.control.TabPane;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Data shared with outside sites by a logged-in user: the Wowhead share of the fake World of
 * Warcraft install and the Hearthstone data log, both uploaded to the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataShareTest {

    static {
        StandIn.prepare();
    }

    static GameInstall wow = StandIn.startLoggedIn();
    // As Minion.start and WowheadDataService build theirs.
    static Injector injector = Guice.createInjector(new MinionModule());
    /**
     * The HST config's first data collection is the target for the uploader tests.
     */
    static DataCollection hst = GameManager.getInstance().getGameConfigs().get("HST").getDataCollection().get(0);
    /**
     * The listener collects lines in this file; it must be gone after an upload and hold the
     * collected lines otherwise.
     */
    static Path hstLog = home.resolve(".minion/hst.log");

    /** The bodies of the stand-in's uploads whose designator record names the site, in order. */
    static List<byte[]> uploads(String site) throws Exception {
        // The folder's name is home's path with -uploads appended, so it sits beside home.
        try (Stream<Path> files = Files.list(Paths.get(home + "-uploads"))) {
            // Files are ordered numerically by the part between the first and second dash or dot
            // of the name, so 10 follows 9. A name such as u-10.designator.json splits into u, 10,
            // designator, json and sorts by 10. Each designator naming the site is then swapped
            // for the .bin body of the same name.
            return files.filter(f -> f.toString().endsWith(".designator.json"))
                    .sorted(Comparator.comparingInt(f -> Integer.parseInt(f.getFileName().toString().split("[-.]")[1])))
                    .filter(f -> read(f).contains("\"site\":\"" + site + "\""))
                    .map(f -> Paths.get(f.toString().replace(".designator.json", ".bin")))
                    .map(f -> {
                        try {
                            return Files.readAllBytes(f);
                        } catch (Exception ex) {
                            throw new IllegalStateException(ex);
                        }
                    }).collect(Collectors.toList());
        } catch (java.nio.file.NoSuchFileException ex) {
            // No folder yet means no uploads, so counts start at zero.
            return List.of();
        }
    }

    /**
     * Wraps the checked exception so the method can be used inside stream lambdas.
     */
    static String read(Path f) {
        try {
            return Files.readString(f);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Waits for the site's next upload after the given count and returns its body. */
    static byte[] next(String site, int before) throws Exception {
        waitFor(site + " upload", () -> {
            try {
                // A failed read counts as not yet, and the wait goes on.
                return uploads(site).size() > before;
            } catch (Exception ex) {
                return false;
            }
        });
        // Index before is the first upload after the count taken earlier, given that the ordering
        // holds.
        return uploads(site).get(before);
    }

    static String gunzip(byte[] b) throws Exception {
        // Bytes become text in the platform's default charset.
        return new String(new GZIPInputStream(new ByteArrayInputStream(b)).readAllBytes());
    }

    @Test
    @Order(1)
    void wowheadBoxStartsAndStopsServiceAndShareUploadsSavedFiles() throws Exception {
        OptionsPane options = fx(() -> (OptionsPane) ((TabPane) wow.getGameTabs().lookup("#minionTabs"))
                .getTabs().get(GameTabs.OPTIONS_PAGE).getContent());
        Path looter = wow.getAddOnPath().resolve("+Wowhead_Looter");
        Files.createDirectories(looter);
        // The looter file starts with wrong content, so starting the service must fetch it again
        // rather than keep it.
        Files.writeString(looter.resolve("+Wowhead_Looter.lua"), "wrong");
        // Starting installs the looter add-on from the file host's updates.dat, fetching again the
        // file whose MD5 differs; stopping removes the add-on.
        click(options, "wowheadDataShare");
        waitFor("looter add-on", () -> Stream.of("+Wowhead_Looter.toc", "+Wowhead_Looter.lua")
                .allMatch(f -> read(looter.resolve(f)).equals(read(Paths.get("stubs/data/files", f)))));
        click(options, "wowheadDataShare");
        assertFalse(Files.exists(looter));
        // A second account's saved file of the same name is shared too.
        Path accounts = wow.getAddOnPath().getParent().getParent().resolve("WTF/Account");
        // WTF/Account is found two levels above the add-on folder.
        Files.createDirectories(accounts.resolve("OTHER/SavedVariables"));
        Files.writeString(accounts.resolve("OTHER/SavedVariables/+Wowhead_Looter.lua"), "OTHER = {}\n");
        int before = uploads("Wowhead").size();
        click(options, "shareDataButton");
        Map<String, byte[]> zip = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(next("Wowhead", before)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.put(e.getName(), in.readAllBytes());
            }
        }
        // The zip holds wowhead.json plus one gzipped looter file per account, and both the
        // player's and the OTHER account's content must be there.
        assertEquals("{}", new String(zip.get("wowhead.json")));
        Set<String> looterData = new HashSet<>();
        for (Map.Entry<String, byte[]> e : zip.entrySet()) {
            if (e.getKey().endsWith("+Wowhead_Looter.lua.gz")) {
                looterData.add(gunzip(e.getValue()));
            }
        }
        assertEquals(Set.of("WH_Looter = {}\n", "OTHER = {}\n"), looterData);
        // After the share, the player's own saved file is left empty.
        assertEquals(0, Files.size(accounts.resolve("PLAYER/SavedVariables/+Wowhead_Looter.lua")));
    }

    @Test
    @Order(2)
    void hearthstoneLogTailerUploadsCollectedLinesWhenGameEnds() throws Exception {
        Path log = Files.writeString(home.resolve("Player.log"), "before the start\n");
        new Thread(injector.getInstance(LogTailerFactory.class).create(log.toFile(), 100, true, true)).start();
        // The tailer begins at the end of the file.
        Thread.sleep(1000);
        int before = uploads("HearthHead").size();
        // Of the appended lines, the (Filename: ...) line is left out of the upload. The game
        // entity's COMPLETE line ends the game and sends what was collected.
        Files.writeString(log, "D 10:00 CREATE_GAME\n(Filename: Log.cpp Line: 1)\n"
                + "D 10:05 TAG_CHANGE Entity=GameEntity tag=STATE value=COMPLETE\n", StandardOpenOption.APPEND);
        assertEquals("D 10:00 CREATE_GAME\nD 10:05 TAG_CHANGE Entity=GameEntity tag=STATE value=COMPLETE\n",
                gunzip(next("HearthHead", before)));
        // The collecting file is removed once its lines are uploaded.
        assertFalse(Files.exists(hstLog));
    }

    @Test
    @Order(3)
    void linesNotMatchingUploadExpressionsAreOnlyCollected() throws Exception {
        HSTLogTailerListener listener = injector.getInstance(HSTLogTailerListener.class);
        int before = uploads("HearthHead").size();
        // Only a COMPLETE state on the game entity sends an upload. A player's COMPLETE and a
        // RUNNING state are only collected, and the blank line is dropped.
        listener.handle("TAG_CHANGE Entity=Player1 tag=STATE value=COMPLETE");
        listener.handle("TAG_CHANGE Entity=GameEntity tag=STATE value=RUNNING");
        listener.handle("  ");
        assertEquals(before, uploads("HearthHead").size());
        assertEquals("TAG_CHANGE Entity=Player1 tag=STATE value=COMPLETE\nTAG_CHANGE Entity=GameEntity tag=STATE value=RUNNING\n",
                Files.readString(hstLog));
    }

    @Test
    @Order(4)
    void rejectedAccessTokenIsRefreshedAndUploadSent() throws Exception {
        ConfigurationManager.setAccessToken("AT.expired");
        Path file = Files.writeString(home.resolve("data.gz"), "data");
        int before = uploads("HearthHead").size();
        // The upload is rejected for the expired token, refreshes it and sends again. The body
        // arrives as written, not decoded.
        injector.getInstance(UploaderFactory.class).create(hst, file).upload();
        assertEquals("data", new String(next("HearthHead", before)));
        assertNotEquals("AT.expired", ConfigurationManager.getAccessToken());
        assertFalse(Files.exists(file));
    }

    @Test
    @Order(5)
    void aTokenThatCantBeRefreshedEndsTheUploadAfterOneRetry() throws Exception {
        ConfigurationManager.setAccessToken("AT.expired");
        ConfigurationManager.clearRefreshToken();
        Path file = Files.writeString(home.resolve("data.gz"), "data");
        int before = uploads("HearthHead").size();
        // With no refresh token the upload gives up, so nothing new arrives, and the file is
        // deleted all the same.
        injector.getInstance(UploaderFactory.class).create(hst, file).upload();
        assertEquals(before, uploads("HearthHead").size());
        assertFalse(Files.exists(file));
    }
}
