/*
 * Holds one custom field value as an XML element named customField, with a slot for each kind of
 * value: text, number, date, a single option, several options, a single user or several users. The
 * type string sits beside these slots, but no code here reads it. Nothing stops several slots from
 * being set at once, or all of them from being left null. Unset slots are omitted on marshal, so
 * only the filled ones appear in the output.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A custom field value: text, number, date, option(s) or user(s) by type.
 */
@XmlRootElement(name = "customField")
public class CustomFieldBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private String type;

    @XmlElement
    private String textValue;

    /**
     * A Double, so whole and fractional numbers share this slot; for example 3 is held and written
     * as 3.0.
     */
    @XmlElement
    private Double numberValue;

    @XmlElement
    private Date dateValue;

    /**
     * option holds one choice and options a list of them; a bean may carry both, since the setters
     * do not clear one another.
     */
    @XmlElement
    private IdNameBean option;

    /**
     * Multi-valued slots are written as repeated options or userValues elements with no wrapper;
     * an empty list writes no elements.
     */
    @XmlElement
    private List<IdNameBean> options;

    @XmlElement
    private UserBean userValue;

    @XmlElement
    private List<UserBean> userValues;

    public CustomFieldBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(Double numberValue) {
        this.numberValue = numberValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public IdNameBean getOption() {
        return option;
    }

    public void setOption(IdNameBean option) {
        this.option = option;
    }

    public List<IdNameBean> getOptions() {
        return options;
    }

    public void setOptions(List<IdNameBean> options) {
        this.options = options;
    }

    public UserBean getUserValue() {
        return userValue;
    }

    public void setUserValue(UserBean userValue) {
        this.userValue = userValue;
    }

    public List<UserBean> getUserValues() {
        return userValues;
    }

    public void setUserValues(List<UserBean> userValues) {
        this.userValues = userValues;
    }
}
