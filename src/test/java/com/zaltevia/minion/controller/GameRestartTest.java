/*
 * Checks that a later start honours the settings an earlier run saved. The static block runs first
 * and makes the ESO and Hearthstone executables. restart then starts the toolkit, loads the
 * configuration, writes the saved WoW and ESO installs, the add-on, drive and login settings, and
 * only then calls StandIn.start. The tests run in their Order numbers and share the static minion
 * and games. Each test leaves the window where the next one expects it: test 1 dismisses the start
 * dialogs, test 2 reads the game list, and test 3 changes WoW's options.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameHeader;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.OSUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A later start, on the settings an earlier run saved: WoW saved with its scan box unticked, ESO
 * removed, the drives chosen for good, a logged-in user; Hearthstone is new on the machine.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameRestartTest {

    static {
        StandIn.prepare();
        // Only ESO and Hearthstone get executables here. Test 1 expects only Hearthstone in the
        // scan list, because WoW and ESO both have saved installs.
        make("Games/ESO/eso64.exe", "Games/Hearthstone/Hearthstone.exe");
    }

    static MinionController minion;
    /**
     * GameManager is a shared instance, so the installs that start registers are read through this
     * field in every test.
     */
    static GameManager games = GameManager.getInstance();

    @BeforeAll
    static void restart() {
        // loadConfig needs the toolkit.
        Platform.startup(() -> { });
        // Loading comes before every setter below, so each save lands in the configuration that
        // the coming start reads.
        ConfigurationManager.loadConfig();
        // With this false, the first pane test 1 meets is the client update offer, not the licence
        // and login panes that GameSetupTest clicks through on a new install.
        MinionController.setNewInstall(false);
        // This is the first WoW install saved, so getNextUniqueId gives it "WOW-1", which test 2
        // expects first in the list.
        GameInstall wow = saved("WOW", home.resolve("Games/World of Warcraft/Interface/AddOns"), "World of Warcraft");
        // WoW was added by folder after its box in the game-scan dialog was unticked.
        ConfigurationManager.setGameScannable(wow.getGameConfig(), false);
        // ESO is saved first and then ignored. Test 2 checks that the stored OldESO path survives
        // but that ESO stays out of the game list.
        ConfigurationManager.ignoreGameInstall(saved("ESO", home.resolve("OldESO/AddOns"), "The Elder Scrolls Online"));
        // The same add-on, uid "1001", is stored both as ignored and as auto-updated, so test 3
        // finds it in the auto-update table and also in the ignore list.
        AddOn quickBars = new AddOn();
        quickBars.setUid("1001");
        quickBars.setUiName("QuickBars");
        ConfigurationManager.saveIgnoredAddOn(wow, quickBars);
        ConfigurationManager.saveAutoUpdatedAddOn(wow.getUniqueGameId(), quickBars, "01/02/24", "2.1.0");
        // Test 3 reads this date back as "(Last AddOn Update: 01/02/24)".
        ConfigurationManager.setLastAutoUpdateDate("01/02/24", wow);
        // Only the home drive is left scannable. With never-ask set next, test 1 never meets the
        // drive scan dialog.
        for (Path drive : OSUtils.getDrives()) {
            ConfigurationManager.setDriveScannable(drive, drive.equals(home));
        }
        ConfigurationManager.setDriveScanNeverAsk(true);
        ConfigurationManager.setLoginId("player@example.com");
        // Starts only after every setting above is saved.
        minion = StandIn.start();
    }

    /**
     * Builds the smallest header, config and install that saveGame accepts. The config is set
     * before getNextUniqueId is called because the id is drawn from that config.
     */
    static GameInstall saved(String gameId, Path addOnPath, String name) {
        GameHeader header = new GameHeader();
        header.setGameId(gameId);
        GameConfig gameConfig = new GameConfig();
        gameConfig.setGameHeader(header);
        GameInstall gameInstall = new GameInstall();
        gameInstall.setGameConfig(gameConfig);
        gameInstall.setAddOnPath(addOnPath);
        gameInstall.setUniqueGameId(ConfigurationManager.getNextUniqueId(gameConfig));
        gameInstall.setDisplayName(name);
        ConfigurationManager.saveGame(gameInstall);
        return gameInstall;
    }

    static GameInstall install(String gameId) {
        // Returns the first live install of the game; it throws if none was loaded.
        return games.getGameInstalls(gameId).get(0);
    }

    static List<String> savedPaths(String gameId) {
        // Reads the installs stored for the game, rather than the listed ones, so an ignored
        // install still shows here.
        return ConfigurationManager.getGames(games.getGameConfigs().get(gameId).getGameHeader()).stream()
                .map(gi -> gi.getAddOnPath().toString()).collect(Collectors.toList());
    }

    static String rawPath(String gameId) {
        // Reads the stored addon-path attribute straight from the XML, so a value can be compared
        // before and after another game changes.
        return ConfigurationManager.getXmlConfig().getString("/games/game[@game-id='" + gameId + "']/@addon-path");
    }

    @Test
    @Order(1)
    void scanDialogListsOnlyGamesWithoutSavedInstallsAndDriveDialogStaysAway() {
        // The update offer is shown first and must be dismissed before the scan dialog appears.
        click(top(ClientUpdateConfirmPane.class), "laterButton");
        GameDetectionPane pane = top(GameDetectionPane.class);
        // Only HST is offered. WoW and ESO are left out because both have saved installs.
        assertEquals(List.of("HST"), fx(() -> pane.getScanGameList().getItems().stream()
                .map(gc -> gc.getGameHeader().getGameId()).collect(Collectors.toList())));
        click(pane, "continueButton");
        // The drive dialog would hold the loading up: the installs come in without it.
        click(top(InstallNowDialog.class), "installLaterButton");
    }

    @Test
    @Order(2)
    void savedInstallsKeepTheirNamesAndIgnoredOnesStayOut() {
        @SuppressWarnings("unchecked")
        ListView<GameInstall> list = (ListView<GameInstall>) minion.lookup("#gamesList");
        // The order is fixed: the saved WoW first, then the newly found Hearthstone. ESO is absent
        // because its install is ignored.
        assertEquals(List.of("WOW-1", "HST-1"), fx(() -> list.getItems().stream()
                .map(GameInstall::getUniqueGameId).collect(Collectors.toList())));
        ListCell<GameInstall> cell = cell(list, install("WOW"));
        // The cell shows the display name that saved stored, not one derived from the game id.
        assertEquals("World of Warcraft", fx(() -> ((Label) cell.lookup("#gameName")).getText()));
        assertEquals(3, fx(() -> install("WOW").getInstalledCount()));
        // Ignoring ESO keeps its stored path, so a later start still knows what to leave out.
        assertEquals(List.of(home.resolve("OldESO/AddOns").toString()), savedPaths("ESO"));
    }

    @Test
    @Order(3)
    void optionsTabShowsAndSavesTheGamesSettings() {
        GameInstall wow = install("WOW");
        GameTabs tabs = wow.getGameTabs();
        click(tabs, "optionsTab");
        // The options page is found by its index in the tab pane, once the toggle has selected it.
        OptionsPane options = (OptionsPane) fx(() -> ((TabPane) tabs.lookup("#minionTabs")).getTabs().get(GameTabs.OPTIONS_PAGE)
                .getContent());
        assertEquals("QuickBars", fx(() -> options.getAutoUpdateTable().getItems().get(0).getTitle()));
        assertEquals("(Last AddOn Update: 01/02/24)", fx(() -> options.getLastUpdateLabel().getText()));
        assertTrue(fx(() -> options.lookup("#shareDataBox").isVisible()));

        AddOn quickBars = wow.getGameConfig().getAddOn("1001");
        ListCell<AddOn> ignored = cell(options.getIgnoreList(), quickBars);
        // The first context-menu item on an ignored row un-ignores the add-on. It is fired on the
        // FX thread.
        fx(() -> {
            ignored.getContextMenu().getItems().get(0).fire();
            return null;
        });
        // The wait ends only when both the model and the drawn cells are empty, since the cells
        // update after the items do.
        waitFor("unignored", () -> fx(() -> options.getIgnoreList().getItems().isEmpty()
                && options.getIgnoreList().lookupAll(".ignore-label").isEmpty()));
        // No ignored uid is left anywhere in the stored games.
        assertTrue(ConfigurationManager.getXmlConfig().getList("/games/game/ignored/addon/@uid").isEmpty());

        // HST's stored path is taken before WoW's path changes, to show that the change touches
        // WoW alone.
        String hstPath = rawPath("HST");
        click(options, "pathButton");
        FileBrowser browser = top(FileBrowser.class);
        fx(() -> {
            browser.getPathTextField().setText(home.resolve("Other").toString());
            return null;
        });
        // Choosing the typed folder saves it as WoW's new add-on path.
        click(browser, "selectButton");
        // Read back as the next start reads it.
        ConfigurationManager.loadConfig();
        // After the reload, WoW has exactly one stored path, the new one.
        assertEquals(List.of(home.resolve("Other").toString()), savedPaths("WOW"));
        assertEquals(hstPath, rawPath("HST"));
        // The options pane's field already shows the new path.
        assertEquals(home.resolve("Other").toString(), fx(() -> options.getPathTextField().getText()));

        // One click turns WoW's auto-update on in the stored settings.
        click(options, "autoUpdateCheckBox");
        assertTrue(ConfigurationManager.getAutoUpdate(wow));
    }
}
