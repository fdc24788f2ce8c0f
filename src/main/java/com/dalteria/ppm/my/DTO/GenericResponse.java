package com.dalteria.ppm.my.DTO;

/**
 * Base of the server's replies: error holds the server's error text, null when there is none.
 */
public class GenericResponse {

    String error;

    public String getError() {
        return error;
    }
}
