/*
 * Wraps a list of objective cycles in an XML element named objectiveCycles, together with date
 * format strings. Each cycle is written as a repeated cycles element, and a null or empty list
 * writes none. The format strings are only carried alongside; nothing here applies them.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The objective cycles with the date formats to read them with.
 */
@XmlRootElement(name = "objectiveCycles")
public class ObjectiveCycleBaseBean {

    @XmlElement
    private List<ObjectiveCycleBean> cycles;

    @XmlElement
    private String dateFormat;

    @XmlElement
    private String dateTimeFormat;

    public ObjectiveCycleBaseBean() {
    }

    public List<ObjectiveCycleBean> getCycles() {
        return cycles;
    }

    public void setCycles(List<ObjectiveCycleBean> cycles) {
        this.cycles = cycles;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }
}
