package com.ixnemex.license;

import java.util.Date;
import java.util.logging.Level;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;

/**
 * A LowWaterMark records that a license item in a license has run below a percentage level.
 * It is stored so that the same warning is not logged again while it exists.
 */
@Entity
public class LowWaterMark {
    @Temporal(TemporalType.TIMESTAMP)
    Date date;
    String licenseId;
    String itemId;
    int percentage;

    @Basic
    @Converter(name = "levelConverter", converterClass = LevelConverter.class)
    @Convert("levelConverter")
    Level level;

    /**
     * A no-argument constructor is needed for JPA
     */
    protected LowWaterMark() {
    }

    /**
     * Make a watermark
     * @param date 
     * @param licenseId 
     * @param itemId 
     * @param percentage 
     * @param level 
     */
    public LowWaterMark(Date date, String licenseId, String itemId, int percentage, Level level) {
        super();
        this.date = date;
        this.licenseId = licenseId;
        this.itemId = itemId;
        this.percentage = percentage;
        this.level = level;
    }

    /**
     * Get the date on which this low-water mark was set. 
     * @return 
     */
    public Date getDate() {
        return date;
    }

    /**
     * Get the ID of the item
     * @return 
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * Get the license ID
     * @return 
     */
    public String getLicenseId() {
        return licenseId;
    }

    /**
     * get the percentage at which the watermark was logged
     * @return 
     */
    public int getPercentage() {
        return percentage;
    }

    /**
     * Get the logger level at which this was logged
     * @return 
     */
    public Level getLevel() {
        return level;
    }

    @Id @GeneratedValue(strategy=GenerationType.IDENTITY)
     private int id;
}
