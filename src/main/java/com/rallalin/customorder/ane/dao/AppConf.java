/*
 * Lombok data holder for one application's configuration: id, key, version, and creation and
 * update times, with getters, setters and both constructors.
 */
package com.rallalin.customorder.ane.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * Entity mapped to table "APP_CONF".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppConf {
    private String appId;
    private String appKey;
    private String appVersion;
    private Date createDate;
    private Date updateDate;
}
