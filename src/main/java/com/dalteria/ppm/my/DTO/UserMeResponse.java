package com.dalteria.ppm.my.DTO;

import com.dalteria.ppm.my.model.UserProfile;

/**
 * User profile response; the payload is in data, beside the GenericResponse fields.
 */
public class UserMeResponse extends GenericResponse {

    UserProfile data;

    public UserProfile getData() {
        return data;
    }
}
