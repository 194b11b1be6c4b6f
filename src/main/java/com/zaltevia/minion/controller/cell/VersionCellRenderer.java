/*
 * Serves as a cell factory for lists of GameVersion items. Each cell it makes shows the item's
 * version string in a VersionCell whose label carries the "version-name" style class.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.VersionCell;
import com.zaltevia.minion.model.GameVersion;

import java.util.logging.Logger;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

public class VersionCellRenderer implements Callback<ListView<GameVersion>, ListCell<GameVersion>> {

    private static final Logger logger = Logger.getLogger(VersionCellRenderer.class.getName());

    /**
     * Internal. Called by JavaFX.
     */
    @Override
    public ListCell<GameVersion> call(ListView<GameVersion> listView) {
        // A new cell is made on each call. JavaFX then reuses that cell for other items by calling
        // updateItem again.
        return new VersionCellInner();
    }

    static class VersionCellInner extends ListCell<GameVersion> {
        /**
         * Updates the {@link GameVersion} item.
         */
        @Override
        protected void updateItem(GameVersion item, boolean empty) {
            super.updateItem(item, empty);

            // A new VersionCell is built for each non-null item. A null item clears both text and
            // graphic, so a reused cell shows nothing.
            if (item != null) {
                VersionCell vc = new VersionCell();
                vc.getVersionLabel().setText(item.getVersion());
                // The style class lets stylesheets target version labels separately from other
                // list text.
                vc.getVersionLabel().getStyleClass().add("version-name");
                setGraphic(vc);
            } else {
                setText(null);
                setGraphic(null);
            }
        }
    }

}
