/*
 * Tests the same_tag_mapbox view, which draws a list of points sent over same_tag_channel and
 * reports taps back to Dart. open creates the view, waits loadMs, sends draw and waits 2100 ms
 * before grabbing the MapboxMap. A loadMs of 0 therefore sends the points before the style has
 * loaded. The tests cover a photo marker fetched through Glide from a local HTTP server, cluster
 * taps, drawing before the style loads, and calls after disposal.
 */
package com.zenmeno.macautravelapp.view;

import com.bumptech.glide.Glide;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.sun.net.httpserver.HttpServer;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.GlideRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.flutter.console.DartConsole;
import io.flutter.view.FlutterView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class SameTagMapViewTest {
    private static final String CH = "com.zenmeno.macaotravel/same_tag_channel";
    private DartConsole host;

    private MapboxMap open(String points, long loadMs) throws Exception {
        host = new DartConsole().start(null);
        host.command("view com.zenmeno.macaotravel/same_tag_mapbox {\"mapCreateLang\":2}");
        host.pass(loadMs);
        host.flutterView.callFromDart(CH, "draw", points);
        host.pass(2100);
        // An array holder lets the lambda store the map; idle runs the callback before the map is
        // read.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) host.flutterView.getPlatformView(0).getView()).getMapAsync(m -> map[0] = m);
        DartConsole.idle();
        return map[0];
    }

    private FlutterView.Message last() {
        return host.flutterView.toDart.get(host.flutterView.toDart.size() - 1);
    }

    @Test
    public void scrollShowsGlidePhotoMarkerAndTapSendsIndex() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_info.png"));
        // Port 0 takes any free port; the image URL below reads the actual port back from the
        // server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        try {
            MapboxMap map = open("[{\"latitude\":22.1987,\"longitude\":113.5409},"
                    + "{\"latitude\":22.188,\"longitude\":113.552},{\"latitude\":22.162,\"longitude\":113.56}]", 100);
            // Checks that Glide hands out the app's generated GlideRequests type.
            assertTrue(Glide.with(RuntimeEnvironment.getApplication()) instanceof GlideRequests);
            host.flutterView.callFromDart(CH, "scroll_to_index",
                    "{\"index\":1,\"image\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/p.png\"}");
            // The photo loads asynchronously, so this polls for the icon layer in 100 ms steps for
            // up to 5 s.
            for (int i = 0; i < 50 && map.getStyle().getLayer("icon") == null; i++) {
                host.pass(100);
            }
            CameraPosition camera = map.getCameraPosition();
            // Index 1 is the second point, so the camera centres on 22.188, 113.552 at zoom 16.
            assertEquals("22.188 113.552 16.0", camera.target.getLatitude() + " "
                    + camera.target.getLongitude() + " " + camera.zoom);
            assertNotNull(map.getStyle().getLayer("icon"));
            assertNotNull(map.getStyle().getImage("sameTag_text"));

            // Tapping the first point sends its index 0 back under the same method name.
            host.command("tap 0 22.1987 113.5409");
            assertEquals("scroll_to_index 0", last().method + " " + last().value);
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void tapOnClusterZoomsToItWithoutTellingDart() throws Exception {
        // Two points about 30 m apart; the camera starts at zoom 11.6.
        MapboxMap map = open("[{\"latitude\":22.19,\"longitude\":113.55},{\"latitude\":22.1902,\"longitude\":113.5502}]", 100);
        assertEquals(11.6, map.getCameraPosition().zoom, 0.01);
        int sent = host.flutterView.toDart.size();
        // Tapping between the points zooms to 16 on them without any message to Dart, so the count
        // of sent messages stays the same.
        host.command("tap 0 22.1901 113.5501");
        host.pass(1100);
        assertEquals(sent, host.flutterView.toDart.size());
        CameraPosition camera = map.getCameraPosition();
        assertEquals(16, camera.zoom, 0.01);
        assertEquals(22.19, camera.target.getLatitude(), 0.001);
        assertEquals(113.55, camera.target.getLongitude(), 0.001);
    }

    @Test
    public void drawBeforeTheStyleLoadsIsDrawnOnceItHas() throws Exception {
        // A loadMs of 0 sends draw before the style is ready, yet both points still appear in the
        // sameTag source.
        MapboxMap map = open("[{\"latitude\":22.19,\"longitude\":113.55},{\"latitude\":22.17,\"longitude\":113.56}]", 0);
        assertEquals(2, ((GeoJsonSource) map.getStyle().getSourceAs("sameTag")).renderedFeatures(20).size());
    }

    @Test
    public void disposedViewNoLongerTakesCalls() throws Exception {
        open("[{\"latitude\":22.19,\"longitude\":113.55}]", 100);
        host.flutterView.disposePlatformView(0);
        // After disposal, the channel answers notImplemented.
        assertEquals("notImplemented", host.flutterView.callFromDart(CH, "draw", "[]").kind);
    }
}
