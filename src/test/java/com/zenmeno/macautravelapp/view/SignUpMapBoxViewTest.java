/*
 * Drives the sign-in map platform view through the console host and checks what it sends to Dart
 * and draws on its MapboxMap. open() starts MainActivity, pushes language strings over the method
 * channel, optionally simulates a location fix with permission granted, creates the view with six
 * category lists, captures its map and lets 2.5 s pass. The tests then read the view's calls to
 * Dart from flutterView.toDart through last() and signIds(), call the view's own channel through
 * call(), and inspect the camera, sources, layers and images of the captured map.
 */
package com.zenmeno.macautravelapp.view;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.model.TripEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.console.DartConsole;
import io.flutter.view.FlutterView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class SignUpMapBoxViewTest {
    /**
     * Channel the view answers calls from Dart on; call() and the dispose test send to it.
     */
    private static final String CH = "com.zenmeno.macaotravel/mapbox_sign_channel";
    private DartConsole host;
    /**
     * Filled by the getMapAsync callback in open(), so tests read it only after open() has let
     * time pass.
     */
    private MapboxMap map;
    private Map<String, Object> params;

    /**
     * extra is spliced in before "coordinate", so it must be empty or end with a comma; item("s1",
     * "", "[1,2]") gives {"id":"s1","coordinate":[1,2],"gallery":["/uploads/s1.jpg"]}.
     */
    private static String item(String id, String extra, String coordinate) {
        return "{\"id\":\"" + id + "\"," + extra + "\"coordinate\":" + coordinate + ",\"gallery\":[\"/uploads/" + id + ".jpg\"]}";
    }

    /** Sign-in map with a fix at 22.19, 113.55 (or none); sN, wN, rN and one of hN's pairs lie within 100 m, s1 and pF farther. */
    private void open(boolean located) throws Exception {
        host = new DartConsole().start(null);
        // The argument is a JSON string holding JSON, escaped once for Java and once for the
        // console; the toasts "out" and "unknown" that later tests expect come from these two
        // keys.
        host.command("call com.zenmeno.macaotravel/method_channel synchronize_language "
                + "\"{\\\"mapPositionOutMacao\\\":\\\"out\\\",\\\"mapPositionUnKnow\\\":\\\"unknown\\\"}\"");
        if (located) {
            host.command("location 22.19 113.55");
            // Granting also answers the permission request the activity has pending, so the view
            // can read the fix set just before.
            host.command("grant ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION");
        }
        params = new HashMap<>();
        params.put("mapCreateLang", 0);
        params.put("initCategory", "sightseeing");
        // Coordinates are [longitude, latitude]; sN differs from the fix by 0.0003° of longitude
        // and 0.0002° of latitude, about 38 m, while s1 is over 1 km away.
        params.put("sightseeing", "[" + item("s1", "\"categoryStr\":\"sightseeing\",", "[\"113.5409\",\"22.1974\"]") + ","
                + item("sN", "\"categoryStr\":\"sightseeing\",", "[\"113.5503\",\"22.1902\"]") + "]");
        params.put("whats", "[" + item("wN", "", "[\"113.5498\",\"22.1903\"]") + "]");
        // rN gives its coordinate as numbers rather than strings, so both forms are exercised.
        params.put("restaurant", "[" + item("rN", "\"type\":\"local\",", "[113.5501,22.1897]") + "]");
        // hN carries a list of pairs; only the second, about 20 m from the fix, is near, which is
        // enough for it to be listed.
        params.put("hotel", "[" + item("hN", "", "[[\"113.5600\",\"22.1700\"],[\"113.5496\",\"22.1899\"]]") + "]");
        // pF lies 0.0014° of longitude east of the fix, about 144 m at this latitude, so it is
        // left out of the first list.
        params.put("shopping", "[" + item("pF", "\"categoryStr\":\"shopping\",", "[\"113.5514\",\"22.1900\"]") + "]");
        params.put("entertainment", "[]");
        params.put("trip", "[]");
        host.flutterView.createPlatformView("com.zenmeno.macaotravel/sign_up_mapbox", params);
        ((MapView) host.flutterView.getPlatformView(0).getView()).getMapAsync(m -> map = m);
        // Time for the map style to load and the fix to be handled before any assertion.
        host.pass(2500);
    }

    /**
     * Returns the latest message with that method that the view sent as a call to Dart (kind
     * "dart", not a reply), or null when none was sent.
     */
    private FlutterView.Message last(String method) {
        FlutterView.Message found = null;
        for (FlutterView.Message m : new ArrayList<>(host.flutterView.toDart)) {
            if (m.method.equals(method) && m.kind.equals("dart")) {
                found = m;
            }
        }
        return found;
    }

    private List<String> signIds() {
        List<String> ids = new ArrayList<>();
        // The callback's value is a JSON array of strings, each itself a JSON object, so every
        // item is parsed a second time to read its id.
        for (String json : new Gson().fromJson((String) last("call_back_sign_list").value, String[].class)) {
            ids.add(JsonParser.parseString(json).getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    private Object call(String method, Object args) {
        return host.flutterView.callFromDart(CH, method, args).value;
    }

    private void assertCamera(double lat, double lng) {
        LatLng target = map.getCameraPosition().target;
        // Tolerance of 1e-6 degrees on each axis.
        assertEquals(lat, target.getLatitude(), 1e-6);
        assertEquals(lng, target.getLongitude(), 1e-6);
    }

    @Test
    public void signListPopupsAndTaps() throws Exception {
        // A 20×20 bitmap stored under wN's id in the external "source" folder before opening, so
        // the view finds an image for wN and adds it to the style.
        File source = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "source");
        source.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(source, "wN.jpg"))) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(true);
        // Order follows the category lists passed in open(); s1 and pF are absent as farther than
        // 100 m.
        assertEquals(List.of("sN", "wN", "rN", "hN"), signIds());
        assertCamera(22.19, 113.55);
        // One rendered feature per listed point at zoom 16.
        assertEquals(4, ((GeoJsonSource) map.getStyle().getSource("travel_nearby")).renderedFeatures(16).size());
        assertNotNull(map.getStyle().getLayer("travel_nearby"));
        assertNotNull(map.getStyle().getImage("wN"));

        // A tap on hN's near pair reports 3, hN's position in the sign list; the tap on sN below
        // reports 0.
        host.command("tap 0 22.1899 113.5496");
        assertEquals(3, last("map_swiper_scroll").value);
        host.command("tap 0 22.1902 113.5503");
        assertEquals(0, last("map_swiper_scroll").value);
        // Dart scrolling the swiper to index 1 centres the camera on wN.
        call("map_swiper_scroll", 1);
        assertCamera(22.1903, 113.5498);
        // The detail tap is expected to bring the camera back to sN, the marker last tapped.
        call("map_sight_detail_tap", null);
        assertCamera(22.1902, 113.5503);

        // Two taps on empty map must send exactly one message, close_half_list; the second tap
        // sends nothing more.
        int before = host.flutterView.toDart.size();
        host.command("tap 0 22.195 113.54");
        host.command("tap 0 22.195 113.54");
        assertEquals(before + 1, host.flutterView.toDart.size());
        assertEquals("close_half_list", last("close_half_list").method);
    }

    @Test
    public void noLocationSendsEmptyList() throws Exception {
        open(false);
        // Without a fix the sign list is sent as an empty string and the unknown-position toast is
        // shown.
        assertEquals("", last("call_back_sign_list").value);
        assertEquals("unknown", ShadowToast.getTextOfLatestToast());
        assertNull(map.getStyle().getLayer("travel_nearby"));
        // Without a fix the distance answer is 0.
        assertEquals(0, call("get_sign_distance", "{\"coordinate\":[\"113.5503\",\"22.1902\"]}"));
    }

    @Test
    public void distancesAndStartSignInResends() throws Exception {
        open(true);
        // Answers are 1 for within 100 m of the fix and 2 for farther, whether coordinates are
        // strings, numbers or lists of pairs; sN is about 38 m away.
        assertEquals(1, call("get_sign_distance", "{\"coordinate\":[\"113.5503\",\"22.1902\"]}"));
        assertEquals(2, call("get_sign_distance", "{\"coordinate\":[113.5514,22.19]}"));
        assertEquals(1, call("get_sign_distance", "{\"coordinate\":[[\"113.56\",\"22.17\"],[\"113.5496\",\"22.1899\"]]}"));
        // With only the far pair, about 0.02° of latitude or 2.2 km away, the answer is 2.
        assertEquals(2, call("get_sign_distance", "{\"coordinate\":[[\"113.56\",\"22.17\"]]}"));

        // Switching the map language is expected to drop the nearby layer until sign-in starts
        // again.
        call("switch_map_lang", 2);
        assertNull(map.getStyle().getLayer("travel_nearby"));
        // From 113.5520 only pF, 0.0006° or about 62 m east, stays within 100 m; sN is about 175 m
        // away and the rest farther.
        host.command("location 22.1900 113.5520");
        call("start_sign_in", null);
        host.pass(2500);
        assertEquals(List.of("pF"), signIds());
        assertNotNull(map.getStyle().getLayer("travel_nearby"));

        // Latitude 22.30 counts as outside Macau: the list is sent empty and the "out" toast
        // shows, here without letting time pass.
        host.command("location 22.30 113.55");
        call("start_sign_in", null);
        assertEquals("", last("call_back_sign_list").value);
        assertEquals("out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawsEveryTripLine() throws Exception {
        open(true);
        List<Feature> lines = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Two trip groups, t0 and t1, each with one route segment and one sight.
            String trip = "{\"group\":\"t" + i + "\",\"route\":[[113.53,22.19],[113.54,22.19]],\"sights\":["
                    + item("a" + i, "", "[\"113.53\",\"22.19\"]") + "]}";
            lines.add(FeatureFormatUtil.getTripLineFeature(new Gson().fromJson(trip, TripEntity.Group.class), i, false));
        }
        ((SignUpMapBoxView) host.flutterView.getPlatformView(0)).drawLine("travel_normal", FeatureCollection.fromFeatures(lines));
        host.pass(2000);
        // Layer ids start with the source name given to drawLine, so each of the two features gets
        // its own line layer and number layer.
        assertEquals(2, map.getStyle().getLayers().stream().filter(l -> l.getId().startsWith("travel_normalline_layer")).count());
        assertEquals(2, map.getStyle().getLayers().stream().filter(l -> l.getId().startsWith("travel_normalline_number_layer")).count());
    }

    @Test
    public void disposeReleasesTheMap() throws Exception {
        open(true);
        // After disposal the channel no longer has a handler, so a call answers notImplemented.
        host.flutterView.disposePlatformView(0);
        assertEquals("notImplemented", host.flutterView.callFromDart(CH, "map_zoom", null).kind);
        // a view closed before its map is ready loads nothing
        host.flutterView.disposePlatformView(host.flutterView.createPlatformView("com.zenmeno.macaotravel/sign_up_mapbox", params));
        int before = host.flutterView.toDart.size();
        host.pass(2500);
        assertEquals(before, host.flutterView.toDart.size());
    }
}
