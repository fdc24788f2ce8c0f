package com.dalteria.ppm.my.DTO;

import com.dalteria.ppm.my.model.Message;

import java.util.List;

/**
 * Messages response; the payload is in data, beside the GenericResponse fields.
 */
public class MessagesResponse extends GenericResponse {

    List<Message> data;

    public List<Message> getData() {
        return data;
    }
}
