package com.zaltevia.minion.plugin;

import com.zaltevia.minion.model.GameConfig;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.List;

/**
 * Contract for a per-game scanner that finds installs and describes their add-on folders.
 */
public interface MinionPlugin {

    /**
     * Scan for installs of the given game.
     * @param gameConfig
     */
    public void process(GameConfig gameConfig);

    /**
     * @return the filter for add-on directories
     */
    public DirectoryStream.Filter<Path> getAddOnFilter();

    /**
     * @return the drives that may be scanned
     */
    public List<Path> getApprovedDrives();

    /**
     * Returns the directory above inPath that the plugin treats as the parent. The number of
     * levels up differs by plugin.
     */
    public Path getParentPath(Path inPath);

}
