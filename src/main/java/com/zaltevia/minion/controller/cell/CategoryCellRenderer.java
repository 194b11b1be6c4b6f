/*
 * Builds the cells of a ListView of Category items; the list calls call for each cell it needs,
 * and each cell, when given a category, shows a fresh CategoryCell holding that category's icon
 * and UI title.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.CategoryCell;
import com.zaltevia.minion.model.Category;

import java.util.logging.Logger;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

public class CategoryCellRenderer implements Callback<ListView<Category>, ListCell<Category>> {
	
	private static final Logger logger = Logger.getLogger(CategoryCellRenderer.class.getName());

	/* (non-Javadoc)
	 * @see javafx.util.Callback#call(java.lang.Object)
	 */
	@Override
	public ListCell<Category> call(ListView<Category> listView) {
		return new CategoryCellInner();
	}
	
	static class CategoryCellInner extends ListCell<Category> {
		@Override
		protected void updateItem(Category category, boolean empty) {
			super.updateItem(category, empty);

			if (category != null) {
				CategoryCell cc = new CategoryCell();
				cc.getCategoryImage().setImage(category.getIcon());
				cc.getCategoryLabel().setText(category.getUiCatTitle());
				
				setGraphic(cc);
			} else {
				// Cells are reused, so a cell that no longer holds a category must drop its old
				// text and graphic.
				setText(null);
				setGraphic(null);
			}
		}
	}
}
