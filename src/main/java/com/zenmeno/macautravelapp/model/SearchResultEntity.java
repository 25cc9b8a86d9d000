package com.zenmeno.macautravelapp.model;

/** One item of map_show_search_result; data is the item in its category's shape. */
public class SearchResultEntity {
    private String category;
    /**
     * Gson leaves this a map or list, not a model, so convert it using category.
     */
    private Object data;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Object getData() {
        return data;
    }
}
