/*
 * Holds user-facing texts that Gson fills from JSON by field name. With no setters, a value
 * arrives only through deserialisation, and each getter returns null until a key of the same name
 * supplies it.
 */
package com.zenmeno.macautravelapp.model;

/** Language texts sent by Dart through synchronize_language. */
public class AppLanguageEntity {
    /**
     * Field names must match the JSON keys exactly, because Gson maps keys to fields by name;
     * renaming one silently drops its text.
     */
    private String whatsAppUninstall;
    private String copyToBoard;
    private String mapPositionOutMacao;
    private String mapPositionUnKnow;
    private String mapTourist;
    private String mapLightRail;
    private String mapDrink;
    private String mapNursingRoom;
    private String mapToilet;
    private String mapWifi;
    private String mapWifiPwd;
    private String mapAllDay;

    public String getWhatsAppUninstall() {
        return whatsAppUninstall;
    }

    public String getCopyToBoard() {
        return copyToBoard;
    }

    public String getMapPositionOutMacao() {
        return mapPositionOutMacao;
    }

    public String getMapPositionUnKnow() {
        return mapPositionUnKnow;
    }

    public String getMapTourist() {
        return mapTourist;
    }

    public String getMapLightRail() {
        return mapLightRail;
    }

    public String getMapDrink() {
        return mapDrink;
    }

    public String getMapNursingRoom() {
        return mapNursingRoom;
    }

    public String getMapToilet() {
        return mapToilet;
    }

    public String getMapWifi() {
        return mapWifi;
    }

    public String getMapWifiPwd() {
        return mapWifiPwd;
    }

    public String getMapAllDay() {
        return mapAllDay;
    }
}
