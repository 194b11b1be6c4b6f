/*
 * Callback contract for game install changes: each Change carries its install and tells whether a
 * property or an add-on state changed.
 */
package com.zaltevia.minion.model;

public interface GameInstallChangeListener {
    void onChanged(Change c);

    interface Change {
        GameInstall getGameInstall();

        boolean isPropertyChange();

        boolean isAddOnStateChange();

        AddOn getAddOn();
        boolean isAddOnInstalled();
        boolean isAddOnIgnored();
        boolean isAddOnOutOfDate();
        String getOldVersion();
    }
}
