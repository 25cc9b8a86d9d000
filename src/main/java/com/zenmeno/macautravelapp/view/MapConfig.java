/*
 * Shared constants for the map screens: method channel names, the method names sent over them,
 * style addresses, point categories with colour strings, and keys for properties stored on map
 * features. Of the shown code, SameTagMapView reads SAME_TAG_CHANNEL, MAP_STYLE_URI,
 * MAP_CREATE_LANG, PROPERTY_INDEX, PROPERTY_CLUSTER and SIGHTSEEING_COLOR. A sender and a receiver
 * agree only while both use the same value, so changing a string here changes what the Dart side
 * must send or what property a map feature is looked up by.
 */
package com.zenmeno.macautravelapp.view;

public class MapConfig {

    /**
     * Channel names for MethodChannel traffic with Flutter; the Dart side must open a channel with
     * the identical string, or calls on it are never delivered.
     */
    public static final String TRAVEL_CHANNEL = "com.zenmeno.macaotravel/travel_channel";
    public static final String MAP_CHANNEL = "com.zenmeno.macaotravel/mapbox_channel";
    public static final String SIGN_CHANNEL = "com.zenmeno.macaotravel/mapbox_sign_channel";
    public static final String DOWNLOAD_CHANNEL = "com.zenmeno.macaotravel/download_channel";
    public static final String HTML_CHANNEL = "com.zenmeno.macaotravel/html_channel";
    public static final String SAME_TAG_CHANNEL = "com.zenmeno.macaotravel/same_tag_channel";
    public static final String FILE_URL = "https://content.macaotourism.gov.moteleone?imwidth=50";
    public static final String BLOGGER_FILE_URL = "https://maps.gastronomy.gov.mo";
    public static final String WHATS_FILE_URL = "https://whatson.macaotourism.gov.mo";

    /**
     * Method names for the channels; a handler compares them as exact strings, so a changed value
     * stops that call from matching on the other side.
     */
    public static final String GET_INSTALL_MAP_APP = "get_install_map_app";
    public static final String MAP_SIGHT_DETAIL_TAP = "map_sight_detail_tap";
    public static final String QUIT_SEARCH_AND_REDRAW_ALL = "quit_search_and_redraw_all";
    public static final String MAP_ZOOM = "map_zoom";
    public static final String POI_HIDE_OR_SHOW = "poi_hide_or_show";
    public static final String MOVE_MY_LOCATION = "move_my_location";
    public static final String START_SEARCH = "start_search";
    public static final String GET_SIGN_DISTANCE = "get_sign_distance";
    public static final String SHOW_MY_LOCATION = "show_my_location";
    public static final String START_SIGN_IN = "start_sign_in";
    public static final String FINISH_SIGN_IN = "finish_sign_in";
    public static final String START_NAVIGATION = "start_navigation";
    public static final String SWITCH_MAP_LANG = "switch_map_lang";
    public static final String MAP_STYLE_URI = "mapbox://styles/mapboxmgto/ckguob5wy1ndl19nowif77bqj";
    public static final String TRAVEL_STYLE_URI = "mapbox://styles/mapboxmgto/cki9zvlzr4ahk19ryfrx6y7gl";

    public static final double SIGN_IN_METER = 100;

    /**
     * Category names paired with colour strings; SameTagMapView uses SIGHTSEEING_COLOR as the text
     * colour of its numbered point markers.
     */
    public static final String SIGHTSEEING = "sightseeing";
    public static final String SIGHTSEEING_COLOR = "#008A28";
    public static final String RESTAURANT = "restaurant";
    public static final String RESTAURANT_COLOR = "#FFC61B";
    public static final String SHOPPING = "shopping";
    public static final String SHOPPING_COLOR = "#09B5DA";
    public static final String ENTERTAINMENT = "entertainment";
    public static final String ENTERTAINMENT_COLOR = "#F15A24";
    public static final String HOTEL = "hotel";
    public static final String HOTEL_COLOR = "#CB4347";
    public static final String WHATS = "whats";
    public static final String WHATS_COLOR = "#7709DA";
    public static final String TRIP = "trip";
    public static final String TRIP_COLOR = "trip";

    /**
     * Keys for properties on map features; PROPERTY_INDEX holds the 1-based marker number shown as
     * text, and PROPERTY_CLUSTER is the flag read to tell a cluster from a single point.
     */
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_ADDRESS = "address";
    public static final String PROPERTY_IMAGE = "image";
    public static final String PROPERTY_INDEX = "index";
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CATEGORY = "category";
    public static final String PROPERTY_BLOGGER = "blogger";
    public static final String PROPERTY_ROUTE = "route";
    public static final String PROPERTY_POIS = "pois";
    public static final String PROPERTY_CLUSTER = "cluster";
    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_TEL = "tel";
    public static final String PROPERTY_TIME = "time";
    public static final String PROPERTY_JSON = "json";
    public static final String PROPERTY_SIGNED = "signed";
    public static final String PROPERTY_SELECTED = "selected";
    public static final String PROPERTY_WIFI_SSID = "ssid";
    public static final String PROPERTY_WIFI_PWD = "pwd";
    public static final String PROPERTY_POINTS = "points";

    public static final String BAIDU_APP = "baidu";
    public static final String TENCENT_APP = "tencent";
    public static final String GOOGLE_APP = "google";
    public static final String GAODE_APP = "gaode";

    /**
     * Method and argument names exchanged over the channels; like the method names above, each
     * value must match the Dart side exactly.
     */
    public static final String POIS = "pois";
    public static final String MAP_SWITCH_FOCUS = "map_switch_focus";
    public static final String MAP_SWIPER_SCROLL = "map_swiper_scroll";
    public static final String CALL_BACK_SIGN_LIST = "call_back_sign_list";
    public static final String MAP_SHOW_SEARCH_RESULT = "map_show_search_result";
    public static final String DOWNLOAD_OFFLINE_MAP = "download_offline_map";
    public static final String SHOW_LOADING = "show_loading";
    public static final String HIDE_LOADING = "hide_loading";

    public static final String HTML = "html";
    public static final String HTML_GET_HEIGHT = "html_get_height";

    public static final String INIT_CATEGORY = "initCategory";
    public static final String CLOSE_HALF_LIST = "close_half_list";

    //创建地图时传入的语言参数
    public static final String MAP_CREATE_LANG = "mapCreateLang";

    public static final String HTML_TAG = "htmlTag";
    public static final String HTML_LANG = "htmlLang";
    public static final String MAP_SHRINK = "map_shrink";
}
