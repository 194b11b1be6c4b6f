/*
 * Holds one add-on category read from JSON, plus an Image that Jackson skips and callers set.
 * ANY_CATEGORY is a single shared instance built when the class loads, with only a fixed title and
 * an icon from the classpath. Its id, file count and parent ids stay null.
 */
package com.zaltevia.minion.model;

import java.util.List;

import javafx.scene.image.Image;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {
    /**
     * Final only fixes the reference. The object still has public setters, so any change made
     * through them is seen by every user of ANY_CATEGORY.
     */
    static public final Category ANY_CATEGORY;
    static {
        ANY_CATEGORY = new Category();
        ANY_CATEGORY.setUiCatTitle("Category: Any");
        // The leading slash makes JavaFX resolve the path from the classpath root. The second
        // argument, true, loads the image in the background, so it may not be ready the moment the
        // class initializes.
        ANY_CATEGORY.setIcon(new Image("/com/zaltevia/minion/image/category-any.png", true));
    }
    
    @JsonProperty("UICATID")
    private String uiCatId;
    
    @JsonProperty("UICATTitle")
    private String uiCatTitle;
   
    @JsonProperty("UICATICON")
    private String uiCatIcon;
    
    /**
     * Kept as the String the feed delivers; nothing here turns it into a number.
     */
    @JsonProperty("UICATFileCount")
    private String uiCatFileCount;
    
    /**
     * Holds the ids of parent categories as strings; null if the JSON has no such key.
     */
    @JsonProperty("UICATParentIDs")
    private List<String> uiCatParentIds;
    
    /**
     * Not read from JSON. It stays null until setIcon is called, except on ANY_CATEGORY.
     */
    @JsonIgnore
    private Image icon;

    /***
     * @return the uiCatId
     */
    public String getUiCatId() {
        return uiCatId;
    }

    /***
     * @param uiCatId the uiCatId to set
     */
    public void setUiCatId(String uiCatId) {
        this.uiCatId = uiCatId;
    }

    /***
     * @return the uiCatTitle
     */
    public String getUiCatTitle() {
        return uiCatTitle;
    }

    /***
     * @param uiCatTitle the uiCatTitle to set
     */
    public void setUiCatTitle(String uiCatTitle) {
        this.uiCatTitle = uiCatTitle;
    }

    /***
     * @return the uiCatIcon
     */
    public String getUiCatIcon() {
        return uiCatIcon;
    }

    /***
     * @param uiCatIcon the uiCatIcon to set
     */
    public void setUiCatIcon(String uiCatIcon) {
        this.uiCatIcon = uiCatIcon;
    }

    /***
     * @return the uiCatFileCount
     */
    public String getUiCatFileCount() {
        return uiCatFileCount;
    }

    /***
     * @param uiCatFileCount the uiCatFileCount to set
     */
    public void setUiCatFileCount(String uiCatFileCount) {
        this.uiCatFileCount = uiCatFileCount;
    }

    /***
     * @return the uiCatParentIds
     */
    public List<String> getUiCatParentIds() {
        return uiCatParentIds;
    }

    /***
     * @param uiCatParentIds the uiCatParentIds to set
     */
    public void setUiCatParentIds(List<String> uiCatParentIds) {
        this.uiCatParentIds = uiCatParentIds;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

}
