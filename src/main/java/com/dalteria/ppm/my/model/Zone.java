package com.dalteria.ppm.my.model;

import java.util.List;

/**
 * points are the vertices of the zone's polygon, in order.
 */
public class Zone {
    private Long id;

    private String code;

    private String name;

    private List<Point> points;

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<Point> getPoints() {
        return points;
    }
}
