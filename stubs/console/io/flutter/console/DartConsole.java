// Run console (host): plays the Dart side and the device for App and MainActivity under Robolectric.
// Usage: io.flutter.console.DartConsole [script]; commands one a line (standard input without a script).
package io.flutter.console;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.view.FlutterView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class DartConsole {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private PrintStream out = new PrintStream(java.io.OutputStream.nullOutputStream());
    private Application app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public FlutterView flutterView;
    private int shown;
    private int toasts;
    private int broadcasts;
    private Intent started;
    private ShadowActivity.PermissionsRequest answeredRequest;

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("dart.script", args[0]);
        }
        org.junit.runner.Result result = new JUnitCore().run(DartConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        start(null);
        // The app may end its process itself (restart_app): show the activity it started last.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Intent last = shadowOf(app).peekNextStartedActivity();
            if (last != null && last != started) {
                out.println("exit, last started: " + last);
            }
        }));
        show();
        String script = System.getProperty("dart.script");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                script == null || script.isEmpty() ? System.in : new FileInputStream(script), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (script != null) {
                out.println("> " + line);
            }
            try {
                command(line);
            } catch (Exception e) {
                out.println("error " + e);
            }
            idle();
            show();
        }
    }

    /** Starts App's libraries' device part and MainActivity (with the launch intent, if any). Tests start here too. */
    public DartConsole start(Intent launch) {
        app = RuntimeEnvironment.getApplication();
        Device.wireFileDownloader(app);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        flutterView = activity.getFlutterView();
        idle();
        return this;
    }

    /** One console command, as a script line gives it. */
    public void command(String line) throws Exception {
        line = line.replace("$CACHE", app.getCacheDir().getPath()); // Dart's temporary directory
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "view":
                out.println("view " + flutterView.createPlatformView(w[1], decode(after(line, 2))));
                break;
            case "call":
                flutterView.callFromDart(w[1], w[2], decode(after(line, 3)));
                break;
            case "location":
                location(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                break;
            case "grant":
            case "deny":
                permission(w);
                break;
            case "tap":
                tap(Integer.parseInt(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                break;
            case "drag":
                drag(Integer.parseInt(w[1]));
                break;
            case "result":
                Intent data = w.length > 3 ? extras(new Intent(), after(line, 3)) : null;
                shadowOf(activity).callOnActivityResult(Integer.parseInt(w[1]), Integer.parseInt(w[2]), data);
                break;
            case "intent":
                controller.newIntent(extras(new Intent(activity, MainActivity.class), after(line, 1)));
                break;
            case "install":
                PackageInfo info = new PackageInfo();
                info.packageName = w[1];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = w[1];
                // Installed apps carry their signing certificate; WeChat's is the one its SDK checks for.
                Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
                cert.setAccessible(true);
                info.signatures = new Signature[]{new Signature(w[1].equals("com.tencent.mm") ? (String) cert.get(null) : "00")};
                shadowOf(app.getPackageManager()).installPackage(info);
                break;
            case "page":
                page((android.webkit.WebView) flutterView.getPlatformView(Integer.parseInt(w[1])).getView(), Integer.parseInt(w[2]));
                break;
            case "link":
                android.webkit.WebView web = (android.webkit.WebView) flutterView.getPlatformView(Integer.parseInt(w[1])).getView();
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, w[2]);
                break;
            case "wait":
                pass(Long.parseLong(w[1]));
                break;
            default:
                out.println("error unknown command " + w[0]);
        }
    }

    private void location(double lat, double lng) {
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            locationManager.setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locationManager.simulateLocation(location);
        }
    }

    private void permission(String[] w) {
        List<String> permissions = new ArrayList<>();
        for (int i = 1; i < w.length; i++) {
            permissions.add(w[i].contains(".") ? w[i] : "android.permission." + w[i]);
        }
        String[] names = permissions.toArray(new String[0]);
        if (w[0].equals("grant")) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
        }
        // The user answers the pending request dialog: each requested permission as it now stands.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(activity).internalCallDispatchActivityResult(
                    "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        }
    }

    private void tap(int viewId, double lat, double lng) {
        MapView mapView = mapView(flutterView.getPlatformView(viewId).getView());
        MapboxMap[] map = new MapboxMap[1];
        mapView.getMapAsync(mapboxMap -> map[0] = mapboxMap);
        idle();
        PointF point = map[0].getProjection().toScreenLocation(new LatLng(lat, lng));
        long down = SystemClock.uptimeMillis();
        touch(mapView, down, MotionEvent.ACTION_DOWN, point.x, point.y);
        pass(50);
        touch(mapView, down, MotionEvent.ACTION_UP, point.x, point.y);
        pass(400);
    }

    private void drag(int viewId) {
        MapView mapView = mapView(flutterView.getPlatformView(viewId).getView());
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(mapView, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            pass(16);
            touch(mapView, down, MotionEvent.ACTION_MOVE, x + 30 * i, y + 20 * i);
        }
        pass(16);
        touch(mapView, down, MotionEvent.ACTION_UP, x + 150, y + 100);
        pass(100);
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The WebView engine: the page finishes loading, then the `javascript:object.method(args)` it was given runs
     *  through the registered interface, `document.body.scrollHeight` being the height measured. */
    private static void page(android.webkit.WebView web, int height) throws Exception {
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        java.util.regex.Matcher js = java.util.regex.Pattern.compile("javascript:(\\w+)\\.(\\w+)\\((.*)\\)")
                .matcher(shadowOf(web).getLastLoadedUrl());
        if (js.matches()) {
            Object bridge = shadowOf(web).getJavascriptInterface(js.group(1));
            List<Object> args = new ArrayList<>();
            for (String arg : js.group(3).split(",")) {
                args.add(arg.equals("document.body.scrollHeight") ? (Object) height : arg.replaceAll("^\"|\"$", ""));
            }
            for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(js.group(2)) && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                    m.setAccessible(true);
                    m.invoke(bridge, args.toArray());
                }
            }
        }
    }

    private static MapView mapView(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = mapView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets time pass on the main looper and (as real sleeps) for background threads. */
    public void pass(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            show();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what reached Dart, and the activities, broadcasts and toasts the app made, since last shown. */
    private void show() {
        if (shadowOf(app).peekNextStartedActivity() != started && (started = shadowOf(app).peekNextStartedActivity()) != null) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser's
            out.println("started " + started + " " + started.getExtras() + (inner == null ? "" : " " + inner.getExtras()));
        }
        for (List<Intent> sent = shadowOf(app).getBroadcastIntents(); broadcasts < sent.size(); ) {
            out.println("broadcast " + sent.get(broadcasts++).toUri(0));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        while (shown < flutterView.toDart.size()) {
            FlutterView.Message m = flutterView.toDart.get(shown++);
            if (m.kind.equals("dart")) {
                out.println("dart " + m.channel + " " + m.method + " " + text(m.value));
            } else {
                out.println("reply " + m.channel + " " + m.method + " " + m.kind + " " + text(m.value));
            }
        }
    }

    private String text(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            boolean jpeg = bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
            return "<" + bytes.length + " bytes" + (jpeg ? " jpeg>" : ">");
        }
        return gson.toJson(value);
    }

    private static String after(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : null;
    }

    private static Intent extras(Intent intent, String json) {
        Object decoded = decode(json);
        if (decoded instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) decoded).entrySet()) {
                String key = (String) e.getKey();
                Object v = e.getValue();
                if (v instanceof Boolean) {
                    intent.putExtra(key, (boolean) v);
                } else if (v instanceof Integer) {
                    intent.putExtra(key, (int) v);
                } else if (v instanceof Long) {
                    intent.putExtra(key, (long) v);
                } else if (v instanceof Double) {
                    intent.putExtra(key, (double) v);
                } else {
                    intent.putExtra(key, v == null ? null : v.toString());
                }
            }
        }
        return intent;
    }

    /** JSON to the values StandardMessageCodec gives: HashMap, ArrayList, Integer/Long, Double, String, Boolean. */
    static Object decode(String json) {
        return json == null ? null : value(JsonParser.parseString(json));
    }

    private static Object value(JsonElement e) {
        if (e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), value(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(value(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        String number = p.getAsString();
        if (number.matches("-?\\d+")) {
            long v = Long.parseLong(number);
            return v == (int) v ? (Object) (int) v : (Object) v;
        }
        return p.getAsDouble();
    }
}
