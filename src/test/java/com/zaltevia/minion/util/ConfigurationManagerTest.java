/*
 * Round-trips settings through ConfigurationManager: each test sets values, calls loadConfig to
 * reread them from disk, and checks that they survive the reload. All tests share one static
 * ConfigurationManager and one temporary home in the same JVM, with no set order among them. Each
 * test checks the defaults only of the settings it alone changes, such as the proxy type or the
 * window position, so those first assertions depend on no other test having touched the same
 * setting. The static block must run before anything loads OSUtils, and the JavaFX toolkit must be
 * up before the first loadConfig.
 */
package com.zaltevia.minion.util;

import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameHeader;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.ProxyConfig;
import com.zaltevia.minion.model.ProxyType;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Writes settings into a minion.xml under a temporary user.home and reads them back after a reload.
 */
class ConfigurationManagerTest {

    static {
        // Set before OSUtils loads, so its USER_HOME is the temporary folder.
        try {
            // A fresh empty home for each run is what lets the default values asserted in
            // scanSettings, proxySettings and position hold.
            System.setProperty("user.home", Files.createTempDirectory("minion-home").toString());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @BeforeAll
    static void load() {
        // loadConfig touches MinionController, whose cursor images need the JavaFX toolkit.
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example when another test class in the same JVM started it.
            Platform.startup(() -> { });
        } catch (IllegalStateException ex) {
            // Already started.
        }
        ConfigurationManager.loadConfig();
    }

    private static GameConfig game(String gameId) {
        // Builds a bare GameConfig whose header carries only the id. Two calls with the same id
        // give separate objects, and scanSettings expects a setting made through one to be read
        // back through the other.
        GameHeader header = new GameHeader();
        header.setGameId(gameId);
        GameConfig gameConfig = new GameConfig();
        gameConfig.setGameHeader(header);
        return gameConfig;
    }

    @Test
    void loginAndTokens() {
        ConfigurationManager.setLoginId("bob");
        ConfigurationManager.setAccessToken("access");
        ConfigurationManager.setRefreshToken("refresh");
        // Reloading here proves that the three values were written out, not only held in memory.
        ConfigurationManager.loadConfig();
        assertEquals("bob", ConfigurationManager.getLoginId());
        assertEquals("access", ConfigurationManager.getAccessToken());
        assertEquals("refresh", ConfigurationManager.getRefreshToken());
        ConfigurationManager.clearAccessToken();
        ConfigurationManager.clearRefreshToken();
        ConfigurationManager.loadConfig();
        assertNull(ConfigurationManager.getAccessToken());
        assertNull(ConfigurationManager.getRefreshToken());
        // The GA user id is never set in this test, yet it is expected to exist after loading.
        assertNotNull(ConfigurationManager.getGAUserId());
    }

    @Test
    void scanSettings() {
        GameConfig wow = game("wow");
        Path drive = Paths.get(OSUtils.getUserHome());
        assertTrue(ConfigurationManager.getGameScannable(wow));
        assertTrue(ConfigurationManager.getDriveScannable(drive));
        ConfigurationManager.setGameScannable(wow, false);
        ConfigurationManager.setGameScannable(game("eso"), true);
        // Setting the same game to false a second time is expected to leave a single false value.
        ConfigurationManager.setGameScannable(wow, false);
        ConfigurationManager.setDriveScannable(drive, false);
        ConfigurationManager.setGameScanNeverAsk(true);
        ConfigurationManager.setDriveScanNeverAsk(true);
        ConfigurationManager.loadConfig();
        assertFalse(ConfigurationManager.getGameScannable(wow));
        assertTrue(ConfigurationManager.getGameScannable(game("eso")));
        assertFalse(ConfigurationManager.getDriveScannable(drive));
        assertTrue(ConfigurationManager.getGameScanNeverAsk());
        assertTrue(ConfigurationManager.getDriveScanNeverAsk());
        // The clear calls are checked without a reload: they reset both scannable flags to true
        // and both never-ask flags to false at once.
        ConfigurationManager.clearGameScan();
        ConfigurationManager.clearDriveScan();
        assertTrue(ConfigurationManager.getGameScannable(wow));
        assertTrue(ConfigurationManager.getDriveScannable(drive));
        assertFalse(ConfigurationManager.getGameScanNeverAsk());
        assertFalse(ConfigurationManager.getDriveScanNeverAsk());
    }

    @Test
    void nextUniqueId() {
        GameConfig hst = game("hst");
        GameInstall gameInstall = new GameInstall();
        gameInstall.setGameConfig(hst);
        gameInstall.setAddOnPath(Paths.get("/games/hst"));
        gameInstall.setUniqueGameId(ConfigurationManager.getNextUniqueId(hst));
        // The first install of a game id gets the suffix -1. After one saved install and a reload,
        // the next id is hst-2.
        assertEquals("hst-1", gameInstall.getUniqueGameId());
        ConfigurationManager.saveGame(gameInstall);
        ConfigurationManager.loadConfig();
        assertEquals("hst-2", ConfigurationManager.getNextUniqueId(hst));
        // The path is compared as the string of Paths.get, which on the Linux build machine is the
        // same text that was set.
        assertTrue(ConfigurationManager.addOnPathExists(Paths.get("/games/hst").toString()));
        assertFalse(ConfigurationManager.hasIgnoredGameInstall(hst));
        // Ignoring one install is enough to make hasIgnoredGameInstall true for the whole game.
        ConfigurationManager.ignoreGameInstall(gameInstall);
        assertTrue(ConfigurationManager.hasIgnoredGameInstall(hst));
    }

    @Test
    void proxySettings() {
        assertEquals(ProxyType.DEFAULT, ConfigurationManager.getProxyConfig().getType());
        ProxyConfig proxyConfig = new ProxyConfig();
        proxyConfig.setType(ProxyType.CUSTOM);
        proxyConfig.setProxyHost("proxy.local");
        proxyConfig.setProxyPort(3128);
        ConfigurationManager.setProxyConfig(proxyConfig);
        ConfigurationManager.loadConfig();
        proxyConfig = ConfigurationManager.getProxyConfig();
        assertEquals(ProxyType.CUSTOM, proxyConfig.getType());
        assertEquals("proxy.local", proxyConfig.getProxyHost());
        assertEquals(3128, proxyConfig.getProxyPort());
    }

    @Test
    void position() throws Exception {
        // With no position saved yet, the default window is at 50,50 with a size of 1204 by 688.
        assertEquals(new Rectangle(50, 50, 1204, 688), ConfigurationManager.getPosition());
        // A Stage can only be built on the JavaFX thread, so the work runs there through runLater,
        // and get blocks until it is done and rethrows any failure wrapped in an
        // ExecutionException.
        FutureTask<Void> task = new FutureTask<>(() -> {
            Stage stage = new Stage();
            stage.setX(10);
            stage.setY(20);
            stage.setWidth(800);
            stage.setHeight(600);
            ConfigurationManager.setPosition(stage);
            return null;
        });
        Platform.runLater(task);
        task.get();
        ConfigurationManager.loadConfig();
        assertEquals(new Rectangle(10, 20, 800, 600), ConfigurationManager.getPosition());
    }
}
