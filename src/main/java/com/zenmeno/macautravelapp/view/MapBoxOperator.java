/*
 * Wraps a Mapbox map and its style to drive the camera, the on-device location puck, map label
 * language, offline tile download and hand-off to external navigation apps, and registers the
 * marker icons the style needs. The constructor snapshots the map's style. init must run next,
 * because it creates the localization plugin that switchLang uses. dispose clears the map and
 * drops the references, after which any method touching the map throws. getLastKnowLocation and
 * startNavigation both depend on showMyLocation having activated the location component. The zoom
 * constants bound both the interactive camera and the offline download range.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.view.View;

import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.plugins.localization.LocalizationPlugin;
import com.mapbox.mapboxsdk.plugins.localization.MapLocale;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.R;
import com.zenmeno.macautravelapp.model.NavigationEntity;
import com.zenmeno.macautravelapp.util.CoordinateUtil;
import com.zenmeno.macautravelapp.util.LogUtil;
import com.zenmeno.macautravelapp.util.MapDownloadCallback;
import com.zenmeno.macautravelapp.util.NavigationUtil;
import com.zenmeno.macautravelapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class MapBoxOperator {

    /**
     * Used as the minimum zoom preference, as the zoom of moveToCenterWithZoom and as the lowest
     * zoom fetched for offline tiles.
     */
    public final static double MIN_ZOOM_LEVEL = 11.6;
    /**
     * Zoom used when focusing a single point (own location, cluster), and the floor that
     * moveToPosition(LatLng) raises lower zooms to.
     */
    public final static double MIDDLE_ZOOM_LEVEL = 16;
    /**
     * Upper bound both for the interactive zoom preference and for the offline tile pyramid.
     */
    public final static double MAX_ZOOM_LEVEL = 20;
    public final static String POIS_DATA_TYPE = "pois_data_type";
    public final static String POIS_DATA_TYPE_POPUP = "pois_data_type_popup";
    public final static String FOCUS = "focus";
    public final static String OFFSET_POIS = "offset_pois";
    public final static String NEARBY = "travel_nearby";
    public final static String POINT_COUNT = "point_count";
    public final static String SMALL_POINT_TAG = "small_point_tag_";
    public static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    public static final String JSON_CHARSET = "UTF-8";
    /**
     * Holds the application context rather than the caller's context, so this object keeps no
     * activity reference; it serves toasts, resources, permission checks and the offline manager.
     */
    private Context mContext;
    private MapboxMap mMapBoxMap;
    private MapView mMapView;
    /**
     * Style captured once in the constructor; location activation, offline download and image
     * registration all use this snapshot, and dispose sets it to null.
     */
    private Style mStyle;
    private LocalizationPlugin localizationPlugin;
    private LocationComponent mLocationComponent;
    private List<String> allLayerId = new ArrayList<>();
    private List<String> allSourceId = new ArrayList<>();
    private List<GeoJsonSource> geoJsonSourceList = new ArrayList<>();
    private List<FeatureCollection> featureCollectionList = new ArrayList<>();
    private FeatureCollection poisFeatureCollection;
    private boolean poisVisiable = false;

    private List<String> imageBitmap = new ArrayList<>();
    private int langIndex = 0;

    public MapBoxOperator(Context context, MapboxMap mapBoxMap) {
        mContext = context.getApplicationContext();
        mMapBoxMap = mapBoxMap;
        // getStyle is read only here, so a style loaded or swapped later is not seen by this
        // object.
        mStyle = mMapBoxMap.getStyle();
    }

    /**
     * 初始化地图地图
     *
     * @param mapView   mapView
     * @param langIndex langIndex
     */
    public void init(MapView mapView, int langIndex, boolean isDownloadMap) {
        this.langIndex = langIndex;
        this.mMapView = mapView;
        UiSettings uiSettings = mMapBoxMap.getUiSettings();
        uiSettings.setAttributionEnabled(false);
        // Limits zoom to the range 11.6 to 20; zoom() and shrink() rely on these preferences to
        // keep their one-step changes in range.
        mMapBoxMap.setMaxZoomPreference(MAX_ZOOM_LEVEL);
        mMapBoxMap.setMinZoomPreference(MIN_ZOOM_LEVEL);
        //设置语言插件
        localizationPlugin = new LocalizationPlugin(mapView, mMapBoxMap, mStyle);
        //移动视角到到中央
        if (isDownloadMap) {
            // The camera animates to the fixed centre only when isDownloadMap is true; otherwise
            // the current camera is left as is.
            moveToCenterWithZoom();
        }
        // Must come after the plugin is created above, since switchLang dereferences
        // localizationPlugin.
        switchLang(langIndex);
    }

    public void dispose() {
        mStyle = null;
        // clear removes the map's annotations; nulling the map afterwards means any later call on
        // this operator that reaches it throws NullPointerException.
        mMapBoxMap.clear();
        mMapBoxMap = null;
    }

    /**
     * 移动到我的位置
     */
    public boolean moveToMyLocation(boolean isAll) {
        // Any exception in this block, such as one from reading a missing last location, becomes a
        // false return, with a toast only when isAll is true.
        try {
            Location lastKnownLocation = mMapBoxMap.getLocationComponent().getLastKnownLocation();
            // The point is checked against a box from MapBoxView: the north-west corner gives the
            // maximum latitude and minimum longitude, and the south-east corner gives the minimum
            // latitude and maximum longitude. A position outside it in any direction returns false
            // without moving the camera.
            LatLng latLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            //如果超出边界框就不要移动视角
            if (latLng.getLatitude() > MapBoxView.BOUND_CORNER_NW.getLatitude() ||
                    latLng.getLongitude() < MapBoxView.BOUND_CORNER_NW.getLongitude() ||
                    latLng.getLatitude() < MapBoxView.BOUND_CORNER_SE.getLatitude() ||
                    latLng.getLongitude() > MapBoxView.BOUND_CORNER_SE.getLongitude()) {
                // isAll decides whether the user is told; showMyLocation passes false, so its
                // automatic move stays silent.
                if (isAll) {
                    ToastUtil.show(mContext, App.getInstance().getAppLanguageEntity().getMapPositionOutMacao());
                }
                return false;
            }
            // Keeps the current tilt while replacing the target and setting zoom 16, animated over
            // two seconds.
            CameraPosition position = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(MIDDLE_ZOOM_LEVEL)
                    .tilt(mMapBoxMap.getCameraPosition().tilt)
                    .build();
            mMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 2000);
            return true;
        } catch (Exception e) {
            if (isAll) {
                ToastUtil.show(mContext, App.getInstance().getAppLanguageEntity().getMapPositionUnKnow());
            }
            return false;
        }

    }

    public void showMyLocation() {
        // Without granted location permission nothing happens and mLocationComponent stays null,
        // so getLastKnowLocation keeps returning null.
        if (PermissionsManager.areLocationPermissionsGranted(mContext)) {
            //Activate the MapboxMap LocationComponent to show user location
            try {
                //获取定位组件
                mLocationComponent = mMapBoxMap.getLocationComponent();

                // 激活定位组件
                mLocationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(mContext, mStyle).build());

                // 启用定位组件
                mLocationComponent.setLocationComponentEnabled(true);

                // 设置相机模式
                mLocationComponent.setCameraMode(CameraMode.NONE);

                //设置渲染模式
                mLocationComponent.setRenderMode(RenderMode.COMPASS);

                // CameraMode.NONE above stops the camera from tracking, so this single animated
                // move is the only recentring.
                moveToMyLocation(false);
            } catch (SecurityException securityException) {
                // Only SecurityException is caught here; any other exception from activation
                // propagates to the caller.
                securityException.printStackTrace();
            }
        }
    }

    /**
     * 获取上次位置
     *
     * @return the last know location
     */
    public Location getLastKnowLocation() {
        // Null until showMyLocation has run with permission granted.
        if (mLocationComponent != null) {
            return mLocationComponent.getLastKnownLocation();
        }
        return null;
    }

    /**
     * 移动到中心位置和Zoom
     */
    public void moveToCenterWithZoom() {
        // Fixed centre point, animated to at the minimum zoom over two seconds; tilt is not set
        // here, unlike moveToMyLocation.
        LatLng latLng = new LatLng(22.188, 113.552);
        CameraPosition position = new CameraPosition.Builder()
                .target(latLng)
                .zoom(MIN_ZOOM_LEVEL)
                .build();
        mMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 2000);
    }


    /**
     * 移动到指定位置改变Zoom
     */
    public void moveToPosition(LatLng latLng, double zoom) {
        CameraPosition position = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoom)
                .build();
        // moveCamera jumps without animation, unlike the focus methods that animate.
        mMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * 移动到指定位置
     */
    public void moveToPosition(LatLng latLng) {
        // Zoom is only ever raised here: a current zoom of 13 becomes 16, while 18 stays 18.
        double zoom = mMapBoxMap.getCameraPosition().zoom;
        if (zoom < MIDDLE_ZOOM_LEVEL) {
            zoom = MIDDLE_ZOOM_LEVEL;
        }
        CameraPosition position = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoom)
                .build();
        mMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * 切换语言
     *
     * @param langIndex langIndex
     */
    public void switchLang(int langIndex) {
        this.langIndex = langIndex;
        //设置语言使用本地化插件
        switch (langIndex) {
            case 0: //繁體中文
                localizationPlugin.setMapLanguage(MapLocale.CHINESE_HANT);
                break;
            case 1: //簡體中文
                localizationPlugin.setMapLanguage(MapLocale.CHINESE_HANS);
                break;
            case 2: //英文
                localizationPlugin.setMapLanguage("name_en");
                break;
            case 3: //葡文
                localizationPlugin.setMapLanguage("name_pt");
                break;
        }
    }

    /**
     * 放大镜集群效果
     *
     * @param latLng latLng
     */
    public void zoomCluster(LatLng latLng) {
        CameraPosition position = new CameraPosition.Builder()
                .target(latLng)
                .zoom(MIDDLE_ZOOM_LEVEL)
                .build();
        // One-second animation to zoom 16 at the given point; unlike moveToMyLocation, the tilt is
        // not preserved.
        mMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
    }

    /**
     * 放大
     */
    public void zoom() {
        CameraPosition oldPosition = mMapBoxMap.getCameraPosition();
        // Steps one level from the current camera, keeping its target and tilt; for example, 14.5
        // becomes 15.5. The zoom preferences set in init bound the result.
        CameraPosition newPosition = getNewCameraPosition(oldPosition, oldPosition.zoom + 1);
        mMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition));
    }

    /**
     * 缩小
     */
    public void shrink() {
        CameraPosition oldPosition = mMapBoxMap.getCameraPosition();
        // Mirrors zoom() with one level less; from 12.0 the requested 11.0 is held at the 11.6
        // minimum.
        CameraPosition newPosition = getNewCameraPosition(oldPosition, oldPosition.zoom - 1);
        mMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition));
    }

    private CameraPosition getNewCameraPosition(CameraPosition oldPosition, double zoom) {
        return new CameraPosition.Builder()
                .target(oldPosition.target)
                .zoom(zoom)
                .tilt(oldPosition.tilt)
                .build();
    }

    public static Bitmap generate(View view) {
        // A size of 0 with UNSPECIFIED lets the view report its own wanted size; layout then
        // applies that size, which draw needs.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        view.layout(0, 0, measuredWidth, measuredHeight);
        // A view measuring zero in either dimension makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * 下载离线地图
     */
    public void downloadOfflineMap(final MapDownloadCallback callback) {
        OfflineManager offlineManager = OfflineManager.getInstance(mContext);

        // Two corner points build the download box; the builder keeps the extremes, so the order
        // of the include calls does not matter.
        LatLngBounds latLngBounds = new LatLngBounds.Builder()
                .include(new LatLng(22.233279, 113.547852))
                .include(new LatLng(22.109171, 113.562243))
                .build();

        // Requests tiles for every zoom from MIN_ZOOM_LEVEL to MAX_ZOOM_LEVEL, with the screen
        // density as pixel ratio, using the style URI captured at construction.
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                mStyle.getUri(),
                latLngBounds,
                MIN_ZOOM_LEVEL,
                MAX_ZOOM_LEVEL,
                mContext.getResources().getDisplayMetrics().density);
        byte[] metadata;
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_FIELD_REGION_NAME, "Yosemite National Park");
            String json = jsonObject.toString();
            // Metadata is a small JSON object encoded as UTF-8 bytes; if encoding fails, the
            // region is created with null metadata.
            metadata = json.getBytes(JSON_CHARSET);
        } catch (Exception e) {
            Timber.e("Failed to encode metadata: %s", e.getMessage());
            metadata = null;
        }
        offlineManager.createOfflineRegion(
                definition,
                metadata,
                new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion offlineRegion) {
                        // The download starts only once the region exists, and the observer set
                        // next receives progress from then on.
                        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);

                        offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                            @Override
                            public void onStatusChanged(OfflineRegionStatus status) {
                                // The ternary guards a zero or negative required count, so a
                                // status reporting zero required resources gives 0.0 rather than
                                // NaN; the result is a percentage in 0..100 when counts are sane,
                                // e.g. 250 of 1000 gives 25.0.
                                double percentage = status.getRequiredResourceCount() > 0 ? (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount()) : 0.0;
                                LogUtil.e("map download percent:" + percentage);
                                // downloadSuccess fires on every status change with the current
                                // percentage, not only at completion, so the callback receives
                                // progress updates.
                                callback.downloadSuccess(percentage);
                            }

                            @Override
                            public void onError(OfflineRegionError error) {
                                Timber.e("onError reason: %s", error.getReason());
                                Timber.e("onError message: %s", error.getMessage());
                                // Only the message reaches the callback; the reason is logged.
                                callback.downloadFailed(error.getMessage());
                            }

                            @Override
                            public void mapboxTileCountLimitExceeded(long limit) {
                                // This case is logged only and does not reach the callback.
                                Timber.e("Mapbox tile count limit exceeded: %s", limit);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Timber.e("Error: %s", error);
                        // A failure to create the region goes to the same downloadFailed path as
                        // errors during the download.
                        callback.downloadFailed(error);
                    }
                });
    }


    /**
     * 开启手机app导航
     *
     * @param entity 地图数据
     */
    public void startNavigation(NavigationEntity entity) {
        // Needs showMyLocation to have activated the location component and a fix to exist, since
        // the result is dereferenced directly below.
        Location lastKnowLocation = getLastKnowLocation();
        LatLng originPos = new LatLng();
        originPos.setLongitude(lastKnowLocation.getLongitude());
        originPos.setLatitude(lastKnowLocation.getLatitude());
        //转换 WGS84 到 GCJ02坐标系，用于百度，谷歌，高德，腾讯
        originPos = CoordinateUtil.transformFromWGSToGCJ(originPos);

        LatLng endPos = new LatLng();
        // The first coordinate element decides the shape. A String means a flat list of longitude
        // then latitude, and a List means nested pairs of which only the first is used. For
        // example, ["10.5", "20.25"] gives longitude 10.5 and latitude 20.25. Any other shape
        // leaves endPos as constructed.
        if (entity.getCoordinate().get(0) instanceof String) {
            endPos.setLongitude(Double.parseDouble((String) entity.getCoordinate().get(0)));
            endPos.setLatitude(Double.parseDouble((String) entity.getCoordinate().get(1)));
        } else if (entity.getCoordinate().get(0) instanceof List) {
            endPos.setLongitude(Double.parseDouble((String) ((List) entity.getCoordinate().get(0)).get(0)));
            endPos.setLatitude(Double.parseDouble((String) ((List) entity.getCoordinate().get(0)).get(1)));
        }
        // 高德和谷歌使用未转换的终点坐标，百度和腾讯使用 GCJ02 坐标
        LatLng gcjEndPos = CoordinateUtil.transformFromWGSToGCJ(endPos);

        // The start point is always the converted one, and only the end point differs per app. An
        // unmatched name opens nothing, and a null name throws, as a switch on a null String does.
        switch (entity.getMapAppName()) {
            case "gaode": //高德地图
                NavigationUtil.openGaoDeNavi(mContext, originPos.getLatitude(), originPos.getLongitude(), "",
                        endPos.getLatitude(), endPos.getLongitude(), entity.getEndPlaceName());
                break;
            case "baidu": //百度地图
                NavigationUtil.openBaiDuNavi(mContext, originPos.getLatitude(), originPos.getLongitude(), "",
                        gcjEndPos.getLatitude(), gcjEndPos.getLongitude(), entity.getEndPlaceName());
                break;
            case "tencent": //腾讯地图
                NavigationUtil.openTencentMap(mContext, originPos.getLatitude(), originPos.getLongitude(), "",
                        gcjEndPos.getLatitude(), gcjEndPos.getLongitude(), entity.getEndPlaceName());
                break;
            case "google": //谷歌地图
                NavigationUtil.openGoogleNavi(mContext, originPos.getLatitude(), originPos.getLongitude(), "",
                        endPos.getLatitude(), endPos.getLongitude(), entity.getEndPlaceName());
                break;
            default:
                break;
        }
    }

    /**
     * 获取支持的导航app列表
     */
    public List<String> getNavigationApps() {
        List<String> supportNavApps = new ArrayList<>();
        // The list follows the order of these checks, using the same keys startNavigation switches
        // on; it is empty when none of the three checks passes.
        if (NavigationUtil.isGdMapInstalled(mContext)) {
            supportNavApps.add("gaode"); //高德地图
        }
        if (NavigationUtil.isBaiduMapInstalled(mContext)) {
            supportNavApps.add("baidu"); //百度地图
        }
        if (NavigationUtil.isTencentMapInstalled(mContext)) {
            supportNavApps.add("tencent"); //腾讯地图
        }
        return supportNavApps;
    }

    /**
     * 获取气泡背景图片
     *
     * @param themeType theme type
     * @return int
     */
    public int getBubbleBg(String themeType) {
        // Maps theme keys to the normal-state round drawables. Unknown keys give 0, which Android
        // never assigns as a resource id, and a null key throws NullPointerException from the
        // switch.
        switch (themeType) {
            case "sightseeing":
                return R.drawable.round_sight_nor;
            case "entertainment":
                return R.drawable.round_entertainment_nor;
            case "restaurant":
                return R.drawable.round_restaurant_nor;
            case "shopping":
                return R.drawable.round_shopping_nor;
            case "hotel":
                return R.drawable.round_hotel_nor;
            case "whats":
                return R.drawable.round_whats_nor;
            case "trip":
                return R.drawable.round_trip_nor;
            default:
                return 0;
        }
    }

    public void addSameTagImage() {
        // Registers only the sightseeing normal and selected icons, under the same ids addImage
        // uses for them.
        mStyle.addImage("sight_round_icon_nor",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_sight_nor)));
        mStyle.addImage("sight_round_icon_sel",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_sight_sel)));
    }

    /**
     * 添加图片
     */
    public void addImage() {
        // Ids follow prefix_round_icon_state: nor is the normal round icon, sel the selected one,
        // and def uses the small drawables. The prefixes are short forms that differ from
        // getBubbleBg's theme keys, for example sight versus sightseeing.
        mStyle.addImage("sight_round_icon_nor",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_sight_nor)));
        mStyle.addImage("entertainment_round_icon_nor",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_entertainment_nor)));
        mStyle.addImage("restaurant_round_icon_nor",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_restaurant_nor)));
        mStyle.addImage("shopping_round_icon_nor",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_shopping_nor)));
        mStyle.addImage("hotel_round_icon_nor",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_hotel_nor)));
        mStyle.addImage("whats_round_icon_nor",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_whats_nor)));
        mStyle.addImage("trip_round_icon_nor",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_trip_nor)));

        mStyle.addImage("sight_round_icon_sel",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_sight_sel)));
        mStyle.addImage("entertainment_round_icon_sel",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_entertainment_sel)));
        mStyle.addImage("restaurant_round_icon_sel",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_restaurant_sel)));
        mStyle.addImage("shopping_round_icon_sel",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_shopping_sel)));
        mStyle.addImage("hotel_round_icon_sel",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_hotel_sel)));
        mStyle.addImage("whats_round_icon_sel",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_whats_sel)));
        mStyle.addImage("trip_round_icon_sel",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.round_trip_sel)));

        mStyle.addImage("sight_round_icon_def",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_small_sightseeing)));
        mStyle.addImage("entertainment_round_icon_def",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_small_entertainment)));
        mStyle.addImage("restaurant_round_icon_def",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_small_restaurant)));
        mStyle.addImage("shopping_round_icon_def",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_small_shopping)));
        mStyle.addImage("hotel_round_icon_def",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_small_hotel)));
        mStyle.addImage("whats_round_icon_def",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_small_what)));
        mStyle.addImage("trip_round_icon_def",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_small_trip)));

        // Public facility icons use the public_icon_ prefix and have no selected or small variant.
        mStyle.addImage("public_icon_info",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_info)));
        mStyle.addImage("public_icon_toilet",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_restroom)));
        mStyle.addImage("public_icon_lrt",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_subway)));
        mStyle.addImage("public_icon_wifi",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_wifi)));
        mStyle.addImage("public_icon_drink",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_droplet)));
        mStyle.addImage("public_icon_baby",
                BitmapUtils.getBitmapFromDrawable(mContext.getResources().getDrawable(R.drawable.ic_breastfeed)));
    }

}
