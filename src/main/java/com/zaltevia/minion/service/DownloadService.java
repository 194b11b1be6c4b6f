/*
 * A JavaFX Service whose task downloads one add-on archive into the game's add-on folder. The task
 * hashes the bytes while writing them and rejects the file when the MD5 differs from the add-on
 * details. For an update, it records an analytics event and deletes the installed version before
 * unpacking. extract picks a RAR or ZIP reader from the response MIME type and keeps every entry
 * inside the add-on folder. It then marks the add-on installed at the new version, saves it,
 * clears its progress entry, deletes the archive and posts a download hit on a separate thread.
 */
package com.zaltevia.minion.service;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;
import com.zaltevia.minion.analytics.AnalyticsEngineBuilder;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnDetails;
import com.zaltevia.minion.model.DownloadHit;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.AddOnUtils;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.FeedClient;
import com.zaltevia.minion.util.ProgressManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Each createTask call returns a fresh task over the same fields, so restarting the service
 * repeats the whole download.
 */
public class DownloadService extends Service<Void> {

    private static final Logger logger = Logger.getLogger(DownloadService.class.getName());
    private final AddOnDetails addOnDetail;
    private final GameInstall gameInstall;
    private final DownloadType downloadType;
    /**
     * Shared instance; the task writes progress into it, keyed by add-on and install.
     */
    private final ProgressManager progressManager = ProgressManager.getInstance();

    public DownloadService(AddOnDetails addOnDetail, GameInstall gameInstall, DownloadType downloadType) {
        this.addOnDetail = addOnDetail;
        this.gameInstall = gameInstall;
        this.downloadType = downloadType;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() {
                final HttpClient client = FeedClient.getClient();
                // The URL comes from the add-on details, which also supply the file name and MD5
                // below.
                final HttpGet get = new HttpGet(addOnDetail.getUiDownload());
                HttpResponse response = null;
                try {
                    response = client.execute(get);
                } catch (IOException ex) {
                    logger.severe(ex.toString());
                }
                // A failed request is only logged and ends the task with null. Nothing is
                // installed, and no exception reaches the service.
                if (response == null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Null response getting addOn details.");
                    }
                    return null;
                }
                // The server's MIME type picks the extractor later; for example, application/zip
                // selects the ZIP branch.
                Header contentType = response.getEntity().getContentType();
                String mimeType = contentType.getValue();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Install File Mimetype: {0}", mimeType);
                }
                // Total expected bytes, used as the denominator of the progress fraction.
                final long fileSize = response.getEntity().getContentLength();
                // The archive is saved inside the add-on folder under the name from the details,
                // and deleted after extraction.
                Path dest = Paths.get(gameInstall.getAddOnPath().toString(), addOnDetail.getUiFileName());
                File file = dest.toFile();
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(DownloadService.class.getName()).log(Level.SEVERE, null, ex);
                }
                byte[] buffer = new byte[1_024];
                // The digest stream updates md with every byte read, so the hash matches the
                // written file exactly.
                try (InputStream is = new DigestInputStream(response.getEntity().getContent(), md);
                        FileOutputStream fos = new FileOutputStream(file)) {
                    int len;
                    int total = 0;

                    while ((len = is.read(buffer)) >= 0) {
                        fos.write(buffer, 0, len);
                        total += len;
                        // t is copied into a local for the lambda. With fileSize 4096 and 1024
                        // bytes read so far, the fraction posted is 0.25.
                        final long t = total;
                        // Posted to the FX thread because the task runs off it. The entry is found
                        // by the add-on from the game config together with the install.
                        Platform.runLater(() -> progressManager.setProgressProperty(gameInstall.getGameConfig().getAddOn(addOnDetail.getUid()), gameInstall, (double) t / (double) fileSize)
                        );
                    }
                } catch (IOException ex) {
                    logger.severe(ex.toString());
                }
                String hash = AddOnUtils.toHexString(md.digest());
                // A mismatch throws and fails the task before any old files are removed or any
                // extraction happens.
                if (!hash.trim().equals(addOnDetail.getUiMD5().trim())) {
                    throw new IllegalStateException("File verification failed - MD5 mismatch: Feed md5: " + addOnDetail.getUiMD5() + " calculated: " + hash);
                }
                // Only UPDATE downloads remove the old version; a fresh install goes straight to
                // extraction.
                if (downloadType.equals(DownloadType.UPDATE)) {
                    AddOn addOn = gameInstall.getGameConfig().getAddOn(addOnDetail.getUid());
                    // The label joins game id and uid with a dash, so game 3 and uid 42 give
                    // "3-42".
                    new AnalyticsEngineBuilder().setCategory("AddOn").setAction("Updated").setLabel(addOn.getGameId() + "-" + addOn.getUid()).setValue("1").setAddOnTitle(addOn.getUiName()).createAnalyticsEngine().trackEvent();
                    //Ensure we clean previous version first, ie.tidy user.
                    AddOnUtils.deleteAddOn(addOn, false, gameInstall);
                }

                // Extraction also runs on the task thread, so the IllegalStateExceptions it throws
                // fail the task.
                extract(mimeType, file);

                return null;
            }

        };
    }

    /**
     * Picks an extractor from the MIME type, and any other type throws. Either archive kind must
     * contain at least one folder or nothing is written. After unpacking, it updates the install
     * records, saves, removes the progress entry, deletes the archive and reports the hit.
     */
    private void extract(String mimeType, File file) {
        if (mimeType.equals("application/x-rar-compressed")) {
            FileOutputStream os = null;
            Archive archive = null;
            // RAR names may use backslashes. They are rewritten with the platform separator so
            // that entryTarget resolves them as nested paths.
            final String sep = System.getProperty("file.separator");
            try {
                archive = new Archive(new FileVolumeManager(file));
            } catch (RarException | IOException e) {
                throw new IllegalStateException("Couldn't open archive: " + file, e);
            }
            if (archive != null) {
                boolean hasDir = false;
                // Every header is scanned first, and an archive of only loose files is refused
                // before anything is written.
                for (FileHeader header : archive.getFileHeaders()) {
                    if (header.isDirectory()) {
                        hasDir = true;
                        break;
                    }
                }
                if (!hasDir) {
                    throw new IllegalStateException("Archive has no subdirectories: " + file);
                }
                archive.getMainHeader().print();
                // nextFileHeader walks the entries in order and returns null at the end. Every
                // path through the loop body must advance it, or the same header repeats forever.
                FileHeader fileHeader = archive.nextFileHeader();
                while(fileHeader != null){
                    if (fileHeader.isDirectory()) {
                        fileHeader = archive.nextFileHeader();
                        continue;
                    }
                    try {
                        String entryName = fileHeader.getFileNameString().trim().replace("\\", sep);
                        File out = entryTarget(entryName);
                        if (out == null) {
                            // The IOException thrown here is caught and only logged below, so an
                            // escaping entry is skipped and the rest continue.
                            throw new IOException("Archive entry outside add-on folder: " + entryName);
                        }
                        File parent = out.getParentFile();
                        if (!parent.exists() && !parent.mkdirs()) {
                            throw new IllegalStateException("Couldn't create dir/file: " + parent);
                        }
                        out.createNewFile();
                        os = new FileOutputStream(out);
                        archive.extractFile(fileHeader, os);
                    } catch (RarException | IOException e) {
                        logger.severe(e.toString());
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException ex) {
                                logger.severe(ex.toString());
                            }
                            // Reset to null so that a later entry failing before it opens a stream
                            // does not close this one again.
                            os = null;
                        }
                    } 
                    fileHeader = archive.nextFileHeader();
                }
                try {
                    archive.close();
                } catch (IOException ex) {
                    logger.severe(ex.toString());
                }
                
            }
        } else if (mimeType.equals("application/zip")) {
            try (ZipFile zipFile = new ZipFile(file.getAbsoluteFile())) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                boolean hasDir = false;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "ZipEntry: {0}", entry.getName());
                    }
                    // ZIP entry names use forward slashes, so a slash marks an entry inside a
                    // folder. For example, "MyAddOn/init.lua" sets hasDir, but "readme.txt" does
                    // not.
                    if (entry.getName().contains("/")) {
                        hasDir = true;
                        //No need to search the rest just theres one sub-dir at least.
                        break;
                    }
                }
                //Only extract when the archive has at least one sub-directory.
                if (hasDir) {
                    // entries() starts a new enumeration, because the first pass may have stopped
                    // early.
                    entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (!entry.isDirectory()) {
                            File out = entryTarget(entry.getName());
                            // An entry that would land outside the add-on folder is skipped with a
                            // warning, and the remaining entries are still extracted.
                            if (out == null) {
                                logger.log(Level.WARNING, "Skipping archive entry outside add-on folder: {0}", entry.getName());
                                continue;
                            }
                            File parent = out.getParentFile();
                            if (!parent.exists() && !parent.mkdirs()) {
                                throw new IllegalStateException("Couldn't create dir/file: " + parent);
                            }
                            // createNewFile leaves an existing file alone; the output stream below
                            // truncates it.
                            out.createNewFile();
                            try (InputStream in = zipFile.getInputStream(entry);
                                    FileOutputStream os = new FileOutputStream(out)) {
                                byte[] buffer = new byte[1_024];
                                int len;
                                while ((len = in.read(buffer)) >= 0) {
                                    os.write(buffer, 0, len);
                                }
                            } catch (IOException ex) {
                                // Unlike the RAR branch, a failing ZIP entry aborts the whole
                                // extraction.
                                throw new IllegalStateException("Couldn't extract archive entry: " + entry.getName(), ex);
                            }
                        }
                    }
                } else {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "AddOn ''{0}'' has no subdirectories.", addOnDetail.getUiName());
                    }
                    // This IllegalStateException is not caught by the IOException handler below,
                    // so it reaches the task unchanged.
                    throw new IllegalStateException("Archive has no subdirectories: " + file);
                }

            } catch (IOException ex) {
                throw new IllegalStateException("Couldn't extract archive: " + file, ex);
            }
        } else {
            throw new IllegalStateException("Unsupported archive type: " + mimeType);
        }
        // Reached only when an extractor finished without throwing.
        AddOn addOn = gameInstall.getGameConfig().getAddOn(addOnDetail.getUid());

        // The link is made in both directions: the add-on records the install, and the install
        // lists the add-on.
        addOn.addInstalledInGame(gameInstall);
        gameInstall.addInstalledAddOn(addOn);
        // The version from the details becomes the installed version before the out-of-date check
        // runs.
        addOn.setUiVersion(addOnDetail.getUiVersion());
        if (gameInstall.isOutOfDate(addOn)) {
            gameInstall.removeOldVersion(addOn);
        }
        // Persists the add-on for this install, using the downloaded details.
        ConfigurationManager.saveAddOn(gameInstall, addOnDetail);
        // Removed on the FX thread after the progress updates queued there, which would otherwise
        // put the entry back.
        Platform.runLater(() -> progressManager.removeProgressProperty(gameInstall.getGameConfig().getAddOn(addOnDetail.getUid()), gameInstall));
        // The archive is removed once its contents are in place.
        file.delete();
        // The hit is posted on its own thread, so extract returns without waiting on the counter.
        new Thread(() -> {
            final HttpClient client = FeedClient.getClient();
            HttpPost post = new HttpPost(MinionController.getGlobalConfig().getFeedConfig().getDownloadHitCounter());
            DownloadHit dh = new DownloadHit();
            // The counter receives a JSON array, so a one-element list is sent.
            List<DownloadHit> dhs = new ArrayList<>();
            dh.setGameId(gameInstall.getGameConfig().getGameHeader().getGameId());
            dh.setUid(addOnDetail.getUid());
            dh.setUserId(ConfigurationManager.getLoginId());
            dh.setType(downloadType.getType());
            dhs.add(dh);
            ObjectMapper mapper = new ObjectMapper();
            try {
                String payload = mapper.writeValueAsString(dhs);
                post.setEntity(new StringEntity(payload));
                HttpResponse response = client.execute(post);
                // A status other than 200 is logged at FINE only, and the install stands either
                // way.
                if (response.getStatusLine().getStatusCode() != 200) {
                    logger.log(Level.FINE, "Download hit failed with status code: {0}", response.getStatusLine().getStatusCode());
                }
            } catch (IOException | IllegalStateException ex) {
                Logger.getLogger(DownloadService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }, "Download hit Thread").start();
    }

    /**
     * Resolves an entry name under the normalized add-on folder and returns null when the result
     * leaves it. With base /g/AddOns, "X/a.lua" gives /g/AddOns/X/a.lua. "../b.lua" normalizes to
     * /g/b.lua and gives null, and an absolute entry name resolves to itself and passes only if it
     * lies under the base.
     */
    private File entryTarget(String entryName) {
        Path base = Paths.get(gameInstall.getAddOnPath().toString()).toAbsolutePath().normalize();
        Path target = base.resolve(entryName).normalize();
        // startsWith compares whole path elements, so /g/AddOnsX does not count as inside
        // /g/AddOns.
        return target.startsWith(base) ? target.toFile() : null;
    }

    /**
     * A TypeReference subclass that keeps the List<DownloadHit> element type for Jackson, which
     * erasure would otherwise lose.
     */
    static class DownloadHitListType extends TypeReference<List<DownloadHit>> {
    }

}
