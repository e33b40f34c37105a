/*
 * Lombok data holder that pairs an API method name with the JSON answer and the timestamp stored
 * for it.
 */
package com.rallalin.customorder.ane.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entity mapped to table "RESPONSE_CACHE".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseCache {
    private String methodName;
    private String json;
    private String timestamp;
}
