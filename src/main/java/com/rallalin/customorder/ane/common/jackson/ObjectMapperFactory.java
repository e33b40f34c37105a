/*
 * Supplies a plain Jackson ObjectMapper with default settings, and builds a new one on every call
 * to create.
 */
package com.rallalin.customorder.ane.common.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds the mapper JSONFormat uses.
 */
public final class ObjectMapperFactory {

    private ObjectMapperFactory() {
    }

    public static ObjectMapper create() {
        return new ObjectMapper();
    }
}
