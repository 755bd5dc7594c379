/*
 * Holds one entry of a form's history for display: when it happened, who did it, a message and a
 * status id, plus flags for system events and anonymous creators. All fields are plain data filled
 * through setters.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.util.DateFormatter;

import java.util.Date;

public class FormHistoryVo {

    /**
     * These fields have package access, so other classes in this package can read and write them
     * without the accessors.
     */
    Date created;
    String createdPretty;
    UserVo creator;
    String message;
    int distStatusId;
    boolean isSystemEvent;
    boolean isCreatorAnonymous;

    public Date getCreated() {
        return created;
    }
    public boolean isCreatorAnonymous() {
        return isCreatorAnonymous;
    }

    public void setCreatorAnonymous(boolean isCreatorAnonymous) {
        this.isCreatorAnonymous = isCreatorAnonymous;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
    /**
     * Formats created through DateFormatter on each call. It is independent of createdPretty,
     * which holds only whatever text a caller stored.
     */
    public String getDisplayDate(){
        return DateFormatter.formatCompleteDate(getCreated());
    }
    public UserVo getCreator() {
        return creator;
    }
    public void setCreator(UserVo creator) {
        this.creator = creator;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    
    public int getDistStatusId() {
        return distStatusId;
    }

    public void setDistStatusId(int distStatusId) {
        this.distStatusId = distStatusId;
    }
    
    public String getCreatedPretty() {
        return createdPretty;
    }

    public void setCreatedPretty(String createdPretty) {
        this.createdPretty = createdPretty;
    }

    public boolean isSystemEvent() {
        return isSystemEvent;
    }

    public void setSystemEvent(boolean isSystemEvent) {
        this.isSystemEvent = isSystemEvent;
    }



}
