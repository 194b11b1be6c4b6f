/*
 * Finds installs by walking every approved drive with one NameFinder, which matches entries
 * against the first detector's exe name for the current OS. After all walks it registers each
 * match as a GameInstall and saves it. The matched path itself becomes the add-on path.
 */
package com.zaltevia.minion.plugin;

import com.google.inject.Inject;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameDetector;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.OSUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

public class HSTPlugin extends BasePlugin {

  @Inject
  private static Logger logger;

  @Override
  public void process(GameConfig gameConfig) {

    // Get the exe name
    String exeName
            = gameConfig.getGameDetectors().get(0).getGameExes().get(OSUtils.getOsShortName());
    // On Mac the game is an .app bundle
    if (OSUtils.isMac()) {
      // NameFinder matches directory names too, so a name like "Game" becomes "Game.app" and the
      // bundle directory matches.
      exeName
              += ".app";
    }
    NameFinder finder = new NameFinder(exeName);
    List<Path> roots = getApprovedDrives();

    for (Path root : roots) {
      try {
        // The same finder is used for every root, so its list gathers matches from all drives
        // before anything is registered.
        Files.walkFileTree(root, EnumSet.of(FileVisitOption.FOLLOW_LINKS), ConfigurationManager.getGameScanDepth(), finder);
      } catch (IOException ex) {
        logger.severe(ex.toString());
      }
    }

    if (!finder.getGameInstalls().isEmpty()) {
      // Found game install(s)
      for (Path gamePath : finder.getGameInstalls()) {
        // Add the game to the db
        GameInstall gameInstall = new GameInstall();
        // The found exe or bundle path is stored as the add-on path as is, with no add-on folder
        // appended and no directory created.
        gameInstall.setAddOnPath(Paths.get(gamePath.toString()));
        gameInstall.setGameConfig(gameConfig);
        // Each match gets the next id for this GameConfig, so two matches get two distinct ids.
        gameInstall.setUniqueGameId(ConfigurationManager.getNextUniqueId(gameConfig));
        gameInstall.setDisplayName(
                gameConfig.getGameDetectors().get(
                        0).getGameDisplayName());
        GameManager.getInstance().addGameInstall(gameInstall);
        ConfigurationManager.saveGame(gameInstall);
      }
    }
  }

  @Override
  public DirectoryStream.Filter<Path> getAddOnFilter() {
    return null;
  }

  @Override
  public Path getParentPath(Path inPath) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
