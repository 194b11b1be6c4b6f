/*
 * Holds one game's configuration read from JSON, with nested sections for feeds, help links,
 * options, detection, data collection and game versions. It also carries client-side state that
 * Jackson skips: banner and icon images, the header the config came from, the add-on catalog,
 * category lookups and a scannable flag. setAddOns rebuilds the catalog into a read-only map keyed
 * by uid that keeps input order, and getAddOns and getAddOn read from that map. categoryMap and
 * categoryList are set separately, so keeping them in step is up to callers.
 */
package com.zaltevia.minion.model;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GameConfig {

    @JsonProperty("WebsiteTitle")
    private String websiteTitle;
    
    @JsonProperty("WebsiteURL")
    private String websiteURL;
    
    @JsonProperty("WebsiteLogo")
    private String websiteLogo;
    
    @JsonProperty("GameName")
    private String gameName;
    
    @JsonProperty("GameBanner")
    private String gameBanner;
    
    @JsonProperty("GameIcon")
    private String gameIcon;
    
    @JsonProperty("GameAddOnTOCExtention")
    private String gameAddOnTOCExtention;
    
    @JsonProperty("GameDetection")
    private List<GameDetector> gameDetectors;
    
    @JsonProperty("Plugin")
    private String plugin;
    
    @JsonProperty("APIFeeds")
    private APIFeeds apiFeeds;
    
    @JsonProperty("HelpURLs")
    private HelpUrls helpUrls; 
    
    @JsonProperty("options")
    private Options options;

    @JsonProperty("DataCollection")
    private List<DataCollection> dataCollection;
    
    @JsonProperty("GameVersion")
    private List<GameVersion> gameVersions;
    
    @JsonIgnore
    private Image bannerImage;
    
    @JsonIgnore
    private Image iconImage;
    
    @JsonIgnore 
    private GameHeader gameHeader;
    
    /**
     * Starts as an empty map, so before setAddOns runs getAddOns returns an empty collection and
     * getAddOn returns null, with no NullPointerException.
     */
    @JsonIgnore
    private Map<String, AddOn> addOns = Collections.emptyMap();
    
    /**
     * No default: stays null until setCategoryMap is called.
     */
    @JsonIgnore
    private Map<String, Category> categoryMap;
    
    /**
     * Also null until set. Nothing here derives it from categoryMap or checks it against that map.
     */
    @JsonIgnore
    private List<Category> categoryList;
    
    /**
     * Defaults to true. Only setScannable changes it.
     */
    @JsonIgnore
    private boolean scannable = true;
    
    public Map<String, Category> getCategoryMap() {
        return categoryMap;
    }

    public void setCategoryMap(Map<String, Category> categories) {
        this.categoryMap = categories;
    }

    /***
     * @return the gameHeader
     */
    public GameHeader getGameHeader() {
        return gameHeader;
    }

    /***
     * @param gameHeader the gameHeader to set
     */
    public void setGameHeader(GameHeader gameHeader) {
        this.gameHeader = gameHeader;
    }

    /**
     * @return the websiteTitle
     */
    public String getWebsiteTitle() {
        return websiteTitle;
    }

    /**
     * @param websiteTitle the websiteTitle to set
     */
    public void setWebsiteTitle(String websiteTitle) {
        this.websiteTitle = websiteTitle;
    }

    /**
     * @return the websiteURL
     */
    public String getWebsiteURL() {
        return websiteURL;
    }

    /**
     * @param websiteURL the websiteURL to set
     */
    public void setWebsiteURL(String websiteURL) {
        this.websiteURL = websiteURL;
    }

    /**
     * @return the websiteLogo
     */
    public String getWebsiteLogo() {
        return websiteLogo;
    }

    /**
     * @param websiteLogo the websiteLogo to set
     */
    public void setWebsiteLogo(String websiteLogo) {
        this.websiteLogo = websiteLogo;
    }

    /**
     * @return the gameName
     */
    public String getGameName() {
        return gameName;
    }

    /**
     * @param gameName the gameName to set
     */
    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    /**
     * @return the gameBanner
     */
    public String getGameBanner() {
        return gameBanner;
    }

    /**
     * @param gameBanner the gameBanner to set
     */
    public void setGameBanner(String gameBanner) {
        this.gameBanner = gameBanner;
    }

    /**
     * @return the gameIcon
     */
    public String getGameIcon() {
        return gameIcon;
    }

    /**
     * @param gameIcon the gameIcon to set
     */
    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    /**
     * @return the gameAddOnTOCExtention
     */
    public String getGameAddOnTOCExtention() {
        return gameAddOnTOCExtention;
    }

    /**
     * @param gameAddOnTOCExtention the gameAddOnTOCExtention to set
     */
    public void setGameAddOnTOCExtention(String gameAddOnTOCExtention) {
        this.gameAddOnTOCExtention = gameAddOnTOCExtention;
    }

    /***
     * @return the plugin
     */
    public String getPlugin() {
        return plugin;
    }

    /***
     * @param plugin the plugin to set
     */
    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    /**
     * @return the apiFeeds
     */
    public APIFeeds getApiFeeds() {
        return apiFeeds;
    }

    /**
     * @param apiFeeds the apiFeeds to set
     */
    public void setApiFeeds(APIFeeds apiFeeds) {
        this.apiFeeds = apiFeeds;
    }
    
    
    /**
     * @return the addOns
     */
    public Collection<AddOn> getAddOns() {
        // Returns the values view of an unmodifiable map, so callers cannot remove add-ons through
        // it. A view taken earlier keeps showing the old map after setAddOns replaces it.
        return addOns.values();
    }
    
    /**
     * Returns null for an unknown uid. It looks up by uid only, not by the uid and gameId pair
     * that AddOn.equals uses.
     */
    public AddOn getAddOn(String uid) {
        return addOns.get(uid);
    }

    /**
     * @param addOns the addOns to set
     */
    public void setAddOns(Collection<? extends AddOn> addOns) {
        // A null collection throws NullPointerException on size(). LinkedHashMap keeps iteration
        // order, and a repeated uid keeps its first position but takes the later value. For
        // example, A(uid 1), B(uid 2), C(uid 1) gives order 1, 2 mapping to C and B.
        Map<String, AddOn> newAddOns = new LinkedHashMap<>(addOns.size());
        for (AddOn addOn : addOns) {
            newAddOns.put(addOn.getUid(), addOn);
        }
        // The map is replaced as a whole, not merged, so add-ons missing from the new collection
        // drop out of the catalog.
        this.addOns = Collections.unmodifiableMap(newAddOns);
    }

    /***
     * @return the helpUrls
     */
    public HelpUrls getHelpUrls() {
        return helpUrls;
    }

    /***
     * @param helpUrls the helpUrls to set
     */
    public void setHelpUrls(HelpUrls helpUrls) {
        this.helpUrls = helpUrls;
    }

    public Image getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(Image bannerImage) {
        this.bannerImage = bannerImage;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void setIconImage(Image iconImage) {
        this.iconImage = iconImage;
    }
    
    public Image getIconImage() {
        return iconImage;
    }
    
    public List<Category> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }
    
    /***
     * @return the gameDetectors
     */
    public List<GameDetector> getGameDetectors() {
        return gameDetectors;
    }

    /***
     * @param gameDetectors the gameDetectors to set
     */
    public void setGameDetectors(List<GameDetector> gameDetectors) {
        this.gameDetectors = gameDetectors;
    }
    
    public boolean isScannable() {
        // Read as-is; the value is stored only through setScannable and never derived from the
        // detectors or other config.
        return scannable;
    }
    
    public void setScannable(boolean scannable) {
        this.scannable = scannable;
    }
    
    public List<DataCollection> getDataCollection() {
        return dataCollection;
    }

    public void setDataCollection(List<DataCollection> dataCollection) {
        this.dataCollection = dataCollection;
    }

    public List<GameVersion> getGameVersions() {
        return gameVersions;
    }

    public void setGameVersions(List<GameVersion> gameVersions) {
        this.gameVersions = gameVersions;
    }
    
}
