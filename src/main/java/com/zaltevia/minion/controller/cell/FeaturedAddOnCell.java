/*
 * Renders featured add-ons in a list. Each update takes the HomeAddOn's game id and uid, looks
 * them up in GameManager's game configs to get the full AddOn and its category, and fills a new
 * FeaturedCell with icon, name, category title, download and favorite counts, version and game
 * icon. The details link opens an AddOnDetailsPane on the controller's root pane.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.AddOnDetailsPane;
import com.zaltevia.minion.controller.FeaturedCell;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.HomeAddOn;
import com.zaltevia.minion.util.GameManager;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

public class FeaturedAddOnCell extends ListCell<HomeAddOn> {
	
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(FeaturedAddOnCell.class.getName());
	
	/* (non-Javadoc)
	 * @see javafx.scene.control.ListCell#updateItem(java.lang.Object, boolean)
	 */
	@Override
	protected void updateItem(final HomeAddOn item, boolean empty) {
		super.updateItem(item, empty);
		
		if (item != null && !empty) {
			final AddOn refAddOn = GameManager.getGameConfigs().get(item.getGameId()).getAddOns().get(item.getUid());
			
			// An add-on uid missing from its game's add-on map leaves the cell empty instead of
			// showing stale content.
			if (refAddOn == null) {
				setGraphic(null);
				return;
			}
			
			FeaturedCell featuredCell = new FeaturedCell();
			featuredCell.getCategoryImage().setImage(GameManager.getGameConfigs().get(item.getGameId()).getCategoryMap().get(refAddOn.getCategoryId()).getIcon());
			featuredCell.getTitleBox().getTitleLabel().setText(refAddOn.getUiName());
			featuredCell.getTitleBox().getCategoryLabel().setText(GameManager.getGameConfigs().get(item.getGameId()).getCategoryMap().get(refAddOn.getCategoryId()).getUiCatTitle());
			// Counts use US digit grouping whatever the system locale, so 1234567 is shown as
			// "1,234,567".
			featuredCell.getStatsBox().getDownloadsLabel().setText(NumberFormat.getInstance(Locale.US).format(refAddOn.getUiDownloadTotal()));
			featuredCell.getStatsBox().getFavoritesLabel().setText(NumberFormat.getInstance(Locale.US).format(refAddOn.getUiFavoriteTotal()));
			featuredCell.getStatsBox().getVersionLabel().setText(refAddOn.getUiVersion());
			featuredCell.getGameIcon().setImage(GameManager.getGameConfigs().get(item.getGameId()).getIconImage());
			
			// The cell's list view is read now and captured, so the details pane built later on a
			// click can be given it.
			final ListView<HomeAddOn> list = getListView();
			
			featuredCell.getDetailsLink().setOnAction(new EventHandler<ActionEvent>() {
				@Override public void handle(ActionEvent event) {
					// The add-on is looked up again when the link is clicked, so the pane gets
					// what the config map holds at that moment.
					final AddOnDetailsPane adp = new AddOnDetailsPane(GameManager.getGameConfigs().get(item.getGameId()).getAddOns().get(item.getUid()), list);
					
					MinionController.getRootPane().getChildren().add(adp);
				}
			});
			
			setGraphic(featuredCell);
		} else {
			setGraphic(null);
		}
	}
}
