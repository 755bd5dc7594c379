/*
 * Collects the settings for cloning an objective. These cover the source objective id, the target
 * cycle and dates, the new owner, team and type, a title, a creator id, an action string, a
 * Long-to-Long map and seven copy flags that choose what is carried over. The constructor fixes
 * the source, action, title, cycle, dates, creator and three of the flags. The other four flags
 * stay false, and owner, team, objType and metricKrsMap stay null until their setters run.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;

import java.util.Date;
import java.util.Map;

public class ObjectiveCloneOptions {
    private Long cloneFromObjId;
    private Long objectiveCycleId;
    private Date startDate;
    private Date dueDate;
    private Long objType;
    /**
     * Entity references stored exactly as given; a null owner or team is accepted.
     */
    private User owner;
    private Team team;
    /**
     * Boolean fields default to false, so copyAlignments, copyKrActions, copyKrCalculations and
     * copyCycleOkrs are off unless set explicitly.
     */
    private boolean copyProgress;
    private boolean copyComments;
    private boolean copyKRs;
    private boolean copyAlignments;
    private boolean copyKrActions;
    private boolean copyKrCalculations;
    private boolean copyCycleOkrs;
    private Long creator;
    private String action;
    private String title;
    /**
     * Null until setMetricKrsMap is called; no constructor fills it, so readers must handle null.
     */
    private Map<Long, Long> metricKrsMap;

    /**
     * The parameter order differs from the field order: action and title come before
     * objectiveCycleId, and creator before the three flags. Example: new ObjectiveCloneOptions(5L,
     * a, t, 9L, s, d, 3L, true, false, true) clones objective 5 into cycle 9 and copies progress
     * and KRs but not comments.
     */
    public ObjectiveCloneOptions(Long cloneFromObjId, String action, String title, Long objectiveCycleId, Date startDate, Date dueDate,
            Long creator, boolean copyProgress, boolean copyComments, boolean copyKRs) {
        super();
        this.cloneFromObjId = cloneFromObjId;
        this.action = action;
        this.title = title;
        this.creator = creator;
        this.objectiveCycleId = objectiveCycleId;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.copyProgress = copyProgress;
        this.copyComments = copyComments;
        this.copyKRs = copyKRs;
    }

    public Long getCloneFromObjId() {
        return this.cloneFromObjId;
    }

    public void setCloneFromObjId(Long cloneFromObjId) {
        this.cloneFromObjId = cloneFromObjId;
    }

    public Long getObjectiveCycleId() {
        return this.objectiveCycleId;
    }

    public void setObjectiveCycleId(Long objectiveCycleId) {
        this.objectiveCycleId = objectiveCycleId;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getDueDate() {
        return this.dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Long getObjType() {
        return this.objType;
    }

    public void setObjType(Long objType) {
        this.objType = objType;
    }

    public User getOwner() {
        return this.owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Team getTeam() {
        return this.team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public boolean isCopyProgress() {
        return this.copyProgress;
    }

    public void setCopyProgress(boolean copyProgress) {
        this.copyProgress = copyProgress;
    }

    public boolean isCopyComments() {
        return this.copyComments;
    }

    public void setCopyComments(boolean copyComments) {
        this.copyComments = copyComments;
    }

    public boolean isCopyKRs() {
        return this.copyKRs;
    }

    public void setCopyKRs(boolean copyKRs) {
        this.copyKRs = copyKRs;
    }

    public Long getCreator() {
        return this.creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isCopyAlignments() {
        return this.copyAlignments;
    }

    public void setCopyAlignments(boolean copyAlignments) {
        this.copyAlignments = copyAlignments;
    }

    public boolean isCopyKrActions() {
        return this.copyKrActions;
    }

    public void setCopyKrActions(boolean copyKrActions) {
        this.copyKrActions = copyKrActions;
    }

    public boolean isCopyKrCalculations() {
        return this.copyKrCalculations;
    }

    public void setCopyKrCalculations(boolean copyKrCalculations) {
        this.copyKrCalculations = copyKrCalculations;
    }

    public boolean isCopyCycleOkrs() {
        return this.copyCycleOkrs;
    }

    public void setCopyCycleOkrs(boolean copyCycleOkrs) {
        this.copyCycleOkrs = copyCycleOkrs;
    }

    public Map<Long, Long> getMetricKrsMap() {
        return this.metricKrsMap;
    }

    public void setMetricKrsMap(Map<Long, Long> metricKrsMap) {
        this.metricKrsMap = metricKrsMap;
    }
}
