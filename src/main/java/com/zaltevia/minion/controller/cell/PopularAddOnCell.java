/*
 * Renders each HomeAddOn row in a list as a PopularCell by looking up the matching AddOn, its
 * category and its game in the game configs held by GameManager. The cell's details link opens an
 * AddOnDetailsPane on the controller's root pane, passing it the owning ListView.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.AddOnDetailsPane;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.controller.PopularCell;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.HomeAddOn;
import com.zaltevia.minion.util.GameManager;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

/**
 * {@code PopularAddOnCell} is a custom {@code ListCell} implementation for
 * {@code HomeAddOn}s.
 * 
 */
public class PopularAddOnCell extends ListCell<HomeAddOn> {

    @Override
    protected void updateItem(final HomeAddOn item, boolean empty) {
        // The superclass call must come first so the cell records its current item and empty state
        // before the graphic is set.
        super.updateItem(item, empty);

        if (item != null && !empty) {
            // The add-on is looked up by game id, then by uid; if that game has no such add-on,
            // the cell shows nothing.
            AddOn refAddOn =
                GameManager.getGameConfigs().get(item.getGameId())
                    .getAddOns().get(item.getUid());
            if (refAddOn == null) {
                setGraphic(null);
                return;
            }

            // The list is captured in a final local so the click handler can pass it to the
            // details pane.
            final ListView<HomeAddOn> list = this.getListView();
            PopularCell pc = new PopularCell();
            pc.getCategoryImage().setImage(
                GameManager.getGameConfigs()
                    .get(item.getGameId()).getCategoryMap()
                    .get(refAddOn.getCategoryId())
                    .getIcon());
            pc.getTitleBox().getTitleLabel()
                .setText(refAddOn.getUiName());
            pc.getTitleBox()
                .getCategoryLabel()
                .setText(
                    GameManager.getGameConfigs()
                        .get(item.getGameId()).getCategoryMap()
                        .get(refAddOn.getCategoryId())
                        .getUiCatTitle());
            pc.getGameIcon().setImage(
                GameManager.getGameConfigs().get(item.getGameId())
                    .getIconImage());

            pc.getDetailsLink().setOnAction(
                new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent t) {
                        // The add-on is looked up again when the link is clicked rather than
                        // reusing refAddOn, so the pane gets whatever the configs hold at that
                        // moment.
                        AddOnDetailsPane adp =
                            new AddOnDetailsPane(
                                GameManager.getGameConfigs()
                                    .get(item.getGameId())
                                    .getAddOns().get(item.getUid()),
                                list);
                        // Adding the pane to the root pane's children draws it above the existing
                        // content.
                        MinionController.getRootPane().getChildren()
                            .add(adp);

                    }
                });

            setGraphic(pc);
        } else {
            // Empty or null cells clear their graphic, so a reused cell does not keep a previous
            // row's content.
            setGraphic(null);
        }
    }
}
