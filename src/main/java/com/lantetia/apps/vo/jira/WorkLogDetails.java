/*
 * Bundles one date with that day's work logs and four raw JSON nodes for leave, holiday, scheme
 * and policy. The nodes are stored as handed in, with no parsing, so callers read their fields
 * themselves; the class has no logic beyond its accessors.
 */
package com.lantetia.apps.vo.jira;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;
import java.util.List;

public class WorkLogDetails {
    private Date date;
    private JsonNode leave;
    private JsonNode holiday;
    private JsonNode scheme;
    private JsonNode policy;
    /**
     * Holds WorkLogVo entries; the list reference is stored as given and stays null until set.
     */
    private List<WorkLogVo> issuesWorkLog;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public JsonNode getLeave() {
        return leave;
    }

    public void setLeave(JsonNode leave) {
        this.leave = leave;
    }

    public JsonNode getHoliday() {
        return holiday;
    }

    public void setHoliday(JsonNode holiday) {
        this.holiday = holiday;
    }

    public JsonNode getScheme() {
        return scheme;
    }

    public void setScheme(JsonNode scheme) {
        this.scheme = scheme;
    }

    public JsonNode getPolicy() {
        return policy;
    }

    public void setPolicy(JsonNode policy) {
        this.policy = policy;
    }

    public List<WorkLogVo> getIssuesWorkLog() {
        return issuesWorkLog;
    }

    public void setIssuesWorkLog(List<WorkLogVo> issuesWorkLog) {
        this.issuesWorkLog = issuesWorkLog;
    }
}
