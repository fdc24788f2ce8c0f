package com.dalteria.ppm.my.DTO;

import com.dalteria.ppm.my.model.DeviceInfo;

/**
 * Device info response; the payload is in data, beside the GenericResponse fields.
 */
public class DeviceInfoResponse extends GenericResponse {

    DeviceInfo data;

    public DeviceInfo getData() {
        return data;
    }
}
