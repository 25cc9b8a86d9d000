/*
 * Builds a route-planning URI for each map app from the start and end coordinates and names, and
 * opens it with an ACTION_VIEW intent. Separate checks tell, by package name, whether each of
 * three map apps is installed.
 */
package com.zenmeno.macautravelapp.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.blankj.utilcode.util.AppUtils;

/**
 * Starts route planning in a map app through its public URI scheme.
 */
public class NavigationUtil {
    private static final String GAODE_PACKAGE = "com.autonavi.minimap";
    private static final String BAIDU_PACKAGE = "com.baidu.BaiduMap";
    private static final String TENCENT_PACKAGE = "com.tencent.map";

    public static void openGaoDeNavi(Context context, double slat, double slon, String sname,
                                     double dlat, double dlon, String dname) {
        // Names pass through Uri.encode because spaces, Chinese text or ampersands would otherwise
        // break the query; the doubles are appended as Java prints them.
        open(context, "amapuri://route/plan/?sourceApplication=" + Uri.encode(context.getPackageName())
                + "&slat=" + slat + "&slon=" + slon + "&sname=" + Uri.encode(sname)
                + "&dlat=" + dlat + "&dlon=" + dlon + "&dname=" + Uri.encode(dname) + "&dev=0&t=0");
    }

    public static void openBaiDuNavi(Context context, double slat, double slon, String sname,
                                     double dlat, double dlon, String dname) {
        // The name and latlng pair is encoded as one value, so the pipe and comma arrive intact;
        // coord_type=gcj02 declares the points' coordinate system.
        open(context, "baidumap://map/direction?origin=" + Uri.encode("name:" + sname + "|latlng:" + slat + "," + slon)
                + "&destination=" + Uri.encode("name:" + dname + "|latlng:" + dlat + "," + dlon)
                + "&coord_type=gcj02&mode=driving&src=" + Uri.encode(context.getPackageName()));
    }

    public static void openTencentMap(Context context, double slat, double slon, String sname,
                                      double dlat, double dlon, String dname) {
        // Coordinates go as latitude,longitude, the same order the other schemes use.
        open(context, "qqmap://map/routeplan?type=drive&from=" + Uri.encode(sname) + "&fromcoord=" + slat + "," + slon
                + "&to=" + Uri.encode(dname) + "&tocoord=" + dlat + "," + dlon
                + "&referer=" + Uri.encode(context.getPackageName()));
    }

    /**
     * Google Maps URLs take points or names, not both; the points are used.
     */
    public static void openGoogleNavi(Context context, double slat, double slon, String sname,
                                      double dlat, double dlon, String dname) {
        open(context, "https://www.google.com/maps/dir/?api=1&origin=" + slat + "," + slon
                + "&destination=" + dlat + "," + dlon + "&travelmode=driving");
    }

    private static void open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the map app; startActivity
        // throws ActivityNotFoundException when nothing handles the URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isGdMapInstalled(Context context) {
        return AppUtils.isAppInstalled(GAODE_PACKAGE);
    }

    public static boolean isBaiduMapInstalled(Context context) {
        return AppUtils.isAppInstalled(BAIDU_PACKAGE);
    }

    public static boolean isTencentMapInstalled(Context context) {
        return AppUtils.isAppInstalled(TENCENT_PACKAGE);
    }
}
