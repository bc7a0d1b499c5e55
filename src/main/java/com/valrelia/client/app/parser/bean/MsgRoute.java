/*
 * Route record whose scalar attributes are all kept as strings, alongside a list of DriverInRoute
 * and an ordered list of Station. The four derived getters at the end treat the first station as
 * the route's start and the last as its end. They return an empty string when the station list is
 * null or empty, so callers never need their own null or size check.
 */
package com.valrelia.client.app.parser.bean;

import java.util.ArrayList;

public class MsgRoute extends IBasic {
    private static final long serialVersionUID = 1L;
    /**
     * Numeric-looking values such as distance, ref_price and the two counts stay strings here, so
     * any caller that needs numbers must parse them itself.
     */
    private String id;
    private String city_id;
    private String distance;
    private String ref_price;
    private String is_delete;
    private String driver_serving_count;
    private String customer_online_count;
    private ArrayList<DriverInRoute> driver;
    /**
     * Order matters here, because the derived getters read index 0 as the start station and the
     * last index as the end station.
     */
    private ArrayList<Station> stations;
    private String name;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getCity_id() {
        return city_id;
    }
    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }
    public String getDistance() {
        return distance;
    }
    public void setDistance(String distance) {
        this.distance = distance;
    }
    public String getRef_price() {
        return ref_price;
    }
    public void setRef_price(String ref_price) {
        this.ref_price = ref_price;
    }
    public String getIs_delete() {
        return is_delete;
    }
    public void setIs_delete(String is_delete) {
        this.is_delete = is_delete;
    }
    public String getDriver_serving_count() {
        return driver_serving_count;
    }
    public void setDriver_serving_count(String driver_serving_count) {
        this.driver_serving_count = driver_serving_count;
    }
    public String getCustomer_online_count() {
        return customer_online_count;
    }
    public void setCustomer_online_count(String customer_online_count) {
        this.customer_online_count = customer_online_count;
    }
    public ArrayList<DriverInRoute> getDriver() {
        return driver;
    }
    public void setDriver(ArrayList<DriverInRoute> driver) {
        this.driver = driver;
    }
    public ArrayList<Station> getStations() {
        return stations;
    }
    /**
     * The list is stored by reference, so later changes the caller makes to it show up in the
     * start and end getters.
     */
    public void setStations(ArrayList<Station> stations) {
        this.stations = stations;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * For example, stations [A, B, C] give start A and end C, a single station [A] is both start
     * and end, and a null or empty list makes all four getters return "".
     */
    public String getStart_station_id() {
        return (stations != null && stations.size() > 0) ? stations.get(0).getId() : "";
    }
    public String getStart_station_name() {
        return (stations != null && stations.size() > 0) ? stations.get(0).getName() : "";
    }
    public String getEnd_station_id() {
        return (stations != null && stations.size() > 0) ? stations.get(stations.size() - 1).getId() : "";
    }
    public String getEnd_station_name() {
        return (stations != null && stations.size() > 0) ? stations.get(stations.size() - 1).getName() : "";
    }
}
