/*
 * Holds one shared registry of game installs, game configs keyed by game id, and the install
 * currently selected. Installs sit in a JavaFX observable list, so listeners added through
 * addGameInstallListener are told of each add and remove. Callers reading the list or map get
 * read-only views that still follow later changes. Adding an install also builds its GameTabs and
 * attaches it to the install.
 */
package com.zaltevia.minion.util;

import com.zaltevia.minion.controller.GameTabs;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameHeader;
import com.zaltevia.minion.model.GameInstall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public final class GameManager {
     private static final Logger logger = Logger.getLogger(GameManager.class.getName());
     private final ObservableList<GameInstall> gameInstalls;
     private final ObservableMap<String, GameConfig> gameConfigs;
     /**
      * Null until setCurrentGameInstall is called; removeGameInstall never clears it.
      */
     private GameInstall currentGameInstall;
     
     /**
      * Created eagerly when the class loads, so getInstance always returns this same object.
      */
     private static final GameManager INSTANCE = new GameManager();
     
     private GameManager(){
          gameInstalls = FXCollections.observableList(new ArrayList<>());
          gameConfigs = FXCollections.observableMap(new HashMap<>());
     }
     
     public static GameManager getInstance(){
          return INSTANCE;
     }
     
     public void addGameInstallListener(ListChangeListener<GameInstall> listener){
          gameInstalls.addListener(listener);
     }
     
     public ObservableList<GameInstall> getGameInstalls(){
          // Read-only wrapper around the live list: it reflects later adds and removes, but
          // mutating it throws UnsupportedOperationException.
          return FXCollections.unmodifiableObservableList(gameInstalls);
     }
     
     public List<GameInstall> getGameInstalls(String gameId){
          // Stays null until the first match, so a search with no matches allocates nothing and
          // returns the shared unmodifiable empty list, while a search with matches returns a new
          // modifiable list in list order.
          List<GameInstall> result = null;
          
          for(GameInstall install : gameInstalls){
               if(install.getGameConfig().getGameHeader().getGameId().equals(gameId)){
                    if(result == null){
                         result = new ArrayList<>();
                    }
                    
                    result.add(install);
               }
          }
          
          if(result == null){
               return Collections.emptyList();
          }
          
          return result;
     }
     
     public synchronized void addGameInstall(GameInstall install){
          if(install == null){
               throw new NullPointerException("Attempted to add null game install");
          }
          
          // Listeners run during this add, before setGameTabs below, so they see the install
          // before its GameTabs is attached.
          gameInstalls.add(install);
          
          GameTabs gt = new GameTabs(install);
          install.setGameTabs(gt);
     }
     
     public synchronized void removeGameInstall(GameInstall install){
          gameInstalls.remove(install);
     }
     
     public boolean hasGameInstall(GameHeader header){
          boolean found = false;
          
          for(GameInstall gameInstall : gameInstalls){
               if(gameInstall.getGameConfig().getGameHeader().equals(header)){
                    found = true;
                    
                    break;
               }
          }
          
          return found;
     }
     
     public ObservableMap<String, GameConfig> getGameConfigs(){
          return FXCollections.unmodifiableObservableMap(gameConfigs);
     }
     
     /**
      * Keyed by the header's game id, so a second config with the same id replaces the first.
      */
     public void addGameConfig(GameConfig gameConfig){
          if(logger.isLoggable(Level.FINE)){
               logger.log(Level.FINE, "Adding new GameConfig: ''{0}''.", gameConfig.getGameName());
          }
          gameConfigs.put(gameConfig.getGameHeader().getGameId(), gameConfig);
     }

     public GameInstall getCurrentGameInstall() {
          return currentGameInstall;
     }
     
     public void setCurrentGameInstall(GameInstall currentGameInstall){
          this.currentGameInstall = currentGameInstall;
     }
     
     /**
      * Requires a current install to have been set; otherwise currentGameInstall is null and this
      * throws NullPointerException.
      */
     public GameConfig getCurrentGameConfig(){
          return currentGameInstall.getGameConfig();
     }
}
