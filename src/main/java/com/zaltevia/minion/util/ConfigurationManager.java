/*
 * Keeps the application's settings in one XML file under the user's home directory, held in a
 * single static XMLConfiguration that every method reads and writes through XPath keys. loadConfig
 * must run first: it switches the expression engine to XPath, creates the file from a bundled
 * template on first run or otherwise copies the template's build and version into the user's file,
 * then loads and saves it. Per-game data sits under /games/game elements keyed by unique-game-id,
 * with installed, ignored and auto-updated add-ons as child elements. Apart from loadConfig,
 * methods that change the XML are synchronized on the class and save the whole file straight after
 * the change, logging rather than throwing when the save fails. Add-on paths are stored as plain
 * text below config-version 2 and as Base64 of their UTF-8 bytes from version 2 on, and each
 * method that reads or writes a path applies that same rule.
 */
package com.zaltevia.minion.util;

import com.zaltevia.minion.MinionConstants;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnDetails;
import com.zaltevia.minion.model.AutoUpdate;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameHeader;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.ProxyConfig;
import com.zaltevia.minion.model.ProxyType;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.HierarchicalConfiguration.Node;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;

/**
 * Only static members; all state lives in xmlConfig, so there is no instance to create or pass
 * around.
 */
public class ConfigurationManager {

    private static final Logger logger = Logger.getLogger(ConfigurationManager.class.getName());

    /**
     * Null until loadConfig assigns it, so any method that reads it earlier throws
     * NullPointerException; each call to loadConfig replaces it with a new object.
     */
    private static XMLConfiguration xmlConfig;

    /**
     * Get the login-id from the config file.
     * @return The login-id.
     */
    public static String getLoginId() {
        // Keys are relative to the root element because of the XPath engine set in loadConfig; the
        // result is null when the element is absent.
        return xmlConfig.getString("user/login-id");
    }

    /**
     * Return the version of the config file from the xml.
     * If the config file doesn't have a config-version absolute path specified, return 1
     * @return The config version.
     */
    public static int getConfigVersion() {
        return xmlConfig.getInt("config-version", 1);
    }

    /**
     * Return the global configuration url.
     * @return Global config url.
     */
    public static String getGlobalVersion() {
        // A system property of the same name wins over the file. A missing value or "live"
        // selects the base URL, and a full URL is used as it is. Any other value is inserted
        // before ".json", so "beta" gives ".../globalconfigbeta.json".
        String gv = System.getProperty("client/global-version", xmlConfig.getString("client/global-version"));
        if (gv == null) {
            gv = "https://api.mmoui.com/globalconfig.json";
        } else if (gv.equalsIgnoreCase("live")) {
            gv = "https://api.mmoui.com/globalconfig.json";
        } else if (gv.contains("://")) {
            return gv;
        } else {
            gv = "https://api.mmoui.com/globalconfig" + gv + ".json";
        }
        return gv;
    }

    /**
     * Read the concurrent-updates property.
     * @return The number of concurrent updates to apply.
     */
    public static int getConcurrentUpdates() {
        // Unlike getConfigVersion there is no default here, so a missing element throws
        // NoSuchElementException instead of returning a number.
        return xmlConfig.getInt("client/concurrent-updates");
    }

    /**
     * Read the game-scan-depth property.
     * @return Number of levels to scan for game directories.
     */
    public static int getGameScanDepth() {
        // No default either: a missing element throws NoSuchElementException.
        return xmlConfig.getInt("client/game-scan-depth");
    }

    /**
     * Return the build number.
     * @return Build number.
     */
    public static String getBuild(){
        return xmlConfig.getString("build");
    }

    /**
     * Save a game and it's addon path into the config file.
     */
    public static synchronized void saveGame(GameInstall game) {
        // With no space in the key, the longest existing prefix, /games, is kept and a new game
        // element with this attribute is created under it. The following calls select that element
        // with [last()] and attach the other attributes, so they must run in this order with no
        // other add to games in between; synchronized keeps the other writers in this class out.
        xmlConfig.addProperty("/games/game@unique-game-id", game.getUniqueGameId());
        xmlConfig.addProperty("/games/game[last()] @game-id", game.getGameConfig().getGameHeader().getGameId());
        String aops = null;
        // The version chosen here must match the one used by loadGames, getGames,
        // updateCurrentAddOnPath and addOnPathExists, or stored paths will not decode or match.
        if (getConfigVersion() < 2) {
            // Older config versions store the addon path as plain text.
            aops = game.getAddOnPath().toString();
        } else {
            byte[] aop = StringUtils.getBytesUtf8(game.getAddOnPath().toString());
            aops = Base64.encodeBase64String(aop);
        }
        xmlConfig.addProperty("/games/game[last()] @addon-path", aops);
        // A new install starts with auto-update off; getAutoUpdate depends on this attribute being
        // present.
        xmlConfig.addProperty("/games/game[last()] @auto-update", "false");
        xmlConfig.addProperty("/games/game[last()] @display-name", game.getDisplayName());

        try {
            // A failed save is only logged; the change stays in memory and is written by the next
            // successful save.
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Save an ignored addon into the config file.
     */
    public static synchronized void saveIgnoredAddOn(GameInstall gameInstall, AddOn addOn) {
        // The ignored element is created the first time it is needed. The selected game must match
        // exactly one element, otherwise the add throws IllegalArgumentException. Each call
        // appends a new entry, even when the uid is already listed.
        xmlConfig.addProperty("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/ignored/addon@uid", addOn.getUid());
        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Load ignored addons.
     */
    public static void loadIgnoredAddOns(GameInstall gameInstall) {
        // Only the uid of each entry is read and resolved through the install's game config, so
        // that config must be set on the install before this runs.
        List<HierarchicalConfiguration> ignoredAddOns = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/ignored/addon");

        for (HierarchicalConfiguration c : ignoredAddOns) {
            Node node = c.getRoot();
            List<ConfigurationNode> attribs = node.getAttributes("uid");
            // Each entry must carry a uid attribute; get(0) throws IndexOutOfBoundsException on an
            // entry without one.
            gameInstall.ignoreAddOn(gameInstall.getGameConfig().getAddOn((String) attribs.get(0).getValue()));
        }
    }

    /**
     * Remove an ignored addon from the ignored addon list.
     */
    public static synchronized void removeIgnoredAddOn(GameInstall gameInstall, AddOn addOn) {
        // The sub-configurations share their nodes with xmlConfig, so detaching a node from its
        // parent removes it from what save writes. Every duplicate entry for the uid is removed.
        // The file is saved even when nothing matched.
        List<HierarchicalConfiguration> addons = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/ignored/addon[@uid='" + addOn.getUid() + "']");

        for (HierarchicalConfiguration c : addons) {
            Node node = c.getRoot();
            node.getParent().remove(node);
        }

        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Load games from the config file.
     */
    public static void loadGames(GameHeader gameHeader) {
        // Loads every stored install of one game type and registers it with GameManager; the game
        // configs must already be in GameManager's map, because each install looks its config up
        // there by game-id.
        List<HierarchicalConfiguration> games = xmlConfig.configurationsAt("/games/game[@game-id='" + gameHeader.getGameId() + "']");

        for (HierarchicalConfiguration c : games) {
            Node node = c.getRoot();

            // See if this is an ignored game install and skip if found
            List<ConfigurationNode> attribs = node.getAttributes("ignore");
            // Only the exact, case-sensitive value "true" skips an install; a missing or different
            // value loads it.
            if (attribs == null || attribs.isEmpty() || !attribs.get(0).getValue().equals("true")) {
                GameInstall gameInstall = new GameInstall();

                attribs = node.getAttributes("unique-game-id");
                gameInstall.setUniqueGameId((String) attribs.get(0).getValue());

                attribs = node.getAttributes("addon-path");
                String aops = null;
                if (getConfigVersion() < 2) {
                    aops = (String) attribs.get(0).getValue();
                } else {
                    byte[] aop = Base64.decodeBase64((String) attribs.get(0).getValue());
                    aops = StringUtils.newStringUtf8(aop);
                }
                gameInstall.setAddOnPath(Paths.get(aops));

                attribs = node.getAttributes("game-id");
                gameInstall.setGameConfig(GameManager.getInstance().getGameConfigs().get((String) attribs.get(0).getValue()));
                // Read as a relative attribute key on the game's sub-configuration; null when the
                // attribute is absent.
                gameInstall.setDisplayName(c.getString("@display-name"));

                GameManager.getInstance().addGameInstall(gameInstall);
            }
        }
    }

    /**
     * Builds installs the same way loadGames does but returns them without registering them. It
     * includes installs marked as ignored and does not set the display name.
     */
    public static List<GameInstall> getGames(GameHeader gameHeader) {
        List<GameInstall> gameList = new ArrayList<>();
        List<HierarchicalConfiguration> games = xmlConfig.configurationsAt("/games/game[@game-id='" + gameHeader.getGameId() + "']");

        for (HierarchicalConfiguration c : games) {
            Node node = c.getRoot();

            GameInstall gameInstall = new GameInstall();
            List<ConfigurationNode> attribs = node.getAttributes("unique-game-id");
            gameInstall.setUniqueGameId((String) attribs.get(0).getValue());
            attribs = node.getAttributes("addon-path");
            String aops = null;
            if (getConfigVersion() < 2) {
                aops = (String) attribs.get(0).getValue();
            } else {
                byte[] aop = Base64.decodeBase64((String) attribs.get(0).getValue());
                aops = StringUtils.newStringUtf8(aop);
            }
            gameInstall.setAddOnPath(Paths.get(aops));

            attribs = node.getAttributes("game-id");
            gameList.add(gameInstall);
            gameInstall.setGameConfig(GameManager.getInstance().getGameConfigs().get((String) attribs.get(0).getValue()));
        }

        return gameList;
    }

    /**
     * Save addon and the unique game id config to the config file.
     */
    public static synchronized void saveAddOn(GameInstall gameInstall, AddOnDetails addOnDetails) {
        // Determine if there's already a config entry for this addon
        String addOnKey = "/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/addons/addon[@uid='" + addOnDetails.getUid() + "']";
        // The result decides the action. With no entry, a new addon element is added and its md5
        // and ui-version are attached through [last()]. With exactly one, both attributes are
        // overwritten in place, and both must already exist, or get(0) throws. With two or more,
        // nothing changes and a FINE message is logged. The file is saved in all three cases.
        List<HierarchicalConfiguration> addons = xmlConfig.configurationsAt(addOnKey);

        if (addons.isEmpty()) {
            xmlConfig.addProperty("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/addons/addon@uid", addOnDetails.getUid());
            xmlConfig.addProperty("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/addons/addon[last()] @md5", addOnDetails.getUiMD5());
            xmlConfig.addProperty("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/addons/addon[last()] @ui-version", addOnDetails.getUiVersion());
        } else if (addons.size() == 1) {
            Node node = addons.get(0).getRoot();
            List<ConfigurationNode> cn = node.getAttributes("md5");
            // Setting a value on the shared node changes xmlConfig itself, so the following save
            // writes it.
            cn.get(0).setValue(addOnDetails.getUiMD5());
            cn = node.getAttributes("ui-version");
            cn.get(0).setValue(addOnDetails.getUiVersion());
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Expecting 1 or 0 matching addOns, found " + addons.size());
            }
        }
        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Load addons from the config file.
     */
    public static void loadAddOns(GameInstall gameInstall) {
        // Links each known add-on both ways, install to add-on and add-on to install, then
        // reindexes it. An entry whose uid the game config no longer knows is skipped without
        // notice.
        List<HierarchicalConfiguration> addOnConfigs = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/addons/addon");

        for (HierarchicalConfiguration c : addOnConfigs) {
            Node node = c.getRoot();
            List<ConfigurationNode> attribs = node.getAttributes("uid");
            AddOn addOn = gameInstall.getGameConfig().getAddOn((String) attribs.get(0).getValue());
            if (addOn != null) {
                gameInstall.addInstalledAddOn(addOn);
                addOn.addInstalledInGame(gameInstall);
                IndexManager.getInstance().reIndex(addOn);
            }
        }
    }

    /**
     * Get the addon md5 from the config file.
     */
    public static String getAddOnMD5(GameInstall gameInstall, AddOn addOn) {
        // Null when no entry matches; when several match, the last one's md5 wins. A matching
        // entry without an md5 attribute throws IndexOutOfBoundsException.
        String md5 = null;
        List<HierarchicalConfiguration> addons = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/addons/addon[@uid='" + addOn.getUid() + "']");

        for (HierarchicalConfiguration c : addons) {
            Node node = c.getRoot();
            List<ConfigurationNode> attribs = node.getAttributes("md5");
            md5 = (String) attribs.get(0).getValue();
        }

        return md5;
    }

    /**
     * Get the addon version data from the config file.
     */
    public static String getAddOnVersion(GameInstall gameInstall, AddOn addOn) {
        // Same lookup as getAddOnMD5 but for ui-version: null when nothing matches, and the last
        // match wins.
        String version = null;
        List<HierarchicalConfiguration> addons = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/addons/addon[@uid='" + addOn.getUid() + "']");

        for (HierarchicalConfiguration c : addons) {
            Node node = c.getRoot();
            List<ConfigurationNode> attribs = node.getAttributes("ui-version");
            version = (String) attribs.get(0).getValue();
        }

        return version;
    }

    /**
     * Remove an addon from the config file.
     */
    public static synchronized void deleteAddOn(GameInstall gameInstall, AddOn addOn) {
        // Removes every entry with this uid from the install's addons element; ignored and
        // auto-updated entries for the same uid are kept.
        List<HierarchicalConfiguration> addons = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/addons/addon[@uid='" + addOn.getUid() + "']");

        for (HierarchicalConfiguration c : addons) {
            Node node = c.getRoot();
            node.getParent().remove(node);
        }

        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the live shared object; changes made through it are written only when a method here
     * next saves.
     */
    public static XMLConfiguration getXmlConfig() {
        return xmlConfig;
    }

    /**
     * Write the new addon path to the config file.
     */
    public static synchronized void updateCurrentAddOnPath(String path, String uniqueGameId){
        // Example at config-version 2 or later: the path "/a" is stored as "L2E=", its Base64
        // form; below version 2 it is stored as "/a".
        String aops = null;
        if (getConfigVersion() < 2) {
            aops = path;
        } else {
            byte[] aop = StringUtils.getBytesUtf8(path);
            aops = Base64.encodeBase64String(aop);
        }
        // setProperty replaces the attribute's value on the selected game element.
        xmlConfig.setProperty("/games/game[@unique-game-id='" + uniqueGameId + "']/@addon-path", aops);

        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static synchronized void setLastAutoUpdateDate(String lastDate, GameInstall gameInstall) {
        // The date is stored as the caller's string, with no parsing or format check.
        xmlConfig.setProperty("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/@last-auto-update", lastDate);
        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Null when the install has no element or no last-auto-update attribute; if several elements
     * match, the last one read wins.
     */
    public static String getLastAutoUpdateDate(GameInstall gameInstall) {
        String lastUpdate = null;
        List<HierarchicalConfiguration> addons = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']");

        for (HierarchicalConfiguration c : addons) {
            Node node = c.getRoot();
            List<ConfigurationNode> attribs = node.getAttributes("last-auto-update");
            if (attribs.size() > 0) {
                lastUpdate = (String) attribs.get(0).getValue();
            }
        }

        return lastUpdate;
    }

    public static synchronized void ignoreGameInstall(GameInstall gameInstall) {
        // loadGames and hasIgnoredGameInstall both test for this exact "true" value.
        xmlConfig.setProperty("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/@ignore", "true");
        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * False when the install has no element or no ignore attribute; parseBoolean turns any value
     * other than "true", ignoring case, into false.
     */
    public static boolean getIgnoreGameInstall(GameInstall gameInstall) {
        boolean ignored = false;
        List<HierarchicalConfiguration> addons = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']");

        for (HierarchicalConfiguration c : addons) {
            Node node = c.getRoot();
            List<ConfigurationNode> attribs = node.getAttributes("ignore");
            if (attribs != null && !attribs.isEmpty()) {
                ignored = Boolean.parseBoolean((String) attribs.get(0).getValue());
            }
        }

        return ignored;
    }

    /**
     * Save the AutoUpdate flag in the config file.
     */
    public static synchronized void setAutoUpdate(GameInstall gameInstall, boolean autoUpdate) {
        // Stored as the text "true" or "false".
        xmlConfig.setProperty("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/@auto-update", Boolean.toString(autoUpdate));
        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Get the AutoUpdate flag from the config file.
     */
    public static boolean getAutoUpdate(GameInstall gameInstall) {
        // False when no game element matches. A matching element must carry auto-update, which
        // saveGame writes, or get(0) throws IndexOutOfBoundsException.
        boolean autoUpdate = false;
        List<HierarchicalConfiguration> addons = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']");

        for (HierarchicalConfiguration c : addons) {
            Node node = c.getRoot();
            List<ConfigurationNode> attribs = node.getAttributes("auto-update");
            autoUpdate = Boolean.parseBoolean((String) attribs.get(0).getValue());
        }

        return autoUpdate;
    }

    /**
     * Returns a new observable list each call, in file order; changes to it are not written back
     * to the file.
     */
    public static ObservableList<AutoUpdate> getAutoUpdateList(GameInstall gameInstall) {
        List<AutoUpdate> aul = new ArrayList<>();

        List<HierarchicalConfiguration> auConfigs = xmlConfig.configurationsAt("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/auto-updated/addon");

        for (HierarchicalConfiguration c : auConfigs) {
            Node node = c.getRoot();

            // Get full title
            List<ConfigurationNode> attribs = node.getAttributes("title");
            // Each entry needs title, version and date attributes, which saveAutoUpdatedAddOn
            // writes, or get(0) throws.
            String title = (String) attribs.get(0).getValue();

            // Get version
            attribs = node.getAttributes("version");
            String version = (String) attribs.get(0).getValue();

            // Get date
            attribs = node.getAttributes("date");
            String date = (String) attribs.get(0).getValue();

            // Add to list
            AutoUpdate au = new AutoUpdate(title, version, date);
            aul.add(au);
        }

        ObservableList<AutoUpdate> auol = FXCollections.observableArrayList(aul);

        return auol;
    }

    /**
     * Save list of updated addons.
     */
    public static synchronized void saveAutoUpdatedAddOn(String uniqueGameId, AddOn addOn, String date, String version) {
        // Each call appends a new record under auto-updated, so the history grows and is never
        // merged; the [last()] selectors attach date and version to the record just created.
        xmlConfig.addProperty("/games/game[@unique-game-id='" + uniqueGameId + "']/auto-updated/addon@title", addOn.getUiName());
        xmlConfig.addProperty("/games/game[@unique-game-id='" + uniqueGameId + "']/auto-updated/addon[last()] @date", date);
        xmlConfig.addProperty("/games/game[@unique-game-id='" + uniqueGameId + "']/auto-updated/addon[last()] @version", version);
        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Load configuration file into memory from the disk.
     */
    public static void loadConfig() throws IllegalStateException {
        // The default engine is static, so it must be set before any XMLConfiguration is created
        // here. It applies to templateConfig as well, and every key in this class is written as
        // XPath.
        XMLConfiguration.setDefaultExpressionEngine(new XPathExpressionEngine());
        // The file lives at .minion/minion.xml under the user's home directory; the
        // skip-network-check marker sits in the same directory.
        File configFile = Paths.get(OSUtils.USER_HOME, ".minion", "minion.xml").toFile();
        File parent = configFile.getParentFile();
        String build = null;
        String version = null;

        // Determine if the .minion directory exists and create it if it doesn't.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Couldn't create dir/file: " + parent);
        }

        // Determine if minion.xml exists, and write one out if it doesn't.
        if (!configFile.exists()) {
            // On first run the template is copied line by line, each line ended with "\n". A
            // failed copy is only logged, and loading continues with whatever was written.
            MinionController.setNewInstall(true);
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("Configuration file does not exist.  Creating ...");
            }

            BufferedReader r = null;
            FileWriter fw = null;
            try {
                r = new BufferedReader(new InputStreamReader(ConfigurationManager.class.getResourceAsStream("/minion.xml"), "UTF8"));
                configFile.createNewFile();
                fw = new FileWriter(configFile);
                String line;
                while ((line = r.readLine()) != null) {
                    fw.write(line);
                    fw.write("\n");
                }

            } catch (IOException e) {
                logger.severe(e.toString());
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException ex) {
                        logger.severe(ex.toString());
                    }
                }
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException ex) {
                        logger.severe(ex.toString());
                    }
                }
            }
        } else {
            // If minion.xml already exists, read the bundled template to get the build and version
            MinionController.setShowLicense(false);
            InputStream is = null;
            XMLConfiguration templateConfig = null;
            try {
                templateConfig = new XMLConfiguration();
                is = ConfigurationManager.class.getResourceAsStream("/minion.xml");
                templateConfig.load(is, "UTF8");
                build = templateConfig.getString("build");
                version = templateConfig.getString("version");
            } catch (ConfigurationException ex) {
                logger.severe(ex.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        logger.severe(ex.toString());
                    }
                }
            }
        }

        // Load minion.xml
        try {
            // The object is assigned before load, so if load fails, xmlConfig is left empty rather
            // than null, and getters return their defaults or null.
            xmlConfig = new XMLConfiguration();
            // Without these two settings a value containing a comma, such as the path "a,b", would
            // be split into two values.
            xmlConfig.setDelimiterParsingDisabled(true);
            xmlConfig.setAttributeSplittingDisabled(true);
            xmlConfig.setFile(configFile);
            xmlConfig.load();
            // Overrides only when both values came from the template, so nothing is overridden on
            // first run or when reading the template fails.
            if (build != null && version != null) {
                xmlConfig.setProperty("build", build);
                xmlConfig.setProperty("version", version);
            }
            String userUuid = (String)xmlConfig.getProperty("user/ga-user-id");
            // The random id is created once and kept in the file, so later loads return the same
            // value.
            if (userUuid == null) {
                userUuid = UUID.randomUUID().toString();
                xmlConfig.addProperty("user/ga-user-id", userUuid);
            }
            // Saved every time, so template values and a newly created id reach the disk.
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            logger.severe(ex.toString());
        }
    }

    /**
     * Saves the whole file. As in the setters above, a failed save is only logged.
     */
    private static void save() {
        try {
            xmlConfig.save();
        } catch (ConfigurationException ex) {
            Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sets the key, adding it when absent, and saves. Callers are synchronized.
     */
    private static void set(String key, Object value) {
        // When no element matches, setProperty adds one, so setters also work on a file that lacks
        // the key.
        xmlConfig.setProperty(key, value);
        save();
    }

    /**
     * Removes the key and everything below it, and saves. Callers are synchronized.
     */
    private static void clear(String key) {
        // clearTree removes the element itself, not just its value, so the matching getter returns
        // null afterward.
        xmlConfig.clearTree(key);
        save();
    }

    public static synchronized void setLoginId(String loginId) {
        set("user/login-id", loginId);
    }

    /**
     * Null when absent, for example after clearAccessToken.
     */
    public static String getAccessToken() {
        return xmlConfig.getString("user/access-token");
    }

    public static synchronized void setAccessToken(String accessToken) {
        set("user/access-token", accessToken);
    }

    public static synchronized void clearAccessToken() {
        clear("user/access-token");
    }

    public static String getRefreshToken() {
        return xmlConfig.getString("user/refresh-token");
    }

    public static synchronized void setRefreshToken(String refreshToken) {
        set("user/refresh-token", refreshToken);
    }

    public static synchronized void clearRefreshToken() {
        clear("user/refresh-token");
    }

    /**
     * Non-null after a successful loadConfig, which creates the value when it is missing.
     */
    public static String getGAUserId() {
        return xmlConfig.getString("user/ga-user-id");
    }

    public static String getClientBuild() {
        return getBuild();
    }

    /**
     * On each start with an existing file, loadConfig overwrites this value with the template's
     * build.
     */
    public static synchronized void setClientBuild(String build) {
        set("build", build);
    }

    /**
     * Null when the element is absent; loadConfig does not touch this key.
     */
    public static String getLibsBuild() {
        return xmlConfig.getString("libs-build");
    }

    public static synchronized void setLibsBuild(String build) {
        set("libs-build", build);
    }

    /**
     * Like build, refreshed from the template by loadConfig when the file already exists.
     */
    public static String getVersion() {
        return xmlConfig.getString("version");
    }

    public static synchronized void setGameScanDepth(int depth) {
        set("client/game-scan-depth", depth);
    }

    public static synchronized void setConcurrentUpdates(int updates) {
        set("client/concurrent-updates", updates);
    }

    /**
     * False when the element is absent.
     */
    public static boolean isAutoStart() {
        return xmlConfig.getBoolean("client/auto-start", false);
    }

    public static synchronized void setAutoStart(boolean autoStart) {
        set("client/auto-start", autoStart);
    }

    /**
     * The stored window bounds, or a 1204 x 688 window at 50, 50 when none are stored.
     */
    public static Rectangle getPosition() {
        // Each value falls back on its own, so a file that stores only x keeps that x and uses the
        // defaults for y, width and height.
        return new Rectangle(xmlConfig.getInt("client/position/x", 50), xmlConfig.getInt("client/position/y", 50),
                xmlConfig.getInt("client/position/width", 1204), xmlConfig.getInt("client/position/height", 688));
    }

    /**
     * The casts cut doubles toward zero, so an x of 100.7 is stored as 100. The first three values
     * are set without saving, and the final set saves all four at once.
     */
    public static synchronized void setPosition(Stage stage) {
        xmlConfig.setProperty("client/position/x", (int) stage.getX());
        xmlConfig.setProperty("client/position/y", (int) stage.getY());
        xmlConfig.setProperty("client/position/width", (int) stage.getWidth());
        set("client/position/height", (int) stage.getHeight());
    }

    /**
     * The network check is skipped while the file .minion/skip-network-check exists.
     */
    private static File getSkipNetworkCheckFile() {
        return Paths.get(OSUtils.USER_HOME, ".minion", "skip-network-check").toFile();
    }

    /**
     * Only the marker file's presence counts; its contents are not read.
     */
    public static boolean skipNetworkCheck() {
        return getSkipNetworkCheckFile().exists();
    }

    /**
     * createNewFile just returns false when the marker already exists, and its directory is the
     * one loadConfig creates.
     */
    public static void addSkipNetworkCheck() {
        try {
            getSkipNetworkCheckFile().createNewFile();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The result of delete is not checked, so a missing marker is not an error.
     */
    public static void removeSkipNetworkCheck() {
        getSkipNetworkCheckFile().delete();
    }

    public static ProxyConfig getProxyConfig() {
        ProxyConfig proxyConfig = new ProxyConfig();
        // The stored name is resolved with valueOf, so an unknown name throws
        // IllegalArgumentException; a missing type gives DEFAULT.
        proxyConfig.setType(ProxyType.valueOf(xmlConfig.getString("client/proxy/type", ProxyType.DEFAULT.name())));
        proxyConfig.setProxyHost(xmlConfig.getString("client/proxy/host"));
        // Port 0 and a null host stand for values that are not stored.
        proxyConfig.setProxyPort(xmlConfig.getInt("client/proxy/port", 0));
        return proxyConfig;
    }

    public static synchronized void setProxyConfig(ProxyConfig proxyConfig) {
        // Type and host are set without saving; the final set saves all three values together.
        xmlConfig.setProperty("client/proxy/type", proxyConfig.getType().name());
        xmlConfig.setProperty("client/proxy/host", proxyConfig.getProxyHost());
        set("client/proxy/port", proxyConfig.getProxyPort());
    }

    public static String getLastDataRefresh() {
        return xmlConfig.getString("client/last-data-refresh");
    }

    public static synchronized void setLastDataRefresh(String lastRefresh) {
        set("client/last-data-refresh", lastRefresh);
    }

    /**
     * The add-on feed refresh interval in milliseconds; the file holds minutes.
     */
    public static long getRefreshInterval() {
        // The stored value and the default are both in minutes; 15, for example, becomes 15 *
        // 60000 = 900000 ms.
        return xmlConfig.getLong("client/refresh-interval", MinionConstants.DEFAULT_FEED_UPDATE_INTERVAL) * 60000;
    }

    /**
     * The cloud sync interval in milliseconds; the file holds minutes.
     */
    public static long getSyncInterval() {
        // Same conversion as getRefreshInterval: minutes times 60000.
        return xmlConfig.getLong("client/sync-interval", MinionConstants.DEFAULT_PREMIUM_SYNC_INTERVAL) * 60000;
    }

    public static String getLastSync(GameInstall gameInstall) {
        // An attribute of the install's game element; null when it has never been set.
        return xmlConfig.getString("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/@last-sync");
    }

    public static synchronized void setLastSync(String lastSync, GameInstall gameInstall) {
        set("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/@last-sync", lastSync);
    }

    /**
     * False when the element is absent; clearGameScan brings it back to that state.
     */
    public static boolean getGameScanNeverAsk() {
        return xmlConfig.getBoolean("game-scan/never-ask", false);
    }

    public static synchronized void setGameScanNeverAsk(boolean neverAsk) {
        set("game-scan/never-ask", neverAsk);
    }

    /**
     * False when absent; clearDriveScan resets it.
     */
    public static boolean getDriveScanNeverAsk() {
        return xmlConfig.getBoolean("drive-scan/never-ask", false);
    }

    public static synchronized void setDriveScanNeverAsk(boolean neverAsk) {
        set("drive-scan/never-ask", neverAsk);
    }

    /**
     * Games are scannable unless the file says otherwise.
     */
    public static boolean getGameScannable(GameConfig gameConfig) {
        // The flag is looked up by game-id under game-scan; true when no element matches.
        return xmlConfig.getBoolean("game-scan/game[@game-id='" + gameConfig.getGameHeader().getGameId() + "']/@scannable", true);
    }

    public static synchronized void setGameScannable(GameConfig gameConfig, boolean scannable) {
        setScannable("game-scan/game", "game-id", gameConfig.getGameHeader().getGameId(), scannable);
    }

    /**
     * Drives are scannable unless the file says otherwise.
     */
    public static boolean getDriveScannable(Path drive) {
        // The path is matched by its toString form, the same form setDriveScannable stores.
        return xmlConfig.getBoolean("drive-scan/drive[@path='" + drive + "']/@scannable", true);
    }

    public static synchronized void setDriveScannable(Path drive, boolean scannable) {
        setScannable("drive-scan/drive", "path", drive.toString(), scannable);
    }

    /**
     * Replaces the element whose idAttr is id with a new one holding the flag.
     */
    private static void setScannable(String key, String idAttr, String id, boolean scannable) {
        // For key "game-scan/game" and id "x", this removes any game-scan/game element with
        // game-id "x", adds a new game element with game-id "x" at the end, then sets scannable on
        // the last game. The add appends, which lets [last()] select the new element, so one
        // element per id remains.
        xmlConfig.clearTree(key + "[@" + idAttr + "='" + id + "']");
        xmlConfig.addProperty(key + "@" + idAttr, id);
        set(key + "[last()]/@scannable", scannable);
    }

    public static synchronized void clearGameScan() {
        // Removes the never-ask flag and all per-game flags, so the getters return their defaults
        // again.
        clear("game-scan");
    }

    public static synchronized void clearDriveScan() {
        clear("drive-scan");
    }

    /**
     * Forgets the installed add-ons of every game, so they are detected again.
     */
    public static synchronized void clearAddons() {
        // Applies to every game element; the ignored and auto-updated lists are kept.
        clear("/games/game/addons");
    }

    public static synchronized void deleteAddOns(GameInstall gameInstall) {
        // Removes only this install's addons element; the install's other attributes and lists
        // stay.
        clear("/games/game[@unique-game-id='" + gameInstall.getUniqueGameId() + "']/addons");
    }

    public static boolean hasIgnoredGameInstall(GameConfig gameConfig) {
        // Both predicates must hold on the same element: the game type matches and ignore is
        // exactly "true".
        return !xmlConfig.configurationsAt("/games/game[@game-id='" + gameConfig.getGameHeader().getGameId() + "'][@ignore='true']").isEmpty();
    }

    /**
     * The first of "gameId-1" to "gameId-MAX_GAME_INSTALLS_PER_GAME_CONFIG" that no game holds yet.
     */
    public static String getNextUniqueId(GameConfig gameConfig) {
        // Collects ids across all stored games, whatever their type. Example: for game id "abc",
        // with "abc-1" and "abc-3" stored, "abc-1" is taken and "abc-2" is returned.
        List<Object> ids = xmlConfig.getList("/games/game/@unique-game-id");
        for (int i = 1; i <= MinionConstants.MAX_GAME_INSTALLS_PER_GAME_CONFIG; i++) {
            String id = gameConfig.getGameHeader().getGameId() + "-" + i;
            if (!ids.contains(id)) {
                return id;
            }
        }
        // Reached only when every number up to the maximum is already taken.
        throw new IllegalStateException("No unique game id left for " + gameConfig.getGameHeader().getGameId());
    }

    /**
     * Whether a game is saved with this add-on path, stored by the same rule as saveGame.
     */
    public static boolean addOnPathExists(String path) {
        // The path is encoded first and compared as an exact string, so "/a" at version 2 or later
        // is matched as "L2E=", and a path that differs only by separator or trailing slash is not
        // found.
        String aops = getConfigVersion() < 2 ? path : Base64.encodeBase64String(StringUtils.getBytesUtf8(path));
        return !xmlConfig.configurationsAt("/games/game[@addon-path='" + aops + "']").isEmpty();
    }

    /**
     * The add-on's folders, relative to the install's add-on path.
     */
    public static List<String> getAddOnDirs(GameInstall gameInstall, AddOn addOn) {
        // Does not read the configuration; the list comes from the add-on itself.
        return addOn.getUiDirs();
    }
}
