/*
 * Finds installs by walking every approved drive with one NameFinder that matches the first
 * detector's exe name for the current OS. For each match, the add-on folder is the detector's
 * folder name under the exe's parent directory; it is created if missing, then the install is
 * registered with GameManager and saved. The add-on filter rejects plain files, names with a fixed
 * prefix and a small blacklist of metadata names. The parent of an add-on path is taken two levels
 * up.
 */
package com.zaltevia.minion.plugin;

import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameDetector;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.OSUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOWPlugin extends BasePlugin {

    private static final Logger logger = Logger.getLogger(WOWPlugin.class.getName());

    @Override
    public Path getParentPath(Path inPath) {
        // Two levels up, e.g. "/a/b/c" gives "/a".
        return inPath.getParent().getParent();
    }

    private static class WOWAddOnFilter implements DirectoryStream.Filter<Path> {

        private static final List<String> blackList = new ArrayList<>();

        static {
            blackList.add(".DS_Store");
            blackList.add("__MACOSX");
        }

        @Override
        public boolean accept(Path file) throws IOException {
            String fileName = file.getFileName().toString();
            // A directory is rejected if it has the excluded prefix or is in blackList; plain
            // files are always rejected.
            return Files.isDirectory(file)
                    && !fileName.startsWith("Blizzard_")
                    && !blackList.contains(fileName);
        }

    }

    @Override
    public void process(GameConfig gameConfig) {

        // Get the exe name
        String exeName =
                gameConfig.getGameDetectors().get(0).getGameExes().get(OSUtils.getOsShortName());
        // On Mac the game is an .app bundle
        if (OSUtils.isMac()) {
            // NameFinder matches directory names too, so the ".app" suffix lets the bundle
            // directory itself match.
            exeName += ".app";
        }
        NameFinder finder = new NameFinder(exeName);
        List<Path> roots = getApprovedDrives();

        for (Path root : roots) {
            try {
                // One finder is shared by all roots, so matches from every drive are gathered
                // before any is registered.
                Files.walkFileTree(root, EnumSet.of(FileVisitOption.FOLLOW_LINKS), ConfigurationManager.getGameScanDepth(), finder);
            } catch (IOException ex) {
                logger.severe(ex.toString());
            }
        }

        if (!finder.getGameInstalls().isEmpty()) { // Found game install(s)
            for (Path gamePath : finder.getGameInstalls()) {
                // Add the game to the db
                Path addOnPath = Paths.get(gamePath.getParent().toString(),
                                gameConfig.getGameDetectors().get(0).getGameAddOnFolder());
                File addOnFile = addOnPath.toFile();
                if(logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Create if missing: {0}", addOnFile.getAbsolutePath());
                if (!addOnFile.exists()) {
                    // Throwing here ends the loop; installs registered earlier in this loop stay
                    // added and saved.
                    if (!addOnFile.mkdirs()) {// Potential race condition if another process creates dir during race window
                        throw new IllegalStateException("Couldn't create dir/file: " + addOnFile);
                    }
                }
                GameInstall gameInstall = new GameInstall();
                // The stored path is the created folder, not the exe path as in HSTPlugin.
                gameInstall.setAddOnPath(Paths.get(addOnPath.toString()));
                gameInstall.setGameConfig(gameConfig);
                // Each match gets the next id for this GameConfig.
                gameInstall.setUniqueGameId(ConfigurationManager.getNextUniqueId(gameConfig));
                gameInstall.setDisplayName(
                        gameConfig.getGameDetectors().get(0).getGameDisplayName());
                GameManager.getInstance().addGameInstall(gameInstall);
                // Added in memory first, then persisted.
                ConfigurationManager.saveGame(gameInstall);
            }
        }
    }

    @Override
    public DirectoryStream.Filter<Path> getAddOnFilter() {
        // A new filter on each call; its blacklist is static and shared by all instances.
        return new WOWAddOnFilter();
    }

}
