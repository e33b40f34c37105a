/*
 * Lombok data holder for one stored device UUID string and the date it was created.
 */
package com.rallalin.customorder.ane.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * Entity mapped to table "UUID".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Uuid {
    private String uuId;
    private Date createDate;
}
