/*
 * Scans for installs by walking every approved drive with one ESOFinder, which does the detection
 * and registration. Unlike the plugins built on NameFinder, nothing is collected here after the
 * walk. The add-on filter keeps only directories whose names are not in a small list of archive or
 * OS metadata names. The parent of an add-on path is its immediate parent.
 */
package com.zaltevia.minion.plugin;

import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.util.ConfigurationManager;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

public class ESOPlugin extends BasePlugin {

    private static final Logger logger = Logger.getLogger(ESOPlugin.class.getName());

    @Override
    public Path getParentPath(Path inPath) {
        return inPath.getParent();
    }

    private static class ESOAddOnFilter implements DirectoryStream.Filter<Path> {

        private static final List<String> blackList = new ArrayList<>();

        static {
            blackList.add(".DS_Store");
            blackList.add("__MACOSX");
        }

        @Override
        public boolean accept(Path file) throws IOException {
            String fileName = file.getFileName().toString();
            // Both must hold: plain files are always rejected, and so are directories named in
            // blackList.
            return Files.isDirectory(file) && !blackList.contains(fileName);
        }

    }

    @Override
    public void process(GameConfig gameConfig) {
        ESOFinder fv = new ESOFinder(gameConfig);
        List<Path> roots = getApprovedDrives();
        for (Path root : roots) {
            try {
                // Links are followed, and the walk stops descending at the configured scan depth.
                Files.walkFileTree(root, EnumSet.of(FileVisitOption.FOLLOW_LINKS), ConfigurationManager.getGameScanDepth(), fv);
            } catch (IOException ex) {
                // An IOException on one root is logged and the loop moves on to the next drive.
                logger.severe(ex.toString());
            }
        }
    }

    @Override
    public DirectoryStream.Filter<Path> getAddOnFilter() {
        // A new filter on each call; its blacklist is static and shared by all instances.
        return new ESOAddOnFilter();
    }

}
