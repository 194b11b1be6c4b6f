package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.model.AddOnSort;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBoxBuilder;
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
            super.updateItem(item, empty);
            
            if (item != null) {
            	// A new HBox is built on every update.
            	setGraphic((Node) HBoxBuilder.create().alignment(Pos.CENTER_LEFT).spacing(6.0).children(
        			(Node) LabelBuilder.create().text("Sort by:").styleClass("sort-preample").build(),
        			(Node) LabelBuilder.create().text(item.getName()).styleClass("sort-name").build()
    			).build());
            } else {
            	setText(null);
            }
        }
    }
}
