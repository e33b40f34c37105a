/*
 * Converts JSON strings to Java objects and back with one ObjectMapper per instance, built by
 * ObjectMapperFactory. Jackson's IOExceptions are passed to the caller.
 */
package com.rallalin.customorder.ane.common.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONFormat {

    private ObjectMapper mapper = ObjectMapperFactory.create();

    public <O> O parse(String s, Class<O> clazz) throws IOException {
        return mapper.readValue(s, clazz);
    }

    public String format(Object object) throws IOException {
        return mapper.writeValueAsString(object);
    }
}
