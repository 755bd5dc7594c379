/*
 * Holds one day's logged hours, leave node and holiday flag for output, which it produces in two
 * ways: through Jackson annotations for bean serialization, and as a hand-built ObjectNode in
 * toJson. Both write the hours under v and the display string under date, while the Date field is
 * kept only on the object.
 */
package com.lantetia.apps.vo.jira;

import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;

public class WorkLogSummary {
    @JsonProperty("v")
    private Double loggedHours;
    /**
     * Jackson ignores this field, so a caller must fill displayDate for the date to appear in the
     * output.
     */
    @JsonIgnore
    private Date date;

    @JsonProperty("date")
    private String displayDate;
    private JsonNode leave;
    private boolean isHoliday;


    public Double getLoggedHours() {
        return loggedHours;
    }

    public void setLoggedHours(Double loggedHours) {
        this.loggedHours = loggedHours;
    }

    public JsonNode getLeave() {
        return leave;
    }

    public void setLeave(JsonNode leave) {
        this.leave = leave;
    }

    public boolean isHoliday() {
        return isHoliday;
    }

    public void setHoliday(boolean holiday) {
        isHoliday = holiday;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDisplayDate() {
        return displayDate;
    }

    public void setDisplayDate(String displayDate) {
        this.displayDate = displayDate;
    }

    /**
     * Builds the node with CustomObjectMapper's mapper; the keys are written in insertion order:
     * leave, date, v, isHoliday.
     */
    public JsonNode toJson() {
        ObjectNode node = CustomObjectMapper.getMapper().createObjectNode();
        node.replace("leave", leave);
        node.put("date", displayDate);
        node.put("v", loggedHours);
        node.put("isHoliday", isHoliday);
        return node;
    }
}
