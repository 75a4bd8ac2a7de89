/*
 * Holds one holiday class as a plain serializable bean, filled either through the three-argument
 * constructor or field by field through the setters, with nothing checked or derived.
 */
package kd.bd.assistant.plugin.calendar.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Serializable holder for a holiday class referenced by a public holiday: code, name and country.
 */
public class HolidayClass implements Serializable {
    /**
     * 编码
     */
    private String number;

    /**
     * 名称
     */
    private LocaleString name;

    /**
     * 国家或区域id
     */
    private Long countryId;

    public HolidayClass() {}

    /**
     * Stores the arguments as given without checks, so any of them may be null.
     */
    public HolidayClass(String number, LocaleString name, Long countryId) {
        this.number = number;
        this.name = name;
        this.countryId = countryId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * Null when no country was set; unboxing it into a long then throws.
     */
    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }
}
