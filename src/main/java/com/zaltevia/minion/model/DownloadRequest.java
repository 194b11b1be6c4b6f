/*
 * Bundles what one download needs: the add-on, the target game install, whether to install
 * automatically, and whether it is a fresh install or an update.
 */
package com.zaltevia.minion.model;

public class DownloadRequest {
    private final AddOn addOn;
    private final GameInstall gameInstall;
    private final boolean autoInstall;
    private final DownloadType downloadType;

    /**
     * No argument is checked, so a null add-on, install or type is stored as given and only
     * surfaces when code reads it back.
     */
    public DownloadRequest(AddOn addOn, GameInstall gameInstall, boolean autoInstall, DownloadType downloadType)
    {
        this.addOn = addOn;
        this.gameInstall = gameInstall;
        this.autoInstall = autoInstall;
        this.downloadType = downloadType;
    }

    public AddOn getAddOn() {
        return addOn;
    }

    public GameInstall getGameInstall() {
        return gameInstall;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public DownloadType getDownloadType() {
        return downloadType;
    }
}
