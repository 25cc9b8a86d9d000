/*
 * Gathers the parsed item lists of every map category in one object: sightseeing, entertainment,
 * shopping, hotels, restaurants, what's-on items, trip groups and public facilities. Each list has
 * a plain getter and setter, and a list that is never set stays null, so readers must check before
 * iterating.
 */
package com.zenmeno.macautravelapp.model;

import java.util.List;

/** The creation params' category lists, parsed. */
public class ParseDataEntity {
    /**
     * Sightseeing, entertainment and shopping share one item type, so only the field a list is
     * stored in tells these categories apart.
     */
    private List<SightSeeingEntity.SightSeeingItemEntity> sightSeeingItemList;
    private List<SightSeeingEntity.SightSeeingItemEntity> entertainmentItemList;
    private List<SightSeeingEntity.SightSeeingItemEntity> shoppingItemList;
    /**
     * Hotels, restaurants and what's-on items are separate subclasses of TripSight, so code
     * needing only the id, coordinates, gallery or facilities can treat them alike.
     */
    private List<HotelEntity.Hotel> hotelItemList;
    private List<ResraurantEntity.Result> restaurantItemList;
    private List<WhatsEntity.Result> whatsItemList;
    /**
     * Trip groups are not TripSight items themselves; their stops sit inside each group's sights
     * list, next to its route points.
     */
    private List<TripEntity.Group> tripsItemList;
    private List<Pois> pois;

    public List<SightSeeingEntity.SightSeeingItemEntity> getSightSeeingItemList() {
        return sightSeeingItemList;
    }

    public void setSightSeeingItemList(List<SightSeeingEntity.SightSeeingItemEntity> sightSeeingItemList) {
        this.sightSeeingItemList = sightSeeingItemList;
    }

    public List<SightSeeingEntity.SightSeeingItemEntity> getEntertainmentItemList() {
        return entertainmentItemList;
    }

    public void setEntertainmentItemList(List<SightSeeingEntity.SightSeeingItemEntity> entertainmentItemList) {
        this.entertainmentItemList = entertainmentItemList;
    }

    public List<SightSeeingEntity.SightSeeingItemEntity> getShoppingItemList() {
        return shoppingItemList;
    }

    public void setShoppingItemList(List<SightSeeingEntity.SightSeeingItemEntity> shoppingItemList) {
        this.shoppingItemList = shoppingItemList;
    }

    public List<HotelEntity.Hotel> getHotelItemList() {
        return hotelItemList;
    }

    public void setHotelItemList(List<HotelEntity.Hotel> hotelItemList) {
        this.hotelItemList = hotelItemList;
    }

    public List<ResraurantEntity.Result> getRestaurantItemList() {
        return restaurantItemList;
    }

    public void setRestaurantItemList(List<ResraurantEntity.Result> restaurantItemList) {
        this.restaurantItemList = restaurantItemList;
    }

    public List<WhatsEntity.Result> getWhatsItemList() {
        return whatsItemList;
    }

    public void setWhatsItemList(List<WhatsEntity.Result> whatsItemList) {
        this.whatsItemList = whatsItemList;
    }

    public List<TripEntity.Group> getTripsItemList() {
        return tripsItemList;
    }

    public void setTripsItemList(List<TripEntity.Group> tripsItemList) {
        this.tripsItemList = tripsItemList;
    }

    public List<Pois> getPois() {
        return pois;
    }

    public void setPois(List<Pois> pois) {
        this.pois = pois;
    }
}
