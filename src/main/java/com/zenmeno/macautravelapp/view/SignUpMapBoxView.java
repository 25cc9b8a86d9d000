/*
 * Hosts a Mapbox map inside a Flutter platform view, keeps its camera inside a fixed box, and runs
 * a check-in flow with Dart over one method channel. Once the style loads, the category JSON given
 * at creation is parsed on a background thread into typed lists and turned into GeoJSON feature
 * collections. If the device location is known, those collections are filtered to the features
 * within sign-in range. The nearby features are numbered, sent back to Dart as a JSON list, and
 * drawn as bubble icons whose bitmaps are rendered off the main thread. Map taps and Dart calls
 * share clickFeature, focusFeature and the collections, so most handlers need that asynchronous
 * setup to have finished.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.BubbleLayout;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.zenmeno.macautravelapp.R;
import com.zenmeno.macautravelapp.model.GeometryEntity;
import com.zenmeno.macautravelapp.model.HotelEntity;
import com.zenmeno.macautravelapp.model.NearbyDataEntity;
import com.zenmeno.macautravelapp.model.ParseDataEntity;
import com.zenmeno.macautravelapp.model.Pois;
import com.zenmeno.macautravelapp.model.ResraurantEntity;
import com.zenmeno.macautravelapp.model.SearchResultEntity;
import com.zenmeno.macautravelapp.model.SightSeeingEntity;
import com.zenmeno.macautravelapp.model.TripEntity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.mapbox.mapboxsdk.style.expressions.Expression.all;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.gte;
import static com.mapbox.mapboxsdk.style.expressions.Expression.has;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.lt;
import static com.mapbox.mapboxsdk.style.expressions.Expression.toNumber;
import static com.mapbox.mapboxsdk.style.layers.Property.VISIBLE;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

public class SignUpMapBoxView implements PlatformView, MethodChannel.MethodCallHandler, MapboxMap.OnMapClickListener {

    /**
     * Corners of the box that the camera centre may not leave.
     */
    public static final LatLng BOUND_CORNER_NW = new LatLng(22.217614, 113.526637);
    public static final LatLng BOUND_CORNER_SE = new LatLng(22.10933, 113.604008);
    /**
     * Built by including both corners, so the bounds cover the rectangle between them. onMapReady
     * applies it with setLatLngBoundsForCameraTarget, which limits where the camera centre may go.
     */
    private static final LatLngBounds RESTRICTED_BOUNDS_AREA = new LatLngBounds.Builder()
            .include(BOUND_CORNER_NW)
            .include(BOUND_CORNER_SE)
            .build();
    /**
     * Category named in the creation parameters. The constructor moves it to the end of
     * drawCategorySort, which makes it the top category for clustering and for tap handling.
     */
    private final String initCategory;
    /**
     * Feature the user last chose in the top category. When a tap hits nothing, handleClickIcon
     * falls back to it and scrolls or moves the camera back to it.
     */
    private Feature focusFeature;
    /**
     * When true, handleClickIcon and handleScroll work from searchResults and
     * searchLineFeatureCollection instead of the nearby collection. showOrHideAll and drawLine
     * also check it.
     */
    private boolean isSearchModel = false;
    private boolean isSignInModel = false;
    /**
     * Starts true, so the first tap that falls through to handleClickIcon tells Dart to close the
     * half list. handleClickIcon then clears it and no code here sets it back, so that message
     * goes out at most once per view.
     */
    private boolean isShowHalfList = true;
    private MethodChannel methodChannel;
    private MapBoxOperator mapBoxOperator;
    /**
     * Ids of the layers this view drew, in drawing order. addLayerId keeps each id once and at the
     * end, so handleClickIcon walks the list backwards to test the newest layers first.
     */
    private List<String> allLayerId = new ArrayList<>();
    /**
     * Typed lists filled by ParseDataTask.onPostExecute on the main thread. The getXJson lookups
     * search them by id to build the records sent to Dart.
     */
    List<SightSeeingEntity.SightSeeingItemEntity> sightSeeingItemList, entertainmentItemList, shoppingItemList;
    List<HotelEntity.Hotel> hotelItemList;
    List<ResraurantEntity.Result> resraurantItemList;
    List<TripEntity.Group> tripItemList;
    List<WhatsEntity.Result> whatsItemList;
    /**
     * Results shown in search mode. handleScroll reads the entry at the swiper page to see whether
     * it is a trip.
     */
    List<SearchResultEntity> searchResults;
    private FeatureCollection searchFeatureCollection;
    /**
     * Features within sign-in range, in the order sent to Dart. Position i here is swiper page i,
     * which handleScroll relies on.
     */
    private FeatureCollection nearbyFeatureCollection;
    private FeatureCollection searchLineFeatureCollection;
    /**
     * Language index from the creation parameters, replaced by switch_map_lang and passed to
     * MapBoxOperator.
     */
    private int langIndex = 0;

    private MapView mMapView;
    private MapboxMap mMapBoxMap;
    private Style mStyle;

    /**
     * Feature hit by the latest tap, set by handleClickCallout and handleClickIcon.
     * map_sight_detail_tap and showOtherPositionPopup read its geometry and properties, so a tap
     * must have happened before they run.
     */
    private Feature clickFeature;
    private Context mContext;
    private BinaryMessenger binaryMessenger;

    /**
     * GeoJSON sources per category, returned by getCategotySource. nearbyGeoJsonSource is replaced
     * each time drawNearbyPopupWindow adds its layer.
     */
    private GeoJsonSource sightGeoJsonSource, entertainmentGeoJsonSource, shoppingGeoJsonSource, hotelGeoJsonSource,
            restaurantGeoJsonSource, tripGeoJsonSource, whatsGeoJsonSource, poisGeoJsonSource, nearbyGeoJsonSource,
            searchGeoJsonSource, searchSource;

    /**
     * Per-category collections built by GetFeatureCollectionTask. focusPointFeatureCollection and
     * poisFeatureCollection are set by showOtherPositionPopup for the focus drawing.
     */
    private FeatureCollection sightFeatureCollection, entertainmentFeatureCollection, focusPointFeatureCollection,
            shoppingFeatureCollection, hotelFeatureCollection, restaurantFeatureCollection,
            tripFeatureCollection, whatsFeatureCollection, poisFeatureCollection;
    private Gson gson;

    /**
     * Category drawing order. The last entry is the top category, which drawToMap clusters and
     * handleClickIcon treats as the focused one.
     */
    List<String> drawCategorySort;

    /**
     * Builds the map view at a fixed default camera, fixes the category order and registers the
     * method channel at once; the style and all data work start later, inside onMapReady.
     * createParams must hold an Integer under mapCreateLang, because the cast unboxes it directly.
     */
    public SignUpMapBoxView(Context context, BinaryMessenger binaryMessenger, int viewId, Map<String, Object> createParams) {
        // The application context is kept for later inflation, resources and Glide. The MapView
        // below is still built with the context that was passed in.
        mContext = context.getApplicationContext();
        this.binaryMessenger = binaryMessenger;
        LatLng defaultTarget = new LatLng(22.18800, 113.55200);
        MapboxMapOptions options = MapboxMapOptions.createFromAttributes(mContext, null)
                .camera(new CameraPosition.Builder()
                        .target(defaultTarget)
                        .zoom(16)
                        .build());

        mMapView = new MapView(context, options);
        gson = new Gson();

        drawCategorySort = new ArrayList<>();
        drawCategorySort.add("entertainment");
        drawCategorySort.add("shopping");
        drawCategorySort.add("hotel");
        drawCategorySort.add("restaurant");
        drawCategorySort.add("whats");
        drawCategorySort.add("trip");
        drawCategorySort.add("sightseeing");
        langIndex = (int) createParams.get("mapCreateLang");
        initCategory = (String) createParams.get("initCategory");
        // the initial category is drawn last, on top of the others
        if (!StringUtils.isEmpty(initCategory)) {
            // Removing and then adding moves the entry to the end. With initCategory hotel the
            // order becomes entertainment, shopping, restaurant, whats, trip, sightseeing, hotel.
            // A name not in the list is simply appended.
            drawCategorySort.remove(initCategory);
            drawCategorySort.add(initCategory);
        }
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                mMapBoxMap = mapboxMap;
                // Confines the camera centre to RESTRICTED_BOUNDS_AREA from here on.
                mMapBoxMap.setLatLngBoundsForCameraTarget(RESTRICTED_BOUNDS_AREA);
                // Everything that needs the style runs in this callback. Method calls that reach
                // mStyle or mapBoxOperator before it fires find them null.
                mMapBoxMap.setStyle(new Style.Builder().fromUri("mapbox://styles/mapboxmgto/ckguob5wy1ndl19nowif77bqj"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // Zoom, double-tap, tilt and rotate gestures are switched off and the
                        // compass is hidden. Panning stays on, and zooming is left to the map_zoom
                        // and map_shrink calls.
                        UiSettings uiSettings = mMapBoxMap.getUiSettings();
                        uiSettings.setDoubleTapGesturesEnabled(false);
                        uiSettings.setZoomGesturesEnabled(false);
                        uiSettings.setCompassEnabled(false);
                        uiSettings.setTiltGesturesEnabled(false);
                        uiSettings.setRotateGesturesEnabled(false);
                        // Zero-duration, no-delay transitions make property changes take effect at
                        // once instead of animating.
                        style.setTransition(new TransitionOptions(0, 0, false));
                        mStyle = style;
                        mMapBoxMap.addOnMapClickListener(SignUpMapBoxView.this);
                        // mapBoxOperator must exist before ParseDataTask starts, because the
                        // chained GetFeatureCollectionTask calls moveToMyLocation on it when it
                        // finishes.
                        mapBoxOperator = new MapBoxOperator(mContext, mMapBoxMap);
                        mapBoxOperator.addImage();
                        mapBoxOperator.init(mMapView, langIndex, false);
                        // Starts the chain of parsing, feature building and nearby filtering,
                        // using the raw creation parameters.
                        new ParseDataTask().execute(createParams);
                        mapBoxOperator.showMyLocation();
                    }
                });

            }
        });

        // Registered before the map is ready, so Dart can call in at once. Handlers that use
        // mapBoxOperator or mStyle still depend on the style having loaded.
        methodChannel = new MethodChannel(binaryMessenger, "com.zenmeno.macaotravel/mapbox_sign_channel");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        // queryRenderedFeatures works in screen pixels, so the tapped coordinate is projected
        // first.
        PointF screenPoint = mMapBoxMap.getProjection().toScreenLocation(point);
        List<Feature> features = mMapBoxMap.queryRenderedFeatures(screenPoint, "travel_nearby");
        LogUtil.e("features.isEmpty():" + features.isEmpty());
        if (!features.isEmpty()) {
            LogUtil.e(gson.toJson(features.get(0)));
            Feature selectedFeature = features.get(0);
            PointF selectedMarkerScreenPoint = mMapBoxMap.getProjection().toScreenLocation(convertToLatLng(selectedFeature));
            handleClickCallout(selectedFeature, screenPoint, selectedMarkerScreenPoint);
            return true;
        } else {
            return handleClickIcon(mMapBoxMap.getProjection().toScreenLocation(point));
        }
    }

    /**
     * The index property is the 0-based position that GetNearbyFeatureTask wrote as a string, so
     * it equals the swiper page. For example, the third nearby bubble carries "2" and sends page
     * 2. Integer.parseInt throws if the property is missing.
     */
    private void handleClickCallout(Feature feature, PointF screenPoint, PointF selectedMarkerScreenPoint) {
        int pageIndex = Integer.parseInt(feature.getStringProperty("index"));
        LogUtil.e("handleClickCallout：" + pageIndex);
        clickFeature = feature;
        methodChannel.invokeMethod("map_swiper_scroll", pageIndex);

    }

    /**
     * Casts the geometry to Point, so it only accepts point features. GeoJSON stores longitude
     * first, so the values are reordered into LatLng's latitude-first constructor.
     */
    private LatLng convertToLatLng(Feature feature) {
        Point symbolPoint = (Point) feature.geometry();
        return new LatLng(symbolPoint.latitude(), symbolPoint.longitude());
    }

    /**
     * Tests each drawn layer from newest to oldest and acts on the first one hit. In search mode a
     * hit only scrolls the swiper. Outside search mode a cluster zooms in, a top-category point
     * becomes the focus, and a point of another category moves the camera and asks Dart to switch
     * category. With no hit it restores the earlier focus. Returns true only when some layer was
     * hit.
     */
    private boolean handleClickIcon(PointF screenPoint) {
        if (isShowHalfList) {
            isShowHalfList = false;
            methodChannel.invokeMethod("close_half_list", null);
        }

        // Last entry of drawCategorySort: the category whose points count as focus candidates.
        String categoryTop = drawCategorySort.get(drawCategorySort.size() - 1);
        for (int i = allLayerId.size() - 1; i >= 0; i--) {
            String layerId = allLayerId.get(i);
            List<Feature> features = mMapBoxMap.queryRenderedFeatures(screenPoint, layerId);
            if (!features.isEmpty()) {
                clickFeature = features.get(0);
                LogUtil.e(clickFeature.toJson());
                // The category features' index is treated as one above the page, hence the -1
                // below: index 3 scrolls to page 2.
                Number index = clickFeature.getNumberProperty("index");
                if (this.isSearchModel) {
                    // Pois points are not swiper pages, so a hit on one sends nothing but still
                    // returns true.
                    if (!"pois".equals(clickFeature.getStringProperty("category"))) {
                        methodChannel.invokeMethod("map_swiper_scroll", index.intValue() - 1);
                    }
                } else {
                    // Cluster features come from a clustered source and carry cluster=true. Plain
                    // points lack the property, so null counts as false.
                    boolean isCluster = clickFeature.getBooleanProperty("cluster") == null ? false : clickFeature.getBooleanProperty("cluster");
                    if (isCluster) {
                        // Geometry JSON such as {"type":"Point","coordinates":[113.55,22.19]} is
                        // read into GeometryEntity. coordinates[1] is passed as latitude and
                        // coordinates[0] as longitude.
                        String jsonStr = features.get(0).geometry().toJson();
                        GeometryEntity geometryEntity = new Gson().fromJson(jsonStr, GeometryEntity.class);
                        mapBoxOperator.zoomCluster(new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0)));
                    } else {
                        String category = clickFeature.getStringProperty("category");
                        if (!"pois".equals(category)) {
                            // A point of the top category becomes the new focus, and both the
                            // swiper and the camera move to it.
                            if (category.equals(categoryTop)) {
                                focusFeature = clickFeature;
                                methodChannel.invokeMethod("map_swiper_scroll", index.intValue() - 1);
                                handleScroll(index.intValue() - 1);
                            } else {
                                // A point of another category: the camera moves to it and its
                                // focus and pois collections are prepared, then Dart is told which
                                // category and page to switch to.
                                showOtherPositionPopup();

                                Map<String, Object> arguments = new HashMap<>();
                                arguments.put("category", category);
                                arguments.put("index", index.intValue() - 1);
                                methodChannel.invokeMethod("map_switch_focus", arguments);
                            }
                        }
                    }
                }
                return true;
            }
        }
        // Reached only when no layer was hit. If the last hit lay in a category other than the
        // focus, the focus is restored. For any category but pois, the swiper and camera return to
        // the focus page and clickFeature points at it again; for pois, the camera just returns to
        // the focus. The inner condition reduces to "category is not pois", since the outer check
        // already requires it to differ from the focus category.
        if (focusFeature != null && clickFeature != null && !focusFeature.getStringProperty("category").equals(clickFeature.getStringProperty("category"))) {
            String category = clickFeature.getStringProperty("category");
            if (category != null) {
                if (!category.equals("pois") && (category.equals("pois") || !category.equals(focusFeature.getStringProperty("category")))) {
                    Number index = focusFeature.getNumberProperty("index");
                    handleScroll(index.intValue() - 1);
                    methodChannel.invokeMethod("map_swiper_scroll", index.intValue() - 1);
                    clickFeature = focusFeature;
                } else {
                    moveToFeature(focusFeature);
                }
            }

        }
        // false leaves the click unconsumed for other map click listeners.
        return false;
    }

    /**
     * Reads the geometry through GeometryEntity, as the other camera moves do, and passes
     * coordinates[1] as latitude and coordinates[0] as longitude to MapBoxOperator.
     */
    private void moveToFeature(Feature feature) {
        String jsonStr = feature.geometry().toJson();
        GeometryEntity geometryEntity = new Gson().fromJson(jsonStr, GeometryEntity.class);
        mapBoxOperator.moveToPosition(new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0)));
    }

    /**
     * Prepares the focus view for a feature outside the top category. It collects the features of
     * that category whose index matches the tapped one, turns the tapped feature's pois property
     * into point features, and moves the camera there. The two collections are only stored here;
     * drawSinglePopupWindowLayer reads the focus one. The category must be one of the seven that
     * have a collection, since the loop dereferences it.
     */
    public void showOtherPositionPopup() {
        String category = clickFeature.getStringProperty("category");
        FeatureCollection categotyFeatureCollection = getCategotyFeatureCollection(category);
        Number index = clickFeature.getNumberProperty("index");
        List<Feature> focusFeatureCollections = new ArrayList<>();
        for (Feature feature : categotyFeatureCollection.features()) {
            // Every feature with that index is kept, not just the first.
            int indexInt = Integer.parseInt(feature.getStringProperty("index"));
            if (index.intValue() == indexInt) {
                focusFeatureCollections.add(feature);
            }
        }
        List<Feature> features = FeatureFormatUtil.getPoisPointFeature(clickFeature.getStringProperty("pois"));

        //move camera
        String jsonStr = clickFeature.geometry().toJson();
        GeometryEntity geometryEntity = new Gson().fromJson(jsonStr, GeometryEntity.class);
        mapBoxOperator.moveToPosition(new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0)));
        poisFeatureCollection = FeatureCollection.fromFeatures(features);
        focusPointFeatureCollection = FeatureCollection.fromFeatures(focusFeatureCollections);
    }

    /**
     * First step of the loading chain. It decodes the JSON strings from the creation parameters
     * off the main thread, then, on the main thread, stores the lists and starts
     * GetFeatureCollectionTask.
     */
    public class ParseDataTask extends AsyncTask<Map<String, Object>, Integer, ParseDataEntity> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ParseDataEntity doInBackground(Map<String, Object>... maps) {
            Map<String, Object> arg = maps[0];
            // Each of the seven keys must hold a JSON array string. A missing key makes Gson
            // return null, and the feature builders later iterate that list.
            String sightseeingJson = (String) arg.get("sightseeing");
            String entertainmentJson = (String) arg.get("entertainment");
            String shoppingJson = (String) arg.get("shopping");
            String hotelJson = (String) arg.get("hotel");
            String restaurantJson = (String) arg.get("restaurant");
            String whatsJson = (String) arg.get("whats");
            String tripJson = (String) arg.get("trip");

            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds the item classes rather than plain maps.
            List<SightSeeingEntity.SightSeeingItemEntity> sightSeeingItemList = new Gson().fromJson(sightseeingJson, new TypeToken<List<SightSeeingEntity.SightSeeingItemEntity>>() {
            }.getType());
            List<SightSeeingEntity.SightSeeingItemEntity> entertainmentItemList = new Gson().fromJson(entertainmentJson, new TypeToken<List<SightSeeingEntity.SightSeeingItemEntity>>() {
            }.getType());
            List<SightSeeingEntity.SightSeeingItemEntity> shoppingItemList = new Gson().fromJson(shoppingJson, new TypeToken<List<SightSeeingEntity.SightSeeingItemEntity>>() {
            }.getType());
            List<HotelEntity.Hotel> hotelItemList = new Gson().fromJson(hotelJson, new TypeToken<List<HotelEntity.Hotel>>() {
            }.getType());
            List<ResraurantEntity.Result> restaurantItemList = new Gson().fromJson(restaurantJson, new TypeToken<List<ResraurantEntity.Result>>() {
            }.getType());
            List<WhatsEntity.Result> whatsItemList = new Gson().fromJson(whatsJson, new TypeToken<List<WhatsEntity.Result>>() {
            }.getType());
            List<TripEntity.Group> groupList = new Gson().fromJson(tripJson, new TypeToken<List<TripEntity.Group>>() {
            }.getType());

            ParseDataEntity parseDataEntity = new ParseDataEntity();
            parseDataEntity.setSightSeeingItemList(sightSeeingItemList);
            parseDataEntity.setEntertainmentItemList(entertainmentItemList);
            parseDataEntity.setHotelItemList(hotelItemList);
            parseDataEntity.setShoppingItemList(shoppingItemList);
            parseDataEntity.setRestaurantItemList(restaurantItemList);
            parseDataEntity.setTripsItemList(groupList);
            parseDataEntity.setWhatsItemList(whatsItemList);


            return parseDataEntity;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ParseDataEntity parseDataEntity) {
            // onPostExecute runs on the main thread, so these fields are written on the same
            // thread where the click and method handlers read them.
            sightSeeingItemList = parseDataEntity.getSightSeeingItemList();
            entertainmentItemList = parseDataEntity.getEntertainmentItemList();
            hotelItemList = parseDataEntity.getHotelItemList();
            shoppingItemList = parseDataEntity.getShoppingItemList();
            resraurantItemList = parseDataEntity.getRestaurantItemList();
            tripItemList = parseDataEntity.getTripsItemList();
            whatsItemList = parseDataEntity.getWhatsItemList();
            // Second step of the chain; it receives the same parsed entity.
            new GetFeatureCollectionTask().execute(parseDataEntity);
        }

        @Override
        protected void onCancelled(ParseDataEntity parseDataEntity) {
            super.onCancelled(parseDataEntity);
        }
    }

    /**
     * Second step: turns each typed list into a GeoJSON feature collection off the main thread,
     * then stores the collections. If the location is available it starts the nearby search;
     * otherwise it sends Dart an empty sign list.
     */
    public class GetFeatureCollectionTask extends AsyncTask<ParseDataEntity, Integer, List<FeatureCollection>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<FeatureCollection> doInBackground(ParseDataEntity... parseDataEntities) {
            ParseDataEntity parseDataEntity = parseDataEntities[0];
            List<FeatureCollection> featureCollections = new ArrayList<>();
            FeatureCollection entertainmentFeatureCollection = getSightFeatureCollection(parseDataEntity.getEntertainmentItemList());
            FeatureCollection shoppingFeatureCollection = getSightFeatureCollection(parseDataEntity.getShoppingItemList());
            FeatureCollection hotelFeatureCollection = getHotelCollection(parseDataEntity.getHotelItemList());
            FeatureCollection restaurantFeatureCollection = getRestaurantFeatureCollection(parseDataEntity.getRestaurantItemList());
            FeatureCollection whatsFeatureCollection = getWhatsFeatureCollection(parseDataEntity.getWhatsItemList());
            FeatureCollection sightFeatureCollection = getSightFeatureCollection(parseDataEntity.getSightSeeingItemList());
            FeatureCollection tripFeatureCollection = getTripLineFeature(parseDataEntity.getTripsItemList());
            // This add order is the contract with onPostExecute, which reads the list back by
            // position 0 to 6. Reordering one side without the other puts collections into the
            // wrong fields.
            featureCollections.add(entertainmentFeatureCollection);
            featureCollections.add(shoppingFeatureCollection);
            featureCollections.add(hotelFeatureCollection);
            featureCollections.add(restaurantFeatureCollection);
            featureCollections.add(whatsFeatureCollection);
            featureCollections.add(sightFeatureCollection);
            featureCollections.add(tripFeatureCollection);
            return featureCollections;
        }

        @Override
        protected void onCancelled(List<FeatureCollection> featureCollections) {
            super.onCancelled(featureCollections);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(List<FeatureCollection> featureCollections) {
            entertainmentFeatureCollection = featureCollections.get(0);
            shoppingFeatureCollection = featureCollections.get(1);
            hotelFeatureCollection = featureCollections.get(2);
            restaurantFeatureCollection = featureCollections.get(3);
            whatsFeatureCollection = featureCollections.get(4);
            sightFeatureCollection = featureCollections.get(5);
            tripFeatureCollection = featureCollections.get(6);

            // moveToMyLocation reports whether the location is available. On false, the sign list
            // callback gets an empty string rather than a JSON array.
            boolean isLocationSucceed = mapBoxOperator.moveToMyLocation(true);
            if (isLocationSucceed) {
                getNearbyFeatures();
            } else {
                methodChannel.invokeMethod("call_back_sign_list", "");
            }
        }
    }

    /**
     * Third step: filters the category collections to the features within sign-in range of the
     * given coordinates, numbers them, reports them to Dart, and then draws them as bubbles.
     */
    public class GetNearbyFeatureTask extends AsyncTask<NearbyDataEntity, Integer, List<Feature>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Feature> doInBackground(NearbyDataEntity... nearbyDataEntities) {
            NearbyDataEntity nearbyDataEntity = nearbyDataEntities[0];
            List<FeatureCollection> nearbyDataEntityFeatureCollections = nearbyDataEntity.getFeatureCollections();
            List<Feature> nearbyFeatureCollection = new ArrayList<>();
            // Features are appended collection by collection, so the final order follows the list
            // built in getNearbyFeatures: sightseeing first, shopping last.
            for (FeatureCollection collection : nearbyDataEntityFeatureCollections) {
                List<Feature> nearbys = getNearbyFeatures(collection, nearbyDataEntity.getLongitude(), nearbyDataEntity.getLatitude());
                nearbyFeatureCollection.addAll(nearbys);
            }
            return nearbyFeatureCollection;
        }

        @Override
        protected void onCancelled(List<Feature> features) {
            super.onCancelled(features);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(List<Feature> features) {
            List<String> nearbyJsons = new ArrayList<>();
            // Writes each feature's 0-based position as a string index, which handleClickCallout
            // parses back as the page. These Feature objects are the same ones held in the
            // category collections, so their index property is replaced there too.
            for (int i = 0; i < features.size(); i++) {
                Feature feature = features.get(i);
                feature.addStringProperty("index", "" + i);
                // The list sent to Dart has one entry per feature in the same order, so page i in
                // Dart and feature i of nearbyFeatureCollection refer to the same place.
                String json = getNearbyJsonStrs(feature);
                nearbyJsons.add(json);
            }
            nearbyFeatureCollection = FeatureCollection.fromFeatures(features);
            LogUtil.e(gson.toJson(nearbyJsons));
            methodChannel.invokeMethod("call_back_sign_list", gson.toJson(nearbyJsons));

            // Drawn after the callback, from the nearbyFeatureCollection just stored.
            drawNearbyPopupWindow();
        }
    }

    /**
     * Finds a feature's source record by its category and id and returns it as JSON. pois and
     * unknown categories give null; a null category makes the string switch throw a
     * NullPointerException.
     */
    private String getNearbyJsonStrs(Feature feature) {
        String category = feature.getStringProperty("category");
        String id = feature.getStringProperty("id");
        switch (category) {
            case "sightseeing":
                return getSightJson(id);
            case "entertainment":
                return getEntertainmentJson(id);
            case "shopping":
                return getShoppingJson(id);
            case "restaurant":
                return getResraurantJson(id);
            case "hotel":
                return getHotelJson(id);
            case "whats":
                return getWhatsJson(id);
            case "trip":
                return getTripJson(id);
            case "pois":
            default:
                return null;
        }
    }

    /**
     * Linear search by id that stops at the first match. With no match, or with an empty list, the
     * result is an empty string rather than null. The list itself must be non-null, since it is
     * iterated directly.
     */
    private String getSightJson(String id) {
        String json = "";
        for (SightSeeingEntity.SightSeeingItemEntity entity : sightSeeingItemList) {
            if (entity.getId().equals(id)) {
                json = gson.toJson(entity);
                break;
            }
        }
        return json;
    }

    /**
     * Same search over entertainmentItemList.
     */
    private String getEntertainmentJson(String id) {
        String json = "";
        for (SightSeeingEntity.SightSeeingItemEntity entity : entertainmentItemList) {
            if (entity.getId().equals(id)) {
                json = gson.toJson(entity);
                break;
            }
        }
        return json;
    }

    private String getShoppingJson(String id) {
        String json = "";
        for (SightSeeingEntity.SightSeeingItemEntity entity : shoppingItemList) {
            if (entity.getId().equals(id)) {
                json = gson.toJson(entity);
                break;
            }
        }
        return json;
    }

    /**
     * Same search over hotelItemList.
     */
    private String getHotelJson(String id) {
        String json = "";
        for (HotelEntity.Hotel entity : hotelItemList) {
            if (entity.getId().equals(id)) {
                json = gson.toJson(entity);
                break;
            }
        }
        return json;
    }

    private String getResraurantJson(String id) {
        String json = "";
        for (ResraurantEntity.Result entity : resraurantItemList) {
            if (entity.getId().equals(id)) {
                json = gson.toJson(entity);
                break;
            }
        }
        return json;
    }

    private String getWhatsJson(String id) {
        String json = "";
        for (WhatsEntity.Result entity : whatsItemList) {
            if (entity.getId().equals(id)) {
                json = gson.toJson(entity);
                break;
            }
        }
        return json;
    }

    /**
     * Trips are matched by getGroup() against the feature's id property, unlike the other
     * categories.
     */
    private String getTripJson(String id) {
        String json = "";
        for (TripEntity.Group entity : tripItemList) {
            if (entity.getGroup().equals(id)) {
                json = gson.toJson(entity);
                break;
            }
        }
        return json;
    }

    /**
     * This mutates the shared category features by adding signed=false to each one within the
     * sign-in range. The same Feature objects are later placed in nearbyFeatureCollection.
     */
    private static List<Feature> getNearbyFeatures(FeatureCollection collection, double longitude, double latitude) {
        // Point.fromLngLat takes longitude first, unlike the latitude-first LatLng constructor
        // used elsewhere in this class.
        Point point = Point.fromLngLat(longitude, latitude);
        List<Feature> features = new ArrayList<>();
        for (Feature feature : collection.features()) {
            if (FeatureFormatUtil.isWithinSignInRange(feature, point)) {
                feature.addBooleanProperty("signed", false);
                features.add(feature);
            }
        }
        return features;
    }

    /**
     * Flutter embeds this MapView as the platform view.
     */
    @Override
    public View getView() {
        return mMapView;
    }

    /**
     * Detaches the channel handler first, so no Dart call reaches the map while it is being
     * destroyed.
     */
    @Override
    public void dispose() {
        methodChannel.setMethodCallHandler(null);
        // The map is handed over only once it is ready, so a view closed before that has none yet.
        if (mMapBoxMap != null) {
            mMapBoxMap.removeOnMapClickListener(this);
        }
        // This also releases the map's location component.
        mMapView.onDestroy();
    }

    /**
     * Dispatches Dart calls by method name and answers each one; unknown names get notImplemented.
     * Arguments are cast directly, so Dart must send an int for switch_map_lang and
     * map_swiper_scroll and a JSON string for get_sign_distance.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "switch_map_lang":
                langIndex = (int) call.arguments;
                mapBoxOperator.switchLang(langIndex);
                // The nearby bubbles are removed after a language switch and are not redrawn here;
                // start_sign_in draws them again.
                clearSignInPopup();
                result.success(null);
                break;
            case "map_zoom":
                mapBoxOperator.zoom();
                result.success(null);
                break;
            case "map_shrink":
                mapBoxOperator.shrink();
                result.success(null);
                break;
            case "show_my_location":
                mapBoxOperator.showMyLocation();
                result.success(null);
                break;
            case "move_my_location":
                mapBoxOperator.moveToMyLocation(true);
                result.success(null);
                break;
            case "map_swiper_scroll":
                // The argument is a 0-based swiper page, matching the positions in
                // nearbyFeatureCollection.
                handleScroll((int) call.arguments);
                result.success(null);
                break;
            case "map_sight_detail_tap":
                // Moves the camera to the last tapped feature, so a tap must have set clickFeature
                // before Dart sends this call.
                String jsonStr = clickFeature.geometry().toJson();
                GeometryEntity geometryEntity = new Gson().fromJson(jsonStr, GeometryEntity.class);
                mapBoxOperator.moveToPosition(new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0)));
                result.success(null);
                break;
            case "start_sign_in":
                // Repeats the last step of the loading chain. With a known location, the old
                // bubbles are cleared and the nearby search runs again on the stored category
                // collections.
                boolean isLocationSucceed = mapBoxOperator.moveToMyLocation(true);
                if (isLocationSucceed) {
                    clearSignInPopup();
                    getNearbyFeatures();
                } else {
                    methodChannel.invokeMethod("call_back_sign_list", "");
                }
                result.success(null);
                break;

            case "get_sign_distance":
                // 0: no location, 1: within 100 m, 2: farther away
                LogUtil.e(call.arguments.toString());
                // The coordinate list comes in three shapes: one pair as strings, one pair as
                // numbers (Gson reads untyped JSON numbers as Double), or a list of string pairs.
                // The reply is 1 when any point lies within MapConfig.SIGN_IN_METER, 2 otherwise,
                // and 0 when there is no last known location.
                Pois pois = gson.fromJson((String) call.arguments, Pois.class);
                // Reads the map's location component directly and does not move the camera.
                Location location = mMapBoxMap.getLocationComponent().getLastKnownLocation();

                if (location != null) {
                    boolean isNearBy = false;
                    Point currentPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                    if (pois.getCoordinate().get(0) instanceof String) {
                        Point onePoint = Point.fromLngLat(Double.parseDouble((String) pois.getCoordinate().get(0)), Double.parseDouble((String) pois.getCoordinate().get(1)));
                        double distance = FeatureFormatUtil.getTwoPointDistance(onePoint, currentPoint);
                        result.success(distance <= MapConfig.SIGN_IN_METER ? 1 : 2);
                    } else {
                        if (pois.getCoordinate().get(0) instanceof Double) {
                            Point onePoint = Point.fromLngLat((double) pois.getCoordinate().get(0), (double) pois.getCoordinate().get(1));
                            double distance = FeatureFormatUtil.getTwoPointDistance(onePoint, currentPoint);
                            result.success(distance <= MapConfig.SIGN_IN_METER ? 1 : 2);
                        } else {
                            // For example, [["113.55","22.19"],["113.56","22.20"]] gives two
                            // longitude-first points. If either distance is within the limit the
                            // answer is 1. The loop checks every pair, even after a match.
                            for (List<String> coor : (List<List<String>>) (List) pois.getCoordinate()) {
                                Point onePoint = Point.fromLngLat(Double.parseDouble(coor.get(0)), Double.parseDouble(coor.get(1)));
                                double distance = FeatureFormatUtil.getTwoPointDistance(onePoint, currentPoint);
                                if (distance <= MapConfig.SIGN_IN_METER) {
                                    isNearBy = true;
                                }
                            }
                            result.success(isNearBy ? 1 : 2);
                        }
                    }
                } else {
                    result.success(0);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Centres the camera on the last known location at zoom 16 and starts GetNearbyFeatureTask
     * over six category collections. Trips are left out, so they never appear in the sign list.
     * The add order fixes the order of the list sent to Dart. With no known location nothing
     * happens and Dart gets no callback.
     */
    private void getNearbyFeatures() {
        Location location = mapBoxOperator.getLastKnowLocation();
        if (location != null) {
            LatLng mapTarget = new LatLng(location.getLatitude(), location.getLongitude());

            CameraPosition position = new CameraPosition.Builder()
                    .target(mapTarget)
                    .zoom(16)
                    .build();
            mMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

            List<FeatureCollection> categoryFeatureCollections = new ArrayList<>();
            categoryFeatureCollections.add(sightFeatureCollection);
            categoryFeatureCollections.add(whatsFeatureCollection);
            categoryFeatureCollections.add(restaurantFeatureCollection);
            categoryFeatureCollections.add(hotelFeatureCollection);
            categoryFeatureCollections.add(entertainmentFeatureCollection);
            categoryFeatureCollections.add(shoppingFeatureCollection);
            NearbyDataEntity entity = new NearbyDataEntity();
            entity.setFeatureCollections(categoryFeatureCollections);
            entity.setLongitude(location.getLongitude());
            entity.setLatitude(location.getLatitude());
            new GetNearbyFeatureTask().execute(entity);
        }
    }

    /**
     * Moves the camera to the item on a swiper page. In search mode only trip results move it: the
     * search line whose string index equals page + 1 is found, and the camera goes to the middle
     * stop of its points at zoom 14.4 (seven stops give position 3). Otherwise page i is feature i
     * of the nearby collection, which must exist.
     */
    private void handleScroll(int index) {
        if (isSearchModel) {
            SearchResultEntity resultEntity = searchResults.get(index);
            if (resultEntity.getCategory().equals("trip")) {
                for (Feature feature : searchLineFeatureCollection.features()) {
                    if (Integer.parseInt(feature.getStringProperty("index")) == index + 1) {
                        FeatureCollection lineCollection = FeatureCollection.fromJson(feature.getProperty("points").getAsString());
                        Feature tripCenterFeature = lineCollection.features().get(lineCollection.features().size() / 2);
                        LogUtil.i(gson.toJson(tripCenterFeature));
                        String jsonStr = tripCenterFeature.geometry().toJson();
                        GeometryEntity geometryEntity = new Gson().fromJson(jsonStr, GeometryEntity.class);
                        mapBoxOperator.moveToPosition(new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0)), 14.4);
                    }
                }
            }

        } else {
            String jsonStr = nearbyFeatureCollection.features().get(index).geometry().toJson();
            GeometryEntity geometryEntity = new Gson().fromJson(jsonStr, GeometryEntity.class);
            mapBoxOperator.moveToPosition(new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0)));
        }

    }

    /**
     * Sets the visibility of the drawn layers, then removes the focus and pois layers whatever
     * isShow is. When trip is the top category, only ids containing line_ are touched, and in
     * search mode they are hidden even when isShow is true. Each layer has its own try block, so
     * an id with no layer in the style only logs, and the loop goes on.
     */
    private void showOrHideAll(boolean isShow) {
        String showStr = "visible";
        String hideStr = "none";
        String categoryTop = drawCategorySort.get(drawCategorySort.size() - 1);
        if (categoryTop.equals("trip")) {
            for (String id : allLayerId) {
                try {
                    LogUtil.e(id);
                    if (id.contains("line_")) {
                        mStyle.getLayer(id).setProperties(visibility(isShow ? (!this.isSearchModel ? showStr : hideStr) : hideStr));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            for (String id : allLayerId) {
                try {
                    LogUtil.e(id);
                    mStyle.getLayer(id).setProperties(visibility(isShow ? showStr : hideStr));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        clearPoisAndFocus();
    }

    private void clearPoisAndFocus() {
        // Each layer is removed before its source, because Mapbox does not remove a source that a
        // layer still uses.
        mStyle.removeLayer("focus");
        mStyle.removeSource("focus");
        mStyle.removeLayer("pois_data_type");
        mStyle.removeSource("pois_data_type");
    }

    /**
     * Removes every tracked layer and every style source whose id contains key as a substring. For
     * example, key line_ matches both travel_normalline_layer_ ids and travel_searchline_source_
     * ids. Layers go first so the sources are free to remove.
     */
    private void clearLayerAndSource(String key) {
        for (String layerId : allLayerId) {
            if (layerId.contains(key)) {
                mStyle.removeLayer(layerId);
            }
        }

        for (Source source : mStyle.getSources()) {
            if (source.getId().contains(key)) {
                mStyle.removeSource(source);
            }
        }
    }

    /**
     * Maps a category name to its GeoJSON source field. pois and any other name give null.
     */
    private GeoJsonSource getCategotySource(String category) {
        switch (category) {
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
            default:
                return null;
        }

    }

    /**
     * Same mapping, but to the feature collections. showOtherPositionPopup and drawToMap use the
     * result directly, so the category must be one of the seven.
     */
    private FeatureCollection getCategotyFeatureCollection(String category) {
        switch (category) {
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
            default:
                return null;
        }
    }

    /**
     * Builds one collection from a list of items. Each item's list position is passed to
     * FeatureFormatUtil, and every feature it returns is kept; an empty list gives an empty
     * collection. Shared by sightseeing, entertainment and shopping, which use the same item type.
     */
    private static FeatureCollection getSightFeatureCollection(List<SightSeeingEntity.SightSeeingItemEntity> itemEntityList) {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < itemEntityList.size(); i++) {
            List<Feature> sightFeature = FeatureFormatUtil.getSightFeatures(itemEntityList.get(i), i, false);
            features.addAll(sightFeature);
        }
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(features);
        return featureCollection;
    }

    /**
     * Same pattern for hotels, passing each hotel's position.
     */
    private static FeatureCollection getHotelCollection(List<HotelEntity.Hotel> itemEntityList) {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < itemEntityList.size(); i++) {
            HotelEntity.Hotel hotel = itemEntityList.get(i);
            List<Feature> hotelFeatures = FeatureFormatUtil.getHotelFeatures(hotel, i, false);
            features.addAll(hotelFeatures);
        }

        FeatureCollection featureCollection = FeatureCollection.fromFeatures(features);
        return featureCollection;
    }

    /**
     * Same pattern for restaurants.
     */
    private static FeatureCollection getRestaurantFeatureCollection(List<ResraurantEntity.Result> itemEntityList) {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < itemEntityList.size(); i++) {
            ResraurantEntity.Result resraurant = itemEntityList.get(i);
            List<Feature> resraurantFeatures = FeatureFormatUtil.getRestaurantFeatures(resraurant, i, false);
            features.addAll(resraurantFeatures);
        }

        FeatureCollection featureCollection = FeatureCollection.fromFeatures(features);
        return featureCollection;
    }

    /**
     * Same pattern for whats items.
     */
    private static FeatureCollection getWhatsFeatureCollection(List<WhatsEntity.Result> itemEntityList) {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < itemEntityList.size(); i++) {
            WhatsEntity.Result whats = itemEntityList.get(i);
            List<Feature> whatsFeatures = FeatureFormatUtil.getWhatsFeatures(whats, i, false);
            features.addAll(whatsFeatures);
        }

        FeatureCollection featureCollection = FeatureCollection.fromFeatures(features);
        return featureCollection;
    }

    /**
     * Trips give exactly one line feature per group, so the collection has as many features as
     * there are groups.
     */
    private static FeatureCollection getTripLineFeature(List<TripEntity.Group> itemEntityList) {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < itemEntityList.size(); i++) {
            TripEntity.Group group = itemEntityList.get(i);
            Feature tripFeature = FeatureFormatUtil.getTripLineFeature(group, i, false);
            features.add(tripFeature);
        }

        FeatureCollection featureCollection = FeatureCollection.fromFeatures(features);
        return featureCollection;
    }


    /**
     * Every category except the top one is drawn as small default icons. The top category gets the
     * clustered layers, with selected icons, cluster icons and its text colour.
     */
    private void drawToMap(String category) {
        String categoryTop = drawCategorySort.get(drawCategorySort.size() - 1);

        if (!category.equals(categoryTop)) {
            drawSmallPoints(category, getCategotySource(category), getCategotyFeatureCollection(category), getDefIcon(category));
        } else {

            drawClusterLayer(category, getCategotySource(category), getCategotyFeatureCollection(category), getNormalIcon(category), getClusterIcon(category), getTextColor(category));
        }
    }

    /**
     * travel_search draws the search result lines. Any other value is taken as a category whose
     * collection is drawn under the travel_normal id prefix.
     */
    private void drawLineToMap(String category) {
        if (category.equals("travel_search")) {
            drawLine("travel_search", searchLineFeatureCollection);
        } else {
            drawLine("travel_normal", getCategotyFeatureCollection(category));
        }


    }

    /**
     * Icon names for single points of the top category. Each must name an image already added to
     * the style, or the symbol draws no icon.
     */
    private String getNormalIcon(String category) {
        switch (category) {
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
            default:
                return null;
        }
    }

    /**
     * Icon names for the cluster bubbles of the top category.
     */
    private String getClusterIcon(String category) {
        switch (category) {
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
            default:
                return null;
        }
    }

    /**
     * Icon names for the small points of the other categories.
     */
    private String getDefIcon(String category) {
        switch (category) {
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
            default:
                return null;
        }
    }


    /**
     * Hex colours for the index and count text in drawClusterLayer, which parses them with
     * Color.parseColor.
     */
    private String getTextColor(String category) {
        switch (category) {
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
            default:
                return null;
        }
    }

    /**
     * Adds a source and a symbol layer, both named small_point_tag_ plus the category, and places
     * the layer above whatever layer is last in the style. The source gets a minimum zoom option
     * of 16, and icons are drawn at half size.
     */
    private void drawSmallPoints(String category, GeoJsonSource source, FeatureCollection collection, String icon) {
        String smallPointTag = "small_point_tag_" + category;
        GeoJsonSource smallPointSource = new GeoJsonSource(smallPointTag, collection, new GeoJsonOptions().withMinZoom(16));
        mStyle.addSource(smallPointSource);

        SymbolLayer smallPoints = new SymbolLayer(smallPointTag, smallPointTag)
                .withProperties(
                        visibility(VISIBLE),
                        iconImage(icon),

                        /* all icons are visible, even if they overlap */
                        iconAllowOverlap(true),

                        iconSize(0.5f)
                );

        // getLayers() lists layers from bottom to top, so its last entry is the current top layer
        // and the new layer lands above it.
        mStyle.addLayerAbove(smallPoints, mStyle.getLayers().get(mStyle.getLayers().size() - 1).getId());
        addLayerId(smallPoints.getId());
    }

    private void drawClusterLayer(String category, GeoJsonSource source, FeatureCollection collection, String normalIcon, String clusterIcon, String textColor) {
        // Points merge into clusters with a radius of 50 up to zoom 15; above that zoom every
        // point is drawn on its own.
        GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
                .withCluster(true)
                .withClusterMaxZoom(15)
                .withClusterRadius(50);

        // The source id is the bare category name, which is also the id of the count layer added
        // at the end. Layers and sources have separate id spaces in a style.
        GeoJsonSource geoJsonSource = new GeoJsonSource(category, collection, geoJsonOptions);
        mStyle.addSource(geoJsonSource);

        // Unclustered points show their index property as text over the selected icon.
        SymbolLayer unclustered = new SymbolLayer(category + "-unClustered-points", category)
                .withProperties(
                        textColor(Color.parseColor(textColor)),
                        visibility(VISIBLE),
                        textField(Expression.toString(get("index"))),
                        textSize(12f),
                        iconImage(normalIcon),
                        iconAllowOverlap(true),
                        iconSize(0.8f)
                );

        // Thresholds in descending order. Layer 0 shows clusters of 10 or more points; layer 1
        // shows clusters of at least 0 and fewer than 10. A cluster of 12 goes to layer 0, one of
        // 4 to layer 1. Any added threshold must keep the array descending.
        int pointCount[] = {10, 0};
        mStyle.addLayerAbove(unclustered, mStyle.getLayers().get(mStyle.getLayers().size() - 1).getId());
        addLayerId(unclustered.getId());

        for (int i = 0; i < pointCount.length; i++) {
            // Layer ids are category-cluster-0 and category-cluster-1, for example
            // hotel-cluster-0.
            SymbolLayer clusterLayer = new SymbolLayer(category + "-cluster-" + i, category);

            clusterLayer.setProperties(
                    visibility(VISIBLE),
                    iconImage(clusterIcon),
                    iconSize(2f),
                    iconAllowOverlap(true),
                    textColor(Color.parseColor(textColor))
            );

            Expression pointCountExpression = toNumber(get("point_count"));
            // Each cluster layer only shows clusters whose point count lies in its range
            clusterLayer.setFilter(
                    i == 0
                            ? all(has("point_count"),
                            gte(pointCountExpression, literal(pointCount[i]))) :
                            all(has("point_count"),
                                    gte(pointCountExpression, literal(pointCount[i])),
                                    lt(pointCountExpression, literal(pointCount[i - 1])))
            );
            // addLayer puts each cluster layer on top, above the unclustered layer. The count
            // layer is added after them, so the numbers are drawn over the bubbles.
            mStyle.addLayer(clusterLayer);
            addLayerId(clusterLayer.getId());
        }

        // Layer showing the number of points in each cluster
        SymbolLayer count = new SymbolLayer(category, category)
                .withProperties(
                        visibility(VISIBLE),
                        textField(Expression.toString(get("point_count"))),
                        textSize(16f),
                        iconSize(2f),
                        textColor(Color.WHITE),
                        textIgnorePlacement(true),
                        iconAllowOverlap(true)
                );
        mStyle.addLayer(count);
        addLayerId(category);
    }

    /**
     * Keeps each id once and moves a repeated id to the end. Adding a, b and then a again leaves
     * [b, a], so the last layer drawn is tested first in handleClickIcon.
     */
    private void addLayerId(String layerId) {
        allLayerId.remove(layerId);
        allLayerId.add(layerId);
    }

    /**
     * Draws a photo bubble for each feature in focusPointFeatureCollection. initPointCutBitmap
     * renders the bitmaps on a new thread, and they are added on the main thread. Each symbol
     * picks its image by its id property, which is the key the bitmaps are stored under.
     */
    private void drawSinglePopupWindowLayer() {
        mStyle.removeLayer("focus");
        mStyle.removeSource("focus");
        // subscribeOn moves the blocking inflation and downloads off the main thread; observeOn
        // brings onNext back to the main thread, where the style can be changed.
        initPointCutBitmap().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Observer<HashMap<String, Bitmap>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(HashMap<String, Bitmap> bitmapHashMap) {
                mStyle.addImages(bitmapHashMap);
                GeoJsonSource geoJsonSource = new GeoJsonSource("focus", focusPointFeatureCollection, new GeoJsonOptions().withMinZoom(16));
                SymbolLayer layer = new SymbolLayer("focus", "focus").withProperties(
                        PropertyFactory.visibility("visible"),
                        PropertyFactory.iconImage(Expression.toString(Expression.get("id"))),
                        iconAllowOverlap(true),
                        iconOffset(new Float[]{-2f, -2f})
                );

                // Adding a source or layer whose id is already in use fails, so any focus left
                // from an earlier draw is cleared once more just before adding.
                mStyle.removeLayer("focus");
                mStyle.removeSource("focus");
                mStyle.addSource(geoJsonSource);
                // addLayerBelow the current top layer puts the bubbles just under the last layer
                // in the style.
                mStyle.addLayerBelow(layer, mStyle.getLayers().get(mStyle.getLayers().size() - 1).getId());
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("onError");
                LogUtil.e(e.getMessage());
            }

            @Override
            public void onComplete() {
                LogUtil.e("onComplete");
            }
        });
    }

    /**
     * Renders a numbered circle for each stop of one trip line. The stop's index string is written
     * in the line colour on a tinted ring, and the view becomes a bitmap stored under that index
     * string. The map is emitted once and then completes; drawLine adds these images so the number
     * layer can pick them by index.
     */
    public Observable<HashMap<String, Bitmap>> initLineSightCircle(String textColor, FeatureCollection collection) {
        return Observable.create(new ObservableOnSubscribe<HashMap<String, Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Bitmap>> emitter) throws Exception {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                HashMap<String, Bitmap> lineMaps = new HashMap<>();
                for (Feature feature : collection.features()) {
                    BubbleLayout content = (BubbleLayout) inflater.inflate(R.layout.popup_line_sight_circle, null);
                    ImageView bgImage = content.findViewById(R.id.bgImage);
                    TextView tvIndex = content.findViewById(R.id.tvIndex);
                    String indexStr = feature.getStringProperty("index");
                    tvIndex.setText(indexStr);
                    tvIndex.setTextColor(Color.parseColor(textColor));
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.round_line_sight_stoken);
                    drawable.setTint(Color.parseColor(textColor));
                    bgImage.setImageDrawable(drawable);
                    Bitmap bitmap = BitmapUtil.generate(content);
                    lineMaps.put(indexStr, bitmap);
                    LogUtil.e("popup_line_sight_circle" + indexStr);
                }
                emitter.onNext(lineMaps);
                emitter.onComplete();
            }
        });
    }

    /**
     * For each focus feature, inflates the bubble layout with a background chosen by category and
     * a round photo, renders it to a bitmap, and stores it under the feature id. The photo is read
     * from a file in the app's external source folder when present; otherwise Glide downloads it
     * synchronously at 200 by 200, center-cropped, which is why this must run off the main thread.
     * An exception skips only that feature, which then has no image.
     */
    public Observable<HashMap<String, Bitmap>> initPointCutBitmap() {
        return Observable.create(new ObservableOnSubscribe<HashMap<String, Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Bitmap>> emitter) throws Exception {
                LayoutInflater inflater = LayoutInflater.from(mContext);

                HashMap<String, Bitmap> bitmapsHashMaps = new HashMap<>();
                for (Feature feature : focusPointFeatureCollection.features()) {
                    RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.popup_layer, null);
                    ImageView bgImage = content.findViewById(R.id.bgImage);
                    CircleImageView image = content.findViewById(R.id.image);
                    String id = feature.getStringProperty("id");
                    String category = feature.getStringProperty("category");
                    bgImage.setImageDrawable(mContext.getResources().getDrawable(mapBoxOperator.getBubbleBg(category)));
                    try {
                        String url = feature.getStringProperty("image");
                        String filePath = mContext.getExternalFilesDir(null).getAbsolutePath() + "/source/";
                        String compareStr = "";
                        String json = feature.getStringProperty("json");
                        // Features whose json property contains blogger keep the URL path, minus a
                        // fixed host prefix, under source/restaurants/. Others use the last path
                        // segment with ?imwidth=50 removed, so .../a/pic.jpg?imwidth=50 maps to
                        // source/pic.jpg.
                        if (json.contains("blogger")) {
                            compareStr = url.replaceAll("https://maps.gastronomy.gov.mo", "");
                            filePath += "restaurants/" + compareStr;
                        } else {
                            compareStr = url.substring(url.lastIndexOf("/") + 1)
                                    .replace("?imwidth=50", "");
                            filePath += compareStr;
                        }

                        File file = new File(filePath);
                        if (file.exists()) {
                            Bitmap bitmap = BitmapUtil.openImage(file.getAbsolutePath());
                            image.setImageBitmap(bitmap);
                        } else {
                            LogUtil.e(url.replace("/MEDIA/", "/MEDIA_200/"));
                            // Glide's get() blocks until the bitmap is decoded and throws on
                            // failure; the catch below turns that into a skipped feature.
                            Bitmap bitmap = Glide.with(mContext.getApplicationContext())
                                    .asBitmap()
                                    .load(getUrl(url))
                                    .centerCrop()
                                    .into(200, 200)
                                    .get();
                            image.setImageBitmap(bitmap);
                        }

                        Bitmap bitmap = BitmapUtil.generate(content);
                        bitmapsHashMaps.put(id, bitmap);
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }
                }

                emitter.onNext(bitmapsHashMaps);
                emitter.onComplete();
            }
        });
    }

    /**
     * For each line feature, adds a source and a line layer of width 4 in the feature's lineColor,
     * then a source for its stops. Once the stop bitmaps are ready, it adds a number layer on top.
     * All ids start with the category prefix, and ids already in the style cannot be added again.
     * Outside search mode the camera moves to each line's middle stop at zoom 14.4 as its numbers
     * finish, so with several lines the last one to finish decides the view.
     */
    public void drawLine(String category, FeatureCollection focusFeatureCollection) {
        for (Feature feature : focusFeatureCollection.features()) {
            // JsonElement.toString keeps the JSON form, so a string id keeps its quotes in the ids
            // built from it. The source and layer use the same text, so they still match.
            String lineId = feature.getProperty("id").toString();
            String lineColor = feature.getProperty("lineColor").getAsString();

            GeoJsonSource lineSource = new GeoJsonSource(category + "line_source_" + lineId, feature);
            mStyle.addSource(lineSource);

            LineLayer lineLayer = new LineLayer(category + "line_layer_" + lineId, category + "line_source_" + lineId);
            lineLayer.withProperties(PropertyFactory.visibility("visible"),
                    PropertyFactory.lineColor(ColorUtils.colorToRgbaString(Color.parseColor(lineColor))),
                    PropertyFactory.lineWidth(4f)
            );

            mStyle.addLayer(lineLayer);
            addLayerId(lineLayer.getId());

            // The points property holds a whole FeatureCollection as a JSON string; parsing it
            // gives the numbered stops.
            FeatureCollection lineFeaturePointCollection = FeatureCollection.fromJson(feature.getProperty("points").getAsString());
            GeoJsonSource lineNumberSource = new GeoJsonSource(category + "line_number_source_" + lineId, lineFeaturePointCollection);
            mStyle.addSource(lineNumberSource);

            initLineSightCircle(lineColor, lineFeaturePointCollection).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Observer<HashMap<String, Bitmap>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(HashMap<String, Bitmap> bitmapHashMap) {
                    mStyle.addImages(bitmapHashMap);
                    SymbolLayer linePointLayer = new SymbolLayer(category + "line_number_layer_" + lineId, category + "line_number_source_" + lineId);
                    addLayerId("line_number_layer");
                    linePointLayer.withProperties(
                            visibility(VISIBLE),
                            textSize(12f),
                            PropertyFactory.iconImage(Expression.toString(Expression.get("index"))),
                            iconAllowOverlap(true)
                    );

                    mStyle.addLayer(linePointLayer);
                    addLayerId(linePointLayer.getId());
                    LogUtil.i(isSearchModel + "");
                    if (!isSearchModel) {
                        // Middle stop by integer division: nine stops give position 4, the fifth
                        // stop.
                        Feature tripCenterFeature = lineFeaturePointCollection.features().get(lineFeaturePointCollection.features().size() / 2);
                        LogUtil.i(gson.toJson(tripCenterFeature));
                        String jsonStr = tripCenterFeature.geometry().toJson();
                        GeometryEntity geometryEntity = new Gson().fromJson(jsonStr, GeometryEntity.class);
                        mapBoxOperator.moveToPosition(new LatLng(geometryEntity.getCoordinates().get(1), geometryEntity.getCoordinates().get(0)), 14.4);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LogUtil.e(e.getMessage());
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Returns the URL unchanged.
     */
    private static String getUrl(String url) {
        return url;
    }

    /**
     * Draws the nearby bubbles under the id travel_nearby, which onMapClick queries.
     * initSignInDrawable makes the bitmaps on a new thread. On the main thread they are added to
     * the style, and the old layer and source are removed before the new ones go in, since ids in
     * use cannot be added twice. addLayer puts the layer above all others.
     */
    private void drawNearbyPopupWindow() {
        initSignInDrawable().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Observer<HashMap<String, Bitmap>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(HashMap<String, Bitmap> bitmapHashMap) {
                mStyle.addImages(bitmapHashMap);
                nearbyGeoJsonSource = new GeoJsonSource("travel_nearby", nearbyFeatureCollection, new GeoJsonOptions());
                SymbolLayer layer = new SymbolLayer("travel_nearby", "travel_nearby").withProperties(
                        PropertyFactory.iconImage(Expression.toString(Expression.get("id"))),
                        iconAllowOverlap(true)
                );

                mStyle.removeLayer("travel_nearby");
                mStyle.removeSource("travel_nearby");
                mStyle.addSource(nearbyGeoJsonSource);
                mStyle.addLayer(layer);
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e(e.getMessage());
                LogUtil.e(e.getStackTrace().toString());
                LogUtil.e(e.getLocalizedMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Builds bitmaps the same way as initPointCutBitmap, but for nearbyFeatureCollection and with
     * the sign-in bubble layout. The cached file is always the last URL segment without
     * ?imwidth=50. The map size is logged before it is emitted.
     */
    public Observable<HashMap<String, Bitmap>> initSignInDrawable() {
        return Observable.create(new ObservableOnSubscribe<HashMap<String, Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Bitmap>> emitter) throws Exception {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                HashMap<String, Bitmap> bitmapsHashMaps = new HashMap<>();
                for (Feature feature : nearbyFeatureCollection.features()) {
                    RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.sign_in_popup_layer, null);
                    ImageView bgImage = content.findViewById(R.id.bgImage);
                    CircleImageView image = content.findViewById(R.id.image);
                    String id = feature.getStringProperty("id");
                    String category = feature.getStringProperty("category");
                    bgImage.setImageDrawable(mContext.getResources().getDrawable(mapBoxOperator.getBubbleBg(category)));
                    try {
                        String url = feature.getStringProperty("image");
                        String filePath = mContext.getExternalFilesDir(null).getAbsolutePath() + "/source/" + url.substring(url.lastIndexOf("/") + 1).replace("?imwidth=50", "");
                        File file = new File(filePath);
                        if (file.exists()) {
                            Bitmap bitmap = BitmapUtil.openImage(file.getAbsolutePath());
                            image.setImageBitmap(bitmap);
                        } else {
                            Bitmap bitmap = Glide.with(mContext.getApplicationContext())
                                    .asBitmap()
                                    .load(url)
                                    .centerCrop().into(200, 200).get();
                            image.setImageBitmap(bitmap);
                        }
                        Bitmap bitmap = BitmapUtil.generate(content);
                        bitmapsHashMaps.put(id, bitmap);
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }
                }
                LogUtil.e("map:" + bitmapsHashMaps.size());
                emitter.onNext(bitmapsHashMaps);
                emitter.onComplete();
            }
        });
    }


    /**
     * Removes the layer before its source, as elsewhere, and leaves sign-in mode.
     */
    private void clearSignInPopup() {
        mStyle.removeLayer("travel_nearby");
        mStyle.removeSource("travel_nearby");
        isSignInModel = false;
    }

}
