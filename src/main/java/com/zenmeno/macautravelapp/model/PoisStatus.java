/*
 * Names a facility type and whether it is selected; selected is false when the key is absent.
 */
package com.zenmeno.macautravelapp.model;

/** Arguments of poi_hide_or_show. */
public class PoisStatus {
    private String type;
    private boolean selected;

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }
}
