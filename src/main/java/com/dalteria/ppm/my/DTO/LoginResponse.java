package com.dalteria.ppm.my.DTO;

/**
 * Login response; the access token is beside the GenericResponse fields.
 */
public class LoginResponse extends GenericResponse {

    String userAccessToken;

    public String getUserAccessToken() {
        return userAccessToken;
    }
}
