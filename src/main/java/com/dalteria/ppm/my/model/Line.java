/*
 * A line entry from LinesResponse, carrying only its code string.
 */
package com.dalteria.ppm.my.model;

public class Line {
    private String code;

    public String getCode() {
        return code;
    }
}
