/*
 * Gives search views a VBox base with ready-made AddOn comparators for six keys, each in ascending
 * and descending form. A helper records the chosen direction and swaps an up or down arrow style
 * class on a sort button.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.AddOn;

import java.util.Comparator;

import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

public class SearchController extends VBox {

    /**
     * Title and author orderings ignore case, so "alpha" and "Alpha" compare equal and keep their
     * relative order under a stable sort such as List.sort. A null name throws a
     * NullPointerException.
     */
    public static final Comparator<AddOn> TITLE_ASC = (AddOn left, AddOn right) -> {
        return left.getUiName().compareToIgnoreCase(right.getUiName());
    };
    /**
     * Each descending comparator swaps the arguments of its ascending twin instead of negating the
     * result.
     */
    public static final Comparator<AddOn> TITLE_DSC = (AddOn left, AddOn right) -> {
        return right.getUiName().compareToIgnoreCase(left.getUiName());
    };
    public static final Comparator<AddOn> AUTHOR_ASC = (AddOn left, AddOn right) -> {
        return left.getUiAuthorName().compareToIgnoreCase(right.getUiAuthorName());
    };
    public static final Comparator<AddOn> AUTHOR_DSC = (AddOn left, AddOn right) -> {
        return right.getUiAuthorName().compareToIgnoreCase(left.getUiAuthorName());
    };
    /**
     * compareTo is called on one side's value, so that value must not be null.
     */
    public static final Comparator<AddOn> CATEGORY_DSC = (AddOn left, AddOn right) -> {
        return right.getCategoryId().compareTo(left.getCategoryId());
    };
    public static final Comparator<AddOn> CATEGORY_ASC = (AddOn left, AddOn right) -> {
        return left.getCategoryId().compareTo(right.getCategoryId());
    };
    public static final Comparator<AddOn> DOWNLOADS_DSC = (AddOn left, AddOn right) -> {
        return right.getUiDownloadTotal().compareTo(left.getUiDownloadTotal());
    };
    public static final Comparator<AddOn> DOWNLOADS_ASC = (AddOn left, AddOn right) -> {
        return left.getUiDownloadTotal().compareTo(right.getUiDownloadTotal());
    };
    public static final Comparator<AddOn> FAVORITES_DSC = (AddOn left, AddOn right) -> {
        return right.getUiFavoriteTotal().compareTo(left.getUiFavoriteTotal());
    };
    public static final Comparator<AddOn> FAVORITES_ASC = (AddOn left, AddOn right) -> {
        return left.getUiFavoriteTotal().compareTo(right.getUiFavoriteTotal());
    };
    public static final Comparator<AddOn> DATE_DSC = (AddOn left, AddOn right) -> {
        return right.getUiDate().compareTo(left.getUiDate());
    };
    public static final Comparator<AddOn> DATE_ASC = (AddOn left, AddOn right) -> {
        return left.getUiDate().compareTo(right.getUiDate());
    };
    /**
     * Holds the direction last passed to setSortDirectionIndicator; it is false until the first
     * call.
     */
    protected boolean ascending;

    /**
     * The opposite arrow class is removed before the new one is added, so the button shows the
     * current direction's arrow.
     */
    protected void setSortDirectionIndicator(boolean isAscending, Button button) {
        this.ascending = isAscending;
        if (isAscending) {
            button.getStyleClass().remove("down-sort");
            button.getStyleClass().add("up-sort");
        } else {
            button.getStyleClass().remove("up-sort");
            button.getStyleClass().add("down-sort");
        }
    }

}
