/*
 * Response wrapper carrying a single ParkingScan payload alongside the fields it inherits from
 * GenericResponse.
 */
package com.dalteria.ppm.my.DTO;

import com.dalteria.ppm.my.model.ParkingScan;

public class ParkingScanResponse extends GenericResponse {

    ParkingScan data;

    public ParkingScan getData() {
        return data;
    }

    public void setData(ParkingScan data) {
        this.data = data;
    }
}
