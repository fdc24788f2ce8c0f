/*
 * Holds the outcome of one license-plate scan: its result, the time it was scanned, the plate read
 * and a list of earlier parkings. Values are stored and returned as set.
 */
package com.dalteria.ppm.my.model;

import java.util.List;

public class ParkingScan {
    private List<Parking> last_parkings;
    private String scan_result;
    private String scanned_at;
    private String scanned_license_plate;

    public List<Parking> getLast_parkings() {
        return last_parkings;
    }

    public String getScan_result() {
        return scan_result;
    }

    public String getScanned_at() {
        return scanned_at;
    }

    public String getScanned_license_plate() {
        // Unlike the other getters, this one turns a missing plate into an empty string, so
        // callers get "" rather than null when no plate was set.
        if (scanned_license_plate == null )
            return "";
        return scanned_license_plate;
    }

    public void setLast_parkings(List<Parking> last_parkings) {
        this.last_parkings = last_parkings;
    }

    public void setScan_result(String scan_result) {
        this.scan_result = scan_result;
    }

    public void setScanned_at(String scanned_at) {
        this.scanned_at = scanned_at;
    }

    public void setScanned_license_plate(String scanned_license_plate) {
        this.scanned_license_plate = scanned_license_plate;
    }
}
