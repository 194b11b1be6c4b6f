/*
 * Holds one add-on entry read from JSON, with Jackson filling the annotated fields, plus
 * client-side state that Jackson skips: the game installs it is in, a game id, loaded details and
 * a list of version strings. setCompatabilities stores the compatibility list and also appends
 * each entry's version to versions, so versions fills as a side effect of deserialization or of a
 * direct call. Install tracking goes through an observable list that callers can watch with
 * listeners but change only through the add and remove methods. Equality and hashing use uid and
 * gameId together, so one uid under two game ids gives two distinct objects in sets and maps.
 */
package com.zaltevia.minion.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With ignoreUnknown, JSON keys that have no matching property are dropped instead of failing the
 * whole read, so new keys in the feed do not break deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddOn {

    @JsonProperty("UID")
    private String uid;
    
    @JsonProperty("UICATID")
    private String categoryId;
    
    @JsonProperty("UIName")
    private String uiName;
    
    @JsonProperty("UIAuthorName")
    private String uiAuthorName;
    
    @JsonProperty("UIDate")
    private Date uiDate;
    
    @JsonProperty("UIDonationLink")
    private String uiDonationLink;
    
    @JsonProperty("UIDir")
    private List<String> uiDirs;
    
    /**
     * The property object is created with the instance, so getUiVersion and setUiVersion always
     * have an object to delegate to, and UI code can bind to it through getUiVersionProperty.
     */
    @JsonProperty("UIVersion")
    private StringProperty uiVersion = new SimpleStringProperty();
    
    @JsonProperty("UIFavoriteTotal")
    private Long uiFavoriteTotal; 
    
    @JsonProperty("UIFileInfoURL")
    private String uiFileInfoUrl;
    
    @JsonProperty("UIDownloadTotal")
    private Long uiDownloadTotal;
    
    @JsonProperty("UIIMG_Thumbs")
    private List<String> uiIMGThumbs;
    
    @JsonProperty("UIIMGs")
    private List<String> uiIMGs;
    
    @JsonProperty("UICompatibility")
    private List<GameVersion> compatabilities;
    
    @JsonProperty("UISiblings")
    private List<String> siblings;
    
    /**
     * Created once in the constructor and final, so listeners added through
     * addInstalledInGamesListener stay attached to the same list for the life of the add-on.
     */
    @JsonIgnore
    private final ObservableList<GameInstall> installedInGames;
    
    @JsonIgnore
    private String gameId;
    
    @JsonIgnore
    private AddOnDetails details = null;
    
    /**
     * Starts empty and is only appended to by setCompatabilities. It is never cleared, so calling
     * that setter twice keeps the versions from both lists, duplicates included.
     */
    @JsonIgnore
    private List<String> versions = new ArrayList<>();
    
    public AddOn() {
        installedInGames = FXCollections.observableArrayList();
    }

    /***
     * @return the uiDownloadTotal
     */
    public Long getUiDownloadTotal() {
        return uiDownloadTotal;
    }

    /***
     * @param uiDownloadTotal the uiDownloadTotal to set
     */
    public void setUiDownloadTotal(Long uiDownloadTotal) {
        this.uiDownloadTotal = uiDownloadTotal;
    }

    /***
     * @return the uiIMGThumbs
     */
    public List<String> getUiIMGThumbs() {
        // Collections.unmodifiableList throws NullPointerException on null, so this getter fails
        // if the list was never set. The same holds for getUiIMGs and getUiDirs.
        return Collections.unmodifiableList(uiIMGThumbs);
    }

    /***
     * @param uiIMGThumbs the uiIMGThumbs to set
     */
    public void setUiIMGThumbs(List<String> uiIMGThumbs) {
        this.uiIMGThumbs = uiIMGThumbs;
    }

    /***
     * @return the uiIMGs
     */
    public List<String> getUiIMGs() {
        return Collections.unmodifiableList(uiIMGs);
    }

    /***
     * @param uiIMGs the uiIMGs to set
     */
    public void setUiIMGs(List<String> uiIMGs) {
        this.uiIMGs = uiIMGs;
    }

    /**
     * @return the uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return the categoryId
     */
    public String getCategoryId() {
        return categoryId;
    }

    /**
     * @param categoryId the categoryId to set
     */
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * @return the uiName
     */
    public String getUiName() {
        return uiName;
    }

    /**
     * @param uiName the uiName to set
     */
    public void setUiName(String uiName) {
        this.uiName = uiName;
    }

    /**
     * @return the uiAuthorName
     */
    public String getUiAuthorName() {
        return uiAuthorName;
    }

    /**
     * @param uiAuthorName the uiAuthorName to set
     */
    public void setUiAuthorName(String uiAuthorName) {
        this.uiAuthorName = uiAuthorName;
    }

    /**
     * @return the uiDate
     */
    public Date getUiDate() {
        return uiDate;
    }

    /**
     * @param uiDate the uiDate to set
     */
    public void setUiDate(Date uiDate) {
        this.uiDate = uiDate;
    }

    /**
     * @return the uiDonationLink
     */
    public String getUiDonationLink() {
        return uiDonationLink;
    }

    /**
     * @param uiDonationLink the uiDonationLink to set
     */
    public void setUiDonationLink(String uiDonationLink) {
        this.uiDonationLink = uiDonationLink;
    }

    /**
     * @return the uiDirs
     */
    public List<String> getUiDirs() {
        return Collections.unmodifiableList(uiDirs);
    }

    /**
     * @param uiDirs the uiDirs to set
     */
    public void setUiDirs(List<String> uiDirs) {
        this.uiDirs = uiDirs;
    }

    /**
     * @return the uiVersion
     */
    public String getUiVersion() {
        return uiVersion.get();
    }

    /**
     * @param uiVersion the uiVersion to set
     */
    public void setUiVersion(String uiVersion) {
        this.uiVersion.set(uiVersion);
    }
    
    public StringProperty getUiVersionProperty() {
        return uiVersion;
    }

    /**
     * @return the uiFileInfoUrl
     */
    public String getUiFileInfoUrl() {
        return uiFileInfoUrl;
    }

    /**
     * @param uiFileInfoUrl the uiFileInfoUrl to set
     */
    public void setUiFileInfoUrl(String uiFileInfoUrl) {
        this.uiFileInfoUrl = uiFileInfoUrl;
    }

    /**
     * @return the uiFavoriteTotal
     */
    public Long getUiFavoriteTotal() {
        return uiFavoriteTotal;
    }

    /**
     * @param uiFavoriteTotal the uiFavoriteTotal to set
     */
    public void setUiFavoriteTotal(Long uiFavoriteTotal) {
        this.uiFavoriteTotal = uiFavoriteTotal;
    }

    /**
     * Returns the stored list itself, not a read-only wrapper as the image and directory getters
     * do.
     */
    public List<GameVersion> getCompatabilities() {
        return compatabilities;
    }

    public void setCompatabilities(List<GameVersion> compatabilities) {
        this.compatabilities = compatabilities;
        // A null list is stored as null and leaves versions as it was. For example, two entries
        // whose getVersion values are "x" and "y" append "x" then "y" to versions, in list order.
        if (compatabilities != null) {
            compatabilities.stream().forEach(v -> versions.add(v.getVersion()));
        }
    }

    /**
     * List.contains relies on GameInstall.equals, so the answer depends on how that class defines
     * equality.
     */
    public boolean isInstalled(GameInstall gameInstall) {
        return installedInGames.contains(gameInstall);
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public ObservableList<GameInstall> getInstalledInGames() {
        // Returns a read-only view, not a copy. Later calls to addInstalledInGame or
        // removeInstalledInGame show up through it and fire the listeners registered below.
        return FXCollections.unmodifiableObservableList(installedInGames);
    }
    
    public void addInstalledInGamesListener(ListChangeListener<GameInstall> listener) {
        installedInGames.addListener(listener);
    }

    public void addInstalledInGame(GameInstall gameInstall) {
        // Adding does not check for duplicates, so the same install added twice appears twice.
        // removeInstalledInGame then drops only the first match, leaving isInstalled true.
        installedInGames.add(gameInstall);
    }
    
    public void removeInstalledInGame(GameInstall gameInstall) {
        installedInGames.remove(gameInstall);
    }

    public List<String> getSiblings() {
        return siblings;
    }

    public void setSiblings(List<String> siblings) {
        this.siblings = siblings;
    }

    public AddOnDetails getDetails() {
        return details;
    }

    public void setDetails(AddOnDetails details) {
        this.details = details;
    }
    
    /**
     * Returns the live list, so changes made by callers also change what this add-on reports.
     */
    public List<String> getVersions() {
        return versions;
    }

    @Override
    public int hashCode() {
        // Uses seed 7 and multiplier 53 over the same two fields that equals compares. With uid
        // and gameId both null, the result is 53 * (53 * 7) = 19663.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.uid);
        hash = 53 * hash + Objects.hashCode(this.gameId);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing classes exactly means an instance of a subclass never equals a plain AddOn,
        // even with the same uid and gameId.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AddOn other = (AddOn) obj;
        if (!Objects.equals(this.uid, other.uid)) {
            return false;
        }
        if (!Objects.equals(this.gameId, other.gameId)) {
            return false;
        }
        return true;
    }

}
