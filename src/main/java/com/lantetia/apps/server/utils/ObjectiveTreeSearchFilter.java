package com.lantetia.apps.server.utils;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Request filter for the objective tree. JAXB reads and writes the fields directly, and the
 * helpers marked JsonIgnore stay out of the JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveTreeSearchFilter {

	private String[] statuses;
	private String[] cycleIds;
	private long objectiveId;
	private boolean showOkr = false;
	private boolean showActions = false;
	private boolean showContainedIssues = false;
	private boolean showSubTasks = false;
	private boolean setChildren = false;
	private String searchBy;
	private long teamId;
	private int unitId;
	private String owner;
	/**
	 * Splits on commas that are followed by an even number of double quotes, so a comma inside a
	 * quoted value stays part of that value. For example a,"b,c",d gives three items: a, "b,c" and
	 * d, with the quotes kept.
	 */
	private String regEx = ",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))";
	private boolean visible;


	public ObjectiveTreeSearchFilter() {
		super();
	}

	/**
	 *
	 * Used to bring back the request params and convert them
	 * into this ObjectiveTreeSearchFilter object (filter).
	 *
	 * @param statusesCsv
	 * @param objectiveId
	 * @param showOkr
	 * @param setChildren
	 * @param cycleIdsCsv
	 */
	public ObjectiveTreeSearchFilter(
			String statusesCsv,
			long objectiveId,
			boolean showOkr,
			boolean setChildren,
		 	String cycleIdsCsv,
		 	boolean showActions,
		 	boolean showContainedIssues,
		 	boolean showSubTasks,
		 	String searchBy,
		 	long teamId,
		 	String owner,
		 	int unitId) {

		super();

		if (!StringUtils.isBlank(statusesCsv)) {
			// A blank or null CSV leaves statuses null rather than empty, and isContainsStatus
			// then answers false for every status.
			this.statuses = statusesCsv.split(regEx);
		}
		this.objectiveId = objectiveId;
		this.showOkr = showOkr;
		this.showActions = showActions;
		this.showContainedIssues = showContainedIssues;
		this.showSubTasks = showSubTasks;
		this.setChildren = setChildren;
		this.searchBy = searchBy;
		this.teamId = teamId;
		this.owner = owner;
		this.unitId = unitId;

		// As with statuses, a blank CSV leaves cycleIds null, so isContainsCycle returns false and
		// the CSV getter receives a null array.
		if(StringUtils.isNotBlank(cycleIdsCsv))
			setCycleIds(cycleIdsCsv.split(regEx));

	}

	/**
	 * @return the statuses
	 */
	public String[] getStatuses() {
		return statuses;
	}
	/**
	 * @param statuses the statuses to set
	 */
	public void setStatuses(String[] statuses) {
		this.statuses = statuses;
	}

	public long getObjectiveId() {
		return objectiveId;
	}

	public void setObjectiveId(long objectiveId) {
		this.objectiveId = objectiveId;
	}

	public boolean isShowOkr() {
		return showOkr;
	}

	public void setShowOkr(boolean showOkr) {
		this.showOkr = showOkr;
	}

	public boolean isSetChildren() {
		return setChildren;
	}

	public void setSetChildren(boolean setChildren) {
		this.setChildren = setChildren;
	}

	/**
	 * @return the cycleIds
	 */
	public String[] getCycleIds() {
		return cycleIds;
	}

	/**
	 * @param cycleIds the cycleIds to set
	 */
	public void setCycleIds(String[] cycleIds) {
		this.cycleIds = cycleIds;
	}

	@JsonIgnore
	public String getObjectiveCycleIdsCsv() {
		return ObjectiveSearchFilter.arrayToCsv(cycleIds);
	}

	/**
	 * Compares the decimal text of the number, so the stored values have to match exactly. " 3" or
	 * "03" will not match 3.
	 */
	@JsonIgnore
	public boolean isContainsStatus(int status) {

		if (statuses != null) {
			List<String> statusList = Arrays.asList(statuses);
			return statusList.contains(Integer.toString(status));
		}
		else {
			return false;
		}
	}

	@JsonIgnore
	public boolean isContainsCycle(long cycleId) {

		if (cycleIds != null) {
			List<String> cycleIdsList = Arrays.asList(cycleIds);
			return cycleIdsList.contains(Long.toString(cycleId));
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the owner string when searchBy is "owner" and the boxed team id when it is "team".
	 * Any other value, null included, falls back to the boxed objective id, so callers have to
	 * check the runtime type.
	 */
	@JsonIgnore
	public Object getSearchEntity() {
		Object searchEntity = objectiveId;
		if("owner".equals(searchBy))
			searchEntity = owner;
		else if("team".equals(searchBy)) 
			searchEntity = teamId;

		return searchEntity;
	}

	@Override
	public String toString() {
		// Only statuses, objectiveId, showOkr and setChildren appear here, and statuses is printed
		// twice.
		return "ObjectiveTreeSearchFilter [statuses=" + Arrays.toString(statuses) + ", objectiveId=" + objectiveId
				+ ", showOkr=" + showOkr + ", setChildren=" + setChildren + ", statuses=" + Arrays.toString(statuses) + "]";
	}

	/**
	 * @return the showActions
	 */
	public boolean isShowActions() {
		return showActions;
	}

	/**
	 * @param showActions the showActions to set
	 */
	public void setShowActions(boolean showActions) {
		this.showActions = showActions;
	}

	/**
	 * @return the showContainedIssues
	 */
	public boolean isShowContainedIssues() {
		return showContainedIssues;
	}

	/**
	 * @param showContainedIssues the showContainedIssues to set
	 */
	public void setShowContainedIssues(boolean showContainedIssues) {
		this.showContainedIssues = showContainedIssues;
	}

	/**
	 * @return the showSubTasks
	 */
	public boolean isShowSubTasks() {
		return showSubTasks;
	}

	/**
	 * @param showSubTasks the showSubTasks to set
	 */
	public void setShowSubTasks(boolean showSubTasks) {
		this.showSubTasks = showSubTasks;
	}

	/**
	 * @return the searchBy
	 */
	public String getSearchBy() {
		return searchBy;
	}

	/**
	 * @param searchBy the searchBy to set
	 */
	public void setSearchBy(String searchBy) {
		this.searchBy = searchBy;
	}

	/**
	 * @return the teamId
	 */
	public long getTeamId() {
		return teamId;
	}

	/**
	 * @param teamId the teamId to set
	 */
	public void setTeamId(long teamId) {
		this.teamId = teamId;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @param owner the owner to set
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return the unitId
	 */
	public int getUnitId() {
		return unitId;
	}

	/**
	 * @param unitId the unitId to set
	 */
	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
