/*
 * Hosts the Flutter UI on Android: it builds a Mapbox map view, registers native view factories,
 * and answers Dart calls on four method channels for Chinese script conversion, app actions,
 * notification launches and storage permission. Some replies are sent later: DOWNLOAD_SOURCE keeps
 * its reply in result until the download listener finishes, and STORAGE_PERMISSION keeps
 * permissionResult until onRequestPermissionsResult runs. fromFcm records that a notification
 * opened the activity, and it is cleared once Dart has been told. The channels are created in
 * onCreate after super.onCreate, because they attach to the Flutter view. The map view's lifecycle
 * follows the activity's.
 */
package com.zenmeno.macautravelapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.zenmeno.macautravelapp.model.ShareEntity;
import com.zenmeno.macautravelapp.model.SourceEntity;
import com.zenmeno.macautravelapp.util.LogUtil;
import com.blankj.utilcode.util.SPUtils;
import com.zenmeno.macautravelapp.util.ShareUtil;
import com.zenmeno.macautravelapp.view.DownloadMapFactory;
import com.zenmeno.macautravelapp.view.HtmlViewFactory;
import com.zenmeno.macautravelapp.view.MapBoxViewFactory;
import com.zenmeno.macautravelapp.view.SameTagMapViewFactory;
import com.zenmeno.macautravelapp.view.SignUpBoxViewFactory;
import com.zenmeno.macautravelapp.view.TravelMapFactory;
import com.zenmeno.macautravelapp.whatsapp.WhatsAppUtil;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import taobe.tec.jcc.JChineseConvertor;

public class MainActivity extends FlutterActivity {

    /**
     * Channel names must match the names the Dart side uses, character for character, or calls
     * never arrive.
     */
    private static final String METHOD_CHANNEL = "com.zenmeno.macaotravel/method_channel";
    private static final String FCM_CHANNEL = "com.zenmeno.macaotravel/fcm_channel";
    private static final String PERMISSION_CHANNEL = "com.zenmeno.macaotravel/permission_channel";
    /**
     * Method names handled on METHOD_CHANNEL, except IS_OPEN_ANNOUNCEMENT (FCM_CHANNEL),
     * STORAGE_PERMISSION (PERMISSION_CHANNEL) and the two TRANS_TO_ names (TRANS_CHANNEL).
     */
    private static final String ON_PAGE_START = "on_page_start";
    private static final String ON_PAGE_END = "on_page_end";
    private static final String SHARE_OTHER = "start_share";
    private static final String SHARE_TRAVEL_IMAGE = "share_travel_image";
    private static final String ON_APP_RESTART = "on_app_restart";
    private static final String DOWNLOAD_SOURCE = "download_source";
    private static final String STOP_DOWNLOAD_SOURCE = "stop_download_source";
    private static final String IS_OPEN_ANNOUNCEMENT = "is_open_announcement";
    private static final String GET_REGISTED_TOKEN = "get_registed_token";
    private static final String NOTIFY_IOS_GALLEY_UPDATE = "notify_ios_galley_update";
    private static final String FILTER_CHINESE = "filter_chinese";
    private static final String RESTART_APP = "restart_app";
    private static final String SYNCHRONIZE_LANGUAGE = "synchronize_language";
    private static final String TRANS_TO_TRADITIONAL = "trans_to_traditional";
    private static final String TRANS_TO_SIMPLIFIED = "trans_to_simplified";
    private static final String STORAGE_PERMISSION = "storage_permission";
    private static final String IS_PAD_DEVICE = "is_pad_device";
    private static final String MOVE_TO_TASK = "move_to_task";

    private static final String TRANS_CHANNEL = "com.zenmeno.macaotravel/trans_channel";
    private MethodChannel methodChannel;
    private MethodChannel fcmChannel;
    private MethodChannel permissionChannel;
    /**
     * Reply for the pending DOWNLOAD_SOURCE call; a newer DOWNLOAD_SOURCE call replaces it, so
     * only the latest caller hears "success" or "failed".
     */
    private MethodChannel.Result result;
    /**
     * Replaced on every permission-channel call and answered in onRequestPermissionsResult.
     */
    private MethodChannel.Result permissionResult;
    private int langIndex = 0;
    /**
     * True when the current intent came from a notification; it is reset to false after being
     * reported once to Dart.
     */
    private boolean fromFcm = false;


    private MapView mapView;
    private MethodChannel transChannel;
    private ShareUtil shareUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Only starts an asynchronous token request, so a GET_REGISTED_TOKEN call that arrives
        // before the request completes gets the old stored token or "".
        getTokenAndSave();
        super.onCreate(savedInstanceState);
        //获取Mapbox 公开token
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));

        Bundle bundle = this.getIntent().getExtras();
        LogUtil.e((bundle!=null)+"" + "bundle");
        LogUtil.e((getIntent()!=null)+"" + "getIntent");
        // Any non-null "from" extra counts as a notification launch; without extras fromFcm stays
        // false.
        if (bundle!=null){
            fromFcm = bundle.getString("from")!=null;
        }

        LogUtil.i("onNewIntent1 :"+fromFcm);

        // Initial camera for the map view: latitude 22.188, longitude 113.552, zoom level 11.
        MapboxMapOptions mapboxMapOptions = MapboxMapOptions.createFromAttributes(this, null)
                .camera(new CameraPosition.Builder()
                        .target(new LatLng(22.188, 113.552))
                        .zoom(11)
                        .build());

        // A SecurityException while building the map view is swallowed and leaves mapView null,
        // so every lifecycle override below checks it first.
        try {
            mapView = new MapView(this, mapboxMapOptions);
            mapView.onCreate(savedInstanceState);
        } catch (SecurityException error) {
        }

        // Plugins and channels both need the Flutter view, which super.onCreate has already
        // created at this point.
        GeneratedPluginRegistrant.registerWith(this);

        initMethodChannel();
        //注册Mapbox view
        MapBoxViewFactory.registerWith(this, mapView, savedInstanceState);
        SignUpBoxViewFactory.registerWith(this);
        SameTagMapViewFactory.registerWith(this);
        TravelMapFactory.registerWith(this);
        HtmlViewFactory.registerWith(this);
        DownloadMapFactory.registerWith(this);
        SignUpBoxViewFactory.registerWith(this);
    }



    /**
     * Creates the four channels and their handlers. Only cases that call result.success send a
     * value back to Dart; the other cases, including unknown method names, return without
     * replying.
     */
    private void initMethodChannel() {
        transChannel = new MethodChannel(getFlutterView(), TRANS_CHANNEL);
        methodChannel = new MethodChannel(getFlutterView(), METHOD_CHANNEL);
        permissionChannel = new MethodChannel(getFlutterView(), PERMISSION_CHANNEL);
        fcmChannel = new MethodChannel(getFlutterView(), FCM_CHANNEL);

        transChannel.setMethodCallHandler((methodCall, result) -> {
            switch (methodCall.method) {
                case TRANS_TO_TRADITIONAL:
                    try {
                        // Any exception, such as non-String arguments causing a
                        // ClassCastException, is answered with null instead of an error.
                        result.success(JChineseConvertor.getInstance().s2t((String) methodCall.arguments));
                    } catch (Exception e) {
                        result.success(null);
                    }
                    break;
                case TRANS_TO_SIMPLIFIED:
                    try {
                        result.success(JChineseConvertor.getInstance().t2s((String) methodCall.arguments));
                    } catch (Exception e) {
                        result.success(null);
                    }
                    break;
                default:
                    break;
            }
        });
        methodChannel.setMethodCallHandler((methodCall, result) -> {
            switch (methodCall.method) {
                case "switch_map_lang":
                    // The Dart int arrives boxed as an Integer here; only this handler writes
                    // langIndex.
                    langIndex = (int) methodCall.arguments;
                    break;
                case ON_PAGE_START:
                    LogUtil.e(ON_PAGE_START + ":" + (String) methodCall.arguments);
                    break;
                case ON_PAGE_END:
                    LogUtil.e(ON_PAGE_END + ":" + (String) methodCall.arguments);
                    break;
                case GET_REGISTED_TOKEN:
                    // Returns the token saved by getTokenAndSave, or "" if no token has been saved
                    // yet.
                    result.success(SPUtils.getInstance().getString("FcmToken", ""));
                    break;
                case MOVE_TO_TASK:
                    // With false, the task is moved back only when this activity is the root of
                    // its task.
                    MainActivity.this.moveTaskToBack(false);
                    break;
                case SHARE_OTHER:
                    // Arguments are JSON for ShareEntity. The ShareUtil is kept in a field so that
                    // onActivityResult and onDestroy can reach the latest instance.
                    String shareString = (String) methodCall.arguments;
                    Gson gson = new Gson();
                    ShareEntity shareEntity = gson.fromJson(shareString, ShareEntity.class);
                    shareUtil = new ShareUtil();
                    shareUtil.init(MainActivity.this);
                    shareUtil.shareToOther(shareEntity.getImageFilePaths(), shareEntity.getShareApp());
                    break;
                case SHARE_TRAVEL_IMAGE:
                    String shareImagesStr = (String) methodCall.arguments;
                    // Expects a list printed as text. For ["/x/a.png", "/x/b.png"], removing the
                    // brackets and splitting on commas gives "/x/a.png" and the quoted "
                    // /x/b.png"; quotes are stripped per path below, but the leading space stays.
                    String imagePaths = shareImagesStr.replace("[", "").replace("]", "");
                    List<String> shareImages = Arrays.asList(imagePaths.split(","));
                    LogUtil.e(shareImagesStr);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    List<Uri> imageUris = new ArrayList<>();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri imageUri;
                        File imageTempFile;
                        for (String filePath : shareImages) {
                            imageTempFile = new File(filePath.replace("\"", ""));
                            imageUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileProvider", imageTempFile);
                            imageUris.add(imageUri);
                        }
                    } else {
                        File imageTempFile;
                        for (String filePath : shareImages) {
                            imageTempFile = new File(filePath.replace("\"", ""));
                            imageUris.add(Uri.fromFile(imageTempFile));
                        }
                    }
                    LogUtil.e(imageUris.toString());
                    // ACTION_SEND carries one stream, so only the first URI is attached. split
                    // always yields at least one element, so get(0) has an element to return.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                    startActivity(Intent.createChooser(shareIntent, ""));
                    break;
                case DOWNLOAD_SOURCE:
                    // Stored so that the listener's completed or error callback can answer this
                    // call.
                    this.result = result;
                    SourceEntity sourceEntity = new Gson().fromJson((String) methodCall.arguments, SourceEntity.class);
                    createDownload(sourceEntity);
                    break;
                case STOP_DOWNLOAD_SOURCE:
                    // pauseAll pauses every FileDownloader task, not only those tagged "source",
                    // and no reply is sent.
                    pauseDownload();
                    break;
                case NOTIFY_IOS_GALLEY_UPDATE:
                    String path = (String) methodCall.arguments;
                    LogUtils.e(path);
                    // The path comes from Dart. A missing file raises FileNotFoundException in
                    // insertImage; it is only printed, and the scan broadcast is then skipped.
                    File file = new File(path);
                    try {

                        //通过这个方法将图片添加到系统相册中，用来插入图片进去，file.getAbsolutePath()是图片的绝对路径
                        //第三个参数是图片名称
                        MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), null);
                        //告诉系统有个文件更新了
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case FILTER_CHINESE:
                    String input = (String) methodCall.arguments;
                    // Removes each character in U+4E00 to U+9FA5, for example "abc中文1" becomes
                    // "abc1"; CJK punctuation and extension characters outside that range are
                    // kept.
                    result.success(input.replaceAll("[\\u4e00-\\u9fa5]", ""));
                    break;
                case RESTART_APP:
                    // The true argument tells AppUtils to kill the current process after
                    // relaunching.
                    AppUtils.relaunchApp(true);
                    break;
                case SYNCHRONIZE_LANGUAGE:
                    // Stores the raw language string sent from Dart on the App singleton.
                    App.getInstance().setAppLanguageEntity((String) methodCall.arguments);
                    break;
                case IS_PAD_DEVICE:
                    result.success(DeviceUtils.isTablet());
                    break;

                default:
                    break;
            }
        });
        // Answers the query with the current flag, then clears it so a notification launch is
        // reported only once.
        fcmChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                switch (methodCall.method) {
                    case IS_OPEN_ANNOUNCEMENT:
                        LogUtil.i("onNewIntent3 :"+fromFcm);
                        result.success(fromFcm);
                        fromFcm = false;
                        break;
                    default:
                        break;
                }
            }
        });
        permissionChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                // Assigned before the switch, so even an unknown method name replaces the pending
                // permission reply.
                permissionResult = result;
                switch (methodCall.method) {
                    case STORAGE_PERMISSION:
                        // PERMISSION_CODE is 99; the answer arrives in onRequestPermissionsResult,
                        // which replies through permissionResult.
                        ActivityCompat.requestPermissions(MainActivity.this, permissions, PERMISSION_CODE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void pauseDownload() {
        FileDownloader.getImpl().pauseAll();
    }

    private void createDownload(SourceEntity sourceEntity) {
        // setPath with false treats the save path as a file, not a directory. Up to 300 progress
        // callbacks are requested, with at least 400 ms between speed updates. setForceReDownload
        // fetches again even when the file already exists.
        FileDownloader.getImpl().setMaxNetworkThreadCount(12);
        FileDownloader.getImpl().create(sourceEntity.getUrl())
                .setPath(sourceEntity.getSavePath(), false)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setForceReDownload(true)
                .setTag("source")
                .setListener(listener)
                .start();
    }

    /**
     * A single listener shared by every download. Progress is pushed to Dart on methodChannel, and
     * the end state is returned through the stored result.
     */
    FileDownloadListener listener = new FileDownloadListener() {

        @Override
        protected void progress(BaseDownloadTask task, final int soFarBytes, int totalBytes) {
            LogUtil.e("totalBytes:" + totalBytes);
            LogUtil.e("soFarBytes:" + soFarBytes);
            // Flutter channel calls must be made on the main thread, while FileDownloader
            // callbacks may come from other threads.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sends only the bytes received so far as text, for example "1048576"; the
                    // total size is logged but not sent.
                    methodChannel.invokeMethod(DOWNLOAD_SOURCE, soFarBytes + "");
                }
            });
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void completed(BaseDownloadTask task) {
            LogUtil.e("success");
            result.success("success");
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            LogUtil.e("failed" + e.getMessage());
            // Failure is sent through success as the text "failed", not as a channel error, so
            // Dart must check the returned string.
            result.success("failed");


        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }
    };

    /**
     * Saves the token only when the task succeeds with a non-empty value; otherwise any previously
     * stored "FcmToken" stays.
     */
    private void getTokenAndSave() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                if (token != null && !token.isEmpty()) {
                    LogUtil.e("getTokenAndSave:" + token);
                    SPUtils.getInstance().put("FcmToken", token);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shareUtil exists only after a SHARE_OTHER call; mapView is null if its construction
        // threw.
        if (shareUtil != null) {
            shareUtil.close();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes other than the storage permission code go to the share and WhatsApp helpers, and
        // shareUtil is only present after a SHARE_OTHER call.
        if (requestCode != PERMISSION_CODE) {
            if (shareUtil != null) {
                shareUtil.onActivityResult(requestCode, resultCode,data);
            }

            // Called for every non-permission request code, whether or not a ShareUtil exists.
            WhatsAppUtil.onWhatsAppResult(requestCode, resultCode,data);
        }

    }

    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] for write and
     * grantResults[1] for read.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final int PERMISSION_CODE = 99;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE) {
            // Sends true only when both permissions are granted. If the request is interrupted and
            // grantResults is empty, the out-of-bounds read is caught and false is sent.
            boolean granted = false;
            try {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                permissionResult.success(granted);
            } catch (Exception e) {
                permissionResult.success(false);
            }
        }
    }

    /**
     * Each lifecycle override calls super and then forwards to the map view when it exists, as
     * MapView needs these callbacks to run.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        // setIntent makes getIntent below return this new intent instead of the launch intent.
        setIntent(intent);
        super.onNewIntent(intent);
        LogUtil.e("點擊了標題欄消息");
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String from = bundle.getString("from");
            boolean fcm = bundle.getBoolean("fcm");
            // Either a true "fcm" boolean or any "from" string marks a notification tap. With no
            // extras, the previous flag value is kept.
            fromFcm=fcm||from!=null;
        }
        LogUtil.i("onNewIntent2 :"+fromFcm);
        // When the app is already running, Dart is told directly, and the flag is cleared so a
        // later IS_OPEN_ANNOUNCEMENT query returns false.
        if (fromFcm&&fcmChannel!=null) {
            fcmChannel.invokeMethod(IS_OPEN_ANNOUNCEMENT,true);
            fromFcm=false;
        }
    }
}
