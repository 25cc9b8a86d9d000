/*
 * Carries a navigation request: an untyped destination coordinate list, the chosen map app's name
 * and the destination name, read through getters only.
 */
package com.zenmeno.macautravelapp.model;

import java.util.List;

/** Arguments of start_navigation. */
public class NavigationEntity {
    private List<Object> coordinate;
    private String mapAppName;
    private String endPlaceName;

    public List<Object> getCoordinate() {
        return coordinate;
    }

    public String getMapAppName() {
        return mapAppName;
    }

    public String getEndPlaceName() {
        return endPlaceName;
    }
}
