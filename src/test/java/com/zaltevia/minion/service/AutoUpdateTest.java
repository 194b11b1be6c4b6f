/*
 * Checks auto-update across one start-up. The static block makes MapCoords older on disk. boot
 * then turns auto-update on, ignores MapCoords and sets a one-minute refresh before the main view
 * loads. The ordered tests check the start-up update, an update queued from the Options check box
 * once MapCoords is unignored, and an update after a feed refresh. history reads the titles in the
 * Options pane's auto-update table, and each test waits on it for an update to finish.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.controller.AddOnBackupConfirmPane;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.controller.OptionsPane;
import com.zaltevia.minion.controller.cell.InstalledAddOnCell;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AutoUpdate;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Auto-update: left on from an earlier session it updates at start-up, the Options box queues the
 * out-of-date add-ons that are not ignored, and a feed refresh (one minute here) updates by itself.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoUpdateTest {

    static Path addOns;

    static {
        StandIn.prepare();
        addOns = home.resolve("Games/World of Warcraft/Interface/AddOns");
        try {
            Path toc = addOns.resolve("MapCoords/MapCoords.toc");
            // Lowering the toc from 1.5 to 1.4 makes 1003 out of date, so its being left alone at
            // start-up shows the ignore rule at work.
            Files.writeString(toc, Files.readString(toc).replace("Version: 1.5", "Version: 1.4"));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static MinionController minion = StandIn.start();
    static GameInstall gi;
    static long mainView;

    @BeforeAll
    static void boot() {
        AddOnBackupConfirmPane offer = toBackupOffer(null, null);
        // The game is saved by now: auto-update on and MapCoords ignored, as an earlier session
        // leaves them, and feed refreshes every minute.
        fx(() -> {
            // These settings are made between the backup offer and the main view, so they are
            // already in place when the start-up update runs.
            GameInstall wow = GameManager.getInstance().getGameInstalls().get(0);
            ConfigurationManager.setAutoUpdate(wow, true);
            ConfigurationManager.saveIgnoredAddOn(wow, wow.getGameConfig().getAddOn("1003"));
            ConfigurationManager.getXmlConfig().setProperty("client/refresh-interval", 1);
            return null;
        });
        gi = toMainView(offer);
        // Kept so the third test can hold off until at least 30 s after the main view.
        mainView = System.currentTimeMillis();
    }

    static OptionsPane options() {
        return gi.getGameTabs().getOptionsPane();
    }

    static List<String> history() {
        return fx(() -> options().getAutoUpdateTable().getItems().stream().map(AutoUpdate::getTitle).collect(Collectors.toList()));
    }

    static AddOn addOn(String uid) {
        return gi.getGameConfig().getAddOn(uid);
    }

    @Test
    @Order(1)
    void startUpUpdatesOutOfDateAddOnsNotIgnored() throws Exception {
        waitFor("BagSorter auto-updated", () -> history().contains("BagSorter"));
        assertTrue(Files.readString(addOns.resolve("BagSorter/BagSorter.toc")).contains("Version: 3.4"));
        assertTrue(xml().contains("title=\"BagSorter\" version=\"3.4\""));
        assertTrue(xml().contains("last-auto-update=\""));
        assertTrue(fx(() -> options().getLastUpdateLabel().getText()).startsWith("(Last AddOn Update: "));
        // MapCoords keeps 1.4 on disk and stays out of date, since it is ignored.
        assertTrue(Files.readString(addOns.resolve("MapCoords/MapCoords.toc")).contains("Version: 1.4"));
        assertTrue(fx(() -> gi.isOutOfDate(addOn("1003")) && gi.isIgnored(addOn("1003"))));
    }

    @Test
    @Order(2)
    void optionsBoxQueuesTheOutOfDateOnceUnignored() throws Exception {
        menu(cell(InstalledAddOnCell.class, "MapCoords"), "Unignore Updates");
        // Unignoring must remove the ignored entry from the saved config before the check box is
        // turned on.
        assertFalse(xml().contains("<ignored>"));
        fx(() -> {
            options().getAutoUpdateCheckBox().setSelected(true);
            return null;
        });
        waitFor("MapCoords auto-updated", () -> history().contains("MapCoords"));
        assertTrue(Files.readString(addOns.resolve("MapCoords/MapCoords.toc")).contains("Version: 1.5"));
        assertFalse(fx(() -> gi.isOutOfDate(addOn("1003"))));
    }

    @Test
    @Order(3)
    void feedRefreshDetectsAgainAndUpdatesByItself() throws Exception {
        // An older LootAlert copied in by hand, found by the next refresh.
        Path loot = Files.createDirectories(addOns.resolve("LootAlert"));
        // Each LootAlert file is copied with 0.9 lowered to 0.8, so the refresh should find an
        // out-of-date 1005.
        for (Path f : Files.newDirectoryStream(Path.of("stubs/data/wow/addons/1005/LootAlert"))) {
            Files.writeString(loot.resolve(f.getFileName()), Files.readString(f).replace("Version: 0.9", "Version: 0.8"));
        }
        // No refresh may have happened yet, which proves the update below comes from a refresh and
        // not from start-up.
        assertNull(ConfigurationManager.getLastDataRefresh());
        // Math.max keeps the sleep at zero when 30 s have already passed; the wait below covers
        // the rest of the one-minute interval.
        Thread.sleep(Math.max(0, mainView + 30_000 - System.currentTimeMillis()));
        waitFor("LootAlert auto-updated", () -> history().contains("LootAlert"));
        assertNotNull(ConfigurationManager.getLastDataRefresh());
        assertTrue(Files.readString(loot.resolve("LootAlert.toc")).contains("Version: 0.9"));
        assertTrue(xml().contains("title=\"LootAlert\" version=\"0.9\""));
    }
}
