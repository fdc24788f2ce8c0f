/*
 * Plain holder for a time window and an interval. The start and end times stay as unparsed
 * strings.
 */
package com.dalteria.ppm.my.model;

public class LocationSettings {
    String endTime;
    /**
     * Stored as a float, so fractional minutes such as 0.5 are kept. An unset value reads 0.0.
     */
    float frequencyInMinutes;
    String startTime;

    public String getEndTime() {
        return endTime;
    }

    public float getFrequencyInMinutes() {
        return frequencyInMinutes;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFrequencyInMinutes(float frequencyInMinutes) {
        this.frequencyInMinutes = frequencyInMinutes;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
