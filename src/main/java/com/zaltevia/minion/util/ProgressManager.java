/*
 * Keeps one progress value for each add-on within each game install, as a map from install to an
 * observable map of add-on to double property. One shared instance is made on the first
 * getInstance call. Its constructor listens to the game install list so that added installs get an
 * empty inner map and removed ones lose theirs. The get and set methods create any missing inner
 * map or property on demand, so DownloadManager can set -1.0 before any view binds to it.
 */
package com.zaltevia.minion.util;

import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameInstall;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

public class ProgressManager {
     
     private static final Logger logger = Logger.getLogger(ProgressManager.class.getName());
     private static ProgressManager instance = null;
     
     private final Map<GameInstall, ObservableMap<AddOn, SimpleDoubleProperty>> progressMap;
     
     private ProgressManager(){
          progressMap = new HashMap<>();
          
          GameManager.getInstance().addGameInstallListener(c -> {
               // A list change must be stepped with next() before wasAdded or wasRemoved can be
               // read, and one change may hold several steps.
               while(c.next()){
                    if(c.wasAdded()){
                         // Installs already keyed are skipped, so an existing inner map, and any
                         // property a view is bound to, is kept.
                         c.getAddedSubList()
                              .stream()
                              .filter(gameInstall -> !progressMap.containsKey(gameInstall))
                              .map(gameInstall -> {
                                   if(logger.isLoggable(Level.FINE)){
                                        logger.log(Level.FINE, "Adding GamInstall ''{0}'' to ProgressManager.", gameInstall.getUniqueGameId());
                                   }
                                   
                                   return gameInstall;
                              })
                              .forEach((gameInstall) -> addGameInstall(gameInstall)); //Give this game install it's own progress map
                         
                    }
                    if(c.wasRemoved()){
                         c.getRemoved()
                              .stream()
                              .filter(gameInstall -> progressMap.containsKey(gameInstall) && !c.getAddedSubList().contains(gameInstall))
                              .map(gameInstall -> {
                                   if(logger.isLoggable(Level.FINE)){
                                        logger.log(Level.FINE, "Removing GamInstall ''{0}'' from ProgressManager.", gameInstall.getUniqueGameId());
                                   }
                                   
                                   return gameInstall;
                              })
                              .forEach((gameInstall) -> progressMap.remove(gameInstall)); //Drop this game install's progress map
                    }
               }
          });
     }
     
     public static ProgressManager getInstance(){
          if(instance == null){
               instance = new ProgressManager();
          }
          
          return instance;
     }
     
     public SimpleDoubleProperty getProgressProperty(AddOn addOn, GameInstall gameInstall){
          SimpleDoubleProperty sdp = null;
          
          // The same property object is returned on later calls, so bindings made from the first
          // call keep seeing updates.
          if(!progressMap.containsKey(gameInstall)){
               sdp = new SimpleDoubleProperty();
               
               final Map<AddOn, SimpleDoubleProperty> valMap = new HashMap<>();
               
               valMap.put(addOn, sdp);
               
               progressMap.put(gameInstall, FXCollections.observableMap(valMap));
          }else if(!progressMap.get(gameInstall).containsKey(addOn)){
               sdp = new SimpleDoubleProperty();
               progressMap.get(gameInstall).put(addOn, sdp);
          }else{
               sdp = progressMap.get(gameInstall).get(addOn);
          }
          return sdp;
     }
     
     /**
      * Mirrors getProgressProperty but also stores the value; a first call with -1.0 creates a
      * property holding -1.0, and isInProgress then reports true.
      */
     public void setProgressProperty(AddOn addOn, GameInstall gameInstall, double currentProgress){
          if(!progressMap.containsKey(gameInstall)){
               final Map<AddOn, SimpleDoubleProperty> valMap = new HashMap<>();
               
               SimpleDoubleProperty sdp = new SimpleDoubleProperty();
               sdp.set(currentProgress);
               valMap.put(addOn, sdp);
               
               progressMap.put(gameInstall, FXCollections.observableMap(valMap));
          }else if(!progressMap.get(gameInstall).containsKey(addOn)){
               SimpleDoubleProperty sdp = new SimpleDoubleProperty();
               sdp.set(currentProgress);
               progressMap.get(gameInstall).put(addOn, sdp);
          }else{
               progressMap.get(gameInstall).get(addOn).set(currentProgress);
          }
     }
     
     public void removeProgressProperty(AddOn addOn, GameInstall gameInstall){
          // Only the add-on entry is dropped; the install's inner map stays, even when it becomes
          // empty.
          if(progressMap.containsKey(gameInstall) && progressMap.get(gameInstall).containsKey(addOn)){
               progressMap.get(gameInstall).remove(addOn);
          }
     }
     
     public boolean isInProgress(AddOn addOn, GameInstall gameInstall){
          boolean inProgress = false;
          
          if(progressMap.containsKey(gameInstall) && progressMap.get(gameInstall).containsKey(addOn)){
               // The test is exact equality with 1.0, so a property made by getProgressProperty
               // and never set holds 0.0 and counts as in progress, as does -1.0.
               if(progressMap.get(gameInstall).get(addOn).getValue() != 1.0){
                    inProgress = true;
               }
          }
          
          return inProgress;
     }
     
     /**
      * Returns the field itself, so callers that change it change this manager's state.
      */
     public Map<GameInstall, ObservableMap<AddOn, SimpleDoubleProperty>> getProgressMap(){
          return progressMap;
     }
     
     private final void addGameInstall(GameInstall gameInstall){
          final Map<AddOn, SimpleDoubleProperty> aom = new HashMap<>();
          progressMap.put(gameInstall, FXCollections.observableMap(aom));
     }
}
