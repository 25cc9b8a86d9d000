/*
 * Describes one public facility as read from JSON: its type, an untyped coordinate list, its name,
 * and an optional route, address, wifi SSID and password, and opening hours. There are only
 * getters, so values come from deserialisation.
 */
package com.zenmeno.macautravelapp.model;

import java.util.List;

/** A public facility (tourist info, toilet, wifi, light rail, drink, nursing room). */
public class Pois {
    private String type;
    private List<Object> coordinate;
    private String name;
    private String route;
    private String address;
    private String ssid;
    private String password;
    private String openingHour;

    public String getType() {
        return type;
    }

    public List<Object> getCoordinate() {
        return coordinate;
    }

    public String getName() {
        return name;
    }

    public String getRoute() {
        return route;
    }

    public String getAddress() {
        return address;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getOpeningHour() {
        return openingHour;
    }
}
