/*
 * Supplies list cells for sort choices: call hands out a fresh inner cell, and each cell rebuilds
 * a "Sort by:" label plus the sort's name whenever its item changes.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.model.AddOnSort;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * Cell factory whose cells show "Sort by:" followed by the sort's name.
 */
public class AddOnSortCell implements Callback<ListView<AddOnSort>, ListCell<AddOnSort>> {
	
	@Override
	public ListCell<AddOnSort> call(ListView<AddOnSort> param) {
		return new AddOnSortCellInner();
	}
	
	static class AddOnSortCellInner extends ListCell<AddOnSort> {
        @Override
        public void updateItem(AddOnSort item, boolean empty) {
            // The ListCell superclass must record the new item and empty state before the graphic
            // is replaced.
            super.updateItem(item, empty);
            
            if (item != null) {
            	// A new HBox is built on every update.
            	Label preample = new Label("Sort by:");
            	// Separate style classes let a stylesheet style the fixed text and the name
            	// differently.
            	preample.getStyleClass().add("sort-preample");
            	Label name = new Label(item.getName());
            	name.getStyleClass().add("sort-name");
            	// The first argument, 6.0, is the spacing between the two labels.
            	HBox box = new HBox(6.0, preample, name);
            	box.setAlignment(Pos.CENTER_LEFT);
            	setGraphic(box);
            } else {
            	setText(null);
            }
        }
    }
}
