/*
 * Response wrapper that pairs the status fields inherited from GenericResponse with a
 * LocationSettings payload, which stays null until setData is called.
 */
package com.dalteria.ppm.my.DTO;

import com.dalteria.ppm.my.model.LocationSettings;

public class LocationSettingsResposnse extends GenericResponse {

    LocationSettings data;

    public LocationSettings getData() {
        return data;
    }

    public void setData(LocationSettings data){
        this.data = data;
    }
}
