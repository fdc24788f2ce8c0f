package com.dalteria.ppm.my.DTO;

import com.dalteria.ppm.my.model.DeviceInfo;

/**
 * Device registration response; the payload is in data, beside the GenericResponse fields.
 */
public class RegisterDeviceResponse extends GenericResponse {

    DeviceInfo data;

    public DeviceInfo getData() {
        return data;
    }
}
