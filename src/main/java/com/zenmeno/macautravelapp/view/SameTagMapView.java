/*
 * Flutter platform view that shows a clustered map of numbered points and ties a marker tap to a
 * list index on the Dart side over SAME_TAG_CHANNEL. The constructor starts the map load
 * asynchronously but registers the channel at once, so the map, style and MapBoxOperator exist
 * only after the style callback has run. A "draw" call stores the points in latLngs and rebuilds
 * the clustered source, leaving the drawing to the style callback when the style is not ready yet.
 * A "scroll_to_index" call moves the camera to one stored point and loads a photo on a background
 * thread into a round marker on its own source. A tap on a single point sends "scroll_to_index"
 * back to Dart with its 0-based index, while a tap on a cluster zooms into it.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.zenmeno.macautravelapp.R;
import com.zenmeno.macautravelapp.model.GeometryEntity;
import com.zenmeno.macautravelapp.model.TagMoveModel;
import com.zenmeno.macautravelapp.util.BitmapUtil;
import com.zenmeno.macautravelapp.util.LogUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SameTagMapView implements PlatformView, MethodChannel.MethodCallHandler, MapboxMap.OnMapClickListener {

    /**
     * Used both as the id of the numbered point layer and as the image name of the round photo
     * marker; a style keeps layer ids and image names in separate sets, so the shared string does
     * not clash.
     */
    private static final String SAME_TAG = "sameTag_text";

    /**
     * Corners of the box the camera target is held inside; the bounds builder takes both points,
     * so the order they are included in does not matter.
     */
    public static final LatLng BOUND_CORNER_NW = new LatLng(22.217614, 113.526637);
    public static final LatLng BOUND_CORNER_SE = new LatLng(22.109330, 113.604008);
    private static final LatLngBounds RESTRICTED_BOUNDS_AREA = new
            LatLngBounds.Builder()
            .include(BOUND_CORNER_NW)
            .include(BOUND_CORNER_SE)
            .build();

    private Context mContext;
    private MapView mMapView;
    private MapboxMap mMapBoxMap;
    private BinaryMessenger binaryMessenger;
    private MethodChannel methodChannel;
    private GeoJsonSource geoJsonSource;
    private GeoJsonSource iconGeoJsonSource;
    private Style mStyle;
    /**
     * Ids of the cluster tier layers ("cluster0" and "cluster1"); the contains check keeps each id
     * in the list once.
     */
    private List<String> layerId = new ArrayList<>();
    private Gson gson;
    /**
     * Language index read from the creation arguments and passed to MapBoxOperator.init once the
     * style is loaded.
     */
    private int langIndex = 0;
    private MapBoxOperator mapBoxOperator;
    /**
     * Handle of the photo marker load in progress; disposing it stops the result of an older load
     * from being drawn.
     */
    private Disposable drawIconDisposable;
    /**
     * Points from the last "draw", in the order sent; a list position is the index
     * "scroll_to_index" uses in both directions, and the field is null until the first draw.
     */
    private List<LatLng> latLngs;

    public SameTagMapView(Context context, BinaryMessenger messenger, int viewId, Map<String, Object> arguments) {
        // The application context is what the later layout inflation and image loading use; the
        // MapView itself is built with the context that was passed in.
        mContext = context.getApplicationContext();
        binaryMessenger = messenger;
        //原始点
        LatLng center = new LatLng(22.188, 113.552);
        //设置初始地图参数
        MapboxMapOptions options = MapboxMapOptions.createFromAttributes(mContext, null)
                .camera(new CameraPosition.Builder()
                .target(center)
                .zoom(16)
                .build());

        //新建地图控件，设置默认参数
        mMapView = new MapView(context, options);

        //获取传入的地图语言
        gson = new Gson();
        // The creation map must hold an Integer under this key; a missing value would throw a
        // NullPointerException when unboxed.
        langIndex = (int) arguments.get(MapConfig.MAP_CREATE_LANG);

        //异步初始化MapBox地图
        mMapView.getMapAsync(mapboxMap -> {
            // Everything below runs only once the map is ready, which is why mMapBoxMap, mStyle
            // and mapBoxOperator can still be null when channel calls arrive.
            mMapBoxMap = mapboxMap;

            //设置地图范围
            mMapBoxMap.setLatLngBoundsForCameraTarget(RESTRICTED_BOUNDS_AREA);

            //设置地图风格
            mMapBoxMap.setStyle(new Style.Builder().fromUri(MapConfig.MAP_STYLE_URI), style -> {
                //关闭双击、指南针、倾斜和旋转手势
                UiSettings uiSettings = mapboxMap.getUiSettings();
                uiSettings.setDoubleTapGesturesEnabled(false);
                uiSettings.setCompassEnabled(false);
                uiSettings.setTiltGesturesEnabled(false);
                uiSettings.setRotateGesturesEnabled(false);

                // Zero duration and zero delay, so sources and layers added later appear at once
                // without a fade.
                style.setTransition(new TransitionOptions(0, 0, false));
                mStyle = style;

                //地图监听初始化
                mMapBoxMap.addOnMapClickListener(this);
                // Created only after the style has loaded, so every path that uses mapBoxOperator
                // (scroll_to_index, cluster taps, drawPointToMap) depends on the map having
                // finished loading.
                mapBoxOperator = new MapBoxOperator(mContext, mMapBoxMap);
                mapBoxOperator.addSameTagImage();
                mapBoxOperator.init(mMapView, langIndex, true);
                mapBoxOperator.showMyLocation();
                // Points sent by a "draw" before the style loaded are drawn now.
                if (latLngs != null) {
                    drawPointToMap(latLngs);
                }
            });
        });
        // The channel is registered right away, before the async map load finishes, so "draw" can
        // arrive while mStyle is still null; its points are then kept and drawn once the style loads.
        methodChannel = new MethodChannel(binaryMessenger, MapConfig.SAME_TAG_CHANNEL);
        // From here on Dart can call this view; dispose clears the handler again.
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public View getView() {
        return mMapView;
    }

    @Override
    public void dispose() {
        // Cleared first so that channel calls no longer reach a view that is being torn down.
        methodChannel.setMethodCallHandler(null);
        if (drawIconDisposable != null) {
            drawIconDisposable.dispose();
        }
        // The map is handed over only once it is ready, so a view closed before that has none yet.
        if (mMapBoxMap != null) {
            mMapBoxMap.removeOnMapClickListener(this);
        }
        // The MapView is destroyed last, after the handler, the pending image load and the click
        // listener have been released.
        mMapView.onDestroy();
    }

    @Override
    public boolean onMapClick(LatLng point) {
        // The tapped coordinate is turned back into a screen point so that the rendered features
        // under the finger can be queried.
        PointF screenLocation = mMapBoxMap.getProjection().toScreenLocation(point);
        // Only the SAME_TAG layer is searched; that layer has no filter, so it also renders
        // cluster features and a hit can be a cluster as well as a single point.
        List<Feature> features = mMapBoxMap.queryRenderedFeatures(screenLocation, SAME_TAG);
        if (features.isEmpty()){
            // Returning false leaves the tap unhandled, so other click listeners still get it.
            return false;
        }
        Feature feature = features.get(0);
        // Single points carry no cluster property, so the getter returns null for them; the null
        // check comes first so the unboxing in the second test cannot throw.
        boolean isCluster =
                feature.getBooleanProperty(MapConfig.PROPERTY_CLUSTER) != null
                && feature.getBooleanProperty(MapConfig.PROPERTY_CLUSTER);
        if (isCluster){
            String json = feature.geometry().toJson();
            GeometryEntity geometryEntity = new Gson().fromJson(json, GeometryEntity.class);
            // GeoJSON stores coordinates as [longitude, latitude], so element 1 is the latitude
            // and element 0 the longitude of the cluster centre.
            mapBoxOperator.zoomCluster(new LatLng(geometryEntity.getCoordinates().get(1),
                    geometryEntity.getCoordinates().get(0)));
        }else {
            // PROPERTY_INDEX is 1-based for the label, so 1 is taken off: the third point sent,
            // labelled 3, is reported to Dart as index 2.
            int index = feature.getNumberProperty(MapConfig.PROPERTY_INDEX).intValue()-1;
            methodChannel.invokeMethod("scroll_to_index", index);
        }
        return true;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method){
            case "draw":
                LogUtil.e("onMethodCall : "+methodCall.arguments.toString());
                // The arguments must be a JSON array whose objects Gson can map onto LatLng; the
                // new list replaces the stored points even when the map is not ready.
                latLngs = gson.fromJson(methodCall.arguments.toString(),
                        new TypeToken<List<LatLng>>() {}.getType());
                // A photo marker still loading belongs to the previous point set.
                if (drawIconDisposable != null) {
                    drawIconDisposable.dispose();
                }
                // The old photo marker is removed with its source; the layer shares the source's
                // id and goes first because it still refers to that source.
                if (iconGeoJsonSource != null){
                    mStyle.removeLayer(iconGeoJsonSource.getId());
                    mStyle.removeSource(iconGeoJsonSource.getId());
                    iconGeoJsonSource = null;
                }
                // Without a style, the stored latLngs are drawn later by the style callback
                // instead.
                if (mStyle != null) {
                    drawPointToMap(latLngs);
                }
                // Success is returned even when the drawing has been deferred.
                result.success(null);
                break;
            case "scroll_to_index":
                LogUtils.e("onMethodCall scroll_to_index");
                // Needs a prior draw and a loaded map: latLngs and mapBoxOperator are read
                // directly, and the index must lie within the drawn list.
                TagMoveModel moveModel = gson.fromJson(methodCall.arguments.toString(), TagMoveModel.class);
                int index = moveModel.getIndex();
                // Zoom 16 is above the clustering limit of 15, so the target point shows on its
                // own rather than inside a cluster.
                mapBoxOperator.moveToPosition(latLngs.get(index), 16);
                drawIconToMap(moveModel.getImage(), index);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    void drawIconToMap(String image, int index) {
        // An earlier load is cancelled so that a slower, older image cannot replace the marker for
        // the newer index.
        if (drawIconDisposable != null && !drawIconDisposable.isDisposed()){
            drawIconDisposable.dispose();
        }
        // The image is fetched with a blocking call, so the work runs on a new thread and the
        // result is handled on the main thread, where the style may be changed.
        initPointCutBitmap(image)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HashMap<String, Bitmap>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that dispose, the next draw or the next call here can cancel
                        // this load.
                        drawIconDisposable = d;
                    }

                    @Override
                    public void onNext(HashMap<String, Bitmap> map) {
                        try {
                            LogUtils.e("onMethodCall scroll_to_index onNext "+gson.toJson(map));
                            // Adding under the same name replaces the previous photo, so the
                            // single icon layer picks up the new image.
                            mStyle.addImages(map);
                            LatLng latLng = latLngs.get(index);
                            Point center = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
                            Feature feature = Feature.fromGeometry(center);
                            // After the first marker the source and layer are kept and only the
                            // point moves; draw sets the field back to null so they are built
                            // again.
                            if (iconGeoJsonSource != null){
                                iconGeoJsonSource.setGeoJson(feature);
                            }else {
                                // The source's tiles start at zoom 16, the same zoom
                                // scroll_to_index moves the camera to.
                                iconGeoJsonSource = new GeoJsonSource("icon", feature,
                                        new GeoJsonOptions().withMinZoom(16));
                                SymbolLayer iconLayer = new SymbolLayer(iconGeoJsonSource.getId(), iconGeoJsonSource.getId())
                                        .withProperties(
                                                PropertyFactory.visibility(Property.VISIBLE),
                                                PropertyFactory.iconImage(SAME_TAG),
                                                PropertyFactory.iconAllowOverlap(true),
                                                PropertyFactory.iconOffset(new Float[]{-2f,-2f})
                                        );
                                mStyle.addSource(iconGeoJsonSource);
                                mStyle.addLayer(iconLayer);
                            }
                        } catch (Exception e) {
                            // A failure here is printed and the marker is skipped; the error is
                            // not passed on to onError.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    //加载图片并生成圆形裁剪后的标注图标
    public Observable<HashMap<String, Bitmap>> initPointCutBitmap(String image) {
        // Emits one map from SAME_TAG to the finished bitmap, or nothing at all if a step throws,
        // since the exception is caught and never given to the emitter; completion is never
        // signalled.
        return Observable.create(new ObservableOnSubscribe<HashMap<String, Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Bitmap>> emitter) throws Exception {
                //获取UI进行图片裁剪
                try {
                    // The popup layout is inflated without a parent, given the round background
                    // and the photo, and then passed to BitmapUtil.generate, whose result is
                    // stored as the marker image.
                    RelativeLayout bg =
                            (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.popup_layer, null);
                    ((ImageView) bg.findViewById(R.id.bgImage))
                            .setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.round_sight_nor));
                    CircleImageView circleImageView = bg.findViewById(R.id.image);
                    HashMap<String, Bitmap> bitmaps = new HashMap<>();
                    // Glide's get() blocks until a 100 by 100 pixel, centre-cropped bitmap is
                    // ready, which is why this has to run off the main thread.
                    Bitmap sameBitmap = Glide.with(mContext.getApplicationContext()).asBitmap()
                            .load(image).centerCrop().into(100, 100).get();
                    circleImageView.setImageBitmap(sameBitmap);
                    bitmaps.put(SAME_TAG, BitmapUtil.generate(bg));

                    emitter.onNext(bitmaps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 添加图片标注到地图上
     */
    void drawPointToMap(List<LatLng> list) {
        // Each point becomes a feature with a 1-based index property, so the first point in the
        // list is labelled 1.
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < list.size(); i++){
            LatLng latLng = list.get(i);
            Point center = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
            Feature feature = Feature.fromGeometry(center);
            feature.properties().addProperty(MapConfig.PROPERTY_INDEX, i+1);
            features.add(feature);
        }

        FeatureCollection featureCollection = FeatureCollection.fromFeatures(features);

        // On later draws only the data is replaced; the layers built the first time stay attached
        // to the source.
        if (geoJsonSource != null){
            geoJsonSource.setGeoJson(featureCollection);
        }else {
            // Points within 50 pixels of each other merge into clusters up to zoom 15; above that
            // no clustering is done and each point is shown alone.
            geoJsonSource = new GeoJsonSource("sameTag", featureCollection,
                    new GeoJsonOptions()
                            .withCluster(true)
                            .withClusterMaxZoom(15)
                            .withClusterRadius(50)
            );

            //添加单点图标
            SymbolLayer singlePointLayer = new SymbolLayer(SAME_TAG, geoJsonSource.getId())
                    .withProperties(
                            PropertyFactory.visibility(Property.VISIBLE),
                            PropertyFactory.iconImage("sight_round_icon_sel"),
                            PropertyFactory.iconSize(0.8f),
                            PropertyFactory.textField(Expression.toString(Expression.get(MapConfig.PROPERTY_INDEX))),
                            PropertyFactory.textSize(14.0f),
                            PropertyFactory.textColor(MapConfig.SIGHTSEEING_COLOR),
                            PropertyFactory.iconAllowOverlap(true)
                    );
            // Layers are drawn in the order they are added, so the single point layer sits below
            // the cluster tiers and the count labels.
            mStyle.addSource(geoJsonSource);
            mStyle.addLayer(singlePointLayer);

            // Thresholds for the cluster tiers, highest first: "cluster0" takes clusters of 10 or
            // more and "cluster1" takes counts from 0 up to 9, so a cluster of 7 points falls only
            // into "cluster1".
            int[] points = new int[]{10,0};
            for (int i = 0; i < points.length; i++) {
                SymbolLayer symbolLayer = new SymbolLayer("cluster" + i, geoJsonSource.getId());
                symbolLayer.setProperties(
                        PropertyFactory.visibility(Property.VISIBLE),
                        PropertyFactory.iconImage("sight_round_icon_nor"),
                        PropertyFactory.iconSize(2f),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.textColor("#FFFFFF")
                );
                // point_count is set on cluster features only, so the has check keeps single
                // points out of every tier.
                Expression pointCount = Expression.toNumber(Expression.get("point_count"));

                //使用≥形式进行分级展示
                Expression expressionLayer = (i == 0)
                        ? Expression.all(Expression.has("point_count"),
                        Expression.gte(pointCount, Expression.literal(points[i]))
                )
                        : Expression.all(Expression.has("point_count"),
                        Expression.gte(pointCount, Expression.literal(points[i])),
                        Expression.lt(pointCount, Expression.literal(points[i - 1]))
                );

                symbolLayer.setFilter(expressionLayer);
                mStyle.addLayer(symbolLayer);

                //记录图层ID
                if (!layerId.contains(symbolLayer.getId())) {
                    layerId.add(symbolLayer.getId());
                }
            }

            //显示聚合后的数量点
            SymbolLayer cluster = new SymbolLayer(geoJsonSource.getId(),geoJsonSource.getId());
            // This layer reuses the source's id and prints each cluster's point count in white
            // over the tier icons; ignoring placement lets other symbols show even where they
            // collide with the count.
            cluster.withProperties(
                    PropertyFactory.visibility(Property.VISIBLE),
                    PropertyFactory.textField(Expression.toString(Expression.get("point_count"))),
                    PropertyFactory.textSize(16f),
                    PropertyFactory.iconSize(2f),
                    PropertyFactory.textColor(Color.WHITE),
                    PropertyFactory.textIgnorePlacement(true),
                    PropertyFactory.iconAllowOverlap(true)
            );

            mStyle.addLayer(cluster);
        }
        // Exact floating-point comparison, so nearly any zoom other than exactly MIN_ZOOM_LEVEL
        // the map.
        if (mMapBoxMap.getCameraPosition().zoom != MapBoxOperator.MIN_ZOOM_LEVEL){
            mapBoxOperator.moveToCenterWithZoom();
        }
    }
}
