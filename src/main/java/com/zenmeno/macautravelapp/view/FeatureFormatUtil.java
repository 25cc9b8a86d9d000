/*
 * Turns travel data (sights, hotels, restaurants, events, trips, sign-in spots and public
 * facilities) into Mapbox GeoJSON Features, and runs position checks on those features. Each
 * builder reads an entity's coordinate list, either one flat longitude/latitude pair or a list of
 * such pairs, and makes one Point feature per pair. Each feature is tagged with properties such as
 * category, id, image and a 1-based index. The trip builder nests its sight points inside a
 * LineString feature as a JSON string. The checks read coordinates back by serialising a geometry
 * with Gson into GeometryEntity, and one helper spreads co-located features around a circle. All
 * methods are static and keep no shared state.
 */
package com.zenmeno.macautravelapp.view;

import android.text.TextUtils;

import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;
import com.zenmeno.macautravelapp.model.GeometryEntity;
import com.zenmeno.macautravelapp.model.HotelEntity;
import com.zenmeno.macautravelapp.model.Pois;
import com.zenmeno.macautravelapp.model.ResraurantEntity;
import com.zenmeno.macautravelapp.model.SightSeeingEntity;
import com.zenmeno.macautravelapp.model.SignInEntity;
import com.zenmeno.macautravelapp.model.TripEntity;
import com.zenmeno.macautravelapp.model.TripSight;
import com.zenmeno.macautravelapp.model.WhatsEntity;
import com.zenmeno.macautravelapp.util.CoordinateUtil;
import com.zenmeno.macautravelapp.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless holder of static helpers; every method builds its own Gson instance when it needs one.
 */
public class FeatureFormatUtil {

    /**
     * 固定经纬度，轴心偏移：按要素总数将点沿圆周分散
     *
     * @param count       要素总数
     * @param index       该要素的索引
     * @param feature     图标要素
     */
    public static Feature getOffsetFeature(Feature feature, int count, int index) {

        // A single feature has nothing to spread from, so the same instance is returned unchanged
        // rather than a copy.
        if (count == 1) {
            return feature;
        }

        Gson gson = new Gson();
        // The radius grows with the crowd, since count / 2 * 2.8 equals count * 1.4: 3 features
        // give 4.2 and 10 give 14.0, before the 0.0001-degree scaling below.
        float radiusSwell = count / 2.0F * 2.8F;
        double fullCircle = 2 * Math.PI;
        // Adding 0.5 centres each feature in its own slice of the circle. With count 2 the angles
        // are π/2 and 3π/2, so the pair lands due east and due west and never on top of each
        // other.
        double radian = fullCircle / count * (index + 0.5);
        // The double is turned into a float by way of its string form. Longitude takes the sine
        // and latitude the negative cosine, so angle 0 would point south and rising angles move
        // through east.
        float lngOffset = radiusSwell * Float.parseFloat(Math.sin(radian) + ""); //正弦
        float latOffset = radiusSwell * Float.parseFloat(-Math.cos(radian) + ""); //负余弦
        // The geometry is round-tripped through Gson into GeometryEntity so its coordinates can be
        // read as a list, longitude first and latitude second.
        GeometryEntity geometry = gson.fromJson(gson.toJson(feature.geometry()), GeometryEntity.class);
        LogUtil.i("-------------------------");
        LogUtil.i("偏移前：" + lngOffset + "," + latOffset);
        LogUtil.i("偏移前：" + gson.toJson(feature.geometry()));
        // The cosine term moves latitude and the sine term moves longitude. With index 0 of 4,
        // latitude shifts by 5.6 * -cos(0.25π) * 0.0001 ≈ -0.0004 and longitude by about +0.0004.
        double latValue = geometry.getCoordinates().get(1) + latOffset * 0.0001;
        double lngValue = geometry.getCoordinates().get(0) + lngOffset * 0.0001;
        // A new Point feature is built, so the caller's original feature keeps its position.
        Feature offsetFeature = Feature.fromGeometry(Point.fromLngLat(lngValue, latValue));
        LogUtil.i("偏移後：" + gson.toJson(offsetFeature.geometry()));
        LogUtil.i("-------------------------");
        // Only category, id, index and image are copied to the shifted feature. Any other property
        // the original carried, such as blogger, is not carried over.
        offsetFeature.addStringProperty("category", feature.getStringProperty("category"));
        offsetFeature.addStringProperty("id", feature.getStringProperty("id"));
        offsetFeature.addNumberProperty("index", feature.getNumberProperty("index"));
        offsetFeature.addStringProperty("image", feature.getStringProperty("image"));

        return offsetFeature;
    }



    /**
     * 判断两个要素是否在同一经纬度（id相同时返回false）
     *
     * @param item  要素
     * @param other 另一个要素
     * @return
     */
    public static boolean isSameLatLng(Feature item, Feature other) {
        // Returns true only when the ids differ and both coordinates are exactly equal as Double
        // values. Both features must carry an id property, because getStringProperty on a missing
        // id yields null and equals is called on it.
        boolean flag = false; /*默认为不在同一个位置*/
        // A feature is never reported as overlapping itself, so a caller can compare each feature
        // against the whole list, including that feature.
        if (item.getStringProperty("id").equals(other.getStringProperty("id"))) {
            return false;
        }
        String jsonMessage = item.geometry().toJson();
        GeometryEntity tmpGeometry = new Gson().fromJson(jsonMessage, GeometryEntity.class);
        String otherJsonMessage = other.geometry().toJson();
        GeometryEntity otherGeometry = new Gson().fromJson(otherJsonMessage, GeometryEntity.class);
        // This is exact equality with no rounding. Unlike the GeometryEntity overload below,
        // points that differ in the sixth decimal place count as different.
        if (tmpGeometry.getCoordinates().get(0).equals(otherGeometry.getCoordinates().get(0))
                && tmpGeometry.getCoordinates().get(1).equals(otherGeometry.getCoordinates().get(1))) {
            flag = true;
        }
        return flag;
    }

    /**
     * 根据签到信息生成带名称的点要素
     *
     * @param signInEntity
     * @return
     */
    public static Feature getSignFeature(SignInEntity signInEntity) {
        // The coordinate string is split on its commas, the first part giving the longitude and
        // the second the latitude: "113.54,22.19" gives longitude 113.54 and latitude 22.19. With
        // fewer than two parts, indexing the split result throws.
        Feature mainFeature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble(signInEntity.getCoordinate().split(",")[0]), Double.parseDouble(signInEntity.getCoordinate().split(",")[1])));
        mainFeature.properties().addProperty("name", signInEntity.getName());
        return mainFeature;
    }

    /**
     * 获取两点间的直线距离
     *
     * @param point1
     * @param point2
     * @return
     */
    public static double getTwoPointDistance(Point point1, Point point2) {
        // Turf computes the great-circle distance in metres. The result is symmetric, so the order
        // of the arguments does not change it.
        double distance = TurfMeasurement.distance(point2, point1, "meters");
        return distance;
    }

    public static boolean isWithinSignInRange(Feature item, Point point) {
        // The feature's point is read back through GeometryEntity and measured against the given
        // point in metres.
        String jsonMessage = item.geometry().toJson();
        GeometryEntity geometry = new Gson().fromJson(jsonMessage, GeometryEntity.class);
        double distance = TurfMeasurement.distance(point, Point.fromLngLat(geometry.getCoordinates().get(0), geometry.getCoordinates().get(1)), "meters");
        // A point exactly SIGN_IN_METER away counts as nearby.
        if (distance <= MapConfig.SIGN_IN_METER) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断点是否为同个点
     */
    public static boolean isContainFeature(FeatureCollection fc, Feature appSymbol) {
        // Scans every feature with no early exit and returns true if any one of them matches
        // appSymbol on category, id and position together.
        boolean flag = false; /*默认为不在同一个位置*/
        Gson gson = new Gson();
        for (int i = 0; i < fc.features().size(); i++) {
            String category = fc.features().get(i).getStringProperty("category");
            String id = fc.features().get(i).getStringProperty("id");
            GeometryEntity tmpGeometry = gson.fromJson(gson.toJson(fc.features().get(i).geometry()), GeometryEntity.class);
            String appCategory = appSymbol.getStringProperty("category");
            String appId = appSymbol.getStringProperty("id");
            GeometryEntity appGeometry = gson.fromJson(gson.toJson(appSymbol.geometry()), GeometryEntity.class);
            // Every feature in the collection needs non-null category and id properties, otherwise
            // equals is called on null.
            if (category.equals(appCategory) && id.equals(appId)) { /*如果类别和id相同*/
                // This uses the GeometryEntity overload, not the Feature overload, which always
                // returns false when the ids are equal and so could never match here.
                if (isSameLatLng(tmpGeometry, appGeometry)) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    public static boolean isSameLatLng(GeometryEntity tmp, GeometryEntity app) {

        // Each coordinate is passed through CoordinateUtil.decimal5Number before the comparison,
        // so the result depends on what that helper returns for the two values.
        return CoordinateUtil.decimal5Number(tmp.getCoordinates().get(0)) == CoordinateUtil.decimal5Number(app.getCoordinates().get(0))
                &&
                CoordinateUtil.decimal5Number(tmp.getCoordinates().get(1)) == CoordinateUtil.decimal5Number(app.getCoordinates().get(1));
    }

    /**
     * Only the type of the first coordinate element decides the layout. If it is a String,
     * elements 0 and 1 form one point; if it is a List, each element is a pair and gives its own
     * feature. Any other element type, or a null or empty list, gives an empty result.
     */
    public static List<Feature> getSightFeatures(SightSeeingEntity.SightSeeingItemEntity sightSeeingItemEntity, int index, boolean isCreate) {
        List<Feature> features = new ArrayList<>();
        if (sightSeeingItemEntity.getCoordinate() != null && sightSeeingItemEntity.getCoordinate().size() > 0) {
            if (sightSeeingItemEntity.getCoordinate().get(0) instanceof String) {
                Feature feature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble("" + sightSeeingItemEntity.getCoordinate().get(0)), Double.parseDouble("" + sightSeeingItemEntity.getCoordinate().get(1))));
                feature.properties().addProperty("category", sightSeeingItemEntity.getCategoryStr());
                // The image URL is built by replacing the placeholder token "zenmeno" in the
                // template with the first gallery entry. An empty gallery throws
                // IndexOutOfBoundsException here, and that exception is not caught in this method.
                feature.properties().addProperty("image", "https://content.macaotourism.gov.moteleone?imwidth=50".replace("zenmeno", sightSeeingItemEntity.getGallery().get(0)));
                feature.properties().addProperty("id", sightSeeingItemEntity.getId());
                // Stored index is 1-based, so a caller's index 0 is shown as 1. Every feature made
                // from one entity shares the same index and id.
                feature.properties().addProperty("index", index + 1);
                features.add(feature);
            } else if (sightSeeingItemEntity.getCoordinate().get(0) instanceof List) {
                // Each inner pair must hold Strings, because the cast throws ClassCastException on
                // numbers. An empty gallery also throws here, and neither exception is caught in
                // this method.
                for (List item : (List<List>) (List) sightSeeingItemEntity.getCoordinate()) {
                    Feature feature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble("" + (String) item.get(0)), Double.parseDouble("" + (String) item.get(1))));
                    feature.properties().addProperty("category", sightSeeingItemEntity.getCategoryStr());
                    feature.properties().addProperty("image", "https://content.macaotourism.gov.moteleone?imwidth=50".replace("zenmeno", sightSeeingItemEntity.getGallery().get(0)));
                    feature.properties().addProperty("id", sightSeeingItemEntity.getId());
                    feature.properties().addProperty("index", index + 1);
                    features.add(feature);
                }
            }
        }

        return features;
    }

    /**
     * Same layout rules as getSightFeatures, but the category is always "hotel", and a bad
     * coordinate or an empty gallery throws to the caller.
     */
    public static List<Feature> getHotelFeatures(HotelEntity.Hotel item, int index, boolean isCreate) {
        List<Feature> features = new ArrayList<>();
        if (item.getCoordinate() != null && item.getCoordinate().size() > 0) {
            if (item.getCoordinate().get(0) instanceof String) {
                Feature feature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble("" + item.getCoordinate().get(0)), Double.parseDouble("" + item.getCoordinate().get(1))));
                feature.properties().addProperty("category", "hotel");
                feature.properties().addProperty("image", "https://content.macaotourism.gov.moteleone?imwidth=50".replace("zenmeno", item.getGallery().get(0)));
                feature.properties().addProperty("id", item.getId());
                feature.properties().addProperty("index", index + 1);
                features.add(feature);
            } else if (item.getCoordinate().get(0) instanceof List) {
                for (List coordinateItem : (List<List>) (List) item.getCoordinate()) {
                    Feature feature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble("" + (String) coordinateItem.get(0)), Double.parseDouble("" + (String) coordinateItem.get(1))));
                    feature.properties().addProperty("category", "hotel");
                    feature.properties().addProperty("image", "https://content.macaotourism.gov.moteleone?imwidth=50".replace("zenmeno", item.getGallery().get(0)));
                    feature.properties().addProperty("id", item.getId());
                    feature.properties().addProperty("index", index + 1);
                    features.add(feature);
                }
            }
        }
        return features;
    }

    public static List<Feature> getRestaurantFeatures(ResraurantEntity.Result item, int index, boolean isCreate) {
        // Any exception, such as a null type, an empty gallery or a non-numeric coordinate, is
        // caught and turned into an empty list. Features already built for this item are then
        // dropped as well.
        try {
            List<Feature> features = new ArrayList<>();
            if (item.getCoordinate() != null && item.getCoordinate().size() > 0) {
                // Unlike the other builders, a flat pair of Doubles is also accepted here, because
                // the "" + value concatenation turns either type into parseable text.
                if (item.getCoordinate().get(0) instanceof String || item.getCoordinate().get(0) instanceof Double) {
                    Feature feature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble("" + item.getCoordinate().get(0)), Double.parseDouble("" + item.getCoordinate().get(1))));
                    feature.properties().addProperty("category", "restaurant");
                    // Restaurants whose type contains "blogger" are flagged with "1" and take
                    // their image from getBloggerImage instead of the shared template.
                    if (item.getType().contains("blogger")) {
                        feature.properties().addProperty("blogger", "1");
                        feature.properties().addProperty("image", getBloggerImage(item.getGallery().get(0)));
                    } else {
                        feature.properties().addProperty("image", "https://content.macaotourism.gov.moteleone?imwidth=50".replace("zenmeno", item.getGallery().get(0)));
                    }
                    feature.properties().addProperty("id", item.getId());
                    feature.properties().addProperty("index", index + 1);
                    features.add(feature);
                } else if (item.getCoordinate().get(0) instanceof List) {
                    for (List coordinateItem : (List<List>) (List) item.getCoordinate()) {
                        // Inside nested pairs only Strings are accepted. A Double here fails the
                        // cast, and the catch below then returns an empty list.
                        Feature feature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble("" + (String) coordinateItem.get(0)), Double.parseDouble("" + (String) coordinateItem.get(1))));
                        feature.properties().addProperty("category", "restaurant");
                        if (item.getType().contains("blogger")) {
                            feature.properties().addProperty("blogger", "1");
                            feature.properties().addProperty("image", getBloggerImage(item.getGallery().get(0)));
                        } else {
                            feature.properties().addProperty("image", "https://content.macaotourism.gov.moteleone?imwidth=50".replace("zenmeno", item.getGallery().get(0)));
                        }
                        feature.properties().addProperty("id", item.getId());
                        feature.properties().addProperty("index", index + 1);
                        features.add(feature);
                    }
                }

            }
            return features;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }


    /**
     * Event features take their image from the event host prefixed to the first gallery path.
     * There is no catch, so an empty gallery throws to the caller.
     */
    public static List<Feature> getWhatsFeatures(WhatsEntity.Result item, int index, boolean isCreate) {
        List<Feature> features = new ArrayList<>();
        if (item.getCoordinate() != null && item.getCoordinate().size() > 0) {
            if (item.getCoordinate().get(0) instanceof String) {
                Feature feature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble("" + item.getCoordinate().get(0)), Double.parseDouble("" + item.getCoordinate().get(1))));
                feature.properties().addProperty("category", "whats");
                feature.properties().addProperty("image", "https://whatson.macaotourism.gov.mo" + item.getGallery().get(0));
                feature.properties().addProperty("index", index + 1);
                feature.properties().addProperty("id", item.getId());
                features.add(feature);
            } else if (item.getCoordinate().get(0) instanceof List) {
                for (List coordinateItem : (List<List>) (List) item.getCoordinate()) {
                    Feature feature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble("" + (String) coordinateItem.get(0)), Double.parseDouble("" + (String) coordinateItem.get(1))));
                    feature.properties().addProperty("category", "whats");
                    feature.properties().addProperty("image", "https://whatson.macaotourism.gov.mo" + item.getGallery().get(0));
                    feature.properties().addProperty("id", item.getId());
                    feature.properties().addProperty("index", index + 1);
                    features.add(feature);
                }
            }
        }
        return features;
    }

    /**
     * Builds the route as a LineString and attaches the trip's sight points as a serialised
     * FeatureCollection in the "points" property.
     */
    public static Feature getTripLineFeature(TripEntity.Group group, int index, boolean isCreate) {
        Gson gson = new Gson();
        // A GeoJSON object is assembled by hand. group.getRoute() must serialise to an array of
        // [longitude, latitude] arrays for LineString.fromJson to accept it.
        Map<String, Object> map = new HashMap<>();
        map.put("coordinates", group.getRoute());
        map.put("type", "LineString");
        Feature feature = Feature.fromGeometry(LineString.fromJson(gson.toJson(map)));
        feature.properties().addProperty("category", "trip");
        feature.properties().addProperty("id", group.getGroup());
        feature.properties().addProperty("lineColor", "#5065C2");
        feature.properties().addProperty("index", index + 1);
        List<Feature> tripSightFeatures = new ArrayList<>();
        // Sights are numbered by their position in the group, so a sight that fails to build
        // leaves a gap. If the second of three fails, the points carry index 1 and 3.
        for (int i = 0; i < group.getSights().size(); i++) {
            Feature tripSightFeature = FeatureFormatUtil.getTripSightFeature(group.getSights().get(i), i, isCreate);
            if (tripSightFeature != null) {
                tripSightFeatures.add(tripSightFeature);
            }
        }
        FeatureCollection points = FeatureCollection.fromFeatures(tripSightFeatures);
        // The points are stored as a JSON string, so whoever reads the "points" property must
        // parse it back into a FeatureCollection.
        feature.properties().addProperty("points", gson.toJson(points));
        return feature;
    }


    public static Feature getTripSightFeature(TripSight sight, int index, boolean isCreate) {
        try {
            // String.valueOf accepts both text and numeric coordinate entries, unlike the "" +
            // (String) casts used elsewhere.
            Feature feature = Feature.fromGeometry(Point.fromLngLat(Double.parseDouble(String.valueOf(sight.getCoordinate().get(0))), Double.parseDouble(String.valueOf(sight.getCoordinate().get(1)))));
            feature.properties().addProperty("category", "trip");
            feature.properties().addProperty("id", sight.getId());
            feature.properties().addProperty("lineColor", "#5065C2");
            feature.properties().addProperty("image", "https://content.macaotourism.gov.moteleone?imwidth=50".replace("zenmeno", sight.getGallery().get(0)));
            // The serialised pois list is attached only when isCreate is false.
            if (!isCreate) {
                feature.properties().addProperty("pois", new Gson().toJson(sight.getPois()));
            }
            feature.properties().addProperty("index", index + 1);
            return feature;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Keeps only six facility types: touristinfo, publictoilet, freewifi, lrt, drink and
     * nursingroom. Entries with a null or empty type, or any other type, are skipped before any
     * coordinate is read.
     */
    public static List<Feature> getPoisPointFeature(List<Pois> datas) {
        List<Feature> points = new ArrayList<>();
        if (datas != null && !datas.isEmpty()) {
            for (int i = 0; i < datas.size(); i++) {
                Pois data = datas.get(i);
                if (data.getType() == null || TextUtils.isEmpty(data.getType()))
                    continue;
                if (!("touristinfo".equals(data.getType())
                        || "publictoilet".equals(data.getType())
                        || "freewifi".equals(data.getType()))// 旅遊服務中心、公廁、wifi
                        && !"lrt".equals(data.getType()) // 輕軌站
                        && !"drink".equals(data.getType()) //飲水設施
                        && !"nursingroom".equals(data.getType()) //嬰兒護理室
                ) {
                    continue;
                }
                // The position defaults to 0,0 when the first coordinate is an empty string or is
                // neither a String nor a List. Such a facility is still added at that position.
                double longitude = 0;
                double latitude = 0;
                if (data.getCoordinate().get(0) instanceof String) {
                    if (!StringUtils.isEmpty("" + data.getCoordinate().get(0))) {
                        longitude = Double.parseDouble("" + data.getCoordinate().get(0));
                        latitude = Double.parseDouble("" + data.getCoordinate().get(1));
                    }
                } else if (data.getCoordinate().get(0) instanceof List) {
                    // In the nested form only the first pair is used, even if the list holds more.
                    List coordinate = (List) data.getCoordinate().get(0);
                    if (!StringUtils.isEmpty("" + (String) coordinate.get(0))) {
                        longitude = Double.parseDouble("" + (String) coordinate.get(0));
                        latitude = Double.parseDouble("" + (String) coordinate.get(1));
                    }
                }
                Feature feature = Feature.fromGeometry(Point.fromLngLat(longitude, latitude));
                // Name is set for every kept type. Address is added only for toilets, and the
                // route only for light-rail stations.
                feature.properties().addProperty("name", data.getName());
                if ("touristinfo".equals(data.getType())) {// 旅遊信息站
                    feature.properties().addProperty("image", "public_icon_info");
                }
                if ("lrt".equals(data.getType())) {// 輕軌站
                    feature.properties().addProperty("route", data.getRoute());
                    feature.properties().addProperty("image", "public_icon_lrt");
                }
                if ("drink".equals(data.getType())) {// 飲水設施
                    feature.properties().addProperty("image", "public_icon_drink");
                }
                if ("nursingroom".equals(data.getType())) {// 母嬰護理
                    feature.properties().addProperty("image", "public_icon_baby");
                }
                if ("publictoilet".equals(data.getType())) {// 公共厕所
                    feature.properties().addProperty("address", data.getAddress());
                    feature.properties().addProperty("image", "public_icon_toilet");
                }
                if ("freewifi".equals(data.getType())) { // 无线局域网
                    feature.properties().addProperty("image", "public_icon_wifi");
                    // Wi-Fi SSID falls back to the facility name, and a missing password becomes
                    // an empty string.
                    feature.properties().addProperty("ssid", data.getSsid() == null ? data.getName() : data.getSsid());
                    feature.properties().addProperty("pwd", data.getPassword() == null ? "" : data.getPassword());
                }
                // Facilities with no opening hours are marked "AllDay".
                if (data.getOpeningHour() != null) {
                    feature.properties().addProperty("time", data.getOpeningHour());
                } else {
                    feature.properties().addProperty("time", "AllDay");
                }

                feature.properties().addProperty("selected", true);
                feature.properties().addProperty("type", data.getType());
                feature.properties().addProperty("category", "pois");
                // Index counts only the kept entries and is stored as a string. If the first entry
                // is skipped, the first kept one still gets "1".
                feature.properties().addProperty("index", (points.size() + 1) + "");
                points.add(feature);
            }
        }
        return points;
    }

    /**
     * Parses a JSON array of Pois and applies the same six-type filter as the list overload, but
     * sets fewer properties: name only for info points, light rail, toilets and Wi-Fi, and no
     * address or selected flag. A null or empty parse result gives an empty list.
     */
    public static List<Feature> getPoisPointFeature(String data) {
        List<Pois> datas = new Gson().fromJson(data, new TypeToken<List<Pois>>() {
        }.getType());
        List<Feature> points = new ArrayList<>();
        if (datas != null && !datas.isEmpty()) {
            for (int i = 0; i < datas.size(); i++) {
                Pois item = datas.get(i);
                if (item.getType() == null || TextUtils.isEmpty(item.getType()))
                    continue;
                if (!("touristinfo".equals(item.getType())
                        || "publictoilet".equals(item.getType())
                        || "freewifi".equals(item.getType()))// 旅遊服務中心、公廁、wifi
                        && !"lrt".equals(item.getType()) // 輕軌站
                        && !"drink".equals(item.getType()) //飲水設施
                        && !"nursingroom".equals(item.getType()) //嬰兒護理室
                ) {
                    continue;
                }
                double longitude = 0;
                double latitude = 0;
                if (item.getCoordinate().get(0) instanceof String && !StringUtils.isEmpty((String) item.getCoordinate().get(0))) {
                    longitude = Double.parseDouble("" + item.getCoordinate().get(0));
                    latitude = Double.parseDouble("" + item.getCoordinate().get(1));
                } else if (item.getCoordinate().get(0) instanceof List) {
                    List coordinate = (List) item.getCoordinate().get(0);
                    longitude = Double.parseDouble("" + (String) coordinate.get(0));
                    latitude = Double.parseDouble("" + (String) coordinate.get(1));
                }
                Feature feature = Feature.fromGeometry(Point.fromLngLat(longitude, latitude));
                if ("touristinfo".equals(item.getType())) {// 旅遊信息站
                    feature.properties().addProperty("name", item.getName());
                    feature.properties().addProperty("image", "public_icon_info");
                }
                if ("lrt".equals(item.getType())) {// 輕軌站
                    feature.properties().addProperty("name", item.getName());
                    feature.properties().addProperty("route", item.getRoute());
                    feature.properties().addProperty("image", "public_icon_lrt");
                }
                if ("drink".equals(item.getType())) {// 饮水设施
                    feature.properties().addProperty("image", "public_icon_drink");
                }
                if ("nursingroom".equals(item.getType())) {// 母婴护理
                    feature.properties().addProperty("image", "public_icon_baby");

                }
                if ("publictoilet".equals(item.getType())) {// 公共厕所
                    feature.properties().addProperty("name", item.getName());
                    feature.properties().addProperty("image", "public_icon_toilet");
                }
                if ("freewifi".equals(item.getType())) { // 无线局域网
                    feature.properties().addProperty("name", item.getName());
                    feature.properties().addProperty("image", "public_icon_wifi");
                    feature.properties().addProperty("ssid", item.getSsid() == null ? item.getName() : item.getSsid());
                    feature.properties().addProperty("pwd", item.getPassword() == null ? "" : item.getPassword());
                }
                if (item.getOpeningHour() != null) {
                    feature.properties().addProperty("time", item.getOpeningHour());
                } else {
                    feature.properties().addProperty("time", "AllDay");
                }
                feature.properties().addProperty("type", item.getType());
                feature.properties().addProperty("category", "pois");
                // Concatenation yields "pois", the raw loop position and then "1", so position 3
                // becomes "pois31". Skipped entries still advance the position.
                feature.properties().addProperty("index", "pois" + i + "" + 1);
                points.add(feature);
            }
        }
        return points;
    }

    /**
     * The name is appended to the host unchanged, so it is expected to start with its own path
     * separator.
     */
    private static String getBloggerImage(String name) {
        return "https://maps.gastronomy.gov.mo" + name;
    }

}
