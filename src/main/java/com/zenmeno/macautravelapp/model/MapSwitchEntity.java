package com.zenmeno.macautravelapp.model;

/** Arguments of map_switch_focus; data is the category's list as a JSON string. */
public class MapSwitchEntity {
    private String category;
    /**
     * Still JSON text after Gson; parse it according to category.
     */
    private String data;

    public String getCategory() {
        return category;
    }

    public String getData() {
        return data;
    }
}
