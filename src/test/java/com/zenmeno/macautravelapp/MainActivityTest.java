/*
 * Runs the main activity under Robolectric through a console harness that invokes the Android
 * handlers as Dart would, by channel and method. Tests then check the replies, started intents,
 * toasts, files and sticker-provider answers. Each test starts a fresh host; helpers write small
 * PNGs, build share and download calls, query the provider and poll for late replies. Text
 * commands to the harness install packages, grant permissions or deliver activity results.
 */
package com.zenmeno.macautravelapp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;
import com.zenmeno.macautravelapp.whatsapp.StickerContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import io.flutter.console.DartConsole;
import io.flutter.view.FlutterView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    /**
     * Every channel name is this prefix plus a short name, so call("method_channel", …) reaches
     * com.zenmeno.macaotravel/method_channel.
     */
    private static final String P = "com.zenmeno.macaotravel/";
    private DartConsole host;

    /**
     * Returns the reply object at once; its kind stays null while no answer has been sent, which
     * await polls on.
     */
    private FlutterView.Message call(String channel, String method, Object args) {
        return host.flutterView.callFromDart(P + channel, method, args);
    }

    private void start(Intent launch) {
        host = new DartConsole().start(launch);
    }

    /**
     * Writes an 8×8 ARGB PNG into the activity's cache so share and gallery calls get a real,
     * decodable image; an existing file of that name is overwritten.
     */
    private File image(String name) throws Exception {
        File file = new File(host.activity.getCacheDir(), name);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void share(String app, File... files) {
        // Sends the arguments as a JSON string with the imageFilePaths and shareApp keys that
        // ShareEntity reads; with no files the array is empty.
        call("method_channel", "start_share", new Gson().toJson(Map.of("imageFilePaths", Arrays.stream(files).map(File::getPath).toArray(), "shareApp", app)));
    }

    private Cursor query(String path) {
        return host.activity.getContentResolver().query(Uri.parse("content://" + StickerContentProvider.AUTHORITY + path), null, null, null, null);
    }

    private void await(FlutterView.Message reply) {
        // Waits for at most 100 steps of pass(50) and returns quietly on timeout, leaving the next
        // assertion to report the missing reply.
        for (int i = 0; i < 100 && reply.kind == null; i++) {
            host.pass(50);
        }
    }

    private Intent started() {
        // Takes the next started activity off the shadow's queue, so each call consumes one intent
        // and returns null when none remain.
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void startRegistersChannelsViewsAndToken() throws Exception {
        start(null);
        for (String channel : new String[]{"trans_channel", "method_channel", "fcm_channel", "permission_channel"}) {
            assertNull(call(channel, "none", null).kind); // a registered handler, not notImplemented
        }
        // Reads the private factory map by reflection; start must have registered exactly six view
        // factories.
        Field factories = FlutterView.class.getDeclaredField("factories");
        factories.setAccessible(true);
        assertEquals(6, ((Map<?, ?>) factories.get(host.flutterView)).size());
        assertFalse(SPUtils.getInstance().getString("FcmToken").isEmpty());
        // Drives pause, stop and destroy so a teardown that throws fails this test.
        host.controller.pause().stop().destroy();
    }

    @Test
    public void transConvertsBothWaysAndAnswersNullForNonText() {
        start(null);
        assertEquals("漢字", call("trans_channel", "trans_to_traditional", "汉字").value);
        assertEquals("汉字", call("trans_channel", "trans_to_simplified", "漢字").value);
        // A non-string argument gets a null value rather than an error.
        assertNull(call("trans_channel", "trans_to_traditional", 5).value);
    }

    @Test
    public void filterChineseKeepsPunctuation() {
        start(null);
        // The CJK characters are dropped, while ASCII letters, the comma and the full-width stop
        // remain.
        assertEquals("abc,。def", call("method_channel", "filter_chinese", "abc中文,。def").value);
    }

    @Test
    public void registeredTokenIsTheIssuedOneElseEmpty() {
        start(null);
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        // Lets the token task finish first, so the stored token matches the task's result.
        DartConsole.idle();
        assertEquals(token.getResult(), call("method_channel", "get_registed_token", null).value);
        SPUtils.getInstance().remove("FcmToken");
        // With the preference removed, the handler answers an empty string, not null.
        assertEquals("", call("method_channel", "get_registed_token", null).value);
    }

    @Test
    public void whatsAppGetsStickerPackThroughProvider() throws Exception {
        start(null);
        // Without this install, the share is refused with a toast, as
        // synchronizedLanguageShowsInLaterToast checks.
        host.command("install com.whatsapp");
        share("WhatsApp", image("cat.png"), image("dog.png"));
        String[] names = new File(host.activity.getExternalCacheDir(), "share_tmp").list();
        Arrays.sort(names);
        // Each PNG becomes a .webp of the same name, and the tray icon is written beside them, so
        // the folder holds exactly three files.
        assertArrayEquals(new String[]{"cat.webp", "dog.webp", "tray_Cuppy.png"}, names);
        Intent offer = started();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", offer.getAction());
        assertEquals("MakMakID", offer.getStringExtra("sticker_pack_id"));
        assertEquals("麥麥的日常", offer.getStringExtra("sticker_pack_name"));
        assertEquals(StickerContentProvider.AUTHORITY, offer.getStringExtra("sticker_pack_authority"));
        assertEquals(200, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        // WhatsApp reads the offered pack back through the provider.
        Cursor pack = query("/metadata");
        assertTrue(pack.moveToFirst());
        // A bare /metadata returns the offered pack, with the id in column 0 and the tray icon in
        // column 3.
        assertEquals("MakMakID", pack.getString(0));
        assertEquals("tray_Cuppy.png", pack.getString(3));
        // Only the two .webp files count as stickers; the PNG tray icon is excluded.
        assertEquals(2, query("/stickers/MakMakID").getCount());
        Uri asset = Uri.parse("content://" + StickerContentProvider.AUTHORITY + "/stickers_asset/MakMakID/cat.webp");
        // The provider passes UNKNOWN_LENGTH, so getLength reports the file size or -1; reaching
        // this line shows the file opened.
        assertTrue(host.activity.getContentResolver().openAssetFileDescriptor(asset, "r").getLength() != 0);
    }

    @Test
    public void weChatGetsWebPageWhenInstalledElseToast() throws Exception {
        start(null);
        share("WeChat", image("cat.png"));
        // Without WeChat installed, the share only shows the not-installed hint and starts
        // nothing.
        assertEquals(host.activity.getString(R.string.share_hint_not_install_wechat), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        host.command("install com.tencent.mm");
        share("WeChat", image("cat.png"));
        Intent request = started();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", request.getComponent().getClassName());
        // The image share reaches WeChat's entry activity carried as a web page URL, not as the
        // image.
        assertEquals("https://share.example/s/placeholder#wechat_redirect", request.getStringExtra("_wxwebpageobject_webpageUrl"));
    }

    @Test
    public void shareTravelImageOffersFirstImageInChooser() throws Exception {
        start(null);
        // The JSON array of paths is built by hand; the cache paths contain no quotes or
        // backslashes, so nothing needs escaping.
        call("method_channel", "share_travel_image", "[\"" + image("a.png") + "\",\"" + image("b.png") + "\"]");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the first image is sent, as a FileProvider content URI under the cache root.
        assertEquals(Uri.parse("content://com.zenmeno.macautravelapp.fileProvider/cache/a.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void downloadSavesWithProgressFailsUnreachableAndStops() throws Exception {
        // A fixed seed makes the 300,000 random bytes reproducible for the byte-for-byte
        // comparison after the download.
        byte[] body = new byte[300_000];
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends 30 chunks of 10,000 bytes with 40 ms pauses, about 1.2 s in all, so the
                // third download is still running when it is stopped.
                for (int i = 0; i < body.length; i += 10_000) {
                    out.write(body, i, 10_000);
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                // the download was stopped
            }
        });
        server.start();
        start(null);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/source";
        File saved = new File(host.activity.getCacheDir(), "source.bin");
        FlutterView.Message reply = download(url, saved);
        await(reply);
        assertEquals("success", reply.value);
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        // Progress reaches Dart as separate download_source messages, while the call's own reply
        // carries only the final status.
        assertTrue(host.flutterView.toDart.stream().anyMatch(m -> m.kind.equals("dart") && m.method.equals("download_source")));
        // Nothing is expected to listen on port 1, so this download should answer failed.
        reply = download("http://127.0.0.1:1/x", saved);
        await(reply);
        assertEquals("failed", reply.value);
        reply = download(url, saved);
        host.pass(300);
        call("method_channel", "stop_download_source", null);
        host.pass(1500);
        // After the stop, the interrupted call never replies, and the downloader keeps the task as
        // paused.
        assertNull(reply.kind);
        assertEquals(FileDownloadStatus.paused, FileDownloader.getImpl().getStatus(url, saved.getPath()));
        server.stop(0);
    }

    private FlutterView.Message download(String url, File savePath) {
        return call("method_channel", "download_source", "{\"url\":\"" + url + "\",\"savePath\":\"" + savePath + "\"}");
    }

    @Test
    public void galleryUpdateInsertsImageAndBroadcastsScan() throws Exception {
        start(null);
        File file = image("trip.png");
        call("method_channel", "notify_ios_galley_update", file.getPath());
        // The image must be inserted into the external images table, and a scan broadcast for its
        // file URI must be sent as well.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(host.activity.getContentResolver()).getInsertStatements().get(0).getUri());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void restartAppRelaunchesInNewTaskAndExits() {
        start(null);
        SecurityManager previous = System.getSecurityManager();
        // A security manager that turns System.exit into an exception lets the test read the exit
        // code instead of the JVM ending; it allows every other permission.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            call("method_channel", "restart_app", null);
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored even on failure, so later code can exit normally.
            System.setSecurityManager(previous);
        }
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The relaunch must target MainActivity in a new task, since the old process exits.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void synchronizedLanguageShowsInLaterToast() {
        start(null);
        // Only whatsAppUninstall is sent; the following share fails because WhatsApp is not
        // installed, and its toast must use the synchronised text.
        call("method_channel", "synchronize_language", "{\"whatsAppUninstall\":\"請先安裝 WhatsApp\"}");
        share("WhatsApp");
        // Lets queued main-thread work run so the toast is posted before it is read.
        DartConsole.idle();
        assertEquals("請先安裝 WhatsApp", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void padDeviceFalseOnPhone() {
        start(null);
        assertEquals(false, call("method_channel", "is_pad_device", null).value);
    }

    /**
     * Overrides the qualifiers with an xlarge 800×1280 dp screen, which the handler must report as
     * a pad.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge")
    public void padDeviceTrueOnTablet() {
        start(null);
        assertEquals(true, call("method_channel", "is_pad_device", null).value);
    }

    @Test
    public void moveToTaskAndValuesWithoutReply() {
        start(null);
        // None of these calls sends a reply, so each kind stays null; move_to_task must also send
        // the task to the back.
        assertNull(call("method_channel", "switch_map_lang", 2).kind);
        assertNull(call("method_channel", "on_page_start", "home").kind);
        assertNull(call("method_channel", "on_page_end", "home").kind);
        assertNull(call("method_channel", "move_to_task", null).kind);
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void announcementReportedOnceAfterLaunchAndOnNewIntent() throws Exception {
        // Launching with from=fcm-server marks an announcement as opened; the first query answers
        // true and clears the mark, so the second answers false.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from", "fcm-server"));
        assertEquals(true, call("fcm_channel", "is_open_announcement", null).value);
        assertEquals(false, call("fcm_channel", "is_open_announcement", null).value);
        // A new intent with an fcm extra makes the activity push is_open_announcement true to Dart
        // itself, and the next query finds the mark already cleared.
        host.command("intent {\"fcm\":true}");
        FlutterView.Message last = host.flutterView.toDart.get(host.flutterView.toDart.size() - 1);
        assertEquals("dart", last.kind);
        assertEquals("is_open_announcement", last.method);
        assertEquals(true, last.value);
        assertEquals(false, call("fcm_channel", "is_open_announcement", null).value);
    }

    @Test
    public void storagePermissionGrantedDeniedOrCancelled() throws Exception {
        start(null);
        FlutterView.Message reply = call("permission_channel", "storage_permission", null);
        // The reply comes only once the permission request is answered; true needs both
        // permissions granted.
        host.command("grant WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE");
        assertEquals(true, reply.value);
        reply = call("permission_channel", "storage_permission", null);
        // Denying either permission answers false.
        host.command("deny READ_EXTERNAL_STORAGE");
        assertEquals(false, reply.value);
        reply = call("permission_channel", "storage_permission", null);
        // A cancelled result for the permission request, as when the dialog is dismissed, also
        // answers false.
        shadowOf(host.activity).internalCallDispatchActivityResult("@android:requestPermissions:", 99, Activity.RESULT_CANCELED, new Intent());
        assertEquals(false, reply.value);
    }

    @Test
    public void whatsAppRefusalShownFromActivityResult() throws Exception {
        start(null);
        host.command("install com.whatsapp");
        share("WhatsApp", image("cat.png"));
        // Result code 0 is RESULT_CANCELED, and the validation_error extra is what
        // onWhatsAppResult shows as a toast.
        host.command("result 200 0 {\"validation_error\":\"sticker pack too small\"}");
        assertEquals("sticker pack too small", ShadowToast.getTextOfLatestToast());
    }
}
