/*
 * Tracks one game's add-on state: where its add-ons live, its config, its id and display name, and
 * three observable collections of installed, out-of-date and ignored add-ons. The out-of-date
 * collection is a map from each add-on to its previous version string, not a set. Getters hand out
 * read-only views, so every change goes through the mutators here, which fire listeners registered
 * with the add...Listener methods. removeInstalledAddOn drops an add-on from all three
 * collections, while each clear method empties only its own collection.
 */
package com.zaltevia.minion.model;

import com.zaltevia.minion.controller.GameTabs;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;

/**
 * Metadata about a game's installation (ie, which mods are installed).
 */
public class GameInstall
{
    private static final Logger logger = Logger.getLogger(GameInstall.class.getName());
    
    private Path addOnPath;

    private GameConfig gameConfig;
    
    private String uniqueGameId;

    private String displayName;
    
    // All installed add-ons.
    private final ObservableSet<AddOn> installedAddOns =
            FXCollections.observableSet(new HashSet<AddOn>());

    // The subset of installed add-ons that are out of date, actually a map between the addon and its old version
    private final ObservableMap<AddOn,String> outOfDateAddOns;

    // The subset of add-ons that are ignored
    private final ObservableSet<AddOn> ignoredAddOns =
            FXCollections.observableSet(new HashSet<AddOn>());

    private GameTabs gameTabs;
    
    
    public GameInstall()
    {
        // Built over a HashMap, so keys depend on AddOn's equals and hashCode, just as the two
        // HashSet-backed sets do.
        this.outOfDateAddOns = FXCollections.observableMap(new HashMap<AddOn,String>());
    }

    public Path getAddOnPath()
    {
        return addOnPath;
    }

    public void setAddOnPath(Path addOnPath)
    {
        this.addOnPath = addOnPath;
    }

    public GameConfig getGameConfig()
    {
        return gameConfig;
    }

    public void setGameConfig(GameConfig gameConfig)
    {
        this.gameConfig = gameConfig;
    }
    
    /**
     * Read-only view that still reflects later puts and removes; callers change entries through
     * setOldVersion or removeOldVersion.
     */
    public ObservableMap<AddOn,String> getOutOfDateAddOns() 
    { 
        return FXCollections.unmodifiableObservableMap(outOfDateAddOns); 
    }
    
    public boolean isOutOfDate(AddOn addOn)
    {
        return this.outOfDateAddOns.containsKey(addOn);
    }
    
    public String getOldVersion(AddOn addOn)
    {
        return this.outOfDateAddOns.get(addOn);
    }
    
    /**
     * A null oldVersion removes the entry instead of storing null, so through this method
     * getOldVersion returns null exactly when isOutOfDate is false.
     */
    public void setOldVersion(AddOn addOn, String oldVersion)
    {
        if (oldVersion == null)
        {
            this.removeOldVersion(addOn);
        }
        else
        {
            this.outOfDateAddOns.put(addOn, oldVersion);
        }
    }
    
    public void removeOldVersion(AddOn addOn)
    {
        this.outOfDateAddOns.remove(addOn);
    }


    public String getUniqueGameId()
    {
        return uniqueGameId;
    }


    public void setUniqueGameId(String gameId)
    {
        this.uniqueGameId = gameId;
    }
    
    public int getInstalledCount()
    {
        return installedAddOns.size();
    }


    public ObservableSet<AddOn> getInstalledAddOns()
    {
        return FXCollections.unmodifiableObservableSet(installedAddOns);
    }
    
    
    /**
     * Empties only the installed set; out-of-date and ignored entries for those add-ons stay until
     * their own clear methods run.
     */
    public void clearInstalledAddOns()
    {
        installedAddOns.clear();
    }
    
    
    public void addInstalledAddOnListener(SetChangeListener<AddOn> listener)
    {
        installedAddOns.addListener(listener);
    }
    
    
    public void addIgnoredAddOnListener(SetChangeListener<AddOn> listener)
    {
        ignoredAddOns.addListener(listener);
    }
    
    
    public void addOutOfDateAddOnsListener(MapChangeListener<AddOn,String> listener)
    {
        outOfDateAddOns.addListener(listener);
    }
    
    
    public void clearIgnoredAddOns()
    {
        ignoredAddOns.clear();
    }
    
    
    public void clearOutdatedAddOns()
    {
        outOfDateAddOns.clear();
    }


    public boolean isInstalled(AddOn addOn)
    {
        return installedAddOns.contains(addOn);
    }
    

    public void addInstalledAddOn(AddOn addOn)
    {
        // The guard skips building the message, and calling getUiName, when FINER logging is off.
        if (logger.isLoggable(Level.FINER))
        {
            logger.finer("Adding '" + addOn.getUiName() + "' to InstalledList.");
        }
        // Adding an add-on already present leaves the set unchanged.
        installedAddOns.add(addOn);
    }


    /**
     * Removing from all three collections keeps out-of-date and ignored entries from outliving the
     * install; each collection notifies its own listeners.
     */
    public void removeInstalledAddOn(AddOn addOn)
    {
        installedAddOns.remove(addOn);
        outOfDateAddOns.remove(addOn);
        ignoredAddOns.remove(addOn);
    }
    
    public ObservableSet<AddOn> getIgnoredAddOns()
    {
        return FXCollections.unmodifiableObservableSet(ignoredAddOns);
    }


    /**
     * Does not check isInstalled, so an add-on can be ignored before or without being installed.
     */
    public void ignoreAddOn(AddOn addOn)
    {
        ignoredAddOns.add(addOn);
    }
    
    
    public void unignoreAddOn(AddOn addOn)
    {
        ignoredAddOns.remove(addOn);
    }
    
    
    public boolean isIgnored(AddOn addOn)
    {
        return ignoredAddOns.contains(addOn);
    }


    public String getDisplayName()
    {
        return displayName;
    }


    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }


    public GameTabs getGameTabs()
    {
        return gameTabs;
    }


    public void setGameTabs(GameTabs gameTabs)
    {
        this.gameTabs = gameTabs;
    }
    
}
