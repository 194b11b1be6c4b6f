/*
 * Runs an IndexManager search for one game install on a background thread through a JavaFX
 * Service. It yields no value, so callers can only watch its state.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.IndexManager;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SearchService extends Service<Void> {
    private final GameInstall gameInstall;
    private final boolean installed;

    public SearchService(GameInstall gameInstall, boolean installed) {
        this.gameInstall = gameInstall;
        this.installed = installed;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Both constructor arguments are passed through unchanged, and any exception
                // thrown here fails the task.
                IndexManager.getInstance().search(gameInstall, installed);
                return null;
            }
        };
    }
}
