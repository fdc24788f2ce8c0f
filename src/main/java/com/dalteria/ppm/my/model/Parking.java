package com.dalteria.ppm.my.model;

/**
 * startDate and endDate are Unix times in seconds.
 */
public class Parking {
    private String zoneName;

    private Long startDate;

    private Long endDate;

    public String getZoneName() {
        return zoneName;
    }

    public Long getStartDate() {
        return startDate;
    }

    public Long getEndDate() {
        return endDate;
    }
}
