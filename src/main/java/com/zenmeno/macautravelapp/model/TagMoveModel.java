package com.zenmeno.macautravelapp.model;

/** Arguments of scroll_to_index. */
public class TagMoveModel {
    /**
     * A missing key leaves this 0, which cannot be told apart from an explicit 0.
     */
    private int index;
    private String image;

    public int getIndex() {
        return index;
    }

    public String getImage() {
        return image;
    }
}
