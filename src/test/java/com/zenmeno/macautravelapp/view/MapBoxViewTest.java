/*
 * Exercises the main mapbox platform view end to end. open builds the view from JSON lists of
 * restaurants, sights, hotels, pois and trips; the tests then call methods on mapbox_channel and
 * simulate taps, drags, locations and installed apps through the console. Assertions read the live
 * MapboxMap style (sources, layers, visibility, images), the camera and the last message sent to
 * Dart. Because drawing finishes asynchronously, call waits after every method. Two tests skip the
 * console and use MyMapBoxView and FeatureFormatUtil directly.
 */
package com.zenmeno.macautravelapp.view;

import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.model.Pois;
import com.zenmeno.macautravelapp.model.ResraurantEntity;
import com.zenmeno.macautravelapp.model.SightSeeingEntity;
import com.zenmeno.macautravelapp.model.TripEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.console.DartConsole;
import io.flutter.view.FlutterView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class MapBoxViewTest {
    private static final String CH = "com.zenmeno.macaotravel/mapbox_channel";
    /**
     * One hotel, h1; its coordinate is where the hotel tap, the detail tap and the search scroll
     * expect the camera to land.
     */
    private static final String HOTELS = "[{\"id\":\"h1\",\"coordinate\":[\"113.5408\",\"22.1934\"],\"gallery\":[\"/h1.jpg\"]}]";
    /**
     * S1 holds a nested list of two coordinates, so it yields two sight features, not one.
     */
    private static final String S1 = "{\"id\":\"s1\",\"categoryStr\":\"sightseeing\",\"coordinate\":[[\"113.5396\",\"22.1936\"],[\"113.56\",\"22.17\"]],\"gallery\":[\"/s1.jpg\"]}";
    /**
     * Three pois in three coordinate forms. The parking entry has no name, the freewifi entry
     * wraps its pair in an extra list, and the asserts show that only two of the three are drawn.
     */
    private static final String POIS = "[{\"type\":\"parking\",\"coordinate\":[\"113.545\",\"22.192\"]},"
            + "{\"type\":\"touristinfo\",\"name\":\"Info\",\"coordinate\":[\"113.5398\",\"22.1946\"]},"
            + "{\"type\":\"freewifi\",\"name\":\"WiFi GO\",\"coordinate\":[[\"113.5395\",\"22.1944\"]]}]";
    /**
     * Trip stop template: the first %s is the id, the second is the longitude, and the latitude is
     * fixed at 22.19.
     */
    private static final String STOP = "{\"id\":\"%s\",\"coordinate\":[\"%s\",\"22.19\"],\"gallery\":[\"/t.jpg\"]}";
    /**
     * Two groups: t1 has a numeric route and two stops (a, b), and t2 has a string route and one
     * stop (c). Each group gets its own line layer and number layer.
     */
    private static final String TRIPS = "[{\"group\":\"t1\",\"route\":[[113.53,22.19],[113.54,22.19]],\"sights\":["
            + String.format(STOP, "a", "113.53") + "," + String.format(STOP, "b", "113.54") + "]},"
            + "{\"group\":\"t2\",\"route\":[[\"113.55\",\"22.19\"],[\"113.56\",\"22.19\"]],\"sights\":["
            + String.format(STOP, "c", "113.55") + "]}]";
    private final Gson gson = new Gson();
    private DartConsole host;
    /**
     * Set by the getMapAsync callback in open; every style and camera assertion reads it.
     */
    private MapboxMap map;

    private void open() throws Exception {
        // The default setup focuses restaurants and has no trips.
        open("restaurant", "[]");
    }

    /** Restaurants around 22.194, 113.540 (r2 a blogger's); one hotel, sight and two drawn pois nearby. */
    private void open(String initCategory, String trips) throws Exception {
        host = new DartConsole().start(null);
        // Supplies the toast texts "out" and "unknown", which the location test expects from
        // move_my_location.
        host.command("call com.zenmeno.macaotravel/method_channel synchronize_language "
                + "\"{\\\"mapPositionOutMacao\\\":\\\"out\\\",\\\"mapPositionUnKnow\\\":\\\"unknown\\\"}\"");
        Map<String, Object> params = new HashMap<>();
        params.put("mapCreateLang", 0);
        params.put("initCategory", initCategory);
        params.put("restaurant", "[{\"id\":\"r1\",\"type\":\"local\",\"coordinate\":[\"113.5402\",\"22.1940\"],\"gallery\":[\"/r1.jpg\"]},"
                + "{\"id\":\"r2\",\"type\":\"blogger\",\"coordinate\":[113.5410,22.1944],\"gallery\":[\"/uploads/r2.jpg\"]}]");
        params.put("sightseeing", "[" + S1 + "]");
        params.put("hotel", HOTELS);
        params.put("whats", "[{\"id\":\"w1\",\"coordinate\":[\"113.545\",\"22.1985\"],\"gallery\":[\"/w1.jpg\"]}]");
        params.put("entertainment", "[]");
        params.put("shopping", "[]");
        params.put("trip", trips);
        params.put("pois", POIS);
        host.command("view com.zenmeno.macaotravel/mapbox " + gson.toJson(params));
        ((MapView) host.flutterView.getPlatformView(0).getView()).getMapAsync(m -> map = m);
        host.pass(1000);
    }

    private Object call(String method, Object args) {
        // Returns the immediate reply value, then waits 1500 ms so that drawing started by the
        // call has finished before assertions read the style.
        Object value = host.flutterView.callFromDart(CH, method, args).value;
        host.pass(1500);
        return value;
    }

    private FlutterView.Message last() {
        return host.flutterView.toDart.get(host.flutterView.toDart.size() - 1);
    }

    private List<Feature> features(String source) {
        GeoJsonSource found = map.getStyle().getSourceAs(source);
        // Returns null when the source is absent, which lets tests assert that a source was
        // removed, as with the poi popup after a drag.
        return found == null ? null : found.renderedFeatures(20);
    }

    private int count(String part) {
        int n = 0;
        for (Layer layer : map.getStyle().getLayers()) {
            // Matches ids by substring, so one trip layer per group gives 2 for TRIPS; the number
            // layers do not match "travel_normalline_layer".
            n += layer.getId().contains(part) ? 1 : 0;
        }
        return n;
    }

    private void assertCamera(double lat, double lng, double zoom) {
        LatLng target = map.getCameraPosition().target;
        // A 1e-6 tolerance means the camera must sit exactly on the entity's coordinate, not
        // merely near it.
        assertEquals(lat, target.getLatitude(), 1e-6);
        assertEquals(lng, target.getLongitude(), 1e-6);
        assertEquals(zoom, map.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void drawsCategoriesAndAnswersTaps() throws Exception {
        // Written where r2's gallery path /uploads/r2.jpg falls under source/restaurants in the
        // external files dir, so the image "r2" can be added after the tap on r2 below.
        File image = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "source/restaurants/uploads/r2.jpg");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open();
        // The focused category's two restaurants sit in their own source with an unclustered
        // layer. Other categories appear as small point tags, with S1 counted twice for its two
        // coordinates, and two of the three pois are drawn.
        assertEquals(2, features("restaurant").size());
        assertNotNull(map.getStyle().getLayer("restaurant-unClustered-points"));
        assertEquals(2, features("small_point_tag_sightseeing").size());
        assertEquals(1, features("small_point_tag_hotel").size());
        assertEquals(2, features("pois_data_type").size());

        // Index 0 is r1, so the camera centres on 22.1940, 113.5402 at zoom 16; map_zoom then adds
        // one level, giving 17.
        call("map_swiper_scroll", 0);
        assertCamera(22.1940, 113.5402, 16);
        call("map_zoom", null);
        assertCamera(22.1940, 113.5402, 17);
        // Tapping an empty spot away from every feature tells Dart to close the half list.
        host.command("tap 0 22.1950 113.5390");
        assertEquals("close_half_list", last().method);
        // This is the Info poi's coordinate; tapping it fills the popup source with that poi's
        // name.
        host.command("tap 0 22.1946 113.5398");
        host.pass(1500);
        assertEquals("Info", features("pois_data_type_popup").get(0).getStringProperty("name"));
        // Tapping r2 sends its index 1 in the restaurant list and puts r2 in the focus source,
        // with its image loaded.
        host.command("tap 0 22.1944 113.5410");
        host.pass(1500);
        assertEquals(1, last().value);
        assertEquals("r2", features("focus").get(0).getStringProperty("id"));
        assertNotNull(map.getStyle().getImage("r2"));
        // h1 is outside the focused category, so tapping it asks Dart to switch focus, passing the
        // category, index and id.
        host.command("tap 0 22.1934 113.5408");
        assertEquals("map_switch_focus", last().method);
        assertEquals(Map.of("category", "hotel", "index", 0, "id", "h1"), last().value);
        call("map_swiper_scroll", 0);
        // The camera ends centred on h1 at zoom 17.
        call("map_sight_detail_tap", null);
        assertCamera(22.1934, 113.5408, 17);
        // Dragging the map removes the popup source entirely, so features returns null rather than
        // an empty list.
        host.command("drag 0");
        assertNull(features("pois_data_type_popup"));

        // Deselecting freewifi leaves one drawn poi, and the filter survives the language switch
        // below.
        call("poi_hide_or_show", "{\"type\":\"freewifi\",\"selected\":false}");
        assertEquals(1, features("pois_data_type").size());
        call("switch_map_lang", 2);
        assertEquals(1, features("pois_data_type").size());
        // map_shrink drops the zoom from 17 back to 16.
        call("map_shrink", null);
        assertEquals(16, map.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void switchesFocusAndDrawsEveryTripLine() throws Exception {
        open();
        // Switching to hotel moves the unclustered layer from restaurants to hotels and turns both
        // restaurants into small point tags.
        call("map_switch_focus", gson.toJson(Map.of("category", "hotel", "data", HOTELS)));
        assertNotNull(map.getStyle().getLayer("hotel-unClustered-points"));
        assertNull(map.getStyle().getLayer("restaurant-unClustered-points"));
        assertEquals(2, features("small_point_tag_restaurant").size());
        // Switching to trip draws one line layer and one number layer per group, tells Dart to
        // scroll to index 0, and hides the hotel layer.
        call("map_switch_focus", gson.toJson(Map.of("category", "trip", "data", TRIPS)));
        host.pass(2000);
        assertEquals(2, count("travel_normalline_layer"));
        assertEquals(2, count("travel_normalline_number_layer"));
        assertEquals("map_swiper_scroll", last().method);
        assertEquals(0, last().value);
        assertEquals("none", map.getStyle().getLayer("hotel").getVisibility().value);
    }

    @Test
    public void tripFocusedFirstKeepsPointsAndPoisForLaterFocus() throws Exception {
        open("trip", TRIPS);
        assertEquals(2, count("travel_normalline_layer"));
        // Opening on trip still builds the restaurant point layer, only hidden. The switch below
        // makes it visible with both features, and the poi filter still works afterwards.
        assertEquals("none", map.getStyle().getLayer("small_point_tag_restaurant").getVisibility().value);
        call("map_switch_focus", gson.toJson(Map.of("category", "hotel", "data", HOTELS)));
        assertEquals(2, features("small_point_tag_restaurant").size());
        assertEquals("visible", map.getStyle().getLayer("small_point_tag_restaurant").getVisibility().value);
        call("poi_hide_or_show", "{\"type\":\"freewifi\",\"selected\":false}");
        assertEquals(1, features("pois_data_type").size());
    }

    @Test
    public void quickSecondUpLeavesLaterTapsWorking() throws Exception {
        // Built without the console, so the test sees only what reaches the map click listener.
        MyMapBoxView view = new MyMapBoxView(RuntimeEnvironment.getApplication(), MapboxMapOptions.createFromAttributes(RuntimeEnvironment.getApplication(), null));
        List<LatLng> clicks = new ArrayList<>();
        view.getMapAsync(m -> m.addOnMapClickListener(clicks::add));
        // A tap, a second one 150 ms after it (its up cancelled), and a third well after; the view
        // reads the wall clock, the gestures the looper's.
        for (long gap : new long[]{0, 150, 1500}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gap));
            Thread.sleep(gap);
            long down = SystemClock.uptimeMillis();
            // Down and up are 50 ms apart at the same point, which keeps each press a plain tap.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // Three taps give two clicks: the tap 150 ms after the first is dropped, and the third,
        // 1500 ms later, registers again.
        assertEquals(2, clicks.size());
    }

    @Test
    public void searchModeHidesAndRestores() throws Exception {
        open();
        // start_search hides the small point tags; results are drawn in their own travel_search
        // source.
        call("start_search", null);
        assertEquals("none", map.getStyle().getLayer("small_point_tag_hotel").getVisibility().value);
        // The hotel entry is HOTELS without its brackets, a single object, while S1 brings two
        // coordinates: 1 + 2 = 3 features, indexed 0 to 2 across both categories.
        call("map_show_search_result", "[{\"category\":\"hotel\",\"data\":" + HOTELS.substring(1, HOTELS.length() - 1)
                + "},{\"category\":\"sightseeing\",\"data\":" + S1 + "}]");
        List<Feature> results = features("travel_search");
        assertEquals(3, results.size());
        assertEquals(2, results.get(2).getNumberProperty("index"));
        // Result 0 is h1, so the camera centres on it at zoom 16.
        call("map_swiper_scroll", 0);
        assertCamera(22.1934, 113.5408, 16);
        call("quit_search_and_redraw_all", null);
        // Quitting search removes the search source and shows the hidden tags again.
        assertNull(map.getStyle().getSource("travel_search"));
        assertEquals("visible", map.getStyle().getLayer("small_point_tag_hotel").getVisibility().value);
    }

    @Test
    public void locationDistancesAndNavigation() throws Exception {
        open();
        String nav = "{\"coordinate\":[\"113.5402\",\"22.1940\"],\"mapAppName\":\"gaode\",\"endPlaceName\":\"r1\"}";
        // Before any location fix or permission, distance is 0, navigation fails and moving to my
        // location shows the "unknown" toast.
        assertEquals(0, call("get_sign_distance", "{\"coordinate\":[\"113.55\",\"22.19\"]}"));
        assertEquals("failed", call("start_navigation", nav));
        call("move_my_location", null);
        assertEquals("unknown", ShadowToast.getTextOfLatestToast());

        host.command("location 22.19 113.55");
        host.command("grant ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION");
        call("show_my_location", null);
        call("move_my_location", null);
        assertCamera(22.19, 113.55, 16);
        // From 22.19, 113.55, a point under 40 m away gives 1 and r1, about 1.1 km away, gives 2.
        // The list gives 1 because its second coordinate is about 40 m away, so the nearest
        // coordinate decides.
        assertEquals(1, call("get_sign_distance", "{\"coordinate\":[\"113.5503\",\"22.1902\"]}"));
        assertEquals(2, call("get_sign_distance", "{\"coordinate\":[113.5402,22.1940]}"));
        assertEquals(1, call("get_sign_distance", "{\"coordinate\":[[\"113.54\",\"22.19\"],[\"113.5496\",\"22.1899\"]]}"));

        // Installing this package makes gaode the single reported map app and lets navigation
        // start.
        host.command("install com.autonavi.minimap");
        assertEquals(List.of("gaode"), call("get_install_map_app", null));
        assertEquals("success", call("start_navigation", nav));
        Uri route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertEquals("amapuri", route.getScheme());
        // The origin fix is shifted to GCJ-02 (a few hundred metres in Macao); Gaode's end point is not.
        double shift = 111_000 * Math.hypot(Double.parseDouble(route.getQueryParameter("slat")) - 22.19,
                Double.parseDouble(route.getQueryParameter("slon")) - 113.55);
        assertTrue(shift > 100 && shift < 1000);
        // 22.1940 comes back as "22.194", so the end point is passed on unchanged.
        assertEquals("22.194", route.getQueryParameter("dlat"));
        assertEquals("r1", route.getQueryParameter("dname"));

        // A fix outside Macao only shows the "out" toast; the camera stays where the last move
        // left it.
        host.command("location 22.30 114.17");
        call("move_my_location", null);
        assertEquals("out", ShadowToast.getTextOfLatestToast());
        assertCamera(22.19, 113.55, 16);
    }

    @Test
    public void featureBuildingAndCoordinateForms() {
        // With base index 2, the second of S1's two coordinates gets index 3.
        List<Feature> sight = FeatureFormatUtil.getSightFeatures(gson.fromJson(S1, SightSeeingEntity.SightSeeingItemEntity.class), 2, false);
        assertEquals(2, sight.size());
        assertEquals(3, sight.get(1).getNumberProperty("index"));
        assertEquals("s1", sight.get(1).getStringProperty("id"));

        // Numeric coordinates are accepted as well as strings; a blogger entry takes its image
        // from BLOGGER_FILE_URL and carries blogger "1".
        List<Feature> blogger = FeatureFormatUtil.getRestaurantFeatures(gson.fromJson(
                "{\"id\":\"r\",\"type\":\"blogger\",\"coordinate\":[113.54,22.19],\"gallery\":[\"/a.jpg\"]}", ResraurantEntity.Result.class), 0, false);
        assertEquals(MapConfig.BLOGGER_FILE_URL + "/a.jpg", blogger.get(0).getStringProperty("image"));
        assertEquals("1", blogger.get(0).getStringProperty("blogger"));

        List<Pois> pois = gson.fromJson(POIS, new TypeToken<List<Pois>>() {
        }.getType());
        // Only two of the three pois come back. The second is the freewifi entry: it keeps index
        // "2" from its place in the list, uses its name as ssid, has time AllDay, and its nested
        // coordinate is flattened to one point.
        List<Feature> points = FeatureFormatUtil.getPoisPointFeature(pois);
        assertEquals(2, points.size());
        assertEquals("2", points.get(1).getStringProperty("index"));
        assertEquals("WiFi GO", points.get(1).getStringProperty("ssid"));
        assertEquals("AllDay", points.get(1).getStringProperty("time"));
        assertEquals("[113.5395,22.1944]", gson.toJson(((com.mapbox.geojson.Point) points.get(1).geometry()).coordinates()));

        // Stop x has an empty gallery and is left out of the line's points, leaving y with index
        // 2; the stops mix string and numeric coordinate forms.
        Feature line = FeatureFormatUtil.getTripLineFeature(gson.fromJson("{\"group\":\"g\",\"route\":[[113.53,22.19],[113.54,22.19]],"
                + "\"sights\":[{\"id\":\"x\",\"coordinate\":[\"113.53\",\"22.19\"],\"gallery\":[]},"
                + "{\"id\":\"y\",\"coordinate\":[113.54,22.19],\"gallery\":[\"/y.jpg\"]}]}", TripEntity.Group.class), 0, false);
        List<Feature> stops = FeatureCollection.fromJson(line.getStringProperty("points")).features();
        assertEquals(1, stops.size());
        assertEquals(2, stops.get(0).getNumberProperty("index").intValue());
    }
}
