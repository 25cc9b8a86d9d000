/*
 * Builds a Mapbox map view for Flutter, centred on a fixed point at zoom 10, with double-tap, zoom
 * and scroll gestures, compass, logo and attribution turned off. Setup is asynchronous: once the
 * style loads, the style, MapBoxOperator and localization plugin are stored, and the label
 * language from the creation parameters is applied through switchLang. A method channel lets
 * Flutter start an offline download, and progress is pushed back over that same channel until the
 * pending call is answered with success or failure. dispose detaches the channel handler and
 * destroys the map.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.localization.LocalizationPlugin;
import com.mapbox.mapboxsdk.plugins.localization.MapLocale;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.zenmeno.macautravelapp.R;
import com.zenmeno.macautravelapp.model.SignInEntity;
import com.zenmeno.macautravelapp.util.LogUtil;
import com.zenmeno.macautravelapp.util.MapDownloadCallback;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * 下载的地图View逻辑
 */
public class DownloadMapView implements PlatformView, MethodChannel.MethodCallHandler {

    private Context mContext;
    private BinaryMessenger binaryMessenger;
    private MapView mMapView;
    private MapboxMap mMapBoxMap;
    private Style mStyle;
    private MapBoxOperator mapBoxOperator;
    private LocalizationPlugin localizationPlugin;
    private final String SNAP_SHOT = "snap_shot";
    private final String MOVE_TO_POSITION = "move_to_position";
    private final MethodChannel methodChannel;
    private Gson gson;
    private SignInEntity signInEntity;

    public DownloadMapView(Context context, BinaryMessenger binaryMessenger, int viewId, Map<String, Object> params) {
        this.mContext = context;
        this.binaryMessenger = binaryMessenger;

        gson = new Gson();

        //初始化地图
        MapboxMapOptions mapboxMapOptions = MapboxMapOptions.createFromAttributes(mContext, null)
                .camera(new CameraPosition.Builder()
                        .target(new LatLng(22.188, 113.552))
                        .zoom(10)
                        .build());

        this.mMapView = new MapView(mContext, mapboxMapOptions);
        // Params must hold an Integer under "mapCreateLang". It is read now but used only after
        // the style loads, so it is captured here as a final local.
        final int mapCreateLang = (Integer) params.get("mapCreateLang");

        mMapView.getMapAsync(mapBoxMap -> {
            mMapBoxMap = mapBoxMap; //保存地图类引用
            mMapBoxMap.setStyle(new Style.Builder().fromUri("mapbox://styles/mapboxmgto/cki9zvlzr4ahk19ryfrx6y7gl"), style -> {
                final UiSettings uiSettings = mMapBoxMap.getUiSettings();

                uiSettings.setDoubleTapGesturesEnabled(false);
                uiSettings.setCompassEnabled(false);
                uiSettings.setZoomGesturesEnabled(false);
                uiSettings.setScrollGesturesEnabled(false);

                uiSettings.setAttributionEnabled(false);
                uiSettings.setLogoEnabled(false);

                // Zero duration and zero delay make later style changes, such as the language
                // switch, apply without animation.
                style.setTransition(new TransitionOptions(0, 0, false));

                this.mStyle = style;
                // The operator and the localization plugin exist only from this point on, so
                // download calls and switchLang rely on the style having loaded.
                mapBoxOperator = new MapBoxOperator(mContext, mMapBoxMap);

                localizationPlugin = new LocalizationPlugin(mMapView, mMapBoxMap, mStyle);

                // Adds the drawable to the style under the name "red_marker" so that layers can
                // refer to it by that name.
                mStyle.addImage("red_marker", BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.red_marker)));

                switchLang(mapCreateLang);
            });
        });

        // The channel name carries no view id, so every instance of this view uses the same name.
        methodChannel = new MethodChannel(binaryMessenger, "com.zenmeno.macaotravel/download_channel");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Calls other than "download_offline_map" are answered notImplemented.
        switch (call.method) {
            case "download_offline_map": {
                mapBoxOperator.downloadOfflineMap(new MapDownloadCallback() {
                    @Override
                    public void downloadSuccess(double progress) {
                        // An IllegalStateException thrown while replying is ignored, so a callback
                        // that arrives after the call was answered does not throw into the
                        // download code.
                        try {
                            // Progress below 100 is sent to Flutter as a "download_offline_map"
                            // call on the channel; for example, 42.5 is sent as-is. A value of 100
                            // or more completes the original call with "success".
                            if (progress < 100) {
                                LogUtil.e("map download downloadSuccess:" + progress);
                                methodChannel.invokeMethod("download_offline_map", progress);
                            } else {
                                result.success("success");
                            }
                        } catch (IllegalStateException ignore) {
                        }
                    }

                    @Override
                    public void downloadFailed(String message) {
                        try {
                            result.success("failed");
                        } catch (IllegalStateException ignore) {
                        }
                    }
                });
            }
            break;
            default:
                result.notImplemented();
        }
    }

    public void switchLang(int lang) {
        // 0 selects traditional Chinese, 1 simplified Chinese, 2 the "name_en" field and 3 the
        // "name_pt" field; any other value leaves the language unchanged.
        switch (lang) {
            case 0: {
                localizationPlugin.setMapLanguage(MapLocale.CHINESE_HANT);
            }
            break;
            case 1: {
                localizationPlugin.setMapLanguage(MapLocale.CHINESE_HANS);
            }
            break;
            case 2: {
                localizationPlugin.setMapLanguage("name_en");
            }
            break;
            case 3: {
                localizationPlugin.setMapLanguage("name_pt");
            }
            break;
        }
    }

    @Override
    public View getView() {
        return mMapView;
    }

    @Override
    public void dispose() {
        // Clearing the handler first stops incoming calls from reaching this view before the map
        // they use is destroyed.
        methodChannel.setMethodCallHandler(null);
        mMapView.onDestroy();
    }
}
