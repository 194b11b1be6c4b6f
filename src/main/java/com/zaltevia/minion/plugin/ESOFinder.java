/*
 * A file-tree visitor that, on entering each directory, checks every game detector of one
 * GameConfig and registers an install when that detector's exe sits directly in the directory. The
 * add-on folder is always under the user home and is created when missing. The install is then
 * added to GameManager and saved through ConfigurationManager. Whether an add-on folder is already
 * known is decided by ConfigurationManager, not by state in the visitor, so one instance can be
 * reused across several walks. File visits and failed visits are ignored, so only directory
 * entries matter.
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
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESOFinder extends SimpleFileVisitor<Path> {

    private static final Logger logger = Logger.getLogger(ESOFinder.class.getName());
    /**
     * Supplies the detectors checked at each directory and is attached to every GameInstall
     * created here.
     */
    private GameConfig gameConfig;

    public ESOFinder(GameConfig gameConfig) {
        this.gameConfig = gameConfig;
    }

    /**
     * Registers a game install for every detector whose exe is in this
     * directory and whose add-on folder is not yet known.
     * @param dir
     * @param attrs
     * @return always CONTINUE
     * @throws java.io.IOException 
     */
    @Override
    public FileVisitResult preVisitDirectory(Path dir,
            BasicFileAttributes attrs) throws IOException {

        for (GameDetector detector : gameConfig.getGameDetectors()) {
            // Resolving against dir means only an exe directly inside the visited directory
            // counts; deeper copies are found when the walk reaches their own directory.
            Path exePath = dir.resolve(detector.getGameExes().get(OSUtils.getOsShortName()));
            // The add-on path depends only on the user home and the detector, not on where the exe
            // was found, so every install of one detector maps to the same folder.
            Path addOnPath = Paths.get(OSUtils.getUserHome(), "/", detector.getGameAddOnFolder());
            // The addOnPathExists check stops a detector whose add-on path ConfigurationManager
            // already knows from being registered again when the same exe turns up in another
            // directory.
            if (exePath.toFile().exists() && !ConfigurationManager.addOnPathExists(addOnPath.toString())) {
                // We found something.
                if(logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Found ESO exe: {0}", exePath.toString());
                File addOnFile = addOnPath.toFile();
                if(logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Create if missing: {0}", addOnFile.getAbsolutePath());
                if (!addOnFile.exists()) {
                    if (!addOnFile.mkdirs()) {// Potential race condition if another process creates dir during race window
                        // This runtime exception leaves preVisitDirectory and ends the walk;
                        // ESOPlugin.process catches only IOException, so it also leaves process.
                        throw new IllegalStateException("Couldn't create dir/file: " + addOnFile);
                    }
                }
                GameInstall gameInstall = new GameInstall();
                gameInstall.setAddOnPath(Paths.get(OSUtils.getUserHome(), "/", detector.getGameAddOnFolder()));
                gameInstall.setGameConfig(gameConfig);
                // Ids are drawn per GameConfig, so each registered install gets the next id for
                // this game.
                gameInstall.setUniqueGameId(ConfigurationManager.getNextUniqueId(gameConfig));
                gameInstall.setDisplayName(detector.getGameDisplayName());
                GameManager.getInstance().addGameInstall(gameInstall);
                // The install is added to the in-memory manager first and then persisted.
                ConfigurationManager.saveGame(gameInstall);
            }
        }
        // Always CONTINUE, so no subtree is skipped and the walk reaches every directory within
        // the depth limit.
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file,
            BasicFileAttributes attr) throws IOException {
        // Do nothing
        return FileVisitResult.CONTINUE;
    }

    /**
     * A failed entry, such as an unreadable directory, is passed over so the scan of the rest of
     * the drive goes on.
     */
    @Override
    public FileVisitResult visitFileFailed(Path file,
            IOException exc) throws IOException {
        // Do nothing
        return FileVisitResult.CONTINUE;
    }
}
