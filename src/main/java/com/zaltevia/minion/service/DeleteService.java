/*
 * Deletes an add-on's UI directories from a game install's add-on folder as a JavaFX background
 * service. Each configured directory is resolved and checked against that folder before being
 * walked and deleted. When uninstalling, the add-on is looked up in the Lucene index by uid. If it
 * is found, the links between add-on and game are dropped, the index is refreshed and the searches
 * for the game are rerun. The configuration entry is removed last in every case.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.IndexManager;
import com.zaltevia.minion.util.RecursiveDeleter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class DeleteService extends Service<Void> {

    private final static Logger logger = Logger.getLogger(DeleteService.class.getName());
    private final AddOn addOn;
    private final IndexManager indexManager = IndexManager.getInstance();
    /**
     * When false, only the files and the configuration entry are removed; the index and the
     * add-on/game links are left untouched.
     */
    private final boolean uninstall;
    private final GameInstall gameInstall;

    public DeleteService(final AddOn addOn, final boolean uninstall, final GameInstall gameInstall) {
        super();
        this.addOn = addOn;
        this.uninstall = uninstall;
        this.gameInstall = gameInstall;
    }

    @Override
    protected Task<Void> createTask() {

        return new Task<Void>() {

            @Override
            protected Void call() throws Exception {

                Path addOnBase = gameInstall.getAddOnPath().toAbsolutePath().normalize();
                for (String dir : addOn.getUiDirs()) {
                    if (!dir.trim().isEmpty()) {
                        Path target = Paths.get(gameInstall.getAddOnPath().toString(), dir).toAbsolutePath().normalize();
                        // Both paths are normalized, so a dir such as "../Other" resolves outside
                        // the base and is skipped. A dir of "." equals the base and is also
                        // skipped, which keeps the whole add-on folder from being deleted.
                        if (!target.startsWith(addOnBase) || target.equals(addOnBase)) {
                            logger.warning(new StringBuilder("Skipping dir outside addon folder: ").append(dir).toString());
                            continue;
                        }
                        Files.walkFileTree(target, new RecursiveDeleter());
                    }
                }
                if (uninstall) {
                    IndexSearcher searcher = indexManager.getIndexSearcher();
                    TopDocs td = searcher.search(new TermQuery(new Term("uid", addOn.getUid())), 1);
                    // The search asks for at most one hit, so this branch runs only when an
                    // indexed document has the add-on's uid.
                    if (td.scoreDocs.length == 1) {
                        addOn.getInstalledInGames().remove(gameInstall);
                        gameInstall.getAddons().remove(addOn);
                        if (gameInstall.getOldVersions().containsKey(addOn)) {
                            // The old-version map change and the update-count recalculation are
                            // queued for the JavaFX application thread, so they may run after this
                            // task has finished.
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    gameInstall.getOldVersions().remove(addOn);
                                    MinionController.recalcUpdateCount();
                                }
                            });
                        }
                        indexManager.reIndex(addOn);
                        indexManager.search(gameInstall, true);
                        indexManager.search(gameInstall, false);
                    }
                }
                // Runs whether or not uninstall is set or an index hit was found.
                ConfigurationManager.deleteAddOn(gameInstall, addOn);

                return null;
            }

        };
    }
}
