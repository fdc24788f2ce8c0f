package com.dalteria.ppm.my.DTO;

import com.dalteria.ppm.my.model.Zone;

import java.util.List;

/**
 * Zones response; the payload is in data, beside the GenericResponse fields.
 */
public class ZonesResponse extends GenericResponse {

    List<Zone> data;

    public List<Zone> getData() {
        return data;
    }
}
