package com.rallalin.customorder.ane.common.util;

import com.fasterxml.uuid.Generators;

/**
 * UUIDユーティリティ
 */
public final class UUIDUtils {

    private UUIDUtils() {
    }

    /**
     * @return a new time-based (version 1) UUID
     */
    public static String generateTimeBasedUUIDString() {
        return Generators.timeBasedGenerator().generate().toString();
    }
}
