/*
 * Maps each add-on sort option to a display label, a starting direction and a Lucene index field
 * with its value type. The two sort methods turn that field and type into a Lucene Sort, and
 * callers pick ascending or descending, using isDefaultAscending for the first choice.
 */
package com.zaltevia.minion.model;

import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

public enum AddOnSort {

    /**
     * Text sorts start ascending. Downloads, favorites and date start descending.
     */
    TITLE("Title", true, "name", SortField.Type.STRING),
    AUTHOR("Author", true, "author", SortField.Type.STRING),
    CATEGORY("Category", true, "category", SortField.Type.STRING),
    DOWNLOADS("Downloads", false, "downloads", SortField.Type.LONG),
    FAVORITES("Favorites", false, "favorites", SortField.Type.LONG),
    /**
     * DATE sorts its "date" field as a STRING, so entries are ordered by the text stored in that
     * field.
     */
    DATE("Latest", false, "date", SortField.Type.STRING);
    
    private final String name;
    private final boolean defaultAscending;
    private final String field;
    private final SortField.Type type;
    
    AddOnSort(String name, boolean defaultAscending, String field, SortField.Type type) {
        this.name = name;
        this.defaultAscending = defaultAscending;
        this.field = field;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultAscending() {
        return defaultAscending;
    }

    public Sort getAscendingSort() {
        return new Sort(new SortField(field, type));
    }

    /**
     * Passing true as the third argument reverses the field's order. Each call builds a new Sort.
     */
    public Sort getDescendingSort() {
        return new Sort(new SortField(field, type, true));
    }
}
