/*
 * Shows one news item as a clickable row with its title and the name of its game; clicking opens
 * the item's URL in the browser. The game name comes from the shared game-config map, keyed by the
 * item's game id.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.controller.NewsCell;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.News;
import com.zaltevia.minion.util.GameManager;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListCell;

public class NewsListCell extends ListCell<News> {

    /**
     * Internal. Called by JavaFX.
     */
    @Override
    public void updateItem(News item, boolean empty) {
        super.updateItem(item, empty);

        // Only a null item clears the row; the empty flag is not checked on its own.
        if (item == null) {
            setGraphic(null);
            return;
        }

        GameConfig gc = GameManager.getInstance().getGameConfigs().get(item.getGameId());
        // News for a game with no loaded config is shown as a blank row.
        if (gc == null) {
            setGraphic(null);
            return;
        }
        NewsCell nc = new NewsCell();
        nc.getTitleLabel().setText(item.getTitle());
        nc.getGameLabel().setText(gc.getGameName());

        // Empty text with the NewsCell as the graphic makes the whole row the click target.
        Hyperlink hl = new Hyperlink("", nc);
        hl.setOnAction(event -> MinionController.openBrowser(item.getUrl()));

        setGraphic(hl);
    }

}
