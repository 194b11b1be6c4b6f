/*
 * Runs a game plugin off the JavaFX thread: each Service start builds a Task that loads the
 * configured plugin class by reflection and passes it this config.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.plugin.MinionPlugin;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GameDetectionService extends Service<Void> {
    
    private final GameConfig gameConfig;

    public GameDetectionService(GameConfig gameConfig) {
        this.gameConfig = gameConfig;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The named class needs an accessible no-arg constructor and must implement
                // MinionPlugin; otherwise the thrown exception marks the task failed.
                MinionPlugin plugin = (MinionPlugin) Class.forName(gameConfig.getPlugin()).newInstance();
                plugin.process(gameConfig);
                return null;
            }
        };
    }
   
    
}
