/*
 * A node in the objective hierarchy tree sent to the client. A node can stand for an objective,
 * key result, issue, action or unit, as recorded in nodeType. Each node holds its display data,
 * such as owner, progress, confidence, issue details, team, unit and dates, plus a lazily created
 * list of child nodes. addChild builds the tree, and compareTo sorts sibling nodes by title.
 * progCalMode and issue are excluded from Jackson output, so they carry server-side state only.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.jira.Issue;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Natural ordering compares titles only, ignoring case, so Collections.sort on a child list orders
 * it alphabetically.
 */
public class ObjectiveHierarchyVo implements Comparable<ObjectiveHierarchyVo> {
    private Long id;
    private Long srNo;
    private String title;
    /**
     * The list is null until setChildren or the first addChild call.
     */
    private List<ObjectiveHierarchyVo> children;
    private String ownerName;
    private String ownerKey;
    private String ownerAccountId;
    /**
     * childCount starts at 0 and is set only through setChildCount. addChild does not change it,
     * so it can differ from children.size().
     */
    private Integer childCount = 0;
    /**
     * New nodes start with the relationship string "111" unless a caller sets another value.
     */
    private String relationship = "111";
    private Long objType;
    private Integer okrType;
    private Integer actionType;
    private String dueDate;
    private Double progressPercent;
    private Integer confStatus;
    private Double currentValue;
    private Double originalValue;
    private Double targetValue;
    private Double confScore;
    private String issueIconUrl;
    private String issueDetails;
    private boolean isVisible = true; //GET THIS RECORD IN RESULT SET
    private Long status;
    private String issueKey;
    private String issueType;
    private String lastPunchedIn;
    private String teamName;
    private Integer linkType;
    private Double avgProgressPercent;
    private Long issueId;
    private Boolean isObjective;
    private String issueStatus;
    private String issueStatusColor;
    private Long ownerId;
    private List<LabelVo> labels;
    private Integer ownerStatus;
    /**
     * Both flags are primitive booleans with set defaults: issues are visible, and editing is off
     * until setCanEdit(true).
     */
    private boolean isIssueVisible = true; 
    private boolean canEdit = false;
    private Unit unit;
    private TeamVo team;
    private Long weightage;
    private Long objStatus;
    private Long objId;
    private Long linkId;
    private NodeType nodeType;
    /**
     * Jackson skips progCalMode and issue when it writes this node to JSON, but both stay readable
     * in server code.
     */
    @JsonIgnore
    private Integer progCalMode;
    @JsonIgnore
    private Issue issue;
    private String rowKey;
    private Integer behavior;
    private Double minTargetValue;
    private Date startDate;
    private Date endDate;


    /**
     * Names the kind of entity a node stands for, so one node class can hold objectives, key
     * results, issues, actions and units in a single tree.
     */
    public enum NodeType {
        OBJECTIVE,
        KR,
        ISSUE,
        ACTION,
        UNIT
    };

    public Integer getBehavior() {
        return behavior;
    }

    public void setBehavior(Integer behavior) {
        this.behavior = behavior;
    }

    public Double getMinTargetValue() {
        return minTargetValue;
    }

    public void setMinTargetValue(Double minTargetValue) {
        this.minTargetValue = minTargetValue;
    }

    public Double getAvgProgressPercent() {
        return avgProgressPercent;
    }

    public void setAvgProgressPercent(Double avgProgressPercent) {
        this.avgProgressPercent = avgProgressPercent;
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public void setSrNo(Long srNo) {
        this.srNo = srNo;
    }
    public Long getSrNo() {
        return srNo;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public List<ObjectiveHierarchyVo> getChildren() {
        return children;
    }
    public void setChildren(List<ObjectiveHierarchyVo> children) {
        this.children = children;
    }
    public String getOwnerName() {
        return ownerName;
    }
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
    public String getOwnerKey() {
        return ownerKey;
    }
    public void setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
    }
    public String getOwnerAccountId() {
        return ownerAccountId;
    }
    public void setOwnerAccountId(String ownerAccountId) {
        this.ownerAccountId = ownerAccountId;
    }
    public Integer getChildCount() {
        return childCount;
    }
    public void setChildCount(Integer childCount) {
        this.childCount = childCount;
    }
    public String getRelationship() {
        return relationship;
    }
    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }
    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public Double getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(Double progressPercent) {
        this.progressPercent = progressPercent;
    }

    public Integer getConfStatus() {
        return confStatus;
    }

    public void setConfStatus(Integer confStatus) {
        this.confStatus = confStatus;
    }
    
    public Double getConfScore() {
        return confScore;
    }

    public void setConfScore(Double confScore) {
        this.confScore = confScore;
    }

    public Long getObjType() {
        return objType;
    }

    public void setObjType(Long objType) {
        this.objType = objType;
    }

    public Integer getOkrType() {
        return okrType;
    }

    public void setOkrType(Integer okrType) {
        this.okrType = okrType;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public String getIssueIconUrl() {
        return issueIconUrl;
    }

    public void setIssueIconUrl(String issueIconUrl) {
        this.issueIconUrl = issueIconUrl;
    }
	public boolean getIsVisible() {
		return isVisible;
	}

	public void setIsVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

    public String getLastPunchedIn() {
        return lastPunchedIn;
    }

    public void setLastPunchedIn(String lastPunchedIn) {
        this.lastPunchedIn = lastPunchedIn;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public Integer getLinkType() {
        return linkType;
    }

    public void setLinkType(Integer linkType) {
        this.linkType = linkType;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }
    /**
     * Both titles must be non-null; a null title on either side throws NullPointerException during
     * sorting.
     */
    @Override
    public int compareTo(ObjectiveHierarchyVo o) {
        return getTitle().compareToIgnoreCase(o.getTitle());
    }
    public String getIssueType() {
        return issueType;
    }
    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

	public Long getIssueId() {
		return issueId;
	}

	public void setIssueId(Long issueId) {
		this.issueId = issueId;
	}

    public Boolean getIsObjective() {
        return isObjective;
    }

    public void setIsObjective(Boolean isObjective) {
        this.isObjective = isObjective;
    }

    /**
     * The field is a primitive boolean behind a Boolean getter and setter. Passing null to the
     * setter throws NullPointerException when the value is unboxed.
     */
    public Boolean getIsIssueVisible() {
        return isIssueVisible;
    }

    public void setIsIssueVisible(Boolean isIssueVisible) {
        this.isIssueVisible = isIssueVisible;
    }

    public Double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    public Double getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Double originalValue) {
        this.originalValue = originalValue;
    }

    public Double getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Double targetValue) {
        this.targetValue = targetValue;
    }

    public String getIssueStatus() {
        return issueStatus;
    }

    /**
     * Stores the issue status text that the client shows next to the issue.
     */
    public void setIssueStatus(String name) {
        this.issueStatus = name;
    }

    public String getIssueStatusColor() {
        return issueStatusColor;
    }

    public void setIssueStatusColor(String issueStatusColor) {
        this.issueStatusColor = issueStatusColor;
    }

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
	
	public Integer getOwnerStatus() {
		return ownerStatus;
	}

	public void setOwnerStatus(Integer ownerStatus) {
		this.ownerStatus = ownerStatus;
	}

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public List<LabelVo> getLabels() {
        return labels;
    }

    public void setLabels(List<LabelVo> labels) {
        this.labels = labels;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public TeamVo getTeam() {
        return team;
    }

    public void setTeam(TeamVo team) {
        this.team = team;
    }

    public Long getWeightage() {
        return weightage;
    }

    public void setWeightage(Long weightage) {
        this.weightage = weightage;
    }

    public Long getObjStatus() {
        return objStatus;
    }

    public void setObjStatus(Long objStatus) {
        this.objStatus = objStatus;
    }

    public Long getObjId() {
        return objId;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public Long getLinkId() {
        return linkId;
    }

    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }
    
    public Integer getProgCalMode() {
        return progCalMode;
    }

    public void setProgCalMode(Integer progCalMode) {
        this.progCalMode = progCalMode;
    }

    /**
     * Creates the list on first use, so callers can add children without first checking for null.
     * Duplicates are not filtered out.
     */
    public void addChild(ObjectiveHierarchyVo child) {
        if (getChildren() == null) {
            setChildren(new ArrayList<ObjectiveHierarchyVo>());
        }
        getChildren().add(child);
    }
	
	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public String getIssueDetails() {
        return issueDetails;
    }

    public void setIssueDetails(String issueDetails) {
        this.issueDetails = issueDetails;
    }

    /**
     * startDate and endDate are Date objects, while dueDate is kept as a preformatted string.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
