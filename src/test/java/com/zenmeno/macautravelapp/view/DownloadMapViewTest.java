/*
 * Drives the offline-map download channel through a hosted Flutter view and checks what reaches
 * Dart. The first test creates the download_mapbox platform view and calls download_offline_map.
 * It expects a final success reply, preceded by several progress messages on the same channel. The
 * second test builds a map whose style has no URL and calls MapBoxOperator directly, checking that
 * the callback hears only the failure.
 */
package com.zenmeno.macautravelapp.view;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.util.MapDownloadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import io.flutter.console.DartConsole;
import io.flutter.view.FlutterView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadMapViewTest {
    /**
     * Both the final reply and each progress update travel on this channel, so the loop below also
     * filters by message kind.
     */
    private static final String CH = "com.zenmeno.macaotravel/download_channel";

    @Test
    public void downloadStreamsRisingProgressThenAnswersSuccess() throws Exception {
        DartConsole host = new DartConsole().start(null);
        host.command("view com.zenmeno.macaotravel/download_mapbox {\"mapCreateLang\":2}");
        host.pass(100);
        // The reply is only checked after the 500 ms pass below, once the download has had time to
        // end.
        FlutterView.Message reply = host.flutterView.callFromDart(CH, "download_offline_map", null);
        host.pass(500);
        assertEquals("success success", reply.kind + " " + reply.value);
        double last = 0;
        int progress = 0;
        for (FlutterView.Message m : host.flutterView.toDart) {
            if (m.kind.equals("dart") && m.channel.equals(CH)) {
                // Each progress value must exceed the one before it and stay below 100; last
                // starts at 0, so even the first update must be positive.
                assertTrue((double) m.value > last && (double) m.value < 100);
                last = (double) m.value;
                progress++;
            }
        }
        // At least two updates are required, so a single jump straight to the end fails.
        assertTrue(progress > 1);
    }

    @Test
    public void regionThatCannotBeDownloadedFails() throws Exception {
        DartConsole host = new DartConsole().start(null);
        List<String> seen = new ArrayList<>();
        MapDownloadCallback callback = new MapDownloadCallback() {
            @Override
            public void downloadSuccess(double progress) {
                seen.add("progress");
            }

            @Override
            public void downloadFailed(String message) {
                seen.add("failed " + message);
            }
        };
        // A style with no URL gives a definition the offline manager cannot download.
        new MapView(host.activity, MapboxMapOptions.createFromAttributes(host.activity, null)).getMapAsync(map ->
                map.setStyle(new Style.Builder(), style -> new MapBoxOperator(host.activity, map).downloadOfflineMap(callback)));
        host.pass(200);
        // A single entry shows that no progress call came before the failure, and the message
        // carries the null style URL.
        assertEquals("[failed Invalid style URL: null]", seen.toString());
    }
}
