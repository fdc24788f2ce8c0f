package com.dalteria.ppm.my.DTO;

/**
 * Body of a non-2xx reply, {"error": "..."}.
 */
public class ErrorResponse {

    String error;

    public String getError() {
        return error;
    }
}
