/*
 * One polygon vertex of a zone, as latitude and longitude doubles.
 */
package com.dalteria.ppm.my.model;

public class Point {
    private double latitude;

    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
