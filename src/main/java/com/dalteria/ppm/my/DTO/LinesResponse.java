package com.dalteria.ppm.my.DTO;

import com.dalteria.ppm.my.model.Line;

import java.util.List;

/**
 * Lines response; the payload is in data, beside the GenericResponse fields.
 */
public class LinesResponse extends GenericResponse {

    List<Line> data;

    public List<Line> getData() {
        return data;
    }
}
