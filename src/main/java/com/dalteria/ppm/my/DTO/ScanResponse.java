/*
 * Response wrapper carrying one Scan payload next to the fields inherited from GenericResponse.
 */
package com.dalteria.ppm.my.DTO;

import com.dalteria.ppm.my.model.Scan;

public class ScanResponse extends GenericResponse {

    private Scan data;

    public Scan getData() {
        return data;
    }

    public void setData(Scan data) {
        this.data = data;
    }
}
