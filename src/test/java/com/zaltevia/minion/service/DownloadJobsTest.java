package com.zaltevia.minion.service;

import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.controller.AddOnDetailsPane;
import com.zaltevia.minion.controller.AvailableCell;
import com.zaltevia.minion.controller.InstallNowDialog;
import com.zaltevia.minion.controller.InstallState;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.controller.PictureViewPane;
import com.zaltevia.minion.controller.cell.AvailableAddOnCell;
import com.zaltevia.minion.controller.cell.InstalledAddOnCell;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.DownloadManager;
import com.zaltevia.minion.util.ProgressManager;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The download jobs as a logged-in user starts them, against archives the stand-in builds: install
 * later, update (row, details, all), install (row, details, picture view; zip and RAR), uninstall.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DownloadJobsTest {

    static Path addOns;

    static {
        StandIn.prepare();
        addOns = home.resolve("Games/World of Warcraft/Interface/AddOns");
        try {
            // QuickBars and MapCoords older than the feed, next to make-home's older BagSorter.
            sed(addOns.resolve("QuickBars/QuickBars.toc"), "2.1.0", "2.0.0");
            sed(addOns.resolve("MapCoords/MapCoords.toc"), "1.5", "1.4");
            // Stale.lua exists only on disk, so its absence after the update shows the old folder
            // was replaced rather than written over.
            Files.writeString(addOns.resolve("BagSorter/Stale.lua"), "-- gone after an update");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static MinionController minion = StandIn.start();
    /**
     * The first test expects the install-later dialog on top after this start-up.
     */
    static GameInstall gi = toMainView(toBackupOffer("player@example.com", "secret"));

    static void sed(Path file, String from, String to) throws Exception {
        // Every "Version: x" occurrence is changed; a file without one is written back unchanged.
        Files.writeString(file, Files.readString(file).replace("Version: " + from, "Version: " + to));
    }

    static String toc(String folder) throws Exception {
        // Assumes the toc is named after its folder, as folder/folder.toc.
        return Files.readString(addOns.resolve(folder + "/" + folder + ".toc"));
    }

    static AddOn addOn(String uid) {
        return gi.getGameConfig().getAddOn(uid);
    }

    static String badge() {
        // An empty string means a hidden badge, so callers compare visibility and text in one
        // check.
        return fx(() -> MinionController.getRootPane().lookup("#updateCountPane").isVisible()
                ? ((Label) MinionController.getRootPane().lookup("#updateCountLabel")).getText() : "");
    }

    /** The feed's MD5 and hit count of an add-on, from the stand-in's details. */
    static String[] details(String uid) {
        String json;
        try {
            json = new String(new URL(base + "wow/details/" + uid + ".json").openStream().readAllBytes());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        // MD5 must come before the hit count, both as quoted strings. Group 1 is the MD5 and group
        // 2 the count, and assertTrue fails the test if neither is found.
        Matcher m = Pattern.compile("\"UIMD5\":\"(\\w+)\".*\"UIHitCount\":\"(\\d+)\"").matcher(json);
        assertTrue(m.find());
        return new String[]{m.group(1), m.group(2)};
    }

    static void tab(String id) {
        click(gi.getGameTabs(), id);
    }

    @Test
    @Order(1)
    void installLaterInstallNowInstallsAndClearsTheList() throws Exception {
        InstallNowDialog dialog = top(InstallNowDialog.class);
        // Waits for the action handler to be set before clicking.
        waitFor("dialog wired", () -> dialog.getInstallNowButton().getOnAction() != null);
        click(dialog, "installNowButton");
        waitFor("ChatStamp installed", () -> Files.exists(addOns.resolve("ChatStamp/ChatStamp.lua")) && xml().contains("uid=\"1006\""));
        assertTrue(fx(() -> gi.isInstalled(addOn("1006"))));
        // A 204 from the list URL shows the install-later list is empty after the install.
        assertEquals(204, status(base + "installlater/list/player@example.com.json"));
    }

    @Test
    @Order(2)
    void rowUpdateReplacesTheOldFoldersAndClearsTheMark() throws Exception {
        // 3 counts QuickBars, MapCoords and BagSorter, all older on disk than the feed.
        assertEquals("3", badge());
        tab("installedTab");
        click(cell(InstalledAddOnCell.class, "BagSorter").getGraphic(), "updateButton");
        // The mark clears once the update finishes, so the toc is read only after that.
        waitFor("BagSorter updated", () -> fx(() -> !gi.isOutOfDate(addOn("1002"))));
        assertTrue(toc("BagSorter").contains("Version: 3.4"));
        assertFalse(Files.exists(addOns.resolve("BagSorter/Stale.lua")));
        // The badge drops with each update: 2 here, then hidden after Update All.
        waitFor("badge 2", () -> badge().equals("2"));
    }

    @Test
    @Order(3)
    void detailsUpdate() throws Exception {
        click(cell(InstalledAddOnCell.class, "QuickBars").getGraphic(), "detailsLink");
        AddOnDetailsPane details = top(AddOnDetailsPane.class);
        click(details, "updateButton");
        waitFor("QuickBars updated", () -> fx(() -> !gi.isOutOfDate(addOn("1001"))));
        assertTrue(toc("QuickBars").contains("Version: 2.1.0"));
        waitFor("header installed", () -> fx(() -> details.lookup("#installedButton").isVisible()));
        click(details, "closeButton");
    }

    @Test
    @Order(4)
    void updateAll() throws Exception {
        click(gi.getGameTabs(), "updateAll");
        waitFor("MapCoords updated", () -> fx(() -> gi.getOutOfDateAddOns().isEmpty()));
        assertTrue(toc("MapCoords").contains("Version: 1.5"));
        waitFor("badge gone", () -> badge().isEmpty());
    }

    @Test
    @Order(5)
    void rowInstallQueuesDownloadsChecksUnpacksRecordsAndCounts() throws Exception {
        // The hit count before the install, compared at the end with one more.
        String hits = details("1004")[1];
        tab("availableTab");
        AvailableCell row = (AvailableCell) cell(AvailableAddOnCell.class, "MapCoords Classic").getGraphic();
        assertTrue(fx(() -> {
            ((ButtonBase) row.lookup("#installButton")).fire();
            // Both checks run in the same block as fire(), so they see the job queued before it
            // can finish.
            return DownloadManager.inProgress(addOn("1004"), gi) && ProgressManager.getInstance().isInProgress(addOn("1004"), gi);
        }));
        waitFor("installed row", () -> fx(() -> row.getInstallState() == InstallState.INSTALLED));
        assertTrue(Files.exists(addOns.resolve("MapCoords_Classic/MapCoords_Classic.lua")));
        assertTrue(xml().contains("md5=\"" + details("1004")[0] + "\" ui-version=\"1.5c\" uid=\"1004\""));
        // The downloaded archive must not stay in the add-on folder once unpacked.
        assertFalse(Files.exists(addOns.resolve("MapCoords_Classic-1.5c.zip")));
        // The count is compared as numbers; the wait allows the hit to be recorded after the
        // install.
        waitFor("hit counted", () -> Integer.parseInt(details("1004")[1]) == Integer.parseInt(hits) + 1);
    }

    @Test
    @Order(6)
    void uninstallFromTheRowMenuRemovesFoldersAndEntry() {
        tab("installedTab");
        // The results are checked right after the menu action, with no wait.
        menu(cell(InstalledAddOnCell.class, "ChatStamp"), "Uninstall");
        assertFalse(Files.exists(addOns.resolve("ChatStamp")));
        assertFalse(xml().contains("uid=\"1006\""));
        assertFalse(fx(() -> gi.isInstalled(addOn("1006"))));
    }

    @Test
    @Order(7)
    void detailsHeaderInstall() {
        tab("availableTab");
        // ChatStamp is in the available list only because of the uninstall in the sixth test.
        click(cell(AvailableAddOnCell.class, "ChatStamp").getGraphic(), "detailsLink");
        AddOnDetailsPane details = top(AddOnDetailsPane.class);
        click(details, "installButton");
        waitFor("header installed", () -> fx(() -> details.lookup("#installedButton").isVisible()));
        assertTrue(Files.exists(addOns.resolve("ChatStamp/ChatStamp.toc")));
        assertTrue(xml().contains("uid=\"1006\""));
        click(details, "closeButton");
    }

    @Test
    @Order(8)
    void pictureViewInstallUnpacksTheRarArchive() throws Exception {
        click(cell(AvailableAddOnCell.class, "LootAlert").getGraphic(), "detailsLink");
        AddOnDetailsPane details = top(AddOnDetailsPane.class);
        fx(() -> {
            ((ButtonBase) ((Pane) details.lookup("#imageBox")).getChildren().get(0)).fire();
            return null;
        });
        PictureViewPane pictures = top(PictureViewPane.class);
        click(pictures, "installButton");
        waitFor("header installed", () -> fx(() -> pictures.lookup("#installedButton").isVisible()));
        Path data = Paths.get("stubs/data/wow/addons/1005/LootAlert");
        for (String f : new String[]{"LootAlert.lua", "LootAlert.toc"}) {
            assertEquals(Files.readString(data.resolve(f)), Files.readString(addOns.resolve("LootAlert/" + f)));
        }
        assertTrue(xml().contains("uid=\"1005\""));
        click(pictures, "closeButton");
        click(details, "closeButton");
    }
}
