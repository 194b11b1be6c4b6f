/*
 * Drives add-on detection on one shared start-up. The tests run in @Order order because each
 * builds on what the earlier ones leave: the install in the static field wow, the one-minute
 * refresh interval set in the first test, and the files on disk. Results are checked in two
 * places: the in-memory GameInstall (installed and out-of-date add-ons) and minion.xml, reread
 * from disk by saved. The helper detect builds extra installs from literal file lists and runs
 * AddOnDetectionService on them directly.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.controller.AddNewGamePane;
import com.zaltevia.minion.controller.FileBrowser;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Add-on detection of a first start on the stand-in's WoW install: QuickBars current, BagSorter
 * older on disk, MapCoords claimed by two add-ons; then a game added, a feed refresh and the rules.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AddOnDetectionTest {

    static {
        StandIn.prepare();
    }

    /**
     * Static fields and blocks run in textual order, so prepare in the block above always runs
     * before this start, once for the whole class.
     */
    static MinionController minion = StandIn.start();
    /**
     * Assigned by the first test and used by all later ones, so none of those can run on its own.
     */
    static GameInstall wow;

    @Test
    @Order(1)
    void startUpDetectsTheFoldersSavesThemAndBadgesTheOutOfDate() throws Exception {
        // The feed refresh of the third test then comes a minute after start-up.
        fx(() -> {
            ConfigurationManager.getXmlConfig().setProperty("client/refresh-interval", 1);
            return null;
        });
        // The first test assigns wow here; detect borrows its game config later.
        wow = toMainView(toBackupOffer(null, null));
        // LibQuick is QuickBars' LoadOnDemand library; of 1003 and 1004, ListFiles finds all of
        // 1003's files on disk.
        assertEquals(Set.of("1001", "1002", "1003"), uids(wow));
        // Only BagSorter (1002) is out of date, and the map's value is the version found on disk,
        // 3.2.
        assertEquals(Map.of(addOn(wow, "1002"), "3.2"), fx(() -> Map.copyOf(wow.getOutOfDateAddOns())));
        // For a current add-on, the saved md5 must equal the MD5 in the add-on's details.
        assertEquals(addOn(wow, "1001").getDetails().getUiMD5(), saved(wow, "1001", "md5"));
        assertEquals("3.2", saved(wow, "1002", "ui-version"));
        assertEquals("1.5", saved(wow, "1003", "ui-version"));
        Label badge = (Label) minion.lookup("#updateCountLabel");
        // The badge is polled rather than asserted once, because it is updated after detection.
        // "1" of 3 matches the single out-of-date add-on.
        waitFor("badge", () -> fx(() -> badge.getParent().isVisible() && badge.getText().equals("1")
                && badge.getTooltip().getText().equals("1 out of 3 need updating.")));
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void aGameAddedByItsFolderHasItsAddOnsDetected() throws Exception {
        Path folder = home.resolve("Games/Second/Interface/AddOns");
        // The second game's folder holds only 1006's files, so detection there should find exactly
        // that add-on.
        FileUtils.copyDirectory(Paths.get("stubs/data/wow/addons/1006").toFile(), folder.toFile());
        click(minion, "addGameButton");
        AddNewGamePane games = top(AddNewGamePane.class);
        waitFor("game row", () -> fx(() -> {
            for (Node n : games.lookupAll(".list-cell")) {
                ListCell<GameConfig> cell = (ListCell<GameConfig>) n;
                // The WOW row's graphic handler is called directly with a null event. Returning
                // false keeps the wait polling until the list has been filled.
                if (cell.getItem() != null && cell.getItem().getGameHeader().getGameId().equals("WOW")) {
                    cell.getGraphic().getOnMouseClicked().handle(null);
                    return true;
                }
            }
            return false;
        }));
        FileBrowser browser = top(FileBrowser.class);
        fx(() -> {
            // Typing the path and firing Select adds a game with this folder, which is how the
            // next step finds it.
            browser.getPathTextField().setText(folder.toString());
            browser.getSelectButton().fire();
            return null;
        });
        GameInstall second = fx(() -> GameManager.getInstance().getGameInstalls().stream()
                .filter(g -> g.getAddOnPath().equals(folder)).findFirst().get());
        waitFor("detection of the added game", () -> uids(second).equals(Set.of("1006")));
        assertEquals("5.0.2", saved(second, "1006", "ui-version"));
    }

    @Test
    @Order(3)
    void aFeedRefreshChecksTheSavedAddOnsAgainstTheFoldersAndTheFeedMD5() throws Exception {
        // With MapCoords' folder gone before the refresh, the refresh must drop 1003 from both the
        // install and minion.xml.
        FileUtils.deleteDirectory(wow.getAddOnPath().resolve("MapCoords").toFile());
        waitFor("feed refresh", () -> ConfigurationManager.getLastDataRefresh() != null);
        // MapCoords' folder is gone; BagSorter's saved MD5 still isn't the feed's.
        waitFor("detection after the refresh", () -> uids(wow).equals(Set.of("1001", "1002"))
                && "3.2".equals(wow.getOldVersion(addOn(wow, "1002"))) && saved(wow, "1003", "uid") == null);
        // BagSorter stays the only out-of-date add-on after the refresh.
        assertEquals(1, fx(() -> wow.getOutOfDateAddOns().size()));
    }

    @Test
    @Order(4)
    void theTocDecidesWhichUnknownFoldersAreDetectedAndWithWhatVersion() throws Exception {
        // Expected outcome: LootAlert (LoadOnDemand 1), QuickBars (a library without LoadOnDemand)
        // and BagSorter (no toc) go undetected. ChatStamp is detected as 1006 and
        // MapCoords_Classic as 1004.
        GameInstall gi = detect("WOW-8",
                "LootAlert/LootAlert.toc", "## Version: 0.9\n## LoadOnDemand: 1\n",
                "QuickBars/QuickBars.toc", "## Version: 2.1.0\n## X-Category: Library\n",
                "BagSorter/BagSorter.lua", "",
                "ChatStamp/ChatStamp.toc", "## X-Category: Library\n## LoadOnDemand: 0\n## Version: 5.0\n",
                "MapCoords_Classic/MapCoords_Classic.toc", "## Interface: 11501\n## Version: 1.4c (Classic\n");
        // LoadOnDemand 0 is detected even as a library; "5.0" is found in the feed's "5.0.2"; a
        // bracket in a version is plain text.
        assertEquals(Set.of("1004", "1006"), uids(gi));
        // 1004's old version is the toc's text kept as written, unmatched bracket included.
        assertEquals(Map.of(addOn(gi, "1004"), "1.4c (Classic"), fx(() -> Map.copyOf(gi.getOutOfDateAddOns())));
    }

    @Test
    @Order(5)
    void onAnEqualListFilesDiffTheLongerFileListWins() throws Exception {
        // 1003 matches 3 of its 3 files, 1004 all 6 of its files (its other folder is on disk).
        Path dir = home.resolve("Games/WOW-9");
        // Copying 1004's files makes both 1003 and 1004 fully matched. The assertion requires the
        // add-on with more files to win.
        FileUtils.copyDirectory(Paths.get("stubs/data/wow/addons/1004").toFile(), dir.toFile());
        assertEquals(Set.of("1004"), uids(detect("WOW-9")));
    }

    /**
     * Saves a game install of WoW under home/Games/id holding the given files (name, content
     * pairs) and runs its add-on detection.
     */
    static GameInstall detect(String id, String... files) throws Exception {
        // Entries come in (path, content) pairs; an odd-length array throws on files[i + 1].
        Path dir = home.resolve("Games/" + id);
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(dir.resolve(files[i]).getParent());
            Files.writeString(dir.resolve(files[i]), files[i + 1]);
        }
        GameInstall gi = new GameInstall();
        // Borrowing wow's game config needs the first test to have run.
        gi.setGameConfig(wow.getGameConfig());
        gi.setAddOnPath(dir);
        gi.setUniqueGameId(id);
        // Saved first, so saved can find this game's element by its unique-game-id.
        ConfigurationManager.saveGame(gi);
        AddOnDetectionService detection = fx(() -> {
            AddOnDetectionService s = new AddOnDetectionService(gi);
            s.start();
            return s;
        });
        // The lambda stays false for any state but SUCCEEDED, so a failed detection keeps the wait
        // polling instead of returning.
        waitFor("detection", () -> fx(() -> detection.getState() == Worker.State.SUCCEEDED));
        return gi;
    }

    static Set<String> uids(GameInstall gi) {
        return fx(() -> gi.getInstalledAddOns().stream().map(AddOn::getUid).collect(Collectors.toSet()));
    }

    static AddOn addOn(GameInstall gi, String uid) {
        return fx(() -> gi.getInstalledAddOns().stream().filter(a -> a.getUid().equals(uid)).findFirst().orElse(null));
    }

    /**
     * An attribute of an add-on saved for the install, read back from minion.xml.
     */
    static String saved(GameInstall gi, String uid, String attribute) {
        try {
            // A fresh XMLConfiguration is built on every call, so the value reflects what was last
            // written to disk.
            XMLConfiguration xml = new XMLConfiguration(home.resolve(".minion/minion.xml").toFile());
            // The key picks the addon element by uid under the game with a matching
            // unique-game-id. getString yields null when nothing matches, which the third test
            // relies on.
            return xml.getString("/games/game[@unique-game-id='" + gi.getUniqueGameId() + "']/addons/addon[@uid='"
                    + uid + "']/@" + attribute);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
