/*
 * Picks the routes nearest to an origin and then orders them by priority. First, each route's
 * points are sorted by distance from the origin, nearest first. Next, the routes are ordered by
 * the distance of that nearest point, and only the first N are kept. Those N are then reordered by
 * descending priority; because Collections.sort is stable, routes with equal priority keep their
 * distance order. The kept list replaces the stored one.
 */
package com.galnodor.config;

import com.google.android.gms.maps.model.LatLng;
import com.galnodor.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class RouteSorter implements Serializable{

    /**
     * Replaced by every sort with at most N entries, so calling getTopFive after getTopThree
     * yields at most three routes.
     */
    private ArrayList<Route> routes = new ArrayList<>();
    // Set by getTopThree/getTopFive before each sort, so it is left out when the sorter is serialized.
    private transient LatLng origin;

    public RouteSorter() {
    }

    public static class Route implements Serializable {
        public ArrayList<Double[]> points;
        public Double distance;
        public Double duration;
        public String summary;
        public String name;
        public int priority;


        @Override
        public String toString() {
            return name;
        }

        public Route() {
        }

        /**
         * Creates a route with a single [lat, lng] point.
         */
        public Route(String summary, String name, Double distance, Double duration, Double lat, Double lng) {
            if (points == null) { points = new ArrayList<>(); }
            Double[] point = new Double[2];
            point[0] = lat;
            point[1] = lng;
            this.points.add(point);
            this.distance = distance;
            this.duration = duration;
            this.summary = summary;
            this.name = name;
        }
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public ArrayList<Route> getTopThree(LatLng origin) {
        this.origin = origin;
        sortAndLimit(3);
        return this.routes;
    }

    public ArrayList<Route> getTopFive(LatLng origin) {
        this.origin = origin;
        sortAndLimit(5);
        return this.routes;
    }

    /**
     * Negating compare(dist2, dist1) equals compare(dist1, dist2), so nearer points sort first;
     * origin must already be set.
     */
    private int compareByDistance(Double[] point1, Double[] point2) {
        double dist1 = AppUtils.distanceInMeters(origin.latitude, origin.longitude, point1[0], point1[1]);
        double dist2 = AppUtils.distanceInMeters(origin.latitude, origin.longitude, point2[0], point2[1]);
        return -Double.compare(dist2, dist1);
    }

    /**
     * Routes without points, or any pair compared while origin is null, count as equal and keep
     * their relative order. Each non-null points list must be non-empty for get(0).
     */
    private int compareRoutes(Route route1, Route route2) {
        if (route1.points != null && route2.points != null && this.origin != null) {
            double dist1 = AppUtils.distanceInMeters(origin.latitude, origin.longitude, route1.points.get(0)[0], route1.points.get(0)[1]);
            double dist2 = AppUtils.distanceInMeters(origin.latitude, origin.longitude, route2.points.get(0)[0], route2.points.get(0)[1]);
            return -Double.compare(dist2, dist1);
        }
        return 0;
    }

    public void setRoutes(ArrayList<Route> routes) {
        this.routes = routes;
    }

    public void sortAndLimit(int limit) {
        ArrayList<Route> top = new ArrayList<>();

        // Clamps to the list size, e.g. two routes with limit 5 gives 2.
        limit = this.routes.size() < limit ? this.routes.size() : limit;

        for (Route route : this.routes) {
            // Point sorting has no origin check, so calling sortAndLimit directly needs origin set
            // first by getTopThree or getTopFive.
            if (route.points != null) Collections.sort(route.points, (point1, point2) -> this.compareByDistance(point1, point2));
        }
        Collections.sort(this.routes, (route1, route2) -> this.compareRoutes(route1, route2));

        for(int i = 0; i < limit; i++) { top.add(this.routes.get(i)); }
        // Higher priority first: priorities 0, 2, 1 come out as 2, 1, 0.
        Collections.sort(top, (r1, r2) -> {
            if (r1.priority < r2.priority) { return 1; } else if (r1.priority > r2.priority) { return -1; }
            return 0;
        });
        this.routes = top;
    }
}
