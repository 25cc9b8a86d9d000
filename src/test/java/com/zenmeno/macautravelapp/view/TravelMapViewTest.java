/*
 * Checks the travel map platform view on its channel: a view created with signInfo centres on that
 * point and sends Dart a 200×200 JPEG snapshot, and move_to_position replies with such a snapshot
 * after moving the camera. A move_to_position call made before the map is ready replies with the
 * default_img drawable compressed as JPEG at quality 100.
 */
package com.zenmeno.macautravelapp.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.blankj.utilcode.util.ImageUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import io.flutter.console.DartConsole;
import io.flutter.view.FlutterView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class TravelMapViewTest {
    private static final String CH = "com.zenmeno.macaotravel/travel_channel";

    /**
     * Decodes the bytes and checks only the 200×200 size.
     */
    private static void assertJpeg200(Object bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray((byte[]) bytes, 0, ((byte[]) bytes).length);
        assertEquals("200x200", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static LatLng target(DartConsole host) {
        // One-element array because the lambda may only capture an effectively final variable.
        LatLng[] target = new LatLng[1];
        ((MapView) host.flutterView.getPlatformView(0).getView())
                .getMapAsync(m -> target[0] = m.getCameraPosition().target);
        // Runs the queued map callback; if the map is not ready, target[0] stays null.
        DartConsole.idle();
        return target[0];
    }

    @Test
    public void signInfoCentresAndSnapsThenMoveAnswersJpeg() throws Exception {
        DartConsole host = new DartConsole().start(null);
        // signInfo is a JSON string inside the view's JSON arguments, with its coordinate as one
        // "longitude,latitude" string.
        host.command("view com.zenmeno.macaotravel/travel_map {\"mapCreateLang\":0,"
                + "\"signInfo\":\"{\\\"coordinate\\\":\\\"113.5409,22.1974\\\",\\\"name\\\":\\\"A\\\"}\"}");
        host.pass(300);
        FlutterView.Message snap = host.flutterView.toDart.get(host.flutterView.toDart.size() - 1);
        assertEquals("dart snap_shot", snap.kind + " " + snap.method);
        assertJpeg200(snap.value);
        // The camera sits 0.005° north of the point: 22.1974 + 0.005 = 22.2024, longitude
        // unchanged.
        assertEquals(22.2024, target(host).getLatitude(), 1e-9);
        assertEquals(113.5409, target(host).getLongitude(), 1e-9);

        FlutterView.Message reply = host.flutterView.callFromDart(CH, "move_to_position",
                "{\"coordinate\":\"113.552,22.188\",\"name\":\"B\"}");
        host.pass(100);
        assertEquals("success", reply.kind);
        assertJpeg200(reply.value);
        // Same offset after the move: 22.188 + 0.005 = 22.193.
        assertEquals(22.193, target(host).getLatitude(), 1e-9);
    }

    @Test
    public void moveBeforeTheMapIsReadyAnswersDefaultImage() {
        DartConsole host = new DartConsole().start(null);
        host.flutterView.createPlatformView("com.zenmeno.macaotravel/travel_map", new HashMap<>(Map.of("mapCreateLang", 2)));
        // Called straight after creation, with no time passed, so the map is not ready yet.
        FlutterView.Message reply = host.flutterView.callFromDart(CH, "move_to_position",
                "{\"coordinate\":\"113.552,22.188\",\"name\":\"B\"}");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        ImageUtils.getBitmap(R.drawable.default_img).compress(Bitmap.CompressFormat.JPEG, 100, expected);
        assertEquals("success", reply.kind);
        assertArrayEquals(expected.toByteArray(), (byte[]) reply.value);
    }
}
