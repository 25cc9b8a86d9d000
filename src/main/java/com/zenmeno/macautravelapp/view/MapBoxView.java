/*
 * Shows a Mapbox map as a Flutter platform view and answers method-channel calls that draw, focus,
 * filter and search travel points, trip lines and pois. Once the map and its style are ready, the
 * creation parameters flow through ParseDataTask (JSON to model lists) and
 * GetFeatureCollectionTask (lists to feature collections) into switchDraw; the parsing runs off
 * the main thread and the style changes on it. The last entry of drawCategorySort is the focused
 * category: it is drawn clustered with numbered icons, the others as small points, and trip as
 * coloured lines. Taps are tested against the layer ids kept in allLayerId and reported back
 * through "map_swiper_scroll" and "map_switch_focus", while popups are rendered to bitmaps with
 * RxJava and added to the style as images.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.BubbleLayout;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.zenmeno.macautravelapp.App;
import com.zenmeno.macautravelapp.R;
import com.zenmeno.macautravelapp.model.AppLanguageEntity;
import com.zenmeno.macautravelapp.model.GeometryEntity;
import com.zenmeno.macautravelapp.model.HotelEntity;
import com.zenmeno.macautravelapp.model.MapSwitchEntity;
import com.zenmeno.macautravelapp.model.NavigationEntity;
import com.zenmeno.macautravelapp.model.ParseDataEntity;
import com.zenmeno.macautravelapp.model.Pois;
import com.zenmeno.macautravelapp.model.PoisStatus;
import com.zenmeno.macautravelapp.model.ResraurantEntity;
import com.zenmeno.macautravelapp.model.SearchResultEntity;
import com.zenmeno.macautravelapp.model.SightSeeingEntity;
import com.zenmeno.macautravelapp.model.SwitchFocusEntity;
import com.zenmeno.macautravelapp.model.TripEntity;
import com.zenmeno.macautravelapp.model.TripSight;
import com.zenmeno.macautravelapp.model.WhatsEntity;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import static com.mapbox.mapboxsdk.style.expressions.Expression.all;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.gte;
import static com.mapbox.mapboxsdk.style.expressions.Expression.has;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.lt;
import static com.mapbox.mapboxsdk.style.expressions.Expression.toNumber;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

/**
 * Acts as the platform view (getView hands out the wrapped MapView), as the handler for calls on
 * its own method channel, and as the map click listener registered once the style has loaded. Most
 * state lives in fields shared by the async tasks' onPostExecute methods, the Rx observers'
 * main-thread callbacks and the channel handler, all of which run on the main thread;
 * doInBackground bodies and Observable.create bodies run elsewhere, and initPointCutBitmap reads
 * the category collections and focusPointFeatureCollection from that other thread.
 */
public class MapBoxView implements PlatformView, MethodChannel.MethodCallHandler, MapboxMap.OnMapClickListener {
    /**
     * The pois source and layer share one id, as do the pois popup source and layer. Because
     * clearLayerAndSource matches ids by substring, clearing with POIS_TYPE_LAYER also removes
     * anything whose id starts with it, the popup ids included.
     */
    private final static String POIS_TYPE_SOURCE = "pois_data_type";
    private final static String POIS_TYPE_POPUP_SOURCE = "pois_data_type_popup";
    private final static String POIS_TYPE_POPUP_LAYER = "pois_data_type_popup";
    private final static String POIS_TYPE_LAYER = "pois_data_type";
    /**
     * Categories walked by initPointCutBitmap to collect features at the same coordinates as the
     * chosen one; their order fixes the order of the bubbles in a grouped popup. Trip is in the
     * list so its chosen feature can be placed in that order, but its collection holds lines and
     * is not scanned.
     */
    final List<String> firstCategory = Arrays.asList("sightseeing", "trip", "whats", "restaurant", "hotel", "entertainment", "shopping");
    private MapboxMap mMapBoxMap;
    private MapView mMapView;
    private Context mContext;
    private Gson gson;
    private MethodChannel methodChannel;
    private BinaryMessenger binaryMessenger;
    /**
     * 數據分類
     */
    private FeatureCollection sightFeatureCollection;
    private FeatureCollection entertainmentFeatureCollection;
    private FeatureCollection hotelFeatureCollection;
    private FeatureCollection shoppingFeatureCollection;
    private FeatureCollection restaurantFeatureCollection;
    private FeatureCollection tripFeatureCollection;
    private FeatureCollection whatsFeatureCollection;
    private FeatureCollection toiletFeatureCollection;
    private FeatureCollection wifiFeatureCollection;
    private FeatureCollection touristFeatureCollection;
    private FeatureCollection nearbyFeatureCollection;
    /**
     * Every pois feature, whatever its type. handlePoisHideOrShow writes a selected flag into
     * these feature objects and feeds only the selected ones to poisGeoJsonSource, so the flags
     * survive a redraw by drawPoisPoint, which starts again from this full collection.
     */
    private FeatureCollection poisFeatureCollection;

    /**
     * 聚合點
     */
    private GeoJsonSource hotelGeoJsonSource;
    private GeoJsonSource restaurantGeoJsonSource;
    private GeoJsonSource shoppingGeoJsonSource;
    private GeoJsonSource sightGeoJsonSource;
    private GeoJsonSource entertainmentGeoJsonSource;
    private GeoJsonSource tripGeoJsonSource;
    private GeoJsonSource whatsGeoJsonSource;
    /**
     * Set by drawPoisPoint each time the pois layer is drawn. A non-null value tells the language
     * switch that pois were drawn before, and handlePoisHideOrShow replaces its data with the
     * filtered features.
     */
    private GeoJsonSource poisGeoJsonSource;
    /**
     * 清單
     */
    List<HotelEntity.Hotel> hotelItemList;
    List<ResraurantEntity.Result> resraurantItemList;
    List<TripEntity.Group> tripItemList;
    List<WhatsEntity.Result> whatsItemList;
    List<SightSeeingEntity.SightSeeingItemEntity> sightSeeingItemList;
    List<SightSeeingEntity.SightSeeingItemEntity> entertainmentItemList;
    List<SightSeeingEntity.SightSeeingItemEntity> shoppingItemList;
    /**
     * Results of the last non-empty "map_show_search_result" call, in list order; handleScroll
     * indexes it by card position.
     */
    List<SearchResultEntity> searchResults;
    /**
     * Created in the style callback together with its images; camera moves, zoom, location,
     * language, navigation apps and bubble backgrounds are delegated to it.
     */
    private MapBoxOperator mapBoxOperator;
    /**
     * True from "start_search" until "quit_search_and_redraw_all". While set, taps report result
     * positions instead of switching focus, scrolls look up searchResults, line drawing does not
     * auto-scroll, and grouped popups show only the chosen feature.
     */
    private boolean isSearchModel = false;
    /**
     * Features for the current popup, all sharing one index; initPointCutBitmap uses only the
     * first, on its background thread, as the anchor of the grouped popup.
     */
    private FeatureCollection focusPointFeatureCollection;
    private FeatureCollection searchFeatureCollection;
    /**
     * Stop features of the line drawLine handled last; overwritten for each line.
     */
    private FeatureCollection lineFeaturePointCollection;
    /**
     * Features of the open popup group after getOffsetFeature has spread them around their common
     * location. It is the data of the "focus" source, whose icons are named by feature id, and
     * showOtherPositionPopup skips a redraw when the tapped feature is already in it. Writes
     * happen under the lock on this view and only for a run that has not been disposed.
     */
    private FeatureCollection offsetCollection;
    /**
     * Subscriptions of the latest single-point and pois popup renders; starting a new render
     * disposes the previous one so a slow earlier bitmap cannot land after a newer popup.
     */
    private Disposable focusDrawDisposable;
    private Disposable drawPoisPopupWindowDisposable;
    /**
     * Last selected feature of the focused category. After a tap on empty map, handleClickIcon
     * uses it to bring the camera or the list back to it; "map_switch_focus" and "start_search"
     * clear it, and showFocusPositionPopup sets it except while trip is focused.
     */
    private Feature focusFeature;
    private List<Feature> allFeatures = new ArrayList<>();
    /**
     * Starts true; the first tap that reaches handleClickIcon sends "close_half_list" and sets it
     * false, and nothing in this class sets it back.
     */
    private boolean isShowHalfList = true;
    /**
     * Ids of layers this view has added, used to hit-test taps, toggle visibility and find layers
     * to clear. It is a HashSet, so handleClickIcon tests layers in hash order rather than drawing
     * order, and the first layer with a hit wins. clearLayerAndSource removes layers from the
     * style but leaves their ids here, so loops over the set must tolerate ids whose layer no
     * longer exists.
     */
    private Set<String> allLayerId = new HashSet<String>();
    private String initCategory;
    /**
     * Draw order of the seven categories; the last entry is the focused one, drawn clustered on
     * top, and many methods read it as drawCategorySort.get(size - 1). Trip at the end means line
     * mode.
     */
    List<String> drawCategorySort;
    private Style mStyle;
    /**
     * Map label language chosen by Flutter, read from "mapCreateLang" and changed by
     * "switch_map_lang".
     */
    private int langIndex = 0;
    private GeoJsonSource searchGeoJsonSource;
    /**
     * Route lines from the last search, set only when some result is a trip route; handleScroll
     * looks routes up here by index + 1.
     */
    private FeatureCollection searchLineFeatureCollection;
    private GeoJsonSource searchSource;
    List<Pois> pois;

    /**
     * Two opposite corners of the rectangle the camera target is kept inside; the builder spans
     * the box from them.
     */
    public static final LatLng BOUND_CORNER_NW = new LatLng(22.217614, 113.526637);
    public static final LatLng BOUND_CORNER_SE = new LatLng(22.10933, 113.604008);
    private static final LatLngBounds RESTRICTED_BOUNDS_AREA = new LatLngBounds.Builder()
            .include(BOUND_CORNER_NW)
            .include(BOUND_CORNER_SE)
            .build();


    /**
     * Keeps the application context, which outlives the hosting activity. The default order ends
     * with sightseeing, so it is focused unless initCategory says otherwise. creationParams must
     * hold "mapCreateLang" as an Integer, since it is cast and unboxed directly.
     */
    public MapBoxView(Context context, BinaryMessenger binaryMessenger, int id, Map<String, Object> creationParams, MapView mapView, Bundle savedInstanceState) {
        mContext = context.getApplicationContext();
        this.binaryMessenger = binaryMessenger;
        mMapView = mapView;
        gson = new Gson();
        drawCategorySort = new ArrayList<>();
        drawCategorySort.add("entertainment");
        drawCategorySort.add("shopping");
        drawCategorySort.add("hotel");
        drawCategorySort.add("restaurant");
        drawCategorySort.add("whats");
        drawCategorySort.add("trip");
        drawCategorySort.add("sightseeing");
        langIndex = (int) creationParams.get("mapCreateLang");
        initCategory = (String) creationParams.get("initCategory");
        // A non-empty initCategory becomes the focused category by moving it to the end; for
        // "hotel" the order becomes entertainment, shopping, restaurant, whats, trip, sightseeing,
        // hotel. A value absent from the list is appended anyway, since remove then finds nothing.
        if (!StringUtils.isEmpty(initCategory)) {
            drawCategorySort.remove(initCategory);
            drawCategorySort.add(initCategory);
        }

        // Everything that needs the map runs in this callback, and everything that needs the style
        // runs in the nested setStyle callback, so channel calls that arrive before the style is
        // ready find mStyle and mapBoxOperator still null.
        mMapView.getMapAsync(mapboxMap -> {
            mMapBoxMap = mapboxMap;
            mMapBoxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
                @Override
                public void onMoveBegin(MoveGestureDetector detector) {
                    // Any drag closes the pois popup by removing its layer and source; mStyle is
                    // null until the style has loaded, which the catch absorbs.
                    try {
                        if (mStyle.getSource(POIS_TYPE_POPUP_SOURCE) != null) {
                            mStyle.removeLayer(POIS_TYPE_POPUP_LAYER);
                            mStyle.removeSource(POIS_TYPE_POPUP_SOURCE);
                            allLayerId.remove(POIS_TYPE_POPUP_LAYER);
                        }
                    } catch (NullPointerException err) {
                        err.printStackTrace();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

                @Override
                public void onMove(MoveGestureDetector detector) {

                }

                @Override
                public void onMoveEnd(MoveGestureDetector detector) {

                }
            });
            // Panning is limited so the camera target stays within RESTRICTED_BOUNDS_AREA.
            mMapBoxMap.setLatLngBoundsForCameraTarget(RESTRICTED_BOUNDS_AREA);
            mMapBoxMap.setStyle(new Style.Builder().fromUri("mapbox://styles/example-account/example-style-id"),
                    style -> {
                        // Double tap, compass, tilt and rotation gestures are turned off, and a
                        // zero transition makes layer and property changes appear at once instead
                        // of fading.
                        UiSettings uiSettings = mMapBoxMap.getUiSettings();
                        uiSettings.setDoubleTapGesturesEnabled(false);
                        uiSettings.setCompassEnabled(false);
                        uiSettings.setTiltGesturesEnabled(false);
                        uiSettings.setRotateGesturesEnabled(false);
                        style.setTransition(new TransitionOptions(0, 0, false));
                        mStyle = style;
                        // The order matters: mStyle is set before the click listener so taps can
                        // query it, icon images are added before any layer names them, and
                        // ParseDataTask starts only now because its chain ends by drawing into
                        // mStyle.
                        mMapBoxMap.addOnMapClickListener(this);
                        mapBoxOperator = new MapBoxOperator(mContext, mMapBoxMap);
                        mapBoxOperator.addImage();
                        mapBoxOperator.init(mMapView, langIndex, true);
                        new ParseDataTask().execute(creationParams);
                        mapBoxOperator.showMyLocation();
                    });
        });


        // The channel name must match the one the Flutter side uses; it is registered in the
        // constructor, so calls may arrive before the map callbacks above have run.
        this.methodChannel = new MethodChannel(binaryMessenger, "com.zenmeno.macaotravel/mapbox_channel");
        this.methodChannel.setMethodCallHandler(this);
    }

    /**
     * First stage of the load chain: turns the JSON strings in the creation params into model
     * lists off the main thread, then hands them to GetFeatureCollectionTask. The empty
     * onPreExecute and onProgressUpdate overrides do nothing.
     */
    public class ParseDataTask extends AsyncTask<Map<String, Object>, Integer, ParseDataEntity> {
        @Override
        protected void onPreExecute() {

        }

        //更新進行進度
        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        //返回最後結果
        @Override
        protected ParseDataEntity doInBackground(Map<String, Object>... param) {
            // Each category key is read as a String holding a JSON array; Gson returns null for a
            // null string, so a missing key yields a null list in the entity.
            Map<String, Object> creationParams = param[0];
            String sightseeingJson = (String) creationParams.get("sightseeing");
            String entertainmentJson = (String) creationParams.get("entertainment");
            String shoppingJson = (String) creationParams.get("shopping");
            String hotelJson = (String) creationParams.get("hotel");
            String restaurantJson = (String) creationParams.get("restaurant");
            String whatsJson = (String) creationParams.get("whats");
            String tripJson = (String) creationParams.get("trip");
            String poisJson = (String) creationParams.get("pois");

            List<SightSeeingEntity.SightSeeingItemEntity> sightList = new Gson().fromJson(sightseeingJson, new TypeToken<List<SightSeeingEntity.SightSeeingItemEntity>>() {
            }.getType());
            List<SightSeeingEntity.SightSeeingItemEntity> entertainmentList = new Gson().fromJson(entertainmentJson, new TypeToken<List<SightSeeingEntity.SightSeeingItemEntity>>() {
            }.getType());
            List<SightSeeingEntity.SightSeeingItemEntity> shoppingList = new Gson().fromJson(shoppingJson, new TypeToken<List<SightSeeingEntity.SightSeeingItemEntity>>() {
            }.getType());
            List<HotelEntity.Hotel> hotelList = new Gson().fromJson(hotelJson, new TypeToken<List<HotelEntity.Hotel>>() {
            }.getType());
            List<ResraurantEntity.Result> resraurantList = new Gson().fromJson(restaurantJson, new TypeToken<List<ResraurantEntity.Result>>() {
            }.getType());
            List<WhatsEntity.Result> whatsList = new Gson().fromJson(whatsJson, new TypeToken<List<WhatsEntity.Result>>() {
            }.getType());
            List<TripEntity.Group> tripList = new Gson().fromJson(tripJson, new TypeToken<List<TripEntity.Group>>() {
            }.getType());
            List<Pois> poisList = new Gson().fromJson(poisJson, new TypeToken<List<Pois>>() {
            }.getType());
            ParseDataEntity parseDataEntity = new ParseDataEntity();
            parseDataEntity.setSightSeeingItemList(sightList);
            parseDataEntity.setEntertainmentItemList(entertainmentList);
            parseDataEntity.setHotelItemList(hotelList);
            parseDataEntity.setShoppingItemList(shoppingList);
            parseDataEntity.setRestaurantItemList(resraurantList);
            parseDataEntity.setTripsItemList(tripList);
            parseDataEntity.setWhatsItemList(whatsList);
            parseDataEntity.setPois(poisList);
            return parseDataEntity;
        }

        //相當於Handler 處理UI的方式，在這裡面可以使用在doInBackground 得到的结果处理操作UI。
        //此方法在主線程執行，任務執行的结果作為此方法的參數返回
        @Override
        protected void onPostExecute(ParseDataEntity parseDataEntity) {
            // Runs on the main thread, so the list fields are written there; the same entity is
            // then passed on, and the second task builds features from it rather than from these
            // fields.
            sightSeeingItemList = parseDataEntity.getSightSeeingItemList();
            entertainmentItemList = parseDataEntity.getEntertainmentItemList();
            hotelItemList = parseDataEntity.getHotelItemList();
            shoppingItemList = parseDataEntity.getShoppingItemList();
            resraurantItemList = parseDataEntity.getRestaurantItemList();
            tripItemList = parseDataEntity.getTripsItemList();
            whatsItemList = parseDataEntity.getWhatsItemList();
            pois = parseDataEntity.getPois();
            new GetFeatureCollectionTask().execute(parseDataEntity);
        }

        @Override
        protected void onCancelled(ParseDataEntity s) {
            super.onCancelled(s);
        }
    }

    /**
     * Second stage: builds one FeatureCollection per category and one for pois in the background,
     * then stores them and draws the initial map in onPostExecute.
     */
    public class GetFeatureCollectionTask extends AsyncTask<ParseDataEntity, Integer, List<FeatureCollection>> {
        @Override
        protected void onPreExecute() {

        }

        //更新進行進度
        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        //返回最後結果
        @Override
        protected List<FeatureCollection> doInBackground(ParseDataEntity... param) {
            ParseDataEntity parseDataEntity = param[0];
            // Eight slots, entertainment, shopping, hotel, restaurant, whats, sightseeing, trip,
            // pois, in that order; mapSwitchFocusDataFormat and SwitchFocusTask use the same order
            // for the first seven.
            List<FeatureCollection> list = new ArrayList<>();
            FeatureCollection entertainmentFeatureCollection = getSightFeatureCollection(parseDataEntity.getEntertainmentItemList());
            FeatureCollection shoppingFeatureCollection = getSightFeatureCollection(parseDataEntity.getShoppingItemList());
            FeatureCollection hotelFeatureCollection = getHotelCollection(parseDataEntity.getHotelItemList());
            FeatureCollection resraurantFeatureCollection = getRestaurantFeatureCollection(parseDataEntity.getRestaurantItemList());
            FeatureCollection whatsFeatureCollection = getWhatsFeatureCollection(parseDataEntity.getWhatsItemList());
            FeatureCollection sightFeatureCollection = getSightFeatureCollection(parseDataEntity.getSightSeeingItemList());
            FeatureCollection tripFeatureCollection = getTripLineFeature(parseDataEntity.getTripsItemList());
            FeatureCollection poisFeatureCollection = getPoisFeature(parseDataEntity.getPois());
            list.add(entertainmentFeatureCollection);
            list.add(shoppingFeatureCollection);
            list.add(hotelFeatureCollection);
            list.add(resraurantFeatureCollection);
            list.add(whatsFeatureCollection);
            list.add(sightFeatureCollection);
            list.add(tripFeatureCollection);
            list.add(poisFeatureCollection);
            return list;
        }

        //相當於Handler 處理UI的方式，在這裡面可以使用在doInBackground 得到的结果处理操作UI。
        //此方法在主線程執行，任務執行的结果作為此方法的參數返回
        @Override
        protected void onPostExecute(List<FeatureCollection> featureCollection) {
            // The order here must match the order the list was built in doInBackground. Index 0
            // holds the entertainment features and index 5 the sightseeing features.
            entertainmentFeatureCollection = featureCollection.get(0);
            shoppingFeatureCollection = featureCollection.get(1);
            hotelFeatureCollection = featureCollection.get(2);
            restaurantFeatureCollection = featureCollection.get(3);
            whatsFeatureCollection = featureCollection.get(4);
            sightFeatureCollection = featureCollection.get(5);
            tripFeatureCollection = featureCollection.get(6);
            poisFeatureCollection = featureCollection.get(7);
            // Trip data is lines, not points. When trip is focused, the point categories and pois
            // are drawn first and hidden, as a switch to trip leaves them, then the lines are drawn.
            String lastCategory = drawCategorySort.get(drawCategorySort.size() - 1);
            if ("trip".equals(lastCategory)) {
                drawCategorySort.remove("trip");
                switchDraw();
                showOrHideAll(false);
                drawCategorySort.add("trip");
                // drawLineToMap("trip") draws under the "travel_normal" prefix, and drawLine's
                // callback then scrolls the list to the first stop.
                drawLineToMap(lastCategory);
            } else {
                switchDraw();
            }
        }

        @Override
        protected void onCancelled(List<FeatureCollection> s) {
            super.onCancelled(s);
        }
    }

    /**
     * Converts the pois model list to point features and logs the count.
     */
    private static FeatureCollection getPoisFeature(List<Pois> list) {
        List<Feature> points = FeatureFormatUtil.getPoisPointFeature(list);
        LogUtil.e("getPoisFeature " + points.size());
        return FeatureCollection.fromFeatures(points);
    }

    /**
     * One line feature per trip group, built with the group's zero-based position; drawLine and
     * showLinePositionPopup read the id, lineColor and points properties of these features.
     */
    private static FeatureCollection getTripLineFeature(List<TripEntity.Group> group) {
        List<Feature> list = new ArrayList<>();
        for (int i = 0; i < group.size(); i++) {
            list.add(FeatureFormatUtil.getTripLineFeature(group.get(i), i, false));
        }
        return FeatureCollection.fromFeatures(list);
    }

    /**
     * Returns null when poisJson is null, otherwise the pois features parsed from that JSON
     * string.
     */
    private static FeatureCollection getTripsPoiList(String poisJson, String idStr, List<TripEntity.Group> list) {
        FeatureCollection poisFeatureList = null;
        if (poisJson != null) {
            poisFeatureList = FeatureCollection.fromFeatures(FeatureFormatUtil.getPoisPointFeature(poisJson));
        }
        LogUtil.i(new Gson().toJson(poisFeatureList));
        return poisFeatureList;
    }

    /**
     * Dispatches Flutter calls by method name. Only "get_install_map_app", "start_navigation" and
     * "get_sign_distance" answer through result; every other case returns without replying, and
     * unknown names fall to the empty default.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            // 國際化地圖顯示語言
            case "switch_map_lang":
                // Pois layers are cleared before the language switch, and drawn again after it if
                // they had been drawn, with the types hidden before it still hidden.
                clearPois();
                // arguments() is generic, so the integer is unboxed directly from the call
                // payload.
                langIndex = call.arguments();
                mapBoxOperator.switchLang(langIndex);
                // handlePoisHideOrShow("{}") parses to a status with no type, so no flag changes
                // and the redrawn source keeps only the features already selected.
                if (poisGeoJsonSource != null) {
                    drawPoisPoint();
                    handlePoisHideOrShow("{}");
                }
                break;
            // 地图放大
            case "map_zoom":
                mapBoxOperator.zoom();
                break;
            // 地图縮小
            case "map_shrink":
                mapBoxOperator.shrink();
                break;
            // 显示地图及当前用户图标
            case "show_my_location":
                mapBoxOperator.showMyLocation();
                break;
            // 移動到我的位置
            case "move_my_location":
                mapBoxOperator.moveToMyLocation(true);
                break;
            // Switches focus to the category in the payload: the open popup and pois popup are
            // removed first, then the style is re-read and the payload, a category with its items
            // as JSON, is rebuilt in SwitchFocusTask. Removing layers or sources that do not exist
            // is absorbed by the catch.
            case "map_switch_focus":
                focusFeature = null;
                try {
                    mStyle.removeLayer("focus");
                    mStyle.removeSource("focus");
                    mStyle.removeLayer(POIS_TYPE_POPUP_LAYER);
                    mStyle.removeSource(POIS_TYPE_POPUP_SOURCE);
                    allLayerId.remove("focus");
                    allLayerId.remove(POIS_TYPE_POPUP_LAYER);
                } catch (IllegalStateException err) {
                    err.printStackTrace();
                }
                mStyle = mMapBoxMap.getStyle();
                if (mStyle != null) {
                    MapSwitchEntity entity = gson.fromJson((String) call.arguments(), MapSwitchEntity.class);
                    mapSwitchFocusDataFormat(entity);
                }
                break;
            // 搜索模式/切換圖例
            case "map_show_search_result":
                // A new result set drops the last tapped feature. An empty string leaves the
                // previous results on the map; otherwise the list is parsed and redrawn in result
                // order.
                clickFeature = null;
                String resultJson = call.arguments();
                LogUtil.i(resultJson);
                if (!resultJson.isEmpty()) {
                    searchResults = gson.fromJson(resultJson, new TypeToken<List<SearchResultEntity>>() {
                    }.getType());
                    drawSearchResults();
                }
                break;
            // 重置搜索定位顯示
            case "start_search":
                // Enters search mode and hides the category layers; under trip focus only line
                // layers are hidden, as showOrHideAll decides.
                isSearchModel = true;
                focusFeature = null;
                showOrHideAll(false);
                break;
            case "quit_search_and_redraw_all":
                // Leaves search mode: every tracked layer and style source whose id contains
                // "travel_search" or the pois popup id is removed, then the normal layers are
                // shown again.
                isSearchModel = false;
                clearLayerAndSource("travel_search");
                clearLayerAndSource(POIS_TYPE_POPUP_SOURCE);
                showOrHideAll(true);
                break;
            // 页面滚动
            case "map_swiper_scroll":
                // index is the zero-based position of the card in the Flutter list.
                int index = call.arguments();
                handleScroll(index);
                break;
            // 检查导航软件
            case "get_install_map_app": {
                result.success(mapBoxOperator.getNavigationApps());
                break;
            }
            // 启动导航
            case "start_navigation": {
                // Without a last known location nothing is started and "failed" is returned; the
                // return ends the call the same way break would.
                NavigationEntity entity = gson.fromJson((String) call.arguments(), NavigationEntity.class);
                if (mapBoxOperator.getLastKnowLocation() == null) {
                    result.success("failed");
                    return;
                }
                mapBoxOperator.startNavigation(entity);
                result.success("success");
                break;
            }
            // 添加点位反显
            case "map_sight_detail_tap": {
                // Centres on the feature from the most recent tap. GeoJSON coordinates are
                // [longitude, latitude], so get(1) is the latitude and get(0) the longitude;
                // [113.54, 22.19] gives LatLng(22.19, 113.54).
                String geometryJson = clickFeature.geometry().toJson();
                GeometryEntity geometryEntity = new Gson().fromJson(geometryJson, GeometryEntity.class);
                LatLng moveLatLng = new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0));
                mapBoxOperator.moveToPosition(moveLatLng);
                break;
            }
            case "get_sign_distance": {
                // Replies 0 when no location fix exists, 1 when the poi is within
                // MapConfig.SIGN_IN_METER of the user and 2 otherwise. The runtime type of the
                // first coordinate picks the shape: a String pair or a Double pair is one point,
                // anything else is read as a list of [lng, lat] string pairs, and then a single
                // vertex in range is enough for 1.
                LogUtil.i(call.arguments().toString());
                Pois item = gson.fromJson((String) call.arguments(), Pois.class);
                boolean bResult = false;
                Location lastKnownLocation = mMapBoxMap.getLocationComponent().getLastKnownLocation();
                if (lastKnownLocation != null) {
                    Point currentPoint = Point.fromLngLat(lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude());
                    if (item.getCoordinate().get(0) instanceof String) {
                        Point onePoint = Point.fromLngLat(Double.parseDouble((String) item.getCoordinate().get(0)), Double.parseDouble((String) item.getCoordinate().get(1)));
                        double range = FeatureFormatUtil.getTwoPointDistance(onePoint, currentPoint);
                        result.success(range <= MapConfig.SIGN_IN_METER ? 1 : 2);
                    } else if (item.getCoordinate().get(0) instanceof Double) {
                        Point onePoint = Point.fromLngLat((Double) item.getCoordinate().get(0), (Double) (item.getCoordinate().get(1)));
                        double range = FeatureFormatUtil.getTwoPointDistance(onePoint, currentPoint);
                        result.success(range <= MapConfig.SIGN_IN_METER ? 1 : 2);
                    } else {
                        List<List<String>> lineList = (List<List<String>>) (List) item.getCoordinate();
                        for (List<String> points : lineList) {
                            Point onePoint = Point.fromLngLat(Double.parseDouble(points.get(0)), Double.parseDouble(points.get(1)));
                            double range = FeatureFormatUtil.getTwoPointDistance(onePoint, currentPoint);
                            // Once a vertex is in range bResult stays true, since out-of-range
                            // vertices later in the list keep the old value.
                            bResult = range <= MapConfig.SIGN_IN_METER ? true : bResult;
                        }
                        result.success(bResult ? 1 : 2);
                    }
                } else {
                    result.success(0);
                }
                break;
            }
            case "finish_sign_in": {
                break;
            }
            case "poi_hide_or_show": {
                // The argument is a PoisStatus JSON with a type and a selected flag.
                handlePoisHideOrShow(call.arguments());
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws each category in drawCategorySort order, so later categories, and the focused last
     * one, sit above earlier ones; trip is skipped because drawLineToMap draws it as lines. Pois
     * are drawn last but inserted below an existing layer by drawPoisPoint.
     */
    private void switchDraw() {
        for (String key : drawCategorySort) {
            if (!mStyle.getSources().contains(key)) {
                if (!key.equals("trip")) {
                    drawToMap(key);
                }
            }
        }
        drawPoisPoint();
    }


    /**
     * Returning true consumes the tap. A feature under the tap in the "travel_nearby" layer is
     * reported by its index; otherwise the tap falls through to handleClickIcon, which tests every
     * layer in allLayerId.
     */
    @Override
    public boolean onMapClick(LatLng point) {
        PointF pixel = mMapBoxMap.getProjection().toScreenLocation(point);
        // Query the nearby layer at the tapped location
        List<Feature> features = mMapBoxMap.queryRenderedFeatures(pixel, "travel_nearby");

        LogUtil.i("features.isEmpty():" + features.isEmpty());
        if (!features.isEmpty()) {
            LogUtil.i(gson.toJson(features.get(0)));
            Feature feature = features.get(0);
            handleClickCallout(feature, pixel, mMapBoxMap.getProjection().toScreenLocation(convertToLatLng(feature)));
            return true;
        } else {
            return handleClickIcon(mMapBoxMap.getProjection().toScreenLocation(point));
        }
    }

    private Feature clickFeature;

    /**
     * Forwards the callout's index property, stored as a string, to Flutter as the card position
     * to scroll to.
     */
    private void handleClickCallout(Feature feature, final PointF touchPoint, final PointF selectedMarkerScreenPoint) {
        int index = Integer.parseInt(feature.getStringProperty("index"));
        LogUtil.i("handleClickCallout：" + index);
        methodChannel.invokeMethod("map_swiper_scroll", index);
    }

    /**
     * Assumes a Point geometry; a line or polygon feature would fail the cast.
     */
    private LatLng convertToLatLng(Feature feature) {
        Point symbolPoint = (Point) feature.geometry();
        return new LatLng(
                symbolPoint.latitude(),
                symbolPoint.longitude());
    }

    /**
     * Tests each layer in allLayerId at the tap and acts on the first hit. Feature index
     * properties are one-based while Flutter positions are zero-based, hence the -1. In search
     * mode a pois hit opens its popup and any other hit scrolls the results list. Otherwise a
     * cluster zooms in, a pois opens its popup, a feature of the focused category becomes
     * focusFeature and is scrolled to and shown, and a feature of another category gets a popup
     * while Flutter is told to switch focus. Returns false when nothing is hit.
     */
    private boolean handleClickIcon(PointF screenPoint) {
        if (isShowHalfList) {
            isShowHalfList = false;
            methodChannel.invokeMethod("close_half_list", null);
        }
        String lastCategory = drawCategorySort.get(drawCategorySort.size() - 1);
        for (String item : allLayerId) {
            List<Feature> features = mMapBoxMap.queryRenderedFeatures(screenPoint, item);
            if (!features.isEmpty()) {
                clickFeature = features.get(0);
                LogUtil.i(clickFeature.toJson());
                Number index = clickFeature.getNumberProperty("index");
                if (isSearchModel) {
                    String category = clickFeature.getStringProperty("category");
                    if ("pois".equals(category)) {
                        showPoisPopup(clickFeature.getStringProperty("index"));
                    } else {
                        try {
                            methodChannel.invokeMethod("map_swiper_scroll", index.intValue() - 1);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // Clustered sources mark cluster points with a cluster property; plain
                    // features lack it, and the null check treats them as not clustered.
                    Boolean isCluster = clickFeature.getBooleanProperty("cluster") == null ? false : clickFeature.getBooleanProperty("cluster");
                    if (isCluster) {
                        String json = features.get(0).geometry().toJson();
                        GeometryEntity geometryEntity = new Gson().fromJson(json, GeometryEntity.class);
                        LatLng latLng = new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0));
                        mapBoxOperator.zoomCluster(latLng);
                    } else {
                        String category = clickFeature.getStringProperty("category");
                        if ("pois".equals(category)) {
                            String popupIndex = clickFeature.getStringProperty("index");
                            showPoisPopup(popupIndex);
                        } else if (category.equals(lastCategory)) {
                            focusFeature = clickFeature;
                            methodChannel.invokeMethod("map_swiper_scroll", index.intValue() - 1);
                            handleScroll(index.intValue() - 1);
                        } else {
                            showOtherPositionPopup();
                            // For a tap on a hotel feature with index 3 while sightseeing is
                            // focused, Flutter is sent category "hotel", index 2 and the feature's
                            // id.
                            Map<String, Object> map = new HashMap<>();
                            map.put("category", category);
                            map.put("index", index.intValue() - 1);
                            map.put("id", clickFeature.getStringProperty("id"));
                            methodChannel.invokeMethod("map_switch_focus", map);
                        }
                    }
                }
                return true;
            }
        }
        // A miss after an earlier hit on another category than the focus brings focus back: the
        // list is scrolled to focusFeature, its popup drawn, and clickFeature reset to it so the
        // next miss does nothing more. A miss after a pois hit only moves the camera back to
        // focusFeature.
        if (focusFeature != null && clickFeature != null) {
            if (!focusFeature.getStringProperty("category").equals(clickFeature.getStringProperty("category"))) {
                String category = clickFeature.getStringProperty("category");
                if (category != null) {
                    if (category.equals("pois") || category.equals(focusFeature.getStringProperty("category"))) {

                        moveToFeature(focusFeature);
                    } else {
                        Number index = focusFeature.getNumberProperty("index");
                        handleScroll(index.intValue() - 1);
                        methodChannel.invokeMethod("map_swiper_scroll", index.intValue() - 1);
                        clickFeature = focusFeature;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves the camera to the feature's coordinate pair, read in GeoJSON [longitude, latitude]
     * order.
     */
    private void moveToFeature(Feature feature) {
        String json = feature.geometry().toJson();
        GeometryEntity geometryEntity = new Gson().fromJson(json, GeometryEntity.class);
        LatLng latLng = new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0));
        mapBoxOperator.moveToPosition(latLng);
    }


    /**
     * Selects every feature whose index string equals index + 1, so position 0 matches "1".
     * Several features may share one index; all of them go into focusPointFeatureCollection while
     * the camera moves to the first. No match leaves the list empty and get(0) throws.
     */
    public void showFocusPositionPopup(FeatureCollection sightFeatureCollection, int index) {
        List<Feature> selectList = new ArrayList<>();
        for (Feature item : sightFeatureCollection.features()) {
            if (1 + index == Integer.parseInt(item.getStringProperty("index"))) {
                selectList.add(item);
            }
        }
        String json = selectList.get(0).geometry().toJson();
        String lastCategory = drawCategorySort.get(drawCategorySort.size() - 1);
        if (!lastCategory.equals("trip")) {
            focusFeature = selectList.get(0);
        }
        GeometryEntity geometryEntity = new Gson().fromJson(json, GeometryEntity.class);
        LatLng latLng = new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0));
        mapBoxOperator.moveToPosition(latLng);
        focusPointFeatureCollection = FeatureCollection.fromFeatures(selectList);
        drawSinglePopupWindowLayer();
    }

    /**
     * Draws a popup for a tapped feature of a category that is not focused. A tap on a feature
     * already in the open popup group does nothing. Otherwise the features of that category with
     * the same numeric index are collected, the camera moves to the first and the popup is drawn;
     * a null clickFeature or unknown category raises the NullPointerException caught here.
     */
    public void showOtherPositionPopup() {
        try {
            if (offsetCollection == null || !FeatureFormatUtil.isContainFeature(offsetCollection, clickFeature)) {
                String category = clickFeature.getStringProperty("category");
                FeatureCollection featureCollection = getCategotyFeatureCollection(category);
                Number index = clickFeature.getNumberProperty("index");
                List<Feature> selectList = new ArrayList<>();
                for (Feature item : featureCollection.features()) {
                    int categoryIndex = item.getNumberProperty("index").intValue();
                    if (index.intValue() == categoryIndex) {
                        selectList.add(item);
                    }
                }
                String json = selectList.get(0).geometry().toJson();
                GeometryEntity geometryEntity = new Gson().fromJson(json, GeometryEntity.class);
                LatLng latLng = new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0));
                mapBoxOperator.moveToPosition(latLng);
                focusPointFeatureCollection = FeatureCollection.fromFeatures(selectList);
                drawSinglePopupWindowLayer();
            }
        } catch (NullPointerException err) {
            err.printStackTrace();
        }
    }

    @Override
    public View getView() {
        return mMapView;
    }

    @Override
    public void dispose() {
    }


    /**
     * Applies one pois type toggle and refreshes the pois source, after removing the pois popup
     * layer. Each feature of the given type gets selected set to the status value, and the source
     * then receives only features whose flag is true; {"type":"freewifi","selected":false} hides
     * wifi points and leaves other types as they were. Every feature must already carry a boolean
     * selected property, since the value is unboxed.
     */
    private void handlePoisHideOrShow(String poisJson) {
        mStyle.removeLayer(POIS_TYPE_POPUP_LAYER);
        allLayerId.remove(POIS_TYPE_POPUP_LAYER);
        LogUtils.e("handlePoisHideOrShow : " + poisJson);
        PoisStatus status = gson.fromJson(poisJson, PoisStatus.class);
        List<Feature> showFeatures = new ArrayList<>();
        for (Feature feature : poisFeatureCollection.features()) {
            String type = feature.getStringProperty("type");
            if (type.equals(status.getType())) {
                feature.properties().addProperty("selected", status.isSelected());
            }
            Boolean isSelected = feature.getBooleanProperty("selected");
            if (isSelected) {
                showFeatures.add(feature);
            }
        }
        LogUtils.e("handlePoisHideOrShow : " + new Gson().toJson(showFeatures));
        poisGeoJsonSource.setGeoJson(FeatureCollection.fromFeatures(showFeatures));
    }


    /**
     * index is zero-based. In search mode the result at that position decides, and outside search
     * a trip focus opens the stop popup while any other focus opens the popup for the matching
     * point of that category.
     */
    private void handleScroll(int index) {
        if (isSearchModel) {
            String searchCategory = searchResults.get(index).getCategory();
            // A trip route flies to its middle stop at zoom 14.4: five stops give size / 2 = 2,
            // the third stop. Single trip stops were relabelled "tripSight" by drawSearchResults,
            // so only routes take this branch, and the rest open a popup from
            // searchFeatureCollection.
            if (searchCategory.equals("trip")) {
                // 俯冲定位到线路中间的点位
                for (Feature feature : searchLineFeatureCollection.features()) {
                    if (Integer.parseInt(feature.getStringProperty("index")) == (index + 1)) {
                        FeatureCollection featureCollection = FeatureCollection.fromJson(feature.getProperty("points").getAsString());
                        Feature tripCenterFeature = featureCollection.features().get(featureCollection.features().size() / 2);
                        LogUtil.i(gson.toJson(tripCenterFeature));
                        String json = tripCenterFeature.geometry().toJson();
                        GeometryEntity geometryEntity = new Gson().fromJson(json, GeometryEntity.class);
                        LatLng latLng = new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0));
                        mapBoxOperator.moveToPosition(latLng, 14.4);
                    }
                }
            } else {
                showFocusPositionPopup(searchFeatureCollection, index);
            }
        } else {
            String lastCategory = drawCategorySort.get(drawCategorySort.size() - 1);
            if (lastCategory.equals("trip")) {
                showLinePositionPopup(index);
            } else {
                FeatureCollection featureCollection = getCategotyFeatureCollection(lastCategory);
                showFocusPositionPopup(featureCollection, index);
            }
        }
    }

    /**
     * 搜索模式俯冲反显
     */
    private void drawSearchResults() {
        // Each result's data is re-serialised and parsed into the model of its category, because
        // it arrives as generic JSON, and converted with its position i so the numbers on the map
        // follow result order. Unlisted categories are skipped. Old search layers and sources are
        // removed first because the ids are fixed; lines are drawn, then all points with the
        // sightseeing icon and green text.
        List<Feature> pointFeatures = new ArrayList<>();
        List<Feature> lineFeatures = new ArrayList<>();
        for (int i = 0; i < searchResults.size(); i++) {
            SearchResultEntity item = searchResults.get(i);
            LogUtil.i(item.getCategory());
            switch (item.getCategory()) {
                case "sightseeing":
                case "entertainment":
                case "shopping":
                    pointFeatures.addAll(FeatureFormatUtil.getSightFeatures(gson.fromJson(gson.toJson(item.getData()), SightSeeingEntity.SightSeeingItemEntity.class), i, false));
                    break;
                case "restaurant":
                    pointFeatures.addAll(FeatureFormatUtil.getRestaurantFeatures(gson.fromJson(gson.toJson(item.getData()), ResraurantEntity.Result.class), i, false));
                    break;
                case "hotel":
                    pointFeatures.addAll(FeatureFormatUtil.getHotelFeatures(gson.fromJson(gson.toJson(item.getData()), HotelEntity.Hotel.class), i, false));
                    break;
                case "whats":
                    pointFeatures.addAll(FeatureFormatUtil.getWhatsFeatures(gson.fromJson(gson.toJson(item.getData()), WhatsEntity.Result.class), i, false));
                    break;
                case "trip":
                    // 探索全城
                    TripEntity.Group tripItem = gson.fromJson(gson.toJson(item.getData()), TripEntity.Group.class);
                    // A trip result with sights is a route and becomes a line; one without is a
                    // single stop drawn as a point, and its category is rewritten to "tripSight"
                    // so handleScroll treats it as a point.
                    if (tripItem.getSights() != null) {
                        // 导览线路
                        lineFeatures.add(FeatureFormatUtil.getTripLineFeature(tripItem, i, false));
                    } else {
                        TripSight tripSightItem = gson.fromJson(gson.toJson(item.getData()), TripSight.class);
                        pointFeatures.add(FeatureFormatUtil.getTripSightFeature(tripSightItem, i, false));
                        item.setCategory("tripSight");
                    }
                    break;
            }
        }
        clearLayerAndSource("travel_search");
        mStyle.removeLayer("travel_search");
        mStyle.removeSource("travel_search");

        if (lineFeatures.size() > 0) {
            searchLineFeatureCollection = FeatureCollection.fromFeatures(lineFeatures);
            drawLineToMap("travel_search");
        }
        if (pointFeatures.size() > 0) {
            searchFeatureCollection = FeatureCollection.fromFeatures(pointFeatures);
            LogUtil.i(searchFeatureCollection.features().size() + " size");
            drawSearchRoundPoints(searchFeatureCollection, "sight_round_icon_sel", "#008A28");
        }
    }

    /**
     * With trip focused only line layers, whose ids contain "line_", are toggled, and they stay
     * hidden in search mode even when isShow is true. Otherwise every tracked layer, pois and
     * popups included, gets the requested visibility. Each layer has its own try so a missing
     * layer does not stop the loop.
     */
    private void showOrHideAll(boolean isShow) {
        String lastCategory = drawCategorySort.get(drawCategorySort.size() - 1);
        if (lastCategory.equals("trip")) {
            for (String layerId : allLayerId) {
                try {
                    LogUtil.i(layerId);
                    if (layerId.contains("line_")) {
                        mStyle.getLayer(layerId).setProperties(PropertyFactory.visibility(isShow && !isSearchModel ? Property.VISIBLE : Property.NONE));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (String layerId : allLayerId) {
                try {
                    LogUtil.i(layerId);
                    mStyle.getLayer(layerId).setProperties(PropertyFactory.visibility(isShow ? Property.VISIBLE : Property.NONE));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Packs the target category, its new items JSON and the current seven category collections, in
     * GetFeatureCollectionTask's slot order without pois, for SwitchFocusTask.
     */
    private void mapSwitchFocusDataFormat(MapSwitchEntity entity) {
        SwitchFocusEntity switchFocusEntity = new SwitchFocusEntity();
        switchFocusEntity.setCategory(entity.getCategory());
        switchFocusEntity.setData(entity.getData());
        List<FeatureCollection> list = new ArrayList<>();
        list.add(entertainmentFeatureCollection);
        list.add(shoppingFeatureCollection);
        list.add(hotelFeatureCollection);
        list.add(restaurantFeatureCollection);
        list.add(whatsFeatureCollection);
        list.add(sightFeatureCollection);
        list.add(tripFeatureCollection);
        switchFocusEntity.setFeatureCollections(list);
        new SwitchFocusTask().execute(switchFocusEntity);
    }

    /**
     * Removes the pois popup and pois layers and sources; the second call alone would match both,
     * since the pois id is a prefix of the popup id.
     */
    private void clearPois() {
        clearLayerAndSource(POIS_TYPE_POPUP_LAYER);
        clearLayerAndSource(POIS_TYPE_LAYER);
    }

    /**
     * Removes every tracked layer and every style source whose id contains type. "travel_normal"
     * matches "travel_normalline_layer_7", "travel_normalline_source_7",
     * "travel_normalline_number_source_7" and the tracked number layer from drawLine. A null
     * mStyle is absorbed by the catch.
     */
    private void clearLayerAndSource(String type) {
        try {
            for (String layerId : allLayerId) {
                if (layerId.contains(type)) {
                    mStyle.removeLayer(layerId);
                }
            }
            for (Source source : mStyle.getSources()) {
                if (source.getId().contains(type)) {
                    mStyle.removeSource(source);
                }
            }
        } catch (NullPointerException err) {
            err.printStackTrace();
        }
    }

    /**
     * Rebuilds one category's features from fresh JSON off the main thread, then redraws the map
     * around the new focus; the other six collections pass through unchanged.
     */
    public class SwitchFocusTask extends AsyncTask<SwitchFocusEntity, Integer, SwitchFocusEntity> {

        @Override
        protected void onPreExecute() {

        }

        //返回最後結果
        @Override
        protected SwitchFocusEntity doInBackground(SwitchFocusEntity... param) {
            SwitchFocusEntity entity = param[0];
            FeatureCollection entertainmentFeatureCollection = entity.getFeatureCollections().get(0);
            FeatureCollection shoppingFeatureCollection = entity.getFeatureCollections().get(1);
            FeatureCollection hotelFeatureCollection = entity.getFeatureCollections().get(2);
            FeatureCollection resraurantFeatureCollection = entity.getFeatureCollections().get(3);
            FeatureCollection whatsFeatureCollection = entity.getFeatureCollections().get(4);
            FeatureCollection sightFeatureCollection = entity.getFeatureCollections().get(5);
            FeatureCollection tripFeatureCollection = entity.getFeatureCollections().get(6);

            // Maps the category name to a branch; an unknown name keeps -1 and nothing is rebuilt,
            // but the redraw in onPostExecute still runs.
            int type = -1;
            switch (entity.getCategory()) {
                case "sightseeing":
                    type = 0;
                    break;
                case "entertainment":
                    type = 1;
                    break;
                case "shopping":
                    type = 2;
                    break;
                case "hotel":
                    type = 3;
                    break;
                case "restaurant":
                    type = 4;
                    break;
                case "whats":
                    type = 5;
                    break;
                case "trip":
                    type = 6;
                    break;
            }
            switch (type) {
                case 0:
                    List<SightSeeingEntity.SightSeeingItemEntity> sightList = new Gson().fromJson(entity.getData(), new TypeToken<List<SightSeeingEntity.SightSeeingItemEntity>>() {
                    }.getType());
                    sightFeatureCollection = getSightFeatureCollection(sightList);
                    break;
                case 1:
                    List<SightSeeingEntity.SightSeeingItemEntity> entertainmentList = new Gson().fromJson(entity.getData(), new TypeToken<List<SightSeeingEntity.SightSeeingItemEntity>>() {
                    }.getType());
                    entertainmentFeatureCollection = getSightFeatureCollection(entertainmentList);
                    break;
                case 2:
                    List<SightSeeingEntity.SightSeeingItemEntity> shoppingList = new Gson().fromJson(entity.getData(), new TypeToken<List<SightSeeingEntity.SightSeeingItemEntity>>() {
                    }.getType());
                    shoppingFeatureCollection = getSightFeatureCollection(shoppingList);
                    break;
                case 3:
                    List<HotelEntity.Hotel> hotelList = new Gson().fromJson(entity.getData(), new TypeToken<List<HotelEntity.Hotel>>() {
                    }.getType());
                    hotelFeatureCollection = getHotelCollection(hotelList);
                    break;
                case 4:
                    List<ResraurantEntity.Result> resraurantList = new Gson().fromJson(entity.getData(), new TypeToken<List<ResraurantEntity.Result>>() {
                    }.getType());
                    resraurantFeatureCollection = getRestaurantFeatureCollection(resraurantList);
                    break;
                case 5:
                    List<WhatsEntity.Result> whatsList = new Gson().fromJson(entity.getData(), new TypeToken<List<WhatsEntity.Result>>() {
                    }.getType());
                    whatsFeatureCollection = getWhatsFeatureCollection(whatsList);
                    break;
                case 6:
                    List<TripEntity.Group> tripList = new Gson().fromJson(entity.getData(), new TypeToken<List<TripEntity.Group>>() {
                    }.getType());
                    tripFeatureCollection = getTripLineFeature(tripList);
                    break;
            }
            // The entity's list is refilled in the same seven-slot order so onPostExecute can read
            // it by index.
            entity.getFeatureCollections().clear();
            entity.getFeatureCollections().add(entertainmentFeatureCollection);
            entity.getFeatureCollections().add(shoppingFeatureCollection);
            entity.getFeatureCollections().add(hotelFeatureCollection);
            entity.getFeatureCollections().add(resraurantFeatureCollection);
            entity.getFeatureCollections().add(whatsFeatureCollection);
            entity.getFeatureCollections().add(sightFeatureCollection);
            entity.getFeatureCollections().add(tripFeatureCollection);
            return entity;
        }

        //相當於Handler 處理UI的方式，在這裡面可以使用在doInBackground 得到的结果处理操作UI。
        //此方法在主線程執行，任務執行的结果作為此方法的參數返回
        @Override
        protected void onPostExecute(SwitchFocusEntity switchFocusEntity) {
            // Runs on the main thread and first replaces the seven collections with the rebuilt
            // ones.
            entertainmentFeatureCollection = switchFocusEntity.getFeatureCollections().get(0);
            shoppingFeatureCollection = switchFocusEntity.getFeatureCollections().get(1);
            hotelFeatureCollection = switchFocusEntity.getFeatureCollections().get(2);
            restaurantFeatureCollection = switchFocusEntity.getFeatureCollections().get(3);
            whatsFeatureCollection = switchFocusEntity.getFeatureCollections().get(4);
            sightFeatureCollection = switchFocusEntity.getFeatureCollections().get(5);
            tripFeatureCollection = switchFocusEntity.getFeatureCollections().get(6);
            String category = drawCategorySort.get(drawCategorySort.size() - 1);
            if (!switchFocusEntity.getCategory().equals("trip")) {
                // Leaving trip: the lines are cleared, trip leaves the order and the hidden point
                // layers are shown again, so the focused category becomes the new last entry.
                if (category.equals("trip")) {
                    // 移除導覽連線全城
                    clearLayerAndSource("travel_normal");
                    // 顯示點位
                    drawCategorySort.remove("trip");
                    showOrHideAll(true);
                    category = drawCategorySort.get(drawCategorySort.size() - 1);
                }
                // A different category: every layer and source whose id contains either name is
                // removed, which covers both the clustered and the small forms, before both are
                // drawn again.
                if (!switchFocusEntity.getCategory().equals(category)) {
                    for (Layer layer : mStyle.getLayers()) {
                        if (layer.getId().contains(switchFocusEntity.getCategory()) || layer.getId().contains(category)) {
                            mStyle.removeLayer(layer);
                        }
                    }
                    for (Source source : mStyle.getSources()) {
                        if (source.getId().contains(switchFocusEntity.getCategory()) || source.getId().contains(category)) {
                            mStyle.removeSource(source);
                        }
                    }
                    // Moving the new category to the end before the two drawToMap calls makes the
                    // old one small and the new one clustered; hotel to restaurant redraws hotel
                    // small and restaurant clustered.
                    drawCategorySort.remove(switchFocusEntity.getCategory());
                    drawCategorySort.add(switchFocusEntity.getCategory());
                    drawToMap(category);
                    drawToMap(switchFocusEntity.getCategory());
                } else {
                    // Same category: only its layers and sources are removed, and the clustered
                    // layer is rebuilt with the new data.
                    for (Layer layer : mStyle.getLayers()) {
                        if (layer.getId().contains(category)) {
                            mStyle.removeLayer(layer);
                        }
                    }
                    for (Source source : mStyle.getSources()) {
                        if (source.getId().contains(category)) {
                            mStyle.removeSource(source);
                        }
                    }
                    // 重繪聚合點
                    drawClusterLayer(category, getCategorySource(category), getCategotyFeatureCollection(category), getNormalIcon(category), getClusterIcon(category), getTextColor(category));
                }
            } else {
                // Switching to trip hides all point layers, makes trip the last entry and replaces
                // any drawn lines; drawLine then scrolls the list to the first stop.
                showOrHideAll(false);
                drawCategorySort.remove("trip");
                drawCategorySort.add("trip");
                // 清除导览线路
                clearLayerAndSource("travel_normal");
                drawLineToMap(switchFocusEntity.getCategory());
            }
        }

        @Override
        protected void onCancelled(SwitchFocusEntity s) {
            super.onCancelled(s);
        }
    }

    /**
     * Returns the stored source for a category, or null for an unknown key; the draw methods
     * receive it but build their own sources.
     */
    private GeoJsonSource getCategorySource(String key) {
        switch (key) {
            case "sightseeing":
                return sightGeoJsonSource;
            case "entertainment":
                return entertainmentGeoJsonSource;
            case "shopping":
                return shoppingGeoJsonSource;
            case "hotel":
                return hotelGeoJsonSource;
            case "restaurant":
                return restaurantGeoJsonSource;
            case "whats":
                return whatsGeoJsonSource;
            case "trip":
                return tripGeoJsonSource;
        }
        return null;
    }

    /**
     * Maps a category name to its current feature collection; trip gives the line collection and
     * any other key null, which showOtherPositionPopup's catch absorbs.
     */
    private FeatureCollection getCategotyFeatureCollection(String key) {
        switch (key) {
            case "sightseeing":
                return sightFeatureCollection;
            case "entertainment":
                return entertainmentFeatureCollection;
            case "shopping":
                return shoppingFeatureCollection;
            case "hotel":
                return hotelFeatureCollection;
            case "restaurant":
                return restaurantFeatureCollection;
            case "whats":
                return whatsFeatureCollection;
            case "trip":
                return tripFeatureCollection;
        }
        return null;
    }

    /**
     * Only the focused category, the last entry of drawCategorySort, is clustered; the rest get
     * small default icons.
     */
    private void drawToMap(String key) {
        String lastCategory = drawCategorySort.get(drawCategorySort.size() - 1);
        if (!key.equals(lastCategory)) {
            drawSmallPoints(key, getCategorySource(key), getCategotyFeatureCollection(key), getDefIcon(key));
        } else {
            // 聚合點
            drawClusterLayer(key, getCategorySource(key), getCategotyFeatureCollection(key), getNormalIcon(key), getClusterIcon(key), getTextColor(key));
        }
    }

    /**
     * Search lines use the "travel_search" prefix and the search collection; any other key draws
     * that category's collection under "travel_normal", the prefix cleared on a focus switch.
     */
    private void drawLineToMap(String key) {
        if (key.equals("travel_search")) {
            drawLine("travel_search", searchLineFeatureCollection);
        } else {
            drawLine("travel_normal", getCategotyFeatureCollection(key));
        }
    }

    /**
     * Icon of single points in the focused clustered layer. This name, and those from
     * getClusterIcon and getDefIcon, must match images registered on the style; unknown keys give
     * null.
     */
    private String getNormalIcon(String key) {
        switch (key) {
            case "sightseeing":
                return "sight_round_icon_sel";
            case "entertainment":
                return "entertainment_round_icon_sel";
            case "restaurant":
                return "restaurant_round_icon_sel";
            case "shopping":
                return "shopping_round_icon_sel";
            case "hotel":
                return "hotel_round_icon_sel";
            case "whats":
                return "whats_round_icon_sel";
            case "trip":
                return "trip_round_icon_sel";
        }
        return null;
    }

    /**
     * Icon drawn behind the cluster counts of the focused category.
     */
    private String getClusterIcon(String key) {
        switch (key) {
            case "sightseeing":
                return "sight_round_icon_nor";
            case "entertainment":
                return "entertainment_round_icon_nor";
            case "restaurant":
                return "restaurant_round_icon_nor";
            case "shopping":
                return "shopping_round_icon_nor";
            case "hotel":
                return "hotel_round_icon_nor";
            case "whats":
                return "whats_round_icon_nor";
            case "trip":
                return "trip_round_icon_nor";
        }
        return null;
    }

    /**
     * Icon of the small points drawn for categories that are not focused.
     */
    private String getDefIcon(String key) {
        switch (key) {
            case "sightseeing":
                return "sight_round_icon_def";
            case "entertainment":
                return "entertainment_round_icon_def";
            case "restaurant":
                return "restaurant_round_icon_def";
            case "shopping":
                return "shopping_round_icon_def";
            case "hotel":
                return "hotel_round_icon_def";
            case "whats":
                return "whats_round_icon_def";
            case "trip":
                return "trip_round_icon_def";
        }
        return null;
    }

    /**
     * Colour of index numbers and cluster text, as hex for Color.parseColor. The trip value is not
     * a colour; trip is drawn by drawLine, which takes its colour from each line's lineColor
     * property.
     */
    private String getTextColor(String key) {
        switch (key) {
            case "sightseeing":
                return "#008A28";
            case "entertainment":
                return "#F15A24";
            case "restaurant":
                return "#FFC61B";
            case "shopping":
                return "#09B5DA";
            case "hotel":
                return "#CB4347";
            case "whats":
                return "#7709DA";
            case "trip":
                return "trip";
        }
        return null;
    }

    /**
     * 基礎點位展示，無聚合
     *
     * @param type           類型
     * @param geoJsonSource  數據源
     * @param featureList    featureCollection
     * @param loadDefImageId 默認圖標
     */
    private void drawSmallPoints(String type, GeoJsonSource geoJsonSource, FeatureCollection featureList, String loadDefImageId) {
        // Source and layer share the id "small_point_tag_" plus the category, e.g.
        // "small_point_tag_hotel". On first draw the source is added and the layer put above the
        // current top layer; if the source exists only its data is replaced, so the layer is never
        // added twice. The source has a minimum zoom of 17.
        String smallTag = "small_point_tag_" + type;
        GeoJsonSource source = new GeoJsonSource(smallTag, featureList, new GeoJsonOptions().withMinZoom(17));

        SymbolLayer smallPoint = new SymbolLayer(smallTag, smallTag)
                .withProperties(visibility(Property.VISIBLE),
                        iconImage(loadDefImageId),
                        iconAllowOverlap(true),
                        iconSize(0.5f));
        if (mStyle.getSource(source.getId()) == null) {
            mStyle.addSource(source);
            mStyle.addLayerAbove(smallPoint, mStyle.getLayers().get(mStyle.getLayers().size() - 1).getId());
            addLayerId(smallPoint.getId());
        } else {
            ((GeoJsonSource) mStyle.getSourceAs(source.getId())).setGeoJson(featureList);
        }
    }

    /**
     * 基礎點位展示，聚合
     *
     * @param type         key
     * @param featureList  featureCollection
     * @param loadImageId  默認圖標
     * @param clusterImageId 聚合圖標
     * @param textColorStr 字體顏色
     */
    private void drawClusterLayer(String type, GeoJsonSource geoJsonSource, FeatureCollection featureList, String loadImageId, String clusterImageId, String textColorStr) {
        // addSource fails when a source with this id exists, and the catch then skips every layer
        // below, so callers remove the category's old source and layers first, as SwitchFocusTask
        // does. Points cluster up to zoom 15 within radius 50.
        try {
            // Add clustered GeoJSON source to the map
            GeoJsonSource clusterGeoJsonSource = new GeoJsonSource(type, featureList,
                    new GeoJsonOptions()
                            .withCluster(true)
                            .withClusterMaxZoom(15)
                            .withClusterRadius(50));
            mStyle.addSource(clusterGeoJsonSource);

            // Layer for single points, named type + "-unClustered-points", showing each feature's
            // index as text over the selected icon.
            SymbolLayer unclustered = new SymbolLayer(type + "-unClustered-points", type)
                    .withProperties(
                            textColor(Color.parseColor(textColorStr)),
                            visibility(Property.VISIBLE),
                            textField(Expression.toString(get("index"))),
                            textSize(12f),
                            iconImage(loadImageId),
                            iconAllowOverlap(true),
                            iconSize(0.8f));

            // Bucket thresholds: layer 0 shows clusters with point_count >= 10, layer 1 those with
            // 0 <= point_count < 10, so a cluster of 7 lands in "-cluster-1" and one of 12 in
            // "-cluster-0". Both buckets use the same icon and size.
            int[] layers = new int[]{10, 0};
            mStyle.addLayerAbove(unclustered, mStyle.getLayers().get(mStyle.getLayers().size() - 1).getId());
            addLayerId(unclustered.getId());
            for (int i = 0; i < layers.length; i++) {
                //Add layers the bucket symbol layers
                SymbolLayer symbolLayer = new SymbolLayer(type + "-cluster-" + i, type);
                symbolLayer.setProperties(
                        visibility(Property.VISIBLE),
                        iconImage(clusterImageId),
                        iconSize(2f),
                        iconAllowOverlap(true),
                        textColor(Color.parseColor(textColorStr)));
                Expression pointCount = toNumber(get("point_count"));
                // Add a filter to the cluster layer that hides the circles based on "point_count"
                symbolLayer.setFilter(
                        i == 0
                                ? all(has("point_count"),
                                gte(pointCount, literal(layers[i]))

                        )
                                : all(has("point_count"),
                                gte(pointCount, literal(layers[i])),
                                lt(pointCount, literal(layers[i - 1]))
                        )
                );
                mStyle.addLayer(symbolLayer);
                addLayerId(symbolLayer.getId());
            }

            //Add the count labels
            SymbolLayer count = new SymbolLayer(type, type)
                    .withProperties(
                            visibility(Property.VISIBLE),
                            textField(Expression.toString(get("point_count"))),
                            textSize(16f),
                            iconSize(2f),
                            textColor(Color.WHITE),
                            textIgnorePlacement(true),
                            iconAllowOverlap(true));
            // The count layer reuses the category name as its id, the same string as the source;
            // layers and sources have separate id spaces in the style, and clearLayerAndSource
            // finds both by that name.
            mStyle.addLayer(count);
            addLayerId(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps each id once; remove then add does not change a HashSet's iteration order.
     */
    private void addLayerId(String key) {
        allLayerId.remove(key);
        allLayerId.add(key);
    }


    /**
     * index is the one-based position of the feature in poisFeatureCollection as a string, so "3"
     * opens the third feature; this holds while pois index properties follow list order.
     */
    public void showPoisPopup(String index) {
        if (poisFeatureCollection.features() == null) {
            return;
        }
        drawPoisPopupWindowLayer(poisFeatureCollection.features().get(Integer.parseInt(index) - 1));
    }

    /**
     * Builds a new pois source each time from the full poisFeatureCollection, with a minimum zoom
     * of 17, and a layer whose icon is each feature's image property. The id is recorded before
     * insertion, and the layer goes below whichever id allLayerId yields first.
     */
    public void drawPoisPoint() {
        try {
            poisGeoJsonSource = new GeoJsonSource(POIS_TYPE_SOURCE, poisFeatureCollection, new GeoJsonOptions().withMinZoom(17));
            mStyle.addSource(poisGeoJsonSource);
            SymbolLayer smallPoint = new SymbolLayer(POIS_TYPE_LAYER, POIS_TYPE_LAYER)
                    .withProperties(iconImage(Expression.toString(get("image"))),
                            iconAllowOverlap(true),
                            iconSize(0.5f));
            addLayerId(POIS_TYPE_LAYER);
            mStyle.addLayerBelow(smallPoint, allLayerId.stream().findFirst().get());
        } catch (IllegalStateException err) {
            err.printStackTrace();
        }
    }

    /**
     * 海量點位彈窗
     */
    private void drawPoisPopupWindowLayer(Feature feature) {
        // Renders the pois popup bitmap on an io thread and, on the main thread, adds it as the
        // image "pois_info_window". The popup source and layer are created on first use; later
        // popups only replace the single feature in the source. A previous render still running is
        // disposed so its bitmap is not added.
        if (drawPoisPopupWindowDisposable != null && !drawPoisPopupWindowDisposable.isDisposed()) {
            drawPoisPopupWindowDisposable.dispose();
        }
        initPoisPointCutBitmap(feature).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HashMap<String, Bitmap>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        drawPoisPopupWindowDisposable = d;
                    }

                    @Override
                    public void onNext(HashMap<String, Bitmap> value) {
                        try {
                            mStyle.addImages(value);
                            FeatureCollection featureCollection = FeatureCollection.fromFeature(feature);
                            if (mStyle.getSource(POIS_TYPE_POPUP_SOURCE) == null) {
                                GeoJsonSource geoJsonSource = new GeoJsonSource(POIS_TYPE_POPUP_SOURCE, featureCollection, new GeoJsonOptions().withMinZoom(17));
                                mStyle.addSource(geoJsonSource);
                                // Anchored at the bottom and offset upward so the bubble sits
                                // above its point.
                                SymbolLayer symbolLayer = new SymbolLayer(POIS_TYPE_POPUP_LAYER, POIS_TYPE_POPUP_SOURCE)
                                        .withProperties(
                                                iconImage("pois_info_window"),
                                                iconAnchor("bottom"),
                                                iconAllowOverlap(true),
                                                iconOffset(new Float[]{-2f, -20f})
                                        );
                                mStyle.addLayer(symbolLayer);
                                if (!allLayerId.contains(symbolLayer.getId())) {
                                    allLayerId.add(symbolLayer.getId());
                                }
                            } else {
                                ((GeoJsonSource) mStyle.getSourceAs(POIS_TYPE_POPUP_SOURCE)).setGeoJson(featureCollection);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.i("111 onError");
                        e.printStackTrace();
                        LogUtil.i(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LogUtil.i("222 onComplete");
                    }
                });
    }

    /**
     * 初始化海量點位彈窗的view并轉換爲bitmap
     */
    public Observable<HashMap<String, Bitmap>> initPoisPointCutBitmap(Feature feature) {
        // Fills the popup_pois layout for one pois feature and renders it to a bitmap stored as
        // "pois_info_window". Labels come from the app language entity and depend on type: tourist
        // info shows its name and a subtype, light rail its name and route, drink, nursing room
        // and toilet a fixed label, free wifi its ssid and, when pwd is non-empty, the password
        // label. Every type then gets the time, "AllDay" replaced by localised text. Any failure,
        // such as a missing type or time, is only printed, so neither onNext nor onComplete is
        // emitted.
        return Observable.create(new ObservableOnSubscribe<HashMap<String, Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Bitmap>> emitter) throws Exception {
                try {
                    LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                    HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();
                    AppLanguageEntity language = App.getInstance().getAppLanguageEntity();
                    BubbleLayout bubbleLayout = (BubbleLayout) layoutInflater
                            .inflate(R.layout.popup_pois, null);
                    TextView tvSubType = bubbleLayout.findViewById(R.id.tvSubType);
                    TextView tvName = bubbleLayout.findViewById(R.id.tvName);
                    TextView tvSsid = bubbleLayout.findViewById(R.id.tvSsid);
                    TextView tvPwd = bubbleLayout.findViewById(R.id.tvPwd);
                    TextView tvTime = bubbleLayout.findViewById(R.id.tvTime);
                    String type = feature.getStringProperty("type");
                    LogUtils.e("123 " + feature.toJson());
                    if (type.equals("touristinfo")) {
                        tvName.setText(feature.getStringProperty("name"));
                        tvSubType.setVisibility(View.VISIBLE);
                        tvSubType.setText(language.getMapTourist());
                    } else if (type.equals("lrt")) {
                        tvName.setText(language.getMapLightRail());
                        tvSsid.setVisibility(View.VISIBLE);
                        tvPwd.setVisibility(View.VISIBLE);
                        tvTime.setVisibility(View.GONE);
                        tvSsid.setText(feature.getStringProperty("name"));
                        tvPwd.setText(feature.getStringProperty("route"));
                    } else if (type.equals("drink")) {
                        tvName.setText(language.getMapDrink());
                        tvSsid.setVisibility(View.GONE);
                        tvPwd.setVisibility(View.GONE);
                    } else if (type.equals("nursingroom")) {
                        tvName.setText(language.getMapNursingRoom());
                        tvSsid.setVisibility(View.GONE);
                        tvPwd.setVisibility(View.GONE);
                    } else if (type.equals("publictoilet")) {
                        tvName.setText(language.getMapToilet());
                    } else if (type.equals("freewifi")) {
                        tvName.setText(language.getMapWifi());
                        String ssid = feature.getStringProperty("ssid");
                        try {
                            String pwd = feature.getStringProperty("pwd");
                            if (pwd != null && !pwd.isEmpty()) {
                                tvPwd.setVisibility(View.VISIBLE);
                                tvPwd.setText(language.getMapWifiPwd());
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        if (ssid != null && !ssid.isEmpty()) {
                            tvSsid.setVisibility(View.VISIBLE);
                            tvSsid.setText(mContext.getString(R.string.wifi_ssid) + ssid);
                        }
                        tvTime.setVisibility(View.GONE);
                    }
                    String time = feature.getStringProperty("time");
                    tvTime.setText(time.equals("AllDay") ? language.getMapAllDay() : time);
                    bitmapHashMap.put("pois_info_window", BitmapUtil.generate(bubbleLayout));
                    emitter.onNext(bitmapHashMap);
                    emitter.onComplete();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    /**
     * 單點彈窗
     */
    private void drawSinglePopupWindowLayer() {
        // The lock on this view is the one initPointCutBitmap takes around its disposed check and
        // offsetCollection write, so disposing here and that write cannot interleave: a run
        // disposed here never replaces the newer run's offsets.
        synchronized (this) {
            if (focusDrawDisposable != null && !focusDrawDisposable.isDisposed()) {
                focusDrawDisposable.dispose();
            }
        }
        // subscribeOn puts the bitmap building on a new thread, and observeOn delivers the result
        // to the main thread, where the style may be changed. Any earlier run still in progress is
        // disposed first, so only the latest focus produces a popup and sets offsetCollection.
        initPointCutBitmap()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<HashMap<String, Bitmap>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        focusDrawDisposable = d;
                        LogUtil.i("drawSinglePopupWindowLayer onSubscribe");
                    }

                    // On the main thread the bitmaps, keyed by feature id, become style images,
                    // and the "focus" layer shows each offset feature with the image named by its
                    // id. The source, minimum zoom 16, and layer above the top layer are created
                    // on first use; afterwards only the source data is replaced with
                    // offsetCollection.
                    @Override
                    public void onNext(HashMap<String, Bitmap> value) {
                        LogUtil.i("map.size:" + value.size());
                        LogUtil.i("map.size:" + gson.toJson(offsetCollection));
                        try {
                            mStyle.addImages(value);
                            if (mStyle.getSource("focus") == null) {
                                GeoJsonSource geoJsonSource = new GeoJsonSource("focus", offsetCollection, new GeoJsonOptions().withMinZoom(16));
                                SymbolLayer symbolLayer = new SymbolLayer("focus", "focus")
                                        .withProperties(
                                                visibility(Property.VISIBLE),
                                                iconImage(Expression.toString(get("id"))),
                                                iconAllowOverlap(true),
                                                iconOffset(new Float[]{-2f, -2f})
                                        );
                                mStyle.addSource(geoJsonSource);
                                mStyle.addLayerAbove(symbolLayer, mStyle.getLayers().get(mStyle.getLayers().size() - 1).getId());
                                if (!allLayerId.contains(symbolLayer.getId())) {
                                    allLayerId.add(symbolLayer.getId());
                                }
                            } else {
                                ((GeoJsonSource) mStyle.getSourceAs("focus")).setGeoJson(offsetCollection);
                            }
                        } catch (Exception err) {
                            LogUtil.i(err.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.i("222 onError");
                        LogUtil.i(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LogUtil.i("111 onComplete");
                    }
                });
    }

    /**
     * 初始化線路詳情圓圖
     */
    public Observable<HashMap<String, Bitmap>> initLineSightCircle(String color, FeatureCollection lineSights) {
        // Renders one circle badge per stop of a line: the stop's index string is written in the
        // line colour over a stroke drawable tinted the same colour, and the bitmap is stored
        // under that index string, the name the number layer looks up through get("index").
        return Observable.create(new ObservableOnSubscribe<HashMap<String, Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Bitmap>> emitter) throws Exception {
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();
                for (Feature feature : lineSights.features()) {
                    BubbleLayout bubbleLayout = (BubbleLayout) layoutInflater
                            .inflate(R.layout.popup_line_sight_circle, null);
                    ImageView imageView = bubbleLayout.findViewById(R.id.bgImage);
                    TextView tvIndex = bubbleLayout.findViewById(R.id.tvIndex);
                    String index = feature.getStringProperty("index");
                    tvIndex.setText(index);
                    tvIndex.setTextColor(Color.parseColor(color));
                    Drawable roundLineSightStroken = mContext.getResources().getDrawable(R.drawable.round_line_sight_stoken);
                    roundLineSightStroken.setTint(Color.parseColor(color));
                    imageView.setImageDrawable(roundLineSightStroken);
                    bitmapHashMap.put(index, BitmapUtil.generate(bubbleLayout));
                    LogUtil.i("popup_line_sight_circle" + index);
                }
                emitter.onNext(bitmapHashMap);
                emitter.onComplete();
            }
        });
    }

    /**
     * 初始化單點彈窗的view并轉換爲bitmap
     */
    public Observable<HashMap<String, Bitmap>> initPointCutBitmap() {
        // Collects the features for one popup and renders one bubble each. In search mode only the
        // chosen feature is used. Otherwise firstCategory is walked in order: the chosen feature
        // is added when its category comes up, and each non-trip category adds its features with
        // the same coordinates unless their id is already listed; a restaurant sharing a spot with
        // a hotel gives restaurant then hotel. Each feature is then shifted by getOffsetFeature
        // from the group size and its one-based place.
        return Observable.create(new ObservableOnSubscribe<HashMap<String, Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Bitmap>> emitter) throws Exception {
                try {
                    List<Feature> featureList = new ArrayList<>();
                    // 獲取第一層分類的同經緯度點
                    if (isSearchModel) {
                        featureList.add(focusPointFeatureCollection.features().get(0));
                    } else {
                        firstCategory.forEach(new Consumer<String>() {
                            @Override
                            public void accept(String s) {
                                if (s.equals(focusPointFeatureCollection.features().get(0).getStringProperty("category"))) {
                                    featureList.add(focusPointFeatureCollection.features().get(0));
                                }
                                if (!s.equals("trip")) {
                                    getCategotyFeatureCollection(s).features().forEach(new Consumer<Feature>() {
                                        @Override
                                        public void accept(Feature feature) {
                                            boolean isSameLatLng = FeatureFormatUtil.isSameLatLng(focusPointFeatureCollection.features().get(0), feature);
                                            boolean isMatch = featureList.stream().anyMatch(added -> added.getStringProperty("id").equals(feature.getStringProperty("id")));
                                            if (isSameLatLng && !isMatch) {
                                                featureList.add(feature);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    FeatureCollection featureCollection = FeatureCollection.fromFeatures(featureList);
                    LogUtil.i(gson.toJson(offsetCollection));
                    List<Feature> offsetFeatures = new ArrayList<>();
                    for (int i = 0; i < featureCollection.features().size(); i++) {
                        Feature feature = featureCollection.features().get(i);
                        // 偏移展示
                        Feature offsetFeature = FeatureFormatUtil.getOffsetFeature(feature, featureCollection.features().size(), i + 1);
                        offsetFeatures.add(offsetFeature);
                    }
                    FeatureCollection offsets = FeatureCollection.fromFeatures(offsetFeatures);
                    synchronized (MapBoxView.this) {
                        if (!emitter.isDisposed()) {
                            offsetCollection = offsets;
                        }
                    }
                    // Each bubble gets its category background and a round thumbnail; bitmaps are
                    // keyed by feature id, and the first one for an id is kept.
                    HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();
                    for (Feature offsetFeature : offsets.features()) {
                        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                        RelativeLayout relativeLayout = (RelativeLayout) layoutInflater
                                .inflate(R.layout.popup_layer, null);
                        ImageView imageView = relativeLayout.findViewById(R.id.bgImage);
                        CircleImageView circleImageView = relativeLayout.findViewById(R.id.image);
                        String id = offsetFeature.getStringProperty("id");
                        String category = offsetFeature.getStringProperty("category");
                        LogUtil.e(category);
                        imageView.setImageDrawable(mContext.getResources().getDrawable(mapBoxOperator.getBubbleBg(category)));
                        String url = offsetFeature.getStringProperty("image");
                        String blogger = offsetFeature.getStringProperty("blogger");
                        LogUtil.i(url);
                        // A cached file under the app's external files dir in source/ is tried
                        // first: blogger images sit in source/restaurants with
                        // MapConfig.BLOGGER_FILE_URL stripped, others use the last path segment
                        // without "?imwidth=50", so ".../a.jpg?imwidth=50" becomes source/a.jpg.
                        // Otherwise Glide loads it synchronously, 100 by 100 centre-cropped, which
                        // is allowed because this runs off the main thread.
                        String path = mContext.getExternalFilesDir(null).getAbsolutePath() + "/source/";
                        String fileName;
                        if (blogger != null) {
                            fileName = path + "restaurants" + "/" + url.replace(MapConfig.BLOGGER_FILE_URL, "");
                        } else {
                            fileName = path + url.substring(url.lastIndexOf("/") + 1).replace("?imwidth=50", "");
                        }
                        File f = new File(fileName);
                        if (f.exists()) {
                            circleImageView.setImageBitmap(BitmapUtil.openImage(f.getAbsolutePath()));
                        } else {
                            Bitmap bitmap = Glide
                                    .with(mContext.getApplicationContext())
                                    .asBitmap()
                                    .load(getUrl(url))
                                    .centerCrop()
                                    .into(100, 100)
                                    .get();
                            circleImageView.setImageBitmap(bitmap);
                        }
                        Bitmap popupBitmap = BitmapUtil.generate(relativeLayout);
                        if (!bitmapHashMap.containsKey(id)) {
                            bitmapHashMap.put(id, popupBitmap);
                        }
                    }
                    emitter.onNext(bitmapHashMap);
                    emitter.onComplete();
                } catch (Exception err) {
                    err.printStackTrace();
                    // tryOnError delivers the error only while the subscription is live, so a
                    // disposed run ends silently.
                    emitter.tryOnError(err);
                }
            }
        });
    }

    /**
     * Returns the URL as given.
     */
    private static String getUrl(String url) {
        return url;
    }

    /**
     * Draws each line feature as a source and line layer with ids built from key and the feature
     * id, then its stops as a numbered symbol layer once their badges are ready; existing sources
     * only get new data. getProperty returns a JsonElement, so toString gives its JSON text, and a
     * string id keeps its quotes. For "travel_normal" and id 7 the ids are
     * "travel_normalline_source_7", "travel_normalline_layer_7",
     * "travel_normalline_number_source_7" and "travel_normalline_number_layer_7". A failure on one
     * line is caught so the rest still draw.
     */
    public void drawLine(String key, FeatureCollection lineCollection) {
        for (Feature feature : lineCollection.features()) {
            try {
                String id = feature.getProperty("id").toString();
                String lineColorStr = feature.getProperty("lineColor").getAsString();

                // 绘制线路
                GeoJsonSource geoJsonSource = new GeoJsonSource(key + "line_source_" + id, feature);
                LineLayer lineLayer = new LineLayer(key + "line_layer_" + id, key + "line_source_" + id)
                        .withProperties(
                                visibility(Property.VISIBLE),
                                lineColor(ColorUtils.colorToRgbaString(Color.parseColor(lineColorStr))),
                                lineWidth(4f));
                if (mStyle.getSource(geoJsonSource.getId()) == null) {
                    mStyle.addSource(geoJsonSource);
                    mStyle.addLayer(lineLayer);
                    addLayerId(lineLayer.getId());
                } else {
                    ((GeoJsonSource) mStyle.getSourceAs(geoJsonSource.getId())).setGeoJson(feature);
                }
                // The stops are stored as a JSON string property on the line; they feed the number
                // source and the badge images.
                lineFeaturePointCollection = FeatureCollection.fromJson(feature.getProperty("points").getAsString());
                GeoJsonSource lineNumberSource = new GeoJsonSource(key + "line_number_source_" + id, lineFeaturePointCollection);
                if (mStyle.getSource(lineNumberSource.getId()) == null) {
                    mStyle.addSource(lineNumberSource);
                } else {
                    ((GeoJsonSource) mStyle.getSourceAs(lineNumberSource.getId())).setGeoJson(lineFeaturePointCollection);
                }
                initLineSightCircle(lineColorStr, lineFeaturePointCollection)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.newThread())
                        .subscribe(new Observer<HashMap<String, Bitmap>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            // Runs on the main thread once this line's badges exist; the number
                            // layer is added only if missing. Outside search mode every line's
                            // callback scrolls Flutter to position 0 and shows the popup for stop
                            // 1.
                            @Override
                            public void onNext(HashMap<String, Bitmap> value) {
                                mStyle.addImages(value);
                                SymbolLayer lineNumberLayer = new SymbolLayer(key + "line_number_layer_" + id, key + "line_number_source_" + id);
                                addLayerId("line_number_layer");
                                lineNumberLayer.withProperties(
                                        visibility(Property.VISIBLE),
                                        textSize(12f),
                                        iconImage(Expression.toString(get("index"))),
                                        iconAllowOverlap(true)
                                );
                                if (mStyle.getLayer(lineNumberLayer.getId()) == null) {
                                    mStyle.addLayer(lineNumberLayer);
                                    addLayerId(lineNumberLayer.getId());
                                }
                                LogUtil.i(isSearchModel + ":isSearchModel");
                                if (!isSearchModel) {
                                    // 展示详情、聚焦、俯沖定位
                                    methodChannel.invokeMethod("map_swiper_scroll", 0);
                                    showLinePositionPopup(0);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogUtil.i(e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * index is zero-based; every trip line in tripFeatureCollection is searched for the stop whose
     * index equals index + 1, so 0 finds stop 1. The break only leaves the inner loop, so with
     * several lines each matching stop redraws the popup and moves the camera, and the last line's
     * match wins.
     */
    public void showLinePositionPopup(int index) {
        LogUtil.i(index + " position");
        // 展示詳情
        for (Feature feature : tripFeatureCollection.features()) {
            FeatureCollection featureCollection = FeatureCollection.fromJson(feature.getProperty("points").getAsString());
            for (Feature point : featureCollection.features()) {
                Number pointIndex = point.getNumberProperty("index");
                if (pointIndex.intValue() == index + 1) {
                    LogUtil.i(pointIndex.intValue() + "");
                    focusPointFeatureCollection = FeatureCollection.fromFeature(point);
                    drawSinglePopupWindowLayer();
                    String json = point.geometry().toJson();
                    GeometryEntity geometryEntity = new Gson().fromJson(json, GeometryEntity.class);
                    LatLng latLng = new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0));
                    mapBoxOperator.moveToPosition(latLng);
                    break;
                }
            }
        }
    }

    /**
     * Adds the "travel_search" source and numbered point layer; addSource fails while that source
     * still exists, which is why drawSearchResults removes it first.
     */
    public void drawSearchRoundPoints(FeatureCollection route, String iconName, String textColor) {
        searchSource = new GeoJsonSource("travel_search", route);
        mStyle.addSource(searchSource);
        SymbolLayer searchLayer = new SymbolLayer("travel_search", "travel_search")
                .withProperties(
                        textColor(Color.parseColor(textColor)),
                        textField(Expression.toString(get("index"))),
                        iconImage(iconName),
                        iconAllowOverlap(true),
                        iconSize(0.8f)
                );
        mStyle.addLayer(searchLayer);
        addLayerId(searchLayer.getId());
    }

    /**
     * Finds the item with this id and returns its pois as point features, or null when no item
     * matches; the hotel, restaurant and whats versions below work the same way on their own
     * models.
     */
    private static FeatureCollection getSightPoiList(String id, List<SightSeeingEntity.SightSeeingItemEntity> sightSeeingItemEntities) {
        LogUtil.e("getSightPoiList " + id);
        SightSeeingEntity.SightSeeingItemEntity poisItem = null;
        for (SightSeeingEntity.SightSeeingItemEntity item : sightSeeingItemEntities) {
            if (item.getId().equals(id)) {
                poisItem = item;
                break;
            }
        }
        return poisItem != null ? FeatureCollection.fromFeatures(FeatureFormatUtil.getPoisPointFeature(poisItem.getPois())) : null;
    }

    private static FeatureCollection getHotelPoiList(String id, List<HotelEntity.Hotel> hotelItemList) {
        HotelEntity.Hotel poisItem = null;
        for (HotelEntity.Hotel item : hotelItemList) {
            if (item.getId().equals(id)) {
                poisItem = item;
                break;
            }
        }
        return poisItem != null ? FeatureCollection.fromFeatures(FeatureFormatUtil.getPoisPointFeature(poisItem.getPois())) : null;
    }

    private static FeatureCollection getRestaurantPoiList(String id, List<ResraurantEntity.Result> resraurantItemList) {
        ResraurantEntity.Result poisItem = null;
        for (ResraurantEntity.Result item : resraurantItemList) {
            if (item.getId().equals(id)) {
                poisItem = item;
                break;
            }
        }
        return poisItem != null ? FeatureCollection.fromFeatures(FeatureFormatUtil.getPoisPointFeature(poisItem.getPois())) : null;
    }

    private static FeatureCollection getWhatsPoiList(String id, List<WhatsEntity.Result> whatsItemList) {
        WhatsEntity.Result poisItem = null;
        for (WhatsEntity.Result item : whatsItemList) {
            if (item.getId().equals(id)) {
                poisItem = item;
                break;
            }
        }
        return poisItem != null ? FeatureCollection.fromFeatures(FeatureFormatUtil.getPoisPointFeature(poisItem.getPois())) : null;
    }

    /**
     * Flattens all items into one collection, passing each item's zero-based position; the rest of
     * this class reads the resulting index property as one-based, comparing it with position + 1.
     * The hotel, restaurant and whats builders below follow the same pattern.
     */
    private static FeatureCollection getSightFeatureCollection(List<SightSeeingEntity.SightSeeingItemEntity> sightList) {
        List<Feature> sightFeatureList = new ArrayList<>();
        for (int i = 0; i < sightList.size(); i++) {
            sightFeatureList.addAll(FeatureFormatUtil.getSightFeatures(sightList.get(i), i, false));
        }
        return FeatureCollection.fromFeatures(sightFeatureList);
    }

    private static FeatureCollection getHotelCollection(List<HotelEntity.Hotel> hotelList) {
        List<Feature> sightFeatureList = new ArrayList<>();
        for (int i = 0; i < hotelList.size(); i++) {
            sightFeatureList.addAll(FeatureFormatUtil.getHotelFeatures(hotelList.get(i), i, false));
        }
        return FeatureCollection.fromFeatures(sightFeatureList);
    }

    private static FeatureCollection getRestaurantFeatureCollection(List<ResraurantEntity.Result> list) {
        List<Feature> sightFeatureList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            sightFeatureList.addAll(FeatureFormatUtil.getRestaurantFeatures(list.get(i), i, false));
        }
        return FeatureCollection.fromFeatures(sightFeatureList);
    }

    private static FeatureCollection getWhatsFeatureCollection(List<WhatsEntity.Result> list) {
        List<Feature> sightFeatureList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            sightFeatureList.addAll(FeatureFormatUtil.getWhatsFeatures(list.get(i), i, false));
        }
        return FeatureCollection.fromFeatures(sightFeatureList);
    }
}
