/*
 * Shows a Mapbox map centred on a sign-in location, with gestures, compass, logo and attribution
 * turned off, and turns it into JPEG bytes for Flutter. The constructor reads a label language and
 * a JSON sign-in record from the creation arguments. Once the map and style have loaded
 * asynchronously, it localizes the labels, moves the camera to the sign and pushes a cropped
 * snapshot to Flutter without being asked. Later move requests arrive over the same method channel
 * and are answered with a fresh snapshot, or with a bundled default image when the coordinate
 * cannot be used. The map, style and localization fields stay null until that style callback has
 * run.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ImageUtils;
import com.google.gson.Gson;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.localization.LocalizationPlugin;
import com.mapbox.mapboxsdk.plugins.localization.MapLocale;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.zenmeno.macautravelapp.R;
import com.zenmeno.macautravelapp.model.SignInEntity;
import com.zenmeno.macautravelapp.util.BitmapUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Non-interactive map preview that centres on a sign-in point and sends a snapshot of it to
 * Flutter as JPEG bytes over "com.zenmeno.macaotravel/travel_channel".
 */
public class TravelMapView implements PlatformView, MethodChannel.MethodCallHandler{
    private MapView mMapView;
    private Context mContext;
    /**
     * Set in the map-ready callback and null until then, so drawSign fails and returns false if it
     * is called earlier.
     */
    private MapboxMap mMapBoxMap;
    private Style mStyle;
    private BinaryMessenger binaryMessenger;
    private Gson gson;
    private final MethodChannel methodChannel;
    private final String SNAP_SHOT = "snap_shot";
    private final String MOVE_TO_POSITION= "move_to_position";
    private LocalizationPlugin localizationPlugin;
    /**
     * Holds the last sign parsed, from the creation arguments or the latest move request; drawSign
     * reads its coordinate.
     */
    private SignInEntity signInEntity;

    public TravelMapView(Context context, BinaryMessenger binaryMessenger, int viewId, Map<String, Object> creationParams) {
        mContext = context;
        this.binaryMessenger = binaryMessenger;
        gson = new Gson();
        MapboxMapOptions options = MapboxMapOptions.createFromAttributes(mContext,null).
                camera(new CameraPosition.Builder().target(new LatLng(22.188, 113.552)).zoom(10).build());
        mMapView = new MapView(context,options);
        // A missing mapCreateLang fails when it is unboxed to int. A missing signInfo gives a null
        // entity, which skips the first snapshot.
        int mapCreateLang = (int) creationParams.get("mapCreateLang");
        String signInfo = (String) creationParams.get("signInfo");
        signInEntity = gson.fromJson(signInfo, SignInEntity.class);
        mMapView.getMapAsync(mapboxMap -> {
            mMapBoxMap = mapboxMap;
            mMapBoxMap.setStyle(new Style.Builder().
                    fromUri("mapbox://styles/example-account/example-style-id"), style -> {
                UiSettings uiSettings = mapboxMap.getUiSettings();
                uiSettings.setDoubleTapGesturesEnabled(false);
                uiSettings.setCompassEnabled(false);
                uiSettings.setZoomGesturesEnabled(false);
                uiSettings.setScrollGesturesEnabled(false);
                uiSettings.setAttributionEnabled(false);
                uiSettings.setLogoEnabled(false);
                // Zero duration and zero delay, so later style changes such as the language switch
                // apply without animation.
                style.setTransition(new TransitionOptions(0, 0, false));
                mStyle = style;
                localizationPlugin = new LocalizationPlugin(mMapView, mMapBoxMap, mStyle);
                mStyle.addImage("red_marker",
                        BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.red_marker)));
                switchLang(mapCreateLang);
                // takeCapture runs even when drawSign returns false, so a bad coordinate yields a
                // snapshot of the starting camera at 22.188, 113.552.
                if(null != signInEntity) {
                    drawSign();
                    takeCapture();
                }
            });
        });


        // takeCapture pushes snapshots through this same channel, and incoming calls reach
        // onMethodCall until dispose clears the handler.
        methodChannel = new MethodChannel(binaryMessenger, "com.zenmeno.macaotravel/travel_channel");
        methodChannel.setMethodCallHandler(this);

    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method){
            // Does nothing but answer.
            case SNAP_SHOT:
                result.success(null);
                break;
            // The argument is a JSON sign string. A parse, cast or coordinate failure, or a call
            // that arrives before the map is ready, goes to the catch and is answered with the
            // default image.
            case MOVE_TO_POSITION:
                try {
                    String signStr = (String) methodCall.arguments;
                    signInEntity = gson.fromJson(signStr, SignInEntity.class);
                    // A sign without a usable coordinate gets the default image below.
                    if (!drawSign()) {
                        throw new IllegalArgumentException(signStr);
                    }
                    // Snapshot of 400 by 400 covering the area currently shown, rendered with the
                    // same style and with the camera as drawSign has just moved it.
                    MapSnapshotter.Options captureOption = new MapSnapshotter.Options(400,400)
                            .withStyleBuilder(new Style.Builder().fromUri("mapbox://styles/example-account/example-style-id"))
                            .withRegion(mMapBoxMap.getProjection().getVisibleRegion().latLngBounds)
                            .withCameraPosition(mMapBoxMap.getCameraPosition());

                    MapSnapshotter mapSnapshotter = new MapSnapshotter(mContext,captureOption);

                    // The reply is sent later from this callback. An exception thrown inside it is
                    // outside the surrounding try, so the fallback does not cover it.
                    mapSnapshotter.start(new MapSnapshotter.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(MapSnapshot snapshot) {
                            Bitmap bitmap = snapshot.getBitmap();
                            // Keeps a 200 by 200 square starting at pixel 100 on each axis of the
                            // snapshot bitmap; when that bitmap is 400 by 400, this is its centre,
                            // pixels 100 to 299.
                            Bitmap realBitmap = Bitmap.createBitmap(bitmap, 100, 100, 200, 200, null, false);
                            ByteArrayOutputStream mapOutputStream = new ByteArrayOutputStream();
                            realBitmap.compress(Bitmap.CompressFormat.JPEG,100,mapOutputStream);
                            byte[] mapByte = mapOutputStream.toByteArray();
                            result.success(mapByte);
                        }
                    });
                }catch (Exception e){
                    Bitmap bitmap = ImageUtils.getBitmap(R.drawable.default_img);
                    ByteArrayOutputStream mapOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, mapOutputStream);
                    byte[] mapByte = mapOutputStream.toByteArray();
                    result.success(mapByte);

                }
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Takes the same snapshot and crop as a move request. The bytes are pushed to Flutter by
     * invoking snap_shot instead of being returned as a reply, and the crop is also written to
     * test.jpg in the app files directory, replacing the previous file.
     */
    private void takeCapture() {

        try {
            MapSnapshotter.Options captureOption = new MapSnapshotter.Options(400,400)
                    .withStyleBuilder(new Style.Builder().fromUri("mapbox://styles/example-account/example-style-id"))
                    .withRegion(mMapBoxMap.getProjection().getVisibleRegion().latLngBounds)
                    .withCameraPosition(mMapBoxMap.getCameraPosition());
            MapSnapshotter mapSnapshotter = new MapSnapshotter(mContext,captureOption);
            mapSnapshotter.start(new MapSnapshotter.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(MapSnapshot snapshot) {

                    Bitmap bitmap = snapshot.getBitmap();
                    Bitmap realBitmap = Bitmap.createBitmap(bitmap, 100, 100, 200, 200, null, false);

                    ByteArrayOutputStream mapOutputStream = new ByteArrayOutputStream();

                    realBitmap.compress(Bitmap.CompressFormat.JPEG,100,mapOutputStream);
                    byte[] mapByte = mapOutputStream.toByteArray();
                    ImageUtils.save(realBitmap, mContext.getFilesDir().getPath()+"/test.jpg", Bitmap.CompressFormat.JPEG);
                    methodChannel.invokeMethod(SNAP_SHOT,mapByte);

                }
            });
        }catch (Exception e){
            // A failure while building or starting the snapshotter still sends snap_shot, carrying
            // the bundled default image.
            Bitmap bitmap = ImageUtils.getBitmap(R.drawable.default_img);
            ByteArrayOutputStream mapOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, mapOutputStream);
            byte[] mapByte = mapOutputStream.toByteArray();
            methodChannel.invokeMethod(SNAP_SHOT,mapByte);

        }

    }

    /**
     * Parse or null errors are printed, leave the camera where it was and return false.
     */
    private boolean drawSign(){
        try {
            // coordinate is "longitude,latitude"; latitude is shifted slightly north
            LatLng curSignLatLng = new LatLng(Double.parseDouble(signInEntity.getCoordinate().split(",")[1])+0.005,
                    Double.parseDouble(signInEntity.getCoordinate().split(",")[0]));
            // Example: "113.55,22.19" gives latitude 22.195 and longitude 113.55. Only the target
            // is set, and moveCamera jumps there without animation.
            CameraPosition moveToSignPosition = new CameraPosition.Builder()
                    .target(curSignLatLng)
                    .build();
            mMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(moveToSignPosition));
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void switchLang(int lang) {
        // Language codes are 0 for Traditional Chinese, 1 for Simplified Chinese and 3 for
        // Portuguese; every other value, including 2 and negatives, falls back to English names.
        switch (lang) {
            case 0:
                //zh-Hant
                localizationPlugin.setMapLanguage(MapLocale.CHINESE_HANT);
                break;
            case 1:
                //zh-Hans
                localizationPlugin.setMapLanguage(MapLocale.CHINESE_HANS);
                break;
            case 3:
                //pt
                localizationPlugin.setMapLanguage("name_pt");
                break;
            default:
                //en
                localizationPlugin.setMapLanguage("name_en");
                break;
        }
    }

    /**
     * Nothing runs until subscription, and then it runs on the subscriber's thread. Each feature's
     * name is written into an inflated popup layout that is turned into a bitmap; an empty
     * collection emits an empty map.
     */
    public Observable<HashMap<String, Bitmap>> initPointCutBitmap(FeatureCollection featureCollection) {
        return Observable.create(new ObservableOnSubscribe<HashMap<String,Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String,Bitmap>> emitter) throws Exception {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                HashMap<String, Bitmap> signPopUpMap = new HashMap<>();
                for (Feature feature : featureCollection.features()) {
                    RelativeLayout signInfoLayout = (RelativeLayout) inflater.inflate(R.layout.popup_sign_info, null);
                    TextView signBriefInfoTv = signInfoLayout.findViewById(R.id.tvSignName);
                    signBriefInfoTv.setText(feature.getStringProperty("name"));
                    Bitmap pointCutBitmap = BitmapUtil.generate(signInfoLayout);
                    // Every bitmap goes under the one key signPopUp, so the emitted map holds a
                    // single entry, the last feature's bitmap.
                    signPopUpMap.put("signPopUp" , pointCutBitmap);
                }
                emitter.onNext(signPopUpMap);
                emitter.onComplete();
            }
        });
    }

    @Override
    public View getView() {
        return mMapView;
    }

    @Override
    public void dispose() {
        // The handler is removed first so that Flutter calls no longer reach a map view that is
        // being destroyed.
        methodChannel.setMethodCallHandler(null);
        mMapView.onDestroy();
    }
}
