/*
 * Saves and restores one game install's files and add-on list, as a JavaFX pane that is loaded
 * from FXML with itself as both root and controller. Backup and sync each first write the
 * installed add-on uids to a comma-separated text file under the user's ".minion" folder. They
 * then walk the directory two levels above the add-on path and zip every file whose full path
 * matches a configured pattern. Restore deletes the files matching the backup patterns, unpacks
 * the chosen zip into that directory, then removes every installed add-on and queues installs for
 * the uids saved with that backup. The auto-sync checkbox starts or stops a Timer that repeats
 * sync off the FX thread.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.BackupListCell;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.plugin.MinionPlugin;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.DownloadManager;
import com.zaltevia.minion.util.OSUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import jregex.Matcher;
import jregex.Pattern;
import jregex.util.io.PathPattern;

public class CloudPremiumPane extends StackPane {

    private static final Logger logger = Logger.getLogger(CloudPremiumPane.class.getName());

    @FXML
    private Button syncButton;
    @FXML
    private Button backupButton;
    @FXML
    private Button restoreButton;
    @FXML
    private Button deleteButton;
    @FXML
    private TextField backupName;
    @FXML
    private ListView<Path> backupList;
    @FXML
    private CheckBox autoSync;
    @FXML
    private Label lastSyncDTG;

    /**
     * Shared by every pane; it renders the full month name, day, year, a 24-hour time and the
     * am/pm marker shown in the last-sync label.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("MMMMM d, yyyy - HH:mmaaa");

    /**
     * Supplies the id, paths, game config and installed add-on list that every backup, sync and
     * restore step reads or changes.
     */
    private final GameInstall gameInstall;

    // Timer running the automatic sync task, kept so it can be cancelled later
    private Timer syncTimer;

    public CloudPremiumPane(GameInstall gameInstall) {

        this.gameInstall = gameInstall;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/CloudPremiumPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    /**
     * Runs after injection, so every control used here already exists; it wires the buttons, fills
     * the backup list and shows the stored last-sync text.
     */
    @FXML
    private void initialize() {

        syncButton.setOnAction((ActionEvent event) -> {
            sync();
        });

        backupButton.setOnAction((ActionEvent event) -> {
            backup();
        });
        
        restoreButton.setOnAction((ActionEvent event) -> {

            // The zip name without ".zip" is the prefix of its add-on list, e.g. "raid.zip" gives
            // "raid", which is then read from "raid-addons.txt".
            Path restorePath = backupList.getSelectionModel().getSelectedItem();
            String restoreName = backupList.getSelectionModel().getSelectedItem().getFileName().toString();

            clearAndRestore(restorePath, restoreName.substring(0, restoreName.indexOf(".zip")));
        });

        deleteButton.setOnAction((ActionEvent event) -> {

            Path deletePath = backupList.getSelectionModel().getSelectedItem();
            try {
                // The row is removed only after the file is gone, because an IOException skips
                // both list updates and leaves the entry visible.
                Files.delete(deletePath);

                backupList.getSelectionModel().clearAndSelect(0);
                backupList.getItems().remove(deletePath);

            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        });

        autoSync.setOnAction((ActionEvent event) -> {
            
            boolean auto = autoSync.isSelected();
            
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "AutoSync action ({0})", auto);
            }

            // A new task is built on each toggle; it runs on the Timer's own background thread,
            // not the FX thread.
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Sync task for {0} running.", gameInstall.getUniqueGameId());
                    }
                    sync();
                }

            };

            if (auto) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Starting sync task for {0}.", gameInstall.getUniqueGameId());
                }
                // A delay of 0 runs the first sync at once, then it repeats every configured
                // interval, which Timer reads as milliseconds.
                syncTimer = new Timer();
                syncTimer.schedule(timerTask, 0, ConfigurationManager.getSyncInterval());

            } else {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Ending sync task for {0}.", gameInstall.getUniqueGameId());
                }
                // A cancelled Timer cannot schedule again, so the field is cleared and the next
                // check creates a fresh one; the null check covers unchecking before any timer
                // exists.
                if (syncTimer != null) {
                    syncTimer.cancel();
                    syncTimer.purge();
                    syncTimer = null;
                }
            }
        });
        
        backupList.setCellFactory((ListView<Path> lv) -> {
            
            return new BackupListCell();
        });

        Path snapshotPath = Paths.get(OSUtils.getUserHome(), "/.minion/snapshots/", gameInstall.getUniqueGameId());
        
        // Also creates the snapshots folder when it is missing, before the list is filled.
        resetbackupList();

        lastSyncDTG.setText(ConfigurationManager.getLastSync(gameInstall));
    }

    /**
     * Clearing runs before unpacking, so files that match the backup patterns but are absent from
     * the zip do not survive the restore.
     */
    private void clearAndRestore(Path restorePath, String backupName) {

        clearFiles();
        restoreFiles(restorePath);
        clearAndRestoreAddOns(backupName);
    }

    private void clearAndRestoreAddOns(String backupName) {

        // Same path that captureAddOns("snapshots", name) writes for this backup name.
        Path restorePath = Paths.get(OSUtils.getUserHome(), ".minion/snapshots", gameInstall.getUniqueGameId(), backupName + "-addons.txt");

        String addOns = null;
        try {
            // The "\\Z" delimiter reads the whole file as one token. An empty file, from a backup
            // with no add-ons, has no token and gives an empty list.
            Scanner scanner = new Scanner(restorePath.toFile()).useDelimiter("\\Z");
            addOns = scanner.hasNext() ? scanner.next() : "";
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        List<DownloadRequest> downloadRequests = new ArrayList<>();

        // The file has a trailing comma, which split drops, e.g. "12,40," gives ["12", "40"]. An
        // empty text gives no uids, where split would give one empty uid.
        String[] splitAddOns = addOns.isEmpty() ? new String[0] : addOns.split(",");

        for (String addOn : splitAddOns) {

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "DownloadRequest creation for AddOn ''{0}''", addOn);
            }

            // Each saved uid is looked up in the game config and turned into one INSTALL request.
            DownloadRequest dr = new DownloadRequest(gameInstall.getGameConfig().getAddOn(addOn), gameInstall, false, DownloadType.INSTALL);

            downloadRequests.add(dr);
        }

        gameInstall.clearOutdatedAddOns();

        // Iterating a copy keeps the loop valid if removeInstalledAddOn changes the list it was
        // taken from.
        for (AddOn addOn : new ArrayList<>(gameInstall.getInstalledAddOns())) {
            gameInstall.removeInstalledAddOn(addOn);

        }

        // The stored add-on records are deleted before the downloads for the backup's list are
        // started.
        ConfigurationManager.deleteAddOns(gameInstall);

        DownloadManager.download(downloadRequests);
    }

    private void clearFiles() {

        // Pattern text is appended to the string form of this directory, so each pattern is
        // matched against full file paths, e.g. base "/games/x" plus "/config/.*" gives
        // "/games/x/config/.*".
        Path ppPath = gameInstall.getAddOnPath().getParent().getParent();
        List<PathPattern> patterns = new ArrayList<>();

        for (String fileString : gameInstall.getGameConfig().getOptions().getSnapshot().getBackupFilesRegex()) {

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Clear regex: {0}", fileString);
            }

            patterns.add(new PathPattern(ppPath + fileString));
        }

        try {
            // FileRemover deletes each file, at any depth under the directory, whose path matches
            // one of the patterns.
            Files.walkFileTree(gameInstall.getAddOnPath().getParent().getParent(), new FileRemover(patterns));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

    }

    private void restoreFiles(Path restorePath) {

        // Entry names were written by FileFinder as full file paths, so toAbsolutePath leaves them
        // unchanged and they are compared with this base.
        Path basePath = gameInstall.getAddOnPath().getParent().getParent().toAbsolutePath().normalize();

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(restorePath.toFile()))) {

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {

                String filename = ze.getName();
                Path targetPath = Paths.get(filename).toAbsolutePath().normalize();

                // Only entries that resolve inside the base are written, e.g. with base
                // "/games/x", "/games/x/cfg/a.ini" is restored and "/other/a.ini" or
                // "/games/x/../y" is skipped.
                if (!targetPath.startsWith(basePath)) {
                    logger.log(Level.WARNING, "Skipping entry outside of {0}: {1}", new Object[]{basePath, filename});
                    continue;
                }

                File recoveryFile = targetPath.toFile();
                new File(recoveryFile.getParent()).mkdirs();

                try (FileOutputStream fos = new FileOutputStream(recoveryFile)) {

                    byte[] buffer = new byte[1024];

                    int len;
                    // read stops at the end of the current entry, so each file gets only its own
                    // bytes.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }

        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Rebuilds the list from disk rather than adding to it, so deleted or overwritten zips are
     * shown as they now are.
     */
    private void resetbackupList() {
        
        Path snapshotPath = Paths.get(OSUtils.getUserHome(), "/.minion/snapshots/", gameInstall.getUniqueGameId());

        File snapshotFile = snapshotPath.toFile();

        if (!snapshotFile.exists() && !snapshotFile.mkdirs()) {
            throw new IllegalStateException("Couldn't create dir/file: " + snapshotFile);
        }
        
        backupList.getItems().clear();
        
        // Only .zip files pass BackupFilter, so the "-addons.txt" files in the same folder are
        // never listed.
        for (File file : snapshotFile.listFiles(new BackupFilter())) {
            backupList.getItems().add(file.toPath());
        }

    }

    /**
     * type is "sync" or "snapshots"; a null name writes "addons.txt" and any other name writes
     * "<name>-addons.txt".
     */
    private void captureAddOns(String type, String name) {

        Path filePath = Paths.get(
                OSUtils.getUserHome(),
                ".minion",
                type,
                gameInstall.getUniqueGameId(),
                (name == null ? "addons.txt" : name + "-addons.txt"));

        File syncFile = filePath.toFile();

        File parent = syncFile.getParentFile();

        if (!parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Couldn't create dir/file: " + parent);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,
                    "Syncing {0} addOns for ''{1}''",
                    new Object[]{gameInstall.getInstalledAddOns().size(), gameInstall.getUniqueGameId()});
        }

        // FileWriter replaces any earlier file; each uid is followed by a comma, e.g. uids 12 and
        // 40 give "12,40,", and no add-ons give an empty file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(syncFile))) {
            for (AddOn addOn : gameInstall.getInstalledAddOns()) {
                writer.write(addOn.getUid() + ",");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Called from the sync button on the FX thread and from the timer thread, so only the label
     * update goes through Platform.runLater.
     */
    private void sync() {

        // Also creates the ".minion/sync/<id>" folder that the zip below is written into;
        // FileOutputStream does not create folders.
        captureAddOns("sync", null);

        MinionPlugin plugin = null;
        try {
            // The plugin class named in the game config is created by reflection only to get the
            // base path that the sync patterns are prefixed with.
            plugin = (MinionPlugin) Class.forName(gameInstall.getGameConfig().getPlugin()).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(CloudPremiumPane.class.getName()).log(Level.SEVERE, null, ex);
        }

        Path ppPath = plugin.getParentPath(gameInstall.getAddOnPath());
        List<PathPattern> patterns = new ArrayList<>();

        for (String fileString : gameInstall.getGameConfig().getOptions().getSnapshot().getSyncFilesRegex()) {

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Sync regex: {0}", fileString);
            }

            patterns.add(new PathPattern(ppPath + fileString));
        }

        File zipFile = Paths.get(OSUtils.getUserHome(), ".minion/sync/", gameInstall.getUniqueGameId(), "sync.zip").toFile();
        zipFile.delete();

        try (FileOutputStream fos = new FileOutputStream(zipFile);
                ZipOutputStream zos = new ZipOutputStream(fos)) {

            try {
                // Walk errors are caught here, inside the resources block, so the ZipOutputStream
                // is still closed and the zip's directory is written.
                Files.walkFileTree(gameInstall.getAddOnPath().getParent().getParent(), new FileFinder(patterns, zos));
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        // Both failures above are only logged, so the stamp is updated whether or not the zip was
        // written fully.
        String lastSync = "(Last Sync: " + format.format(new Date()) + ")";

        ConfigurationManager.setLastSync(lastSync, gameInstall);
        Platform.runLater(() -> lastSyncDTG.setText(lastSync));
    }

    /**
     * Saves a named snapshot; the same trimmed name keys both the zip and its add-on list, so
     * restore can pair them, and reusing a name replaces the earlier backup.
     */
    private void backup() {
        
        String name = backupName.getText().trim();
        
        // A blank name stops the backup before any file is written.
        if (name.isEmpty()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("No name entered for backup.");
            }
            return;
        }
        
        captureAddOns("snapshots", name);

        MinionPlugin plugin = null;
        try {
            plugin = (MinionPlugin) Class.forName(gameInstall.getGameConfig().getPlugin()).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(CloudPremiumPane.class.getName()).log(Level.SEVERE, null, ex);
        }

        Path ppPath = plugin.getParentPath(gameInstall.getAddOnPath());
        List<PathPattern> patterns = new ArrayList<>();
        
        for (String fileString : gameInstall.getGameConfig().getOptions().getSnapshot().getBackupFilesRegex()) {
            
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Backup regex: {0}", fileString);
            }
            
            patterns.add(new PathPattern(ppPath + fileString));
        }

        File zipFile = Paths.get(OSUtils.getUserHome(), ".minion/snapshots/", gameInstall.getUniqueGameId(), name + ".zip").toFile();
        zipFile.delete();

        try (FileOutputStream fos = new FileOutputStream(zipFile);
                ZipOutputStream zos = new ZipOutputStream(fos)) {

            try {
                Files.walkFileTree(gameInstall.getAddOnPath().getParent().getParent(), new FileFinder(patterns, zos));
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        // Reread so the new zip appears in the list.
        resetbackupList();
    }

    /**
     * Deletes each visited file whose full path contains a match for any pattern, since find
     * searches anywhere in the path; the delete result is not checked.
     */
    private static class FileRemover extends SimpleFileVisitor<Path> {

        private static final Logger logger = Logger.getLogger(FileRemover.class.getName());
        
        private final List<PathPattern> patterns;
        
        public FileRemover(List<PathPattern> patterns) {
            this.patterns = patterns;
        }
        
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        
            for (Pattern pattern : patterns) {
                
                Matcher matcher = pattern.matcher(file.toString());

                if (matcher.find()) {
                    
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Match - {0} (Pattern - {1})", new Object[]{file.toString(), pattern.toString()});
                    }
                    
                    file.toFile().delete();
                } 
            }
            
            return FileVisitResult.CONTINUE;
        }     
    }
    
    /**
     * Adds each visited file whose full path matches a pattern to the shared zip stream, under its
     * full path string, which restoreFiles later resolves back to the same place.
     */
    private static class FileFinder extends SimpleFileVisitor<Path> {

        private static final Logger logger = Logger.getLogger(FileFinder.class.getName());
        
        private final List<PathPattern> patterns;
        private final ZipOutputStream zos;

        public FileFinder(List<PathPattern> patterns, ZipOutputStream zos) {
            this.patterns = patterns;
            this.zos = zos;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

            for (Pattern pattern : patterns) {

                Matcher matcher = pattern.matcher(file.toString());

                if (matcher.find()) {
                    
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Match - {0} (Pattern - {1})", new Object[]{file.toString(), pattern.toString()});
                    }

                    byte[] buf = new byte[1024];

                    ZipEntry ze = new ZipEntry(file.toString());
                    try {
                        try (FileInputStream fis = new FileInputStream(file.toFile())) {
                            zos.putNextEntry(ze);

                            int length;
                            while ((length = fis.read(buf)) > 0) {
                                zos.write(buf, 0, length);
                            }
                        } catch (IOException ex) {
                            logger.log(Level.SEVERE, null, ex);
                        }
                    } finally {
                        // Closing the entry even after a failed copy lets the next putNextEntry
                        // start a new entry.
                        try {
                            zos.closeEntry();
                        } catch (IOException ex) {
                            logger.log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
            return FileVisitResult.CONTINUE;
        }

    }

    /**
     * Accepts only names ending in ".zip", which are the backups.
     */
    private static class BackupFilter implements FilenameFilter {

        @Override
        public boolean accept(File directory, String fileName) {
            return (fileName.endsWith(".zip"));
        }

    }

}
