/*
 * Walks a first start on a home with several games, in the order a user meets the panes. The
 * static block makes the games' executables, and the minion field then starts the program when the
 * class loads. Tests run in Order numbers, each beginning on the pane the previous one left. Test
 * 3 keeps the backup offer in offer for test 4. Tests 5 to 7 read installs through the shared
 * GameManager, and test 8 undoes the scan choices that tests 1 and 2 made.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.plugin.WOWPlugin;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.OSUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A first start on a home with games: the scan dialogs, detection, the backup offer, the game list
 * and the game tabs, removing a game and resetting the scans.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameSetupTest {

    static {
        // Java runs static blocks and static fields in text order, so this runs before
        // StandIn.start in the minion field.
        StandIn.prepare();
        // Besides the home's WoW: ESO (left unticked), Hearthstone, a WoW at the scan depth (6)
        // and one a level below it.
        make("Games/ESO/eso64.exe", "Games/Hearthstone/Hearthstone.exe", "Games/a/b/c/Classic/Wow.exe",
                "Deep/a/b/c/d/e/Wow.exe");
    }

    /**
     * The program starts at class load, so the tests begin with the licence pane already showing.
     */
    static MinionController minion = StandIn.start();
    static GameManager games = GameManager.getInstance();
    /**
     * Set in test 3, when the backup offer appears, and clicked in test 4.
     */
    static AddOnBackupConfirmPane offer;

    static GameConfig config(String gameId) {
        // Looks a game's config up by its game id, such as "WOW", "ESO" or "HST".
        return games.getGameConfigs().get(gameId);
    }

    static GameInstall install(String path) {
        // Finds the live install by its add-on path under home; get throws if no install has that
        // path.
        return games.getGameInstalls().stream().filter(gi -> gi.getAddOnPath().equals(home.resolve(path)))
                .findFirst().get();
    }

    @SuppressWarnings("unchecked")
    static ListView<GameInstall> gameList() {
        return (ListView<GameInstall>) minion.lookup("#gamesList");
    }

    @Test
    @Order(1)
    void gameScanDialogSetsScannableGamesAndNeverAsk() {
        // A new install shows the licence, then login, then the update offer, each needing its
        // click before the next appears.
        click(top(LicensePane.class), "agreeButton");
        click(top(LoginPane.class), "guestButton");
        click(top(ClientUpdateConfirmPane.class), "laterButton");
        GameDetectionPane pane = top(GameDetectionPane.class);
        // All three games with executables are offered to scan.
        assertEquals(Set.of("WOW", "ESO", "HST"), fx(() -> pane.getScanGameList().getItems().stream()
                .map(gc -> gc.getGameHeader().getGameId()).collect(Collectors.toSet())));
        // Clicking ESO's row box unticks it, which stores ESO as not scannable at once.
        click(cell(pane.getScanGameList(), config("ESO")), "scanCheckBox");
        assertFalse(ConfigurationManager.getGameScannable(config("ESO")));
        click(pane, "neverCheckBox");
        assertTrue(ConfigurationManager.getGameScanNeverAsk());
        // Continue moves on to the drive dialog that test 2 expects.
        click(pane, "continueButton");
    }

    @Test
    @Order(2)
    void driveScanDialogSetsApprovedDrives() {
        DriveScanPane pane = top(DriveScanPane.class);
        // The dialog lists every drive in the same order OSUtils gives them.
        assertEquals(OSUtils.getDrives(), fx(() -> List.copyOf(pane.getDriveList().getItems())));
        // Every drive starts ticked. Clicking all but home leaves home as the only approved drive,
        // as the next assertion shows.
        for (Path drive : OSUtils.getDrives()) {
            if (!drive.equals(home)) {
                click(cell(pane.getDriveList(), drive), "scanCheckBox");
            }
        }
        // WOWPlugin reads the same stored choice, so detection searches the home drive only.
        assertEquals(List.of(home), new WOWPlugin().getApprovedDrives());
        click(pane, "neverCheckBox");
        assertTrue(ConfigurationManager.getDriveScanNeverAsk());
        click(pane, "continueButton");
    }

    @Test
    @Order(3)
    void detectionRegistersScannedGamesToTheScanDepthWithUniqueIds() {
        // The backup offer appears once detection is done, so the installs below are already
        // registered.
        offer = top(AddOnBackupConfirmPane.class);
        // Three installs are found. The Deep WoW is left out for its depth, and ESO for being
        // unticked. Hearthstone's add-on path is its executable itself.
        assertEquals(Set.of(home.resolve("Games/World of Warcraft/Interface/AddOns"),
                home.resolve("Games/a/b/c/Classic/Interface/AddOns"), home.resolve("Games/Hearthstone/Hearthstone.exe")),
                games.getGameInstalls().stream().map(GameInstall::getAddOnPath).collect(Collectors.toSet()));
        // Each WoW install gets its own number in the stored ids: WOW-1 and WOW-2.
        assertEquals(Set.of("WOW-1", "WOW-2"), ConfigurationManager.getGames(config("WOW").getGameHeader()).stream()
                .map(GameInstall::getUniqueGameId).collect(Collectors.toSet()));
        assertEquals(1, ConfigurationManager.getGames(config("HST").getGameHeader()).size());
        // ESO was never scanned, so nothing is stored for it.
        assertTrue(ConfigurationManager.getGames(config("ESO").getGameHeader()).isEmpty());
    }

    @Test
    @Order(4)
    void backupZipsEachAddOnFolder() throws Exception {
        click(offer, "yesButton");
        // The offer leaves the root pane only when the backup is done, so the checks below read
        // finished files.
        waitFor("backup", () -> fx(() -> !MinionController.getRootPane().getChildren().contains(offer)));
        for (GameInstall gi : games.getGameInstalls()) {
            // Each backup is named after its install's unique id, under .minion/backups.
            assertTrue(Files.exists(home.resolve(".minion/backups/" + gi.getUniqueGameId() + ".zip")));
        }
        GameInstall wow = install("Games/World of Warcraft/Interface/AddOns");
        try (ZipFile zip = new ZipFile(home.resolve(".minion/backups/" + wow.getUniqueGameId() + ".zip").toFile())) {
            // Zip entries are named by the full add-on path, not a path relative to the add-on
            // folder.
            assertNotNull(zip.getEntry(wow.getAddOnPath().resolve("QuickBars/QuickBars.toc").toString()));
        }
    }

    @Test
    @Order(5)
    void gameListShowsIconNameBadgeAndChoosingShowsTabs() {
        ListView<GameInstall> list = gameList();
        // Waits for all three installs, because the list fills after the backup.
        waitFor("game list", () -> fx(() -> list.getItems().size() == 3));
        GameInstall wow = install("Games/World of Warcraft/Interface/AddOns");
        GameInstall hst = install("Games/Hearthstone/Hearthstone.exe");
        ListCell<GameInstall> cell = cell(list, wow);
        assertEquals("World of Warcraft", fx(() -> ((Label) cell.lookup("#gameName")).getText()));
        // The cell shows the very image that the config holds, not a copy.
        assertSame(config("WOW").getIconImage(), fx(() -> ((ImageView) cell.lookup("#gameIcon")).getImage()));
        // The update badge turns visible once the count is known, so its text is checked only
        // together with visibility.
        waitFor("update badge", () -> fx(() -> cell.lookup("#updateCount").isVisible()
                && ((Label) cell.lookup("#updateCount")).getText().equals("1")));
        assertEquals("Hearthstone", fx(() -> ((Label) cell(list, hst).lookup("#gameName")).getText()));
        fx(() -> {
            // Selecting Hearthstone must put its GameTabs as the second child of contentBox.
            list.getSelectionModel().select(hst);
            return null;
        });
        assertSame(hst.getGameTabs(), fx(() -> ((HBox) minion.lookup("#contentBox")).getChildren().get(1)));
    }

    @Test
    @Order(6)
    void gameTabsSwitchPanesAndADefaultPaneStandsAlone() {
        GameTabs tabs = install("Games/World of Warcraft/Interface/AddOns").getGameTabs();
        TabPane pages = (TabPane) tabs.lookup("#minionTabs");
        // The toggles and panes are paired by index, and that index is also the tab the toggle
        // should select.
        String[] toggles = {"installedTab", "home", "availableTab", "cloudTab", "optionsTab"};
        Class<?>[] panes = {InstalledPane.class, HomePane.class, FindMorePane.class, CloudNonPremiumPane.class,
            OptionsPane.class};
        for (int i = 0; i < toggles.length; i++) {
            click(tabs, toggles[i]);
            int page = i;
            assertEquals(i, fx(() -> pages.getSelectionModel().getSelectedIndex()));
            assertTrue(panes[i].isInstance(fx(() -> pages.getTabs().get(page).getContent())));
        }

        GameTabs hst = install("Games/Hearthstone/Hearthstone.exe").getGameTabs();
        // Hearthstone has no WoW-style panes. Its first tab gets a DefaultPane, which fills in
        // after loading, hence the wait.
        waitFor("default pane", () -> fx(() -> ((TabPane) hst.lookup("#minionTabs")).getTabs().get(0).getContent()
                instanceof DefaultPane));
        // Only one toggle stays visible, with the text "Decks".
        assertEquals(List.of("Decks"), fx(() -> ((HBox) hst.lookup("#tabBox")).getChildren().stream()
                .filter(Node::isVisible).map(n -> ((ToggleButton) n).getText()).toList()));
        WebView page = (WebView) hst.lookup("#webView");
        // The default pane's page is hst.html under base.
        waitFor("default page", () -> fx(() -> (base + "pages/hst.html").equals(page.getEngine().getLocation())));

        // A game whose cloud option is "0" has no cloud toggle.
        config("WOW").getOptions().setCloud("0");
        // GameTabs reads the cloud option while it is built, so a new one is made on the FX thread
        // while the option is "0".
        GameTabs noCloud = fx(() -> new GameTabs(install("Games/World of Warcraft/Interface/AddOns")));
        // The option is put back to "1" so the WoW tabs used afterwards keep their cloud toggle.
        config("WOW").getOptions().setCloud("1");
        assertFalse(fx(() -> ((HBox) noCloud.lookup("#tabBox")).getChildren().contains(noCloud.lookup("#cloudTab"))));
    }

    @Test
    @Order(7)
    void removeGameMarksTheInstallIgnored() {
        ListView<GameInstall> list = gameList();
        GameInstall hst = install("Games/Hearthstone/Hearthstone.exe");
        ListCell<GameInstall> cell = cell(list, hst);
        fx(() -> {
            // The first context-menu item on a game's row removes that game.
            cell.getContextMenu().getItems().get(0).fire();
            return null;
        });
        // Removal drops the install from the manager and stores an ignored install for HST, so
        // later scans leave it out.
        assertFalse(games.getGameInstalls().contains(hst));
        assertTrue(ConfigurationManager.hasIgnoredGameInstall(config("HST")));
        // Visible name labels are counted because the list may keep empty cells.
        assertEquals(2, fx(() -> list.lookupAll("#gameName").stream().filter(Node::isVisible).count()));
    }

    @Test
    @Order(8)
    void globalSettingsResetTheScans() {
        click(minion, "settingsButton");
        GlobalSettingsPane settings = top(GlobalSettingsPane.class);
        // Both reset buttons undo tests 1 and 2: never-ask is cleared, ESO is scannable again, and
        // every drive is scannable.
        click(settings, "resetGamesButton");
        click(settings, "resetDrivesButton");
        assertFalse(ConfigurationManager.getGameScanNeverAsk());
        assertFalse(ConfigurationManager.getDriveScanNeverAsk());
        assertTrue(ConfigurationManager.getGameScannable(config("ESO")));
        OSUtils.getDrives().forEach(drive -> assertTrue(ConfigurationManager.getDriveScannable(drive)));
        // Closing the settings leaves the main window as it was.
        click(settings, "closeButton");
    }
}
