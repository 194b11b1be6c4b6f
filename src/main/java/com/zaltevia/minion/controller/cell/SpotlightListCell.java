/*
 * Shows one network spotlight as a clickable row with an image, title and description, and opens
 * its URL when clicked. A new SpotlightCell is built on every update.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.controller.SpotlightCell;
import com.zaltevia.minion.model.NetworkSpotlight;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;

public class SpotlightListCell extends ListCell<NetworkSpotlight> {

    /**
     * Internal. Called by JavaFX.
     */
    @Override
    public void updateItem(NetworkSpotlight item, boolean empty) {
        super.updateItem(item, empty);

        if (item == null) {
            setGraphic(null);
            return;
        }

        SpotlightCell sc = new SpotlightCell();
        // The true flag makes JavaFX load the image in the background, so the row can appear
        // before the picture arrives.
        sc.getSpotlightImage().setImage(new Image(item.getImg(), true));
        sc.getSpotlightTitle().setText(item.getTitle());
        sc.getSpotlightDescription().setText(item.getDescription());

        // Empty text with the SpotlightCell as the graphic makes the whole entry clickable.
        Hyperlink hl = new Hyperlink("", sc);
        hl.setOnAction(event -> MinionController.openBrowser(item.getUrl()));

        setGraphic(hl);
    }

}
