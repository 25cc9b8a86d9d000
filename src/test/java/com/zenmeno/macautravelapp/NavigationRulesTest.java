package com.zenmeno.macautravelapp;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zenmeno.macautravelapp.util.CoordinateUtil;
import com.zenmeno.macautravelapp.util.NavigationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class NavigationRulesTest {

    @Test
    public void gcjShiftsPointsInsideChinaOnly() {
        LatLng lisbon = CoordinateUtil.transformFromWGSToGCJ(new LatLng(38.72, -9.14));
        assertEquals(38.72, lisbon.getLatitude(), 0);
        assertEquals(-9.14, lisbon.getLongitude(), 0);
        LatLng macao = new LatLng(22.19, 113.54);
        LatLng gcj = CoordinateUtil.transformFromWGSToGCJ(macao);
        double metres = 111_000 * Math.hypot(gcj.getLatitude() - 22.19, gcj.getLongitude() - 113.54);
        assertTrue(metres > 100 && metres < 1000);
        assertEquals(113.54001, CoordinateUtil.decimal5Number(113.540005), 0);
    }

    @Test
    public void mapAppIntentsCarryTheRoute() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(NavigationUtil.isGdMapInstalled(app));
        PackageInfo gaode = new PackageInfo();
        gaode.packageName = "com.autonavi.minimap";
        shadowOf(app.getPackageManager()).installPackage(gaode);
        assertTrue(NavigationUtil.isGdMapInstalled(app));

        NavigationUtil.openGaoDeNavi(app, 22.1, 113.5, "", 22.2, 113.6, "大三巴");
        assertOpens("amapuri://route/plan/?sourceApplication=com.zenmeno.macautravelapp&slat=22.1&slon=113.5&sname=&dlat=22.2&dlon=113.6&dname=%E5%A4%A7%E4%B8%89%E5%B7%B4&dev=0&t=0");
        NavigationUtil.openBaiDuNavi(app, 22.1, 113.5, "", 22.2, 113.6, "大三巴");
        assertOpens("baidumap://map/direction?origin=name%3A%7Clatlng%3A22.1%2C113.5&destination=name%3A%E5%A4%A7%E4%B8%89%E5%B7%B4%7Clatlng%3A22.2%2C113.6&coord_type=gcj02&mode=driving&src=com.zenmeno.macautravelapp");
        NavigationUtil.openTencentMap(app, 22.1, 113.5, "", 22.2, 113.6, "大三巴");
        assertOpens("qqmap://map/routeplan?type=drive&from=&fromcoord=22.1,113.5&to=%E5%A4%A7%E4%B8%89%E5%B7%B4&tocoord=22.2,113.6&referer=com.zenmeno.macautravelapp");
        NavigationUtil.openGoogleNavi(app, 22.1, 113.5, "", 22.2, 113.6, "大三巴");
        assertOpens("https://www.google.com/maps/dir/?api=1&origin=22.1,113.5&destination=22.2,113.6&travelmode=driving");
    }

    private static void assertOpens(String uri) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
