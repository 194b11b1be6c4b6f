/*
 * Tests a logged-in WoW install's Home and Cloud tabs in Order sequence. Shared paths are derived
 * from the install: the game folder, its saved variables and the snapshot folder. Test 4 builds
 * the premium pane into the static cloud, and tests 5 to 8 keep using it. Test 6 makes the "raid"
 * backup, test 7 restores it, and test 8 deletes it, so the order matters.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.MinionConstants;
import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Home and Cloud tabs of the fake World of Warcraft install for a logged-in user who isn't
 * premium, and the premium cloud pane, which only this test's own call reaches.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HomeCloudTest {

    static {
        StandIn.prepare();
    }

    /**
     * The game folder is two levels above the add-on path, which ends in Interface/AddOns.
     */
    static GameInstall wow = StandIn.startLoggedIn();
    static Path game = wow.getAddOnPath().getParent().getParent();
    static Path saved = game.resolve("WTF/Account/PLAYER/SavedVariables");
    /**
     * Snapshots are kept per unique id, here WOW-1.
     */
    static Path snapshots = home.resolve(".minion/snapshots/WOW-1");
    static CloudPremiumPane cloud;

    static TabPane tabs() {
        return fx(() -> (TabPane) wow.getGameTabs().lookup("#minionTabs"));
    }

    /** Fires the row of the list whose cell shows the title. */
    static void clickRow(ListView<?> list, String title) {
        // Rows come in after a load, so the search repeats until a row's label matches. It returns
        // on the first match, so only one row is fired.
        waitFor(title, () -> fx(() -> {
            for (Node link : list.lookupAll(".hyperlink")) {
                for (Node label : ((Hyperlink) link).getGraphic().lookupAll(".label")) {
                    if (title.equals(((Label) label).getText())) {
                        ((Hyperlink) link).fire();
                        return true;
                    }
                }
            }
            return false;
        }));
    }

    static Set<String> entries(Path zip) throws Exception {
        // Returns the entry names of the zip; they are compared with full path strings from lua.
        try (ZipFile z = new ZipFile(zip.toFile())) {
            return z.stream().map(e -> e.getName()).collect(Collectors.toSet());
        }
    }

    static Set<String> lua(String... names) {
        // Gives the full path strings of saved-variable files, the form the sync and backup zips
        // use for entry names.
        return Set.of(names).stream().map(n -> saved.resolve(n).toString()).collect(Collectors.toSet());
    }

    @Test
    @Order(1)
    void startGetsPastItsAnalyticsEvents() {
        // The start sends analytics events to a fixed outside host, which fails here.
        assertTrue(fx(() -> wow.getGameTabs().getScene() != null));
    }

    @Test
    @Order(2)
    void homeListsNewsAndSpotlightAndOpensClickedItems() {
        click(wow.getGameTabs(), "home");
        // The Home tab's content is fetched by index after its toggle is clicked.
        HomePane homePane = fx(() -> (HomePane) tabs().getTabs().get(GameTabs.HOME_PAGE).getContent());
        // Both lists fill from the feed after a load: three news rows and two spotlight rows.
        waitFor("home lists", () -> fx(() -> homePane.getNewsList().getItems().size() == 3
                && homePane.getSpotlightList().getItems().size() == 2));
        clickRow(homePane.getNewsList(), "Patch 10.2.5 add-on round-up");
        // Each row opens its own page and anchor.
        opened(base + "pages/info.html#patch");
        clickRow(homePane.getSpotlightList(), "Bag add-ons compared");
        opened(base + "pages/info.html#bags");
    }

    @Test
    @Order(3)
    void cloudTabShowsPremiumDetailsToUserWhoIsNotPremium() {
        click(wow.getGameTabs(), "cloudTab");
        CloudNonPremiumPane pane = fx(() -> (CloudNonPremiumPane) tabs().getTabs().get(GameTabs.CLOUD_PAGE).getContent());
        // The details page loads in a WebView, so its text is polled until the document holds it.
        waitFor("premium details", () -> fx(() -> ((WebView) pane.lookup("#premiumDetails")).getEngine()
                .getDocument().getDocumentElement().getTextContent().contains("Premium members")));
        click(pane, "premiumLink");
        opened(MinionConstants.PREMIUM_URL);
    }

    @Test
    @Order(4)
    void syncZipsFilesOfSyncRegexesAndListsAddOns() throws Exception {
        // The premium pane is built directly and put in the cloud tab, since this user is shown
        // only the non-premium pane.
        cloud = fx(() -> new CloudPremiumPane(wow));
        TabPane tabs = tabs();
        fx(() -> {
            tabs.getTabs().get(GameTabs.CLOUD_PAGE).setContent(cloud);
            return null;
        });
        click(cloud, "syncButton");
        Path sync = home.resolve(".minion/sync/WOW-1");
        // addons.txt holds the uids of the installed add-ons, comma-separated.
        assertEquals(wow.getInstalledAddOns().stream().map(AddOn::getUid).collect(Collectors.toSet()),
                Set.of(Files.readString(sync.resolve("addons.txt")).split(",")));
        // The add-ons' own .lua files lie outside /WTF/**/*.lua.
        assertEquals(lua("QuickBars.lua", "+Wowhead_Looter.lua"), entries(sync.resolve("sync.zip")));
        // The stored text and the label must match; the label updates later, hence the wait.
        String last = ConfigurationManager.getLastSync(wow);
        assertTrue(last.startsWith("(Last Sync: "));
        waitFor("last sync label", () -> fx(() -> ((Label) cloud.lookup("#lastSyncDTG")).getText().equals(last)));
    }

    @Test
    @Order(5)
    void autoSyncSyncsAtOnceWhenTicked() throws Exception {
        Path zip = home.resolve(".minion/sync/WOW-1/sync.zip");
        // The old zip is deleted so that the wait can only pass on a newly written one.
        Files.delete(zip);
        click(cloud, "autoSync");
        // Read errors count as not yet, since the zip may be missing or half written when polled.
        waitFor("automatic sync", () -> {
            try {
                return entries(zip).size() == 2;
            } catch (Exception ex) {
                return false;
            }
        });
        // Unticked again so that no automatic sync runs during the later tests.
        click(cloud, "autoSync");
    }

    @Test
    @Order(6)
    void backupZipsOnlyFilesOfBackupRegexesAndIsListed() throws Exception {
        // Config.wtf lies outside the backup's files, and a nested .lua under SavedVariables lies
        // inside them. The next test relies on both.
        Files.writeString(game.resolve("WTF/Config.wtf"), "SET x 1\n");
        Files.createDirectories(saved.resolve("Realm/Hero"));
        Files.writeString(saved.resolve("Realm/Hero/Bags.lua"), "Bags = {}\n");
        fx(() -> {
            ((TextField) cloud.lookup("#backupName")).setText(" raid ");
            return null;
        });
        click(cloud, "backupButton");
        // The backup holds three .lua files, the nested one included, and leaves Config.wtf out.
        assertEquals(lua("QuickBars.lua", "+Wowhead_Looter.lua", "Realm/Hero/Bags.lua"), entries(snapshots.resolve("raid.zip")));
        // Beside the zip, a list of the add-ons installed at backup time is kept.
        assertTrue(Files.exists(snapshots.resolve("raid-addons.txt")));
        waitFor("backup row", () -> fx(() -> cloud.lookupAll("#nameLabel").stream()
                .anyMatch(n -> ((Label) n).getText().equals("raid"))));
    }

    @Test
    @Order(7)
    void restorePutsBackupFilesBackAndReinstallsAddOns() throws Exception {
        // The files and add-ons are changed so the restore has something to put back: a changed
        // file, a new file, and a deleted add-on folder.
        Files.writeString(saved.resolve("QuickBars.lua"), "changed\n");
        Files.writeString(saved.resolve("New.lua"), "New = {}\n");
        FileUtils.deleteDirectory(wow.getAddOnPath().resolve("QuickBars").toFile());
        int installed = wow.getInstalledAddOns().size();
        fx(() -> {
            ((ListView<?>) cloud.lookup("#backupList")).getSelectionModel().select(0);
            return null;
        });
        click(cloud, "restoreButton");
        // The file goes back to its content at backup time.
        assertEquals("QuickBarsDB = {paging = true}\n", Files.readString(saved.resolve("QuickBars.lua")));
        // Files of the regexes that the backup doesn't hold are cleared; others are kept.
        assertFalse(Files.exists(saved.resolve("New.lua")));
        // Config.wtf is outside the backup's files, so it is kept.
        assertTrue(Files.exists(game.resolve("WTF/Config.wtf")));
        // The add-ons are installed again after the files come back, so the wait checks the folder
        // and the count.
        waitFor("add-ons installed again", () -> Files.exists(wow.getAddOnPath().resolve("QuickBars/QuickBars.toc"))
                && wow.getInstalledAddOns().size() == installed);
        // The local 3.2 of BagSorter came back as the stand-in's 3.4.
        assertTrue(Files.readString(wow.getAddOnPath().resolve("BagSorter/BagSorter.toc")).contains("Version: 3.4"));
        // A backup taken with no add-ons installed puts back its files alone.
        Files.writeString(snapshots.resolve("raid-addons.txt"), "");
        // The file is changed again so the second restore has something to undo.
        Files.writeString(saved.resolve("QuickBars.lua"), "changed\n");
        click(cloud, "restoreButton");
        assertEquals("QuickBarsDB = {paging = true}\n", Files.readString(saved.resolve("QuickBars.lua")));
    }

    @Test
    @Order(8)
    void deleteRemovesSelectedBackup() {
        // The list is fetched on the FX thread and checked there after the delete.
        ListView<?> list = fx(() -> (ListView<?>) cloud.lookup("#backupList"));
        fx(() -> {
            list.getSelectionModel().select(0);
            return null;
        });
        // Delete removes the selected backup's zip and its row.
        click(cloud, "deleteButton");
        assertFalse(Files.exists(snapshots.resolve("raid.zip")));
        assertTrue(fx(() -> list.getItems().isEmpty()));
    }
}
