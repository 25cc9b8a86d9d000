/*
 * Holds icon names as plain string constants, with no state or methods. Seven place categories
 * each have a _def, _sel and _nor variant, and there is one marker name and six public-facility
 * names. Being static final strings, they are compile-time constants inlined into the classes that
 * use them, so changing a value means recompiling those classes.
 */
package com.zenmeno.macautravelapp.view;

public class MapBoxIcons {

    // ###### START ##################################################
    // #           以下是mapbox icon所在的assets資料夾
    // ###### START ##################################################
    public static final String HOTEL_ROUND_ICON_DEF = "hotel_round_icon_def";
    /**
     * Each value is its constant's name in lower case. Keeping that pattern lets a reader find the
     * asset name from the constant alone.
     */
    public static final String HOTEL_ROUND_ICON_SEL = "hotel_round_icon_sel";
    public static final String HOTEL_ROUND_ICON_NOR = "hotel_round_icon_nor";

    /**
     * Each category group lists its three variants in the same order.
     */
    public static final String RESTAURANT_ROUND_ICON_DEF = "restaurant_round_icon_def";
    public static final String RESTAURANT_ROUND_ICON_SEL = "restaurant_round_icon_sel";
    public static final String RESTAURANT_ROUND_ICON_NOR = "restaurant_round_icon_nor";

    public static final String SIGHT_ROUND_ICON_DEF = "sight_round_icon_def";
    public static final String SIGHT_ROUND_ICON_SEL = "sight_round_icon_sel";
    public static final String SIGHT_ROUND_ICON_NOR = "sight_round_icon_nor";

    public static final String ENTERTAINMENT_ROUND_ICON_DEF = "entertainment_round_icon_def";
    public static final String ENTERTAINMENT_ROUND_ICON_SEL = "entertainment_round_icon_sel";
    public static final String ENTERTAINMENT_ROUND_ICON_NOR = "entertainment_round_icon_nor";

    public static final String SHOPPING_ROUND_ICON_DEF = "shopping_round_icon_def";
    public static final String SHOPPING_ROUND_ICON_SEL = "shopping_round_icon_sel";
    public static final String SHOPPING_ROUND_ICON_NOR = "shopping_round_icon_nor";

    public static final String WHATS_ROUND_ICON_DEF = "whats_round_icon_def";
    public static final String WHATS_ROUND_ICON_SEL = "whats_round_icon_sel";
    public static final String WHATS_ROUND_ICON_NOR = "whats_round_icon_nor";

    public static final String TRIP_ROUND_ICON_DEF = "trip_round_icon_def";
    public static final String TRIP_ROUND_ICON_SEL = "trip_round_icon_sel";
    public static final String TRIP_ROUND_ICON_NOR = "trip_round_icon_nor";

    /**
     * Unlike the groups above, this marker has a single name with no variants.
     */
    public static final String RED_MARKER = "red_marker";


    // ###### START ##################################################
    // #           以下是用code產生的public icon
    // ###### START ##################################################
    public static final String PUBLIC_ICON_DRINK = "public_icon_drink";
    /**
     * Every value in both sections is a distinct string, so no two constants resolve to the same
     * icon.
     */
    public static final String PUBLIC_ICON_TOILET = "public_icon_toilet";
    public static final String PUBLIC_ICON_BABY = "public_icon_baby";
    public static final String PUBLIC_ICON_INFO = "public_icon_info";
    public static final String PUBLIC_ICON_WIFI = "public_icon_wifi";
    public static final String PUBLIC_ICON_LRT = "public_icon_lrt";


}
