/*
 * Defines the key result contract: storage name constants, accessors, and default methods that
 * derive a progress percentage from the type and behaviour. getProgressPercentage dispatches on
 * type. Metric key results use either the increase/decrease formula or the maintain range check,
 * chosen by behaviour. To-do key results are all-or-nothing, and Jira-issue and JQL ones take the
 * current value as the percentage. The result is rounded to two decimals, half-up.
 * getProgressPercentageForMigration repeats this dispatch but ignores behaviour, and
 * toJsonForHistory gives a four-field snapshot for history records.
 */
package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.enums.KeyResultBehaviorEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.jira.Comment;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Jackson builds a KeyResultVo whenever JSON is read into this interface type.
 */
@JsonDeserialize(as = KeyResultVo.class)
public interface KeyResult extends Auditable {

	static final String ENTITY_NAME 			= "up_obj_key_results";
    static final String ID                      = "id";
    static final String SR_NO                   = "sr_no";
    static final String OBJECTIVE_ID            = "objective_id";
    static final String TITLE                   = "title";
    static final String DESCRIPTION             = "description";
    static final String INDEX_NUMBER            = "index_number";
    static final String IS_DELETED              = "is_deleted";
    static final String START_DATE              = "start_date";
    static final String DUE_DATE                = "due_date";
    static final String OKR_TYPE                = "okr_type";
    static final String CURRENT_VALUE           = "current_value";
    static final String ORIGINAL_VALUE          = "original_value";
    static final String TARGET_VALUE            = "target_value";
    static final String ISSUE_DETAILS           = "issue_details";
    static final String ISSUE_ID                = "issue_id";
    static final String OWNER_ID                = "owner_id";
    static final String WEIGHTAGE               = "weightage";
    static final String PUNCH_IN_TIME           = "punched_in_time";
    static final String REMINDER_DATE           = "reminder_date";
    static final String REMINDER_FREQUENCY      = "reminder_frequency";
    static final String CONF_STATUS             = "conf_status";
    static final String CONF_SCORE              = "conf_score";
    static final String COMPANY_ID              = "company_id";
    static final String PROGRESS_CAL_FORMULA    = "progress_cal_formula";
    static final String PROGRESS_CAL_MODE       = "progress_cal_mode";
    static final String OKR_CONCAT              = "okr_concat";
    static final String PROGRESS_PERCENTAGE 	= "progress_percentage";  
    static final String KR_BEHAVIOR 			= "behavior";
    static final String MIN_TARGET_VALUE 		= "min_target_value";  
    
    Integer getBehavior();
    void setBehavior(Integer behavior);
    Double getMinTargetValue();
	void setMinTargetValue(Double minTargetValue);
	String getTargetRange();
	void setTargetRange(String targetRange);
    Long getCompanyId();
    void setCompanyId(Long companyId);
	Long getId();
    void setId(Long id);
    
    Objective getObjective ();

    String getTitle();
    void setTitle(String keyResultTitle);

    String getDescription();
    void setDescription(String keyResultDescription);

    Integer getIndexNumber();
    void setIndexNumber(Integer indexNumber);

    Boolean getIsDeleted();
    void setIsDeleted(Boolean isDeleted);

	Double getCurrentValue();
	void setCurrentValue(Double currentValue);

	Double getOriginalValue();
	void setOriginalValue(Double originalValue);

	Double getTargetValue();
	void setTargetValue(Double targetValue);

    String getIssueDetails();
    void setIssueDetails(String issueSummary);

    Long getIssueId();
    void setIssueId(Long issueId);

    User  getOwner();
	void setOwner(User owner);

	Long getWeightage();
	void setWeightage(Long weightage);
	
	Date getPunchInTime();
	void setPunchInTime(Date punchInTime);
	
	Date getReminderDate();
	void setReminderDate(Date reminderDate);
	
	Long getReminderFrequency();
	void setReminderFrequency(Long reminderFrequency);
	
	Integer getConfStatus();
	void setConfStatus(Integer confStatus);
	
	Double getConfScore();
	void setConfScore(Double confScore);
	
	String getProgressCalFormula();
	void setProgressCalFormula(String progressCalFormula);
	
	Integer getProgressCalMode();
	void setProgressCalMode(Integer progressCalMode);

	Date getStartDate();
	void setStartDate(Date startDate);

	Date getDueDate();
	void setDueDate(Date dueDate);

	Long getType();
	void setType(Long type);

	Boolean getIsObjective();
	void setIsObjective(Boolean isObjective);
	
	Double getProgress();
	void setProgress(Double progress);

	void setObjective(Objective objective);

	List<KeyResultAction> getChildren();
	void setChildren(List<KeyResultAction> listOfActions);

	Long getActionCount();
	void setActionCount(Long actionCount);

	Boolean getIsToDo();
	void setIsToDo(Boolean isToDo);

	Boolean getDisplayToDoStatus();
	void setDisplayToDoStatus(Boolean displayToDoStatus);    

    User getCreatedByUser ();
    void setCreatedByUser (User user);
    
    User getModifiedByUser ();
    void setModifiedByUser (User user);

    String getDisplayCreatedDate ();
    String getDisplayUpdatedDate ();
    String getDisplayPunchInDate ();

    String getPrettyCreatedDate();
    void setPrettyCreatedDate(String prettyCreatedDate);

    String getPrettyUpdatedDate();
    void setPrettyUpdatedDate(String prettyUpdatedDate);

    String getPrettyPunchInDate();
    void setPrettyPunchInDate(String prettyPunchInDate);

	String getIssueSummary();
	void setIssueSummary(String issueSummary);
	
	Long getStatus();
    void setStatus(Long status);
    
    String getDisplayStartDate();
    String getDisplayDueDate();

	String getIssueUrl();
	void setIssueUrl(String issueUrl);
	
	String getUrl();
	void setUrl(String url);

	Boolean getIsVisible();
	void setIsVisible(Boolean isVisible);

	void setSrNo(Long srNo);
	Long getSrNo();

	UIAction getAction();
	void setAction(UIAction action);

	Set<? extends Watcher> getWatcher();
	void setWatcher(Set<? extends Watcher> watcher);

	Boolean getIsMeWatching();
	void setIsMeWatching(Boolean isMeWatching);
	
	String getOkrConcat();
	void setOkrConcat(String okrConcat);
	
	KeyResultProgConfig getProgCalculation();
	void setProgCalculation(KeyResultProgConfig progCalculation);

	List<KeyResult> getLinkedParentKrs();
	void setLinkedParentKrs(List<KeyResult> linkedParentKrs);

	/**
	 * A metric whose behaviour matches neither increase/decrease nor maintain keeps 0, and so does
	 * a type outside the branches below.
	 */
	public default Double getProgressPercentage() {
		
		Double progressPercent = 0d;
		if (KeyResultsEnum.METRIC.getSelection().equals(getType())) {
			if(KeyResultBehaviorEnum.INCREASE_DECREASE.behaviorValue() == getBehavior())
				progressPercent = getIncreaseDecreaseProgPerc();
			else if(KeyResultBehaviorEnum.MAINTAIN.behaviorValue() == getBehavior())
				progressPercent = calculateMaintainKrProgressPercentage(progressPercent);
		} else if (KeyResultsEnum.TO_DO.getSelection().equals(getType())) {
			progressPercent = getTodoProgPerc();
		} else if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(getType()) ||
				KeyResultsEnum.JQL.getSelection().equals(getType())) {
			// For Jira-issue and JQL key results the stored current value is itself the
			// percentage.
			progressPercent = (Double) getCurrentValue();
		}

		 // Example of the rounding: original 0, target 3, current 1 gives 33.333…, returned as
		 // 33.33.
		 return BigDecimal.valueOf(progressPercent).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Differs from getProgressPercentage only for metric key results, whose behaviour is not read
	 * here.
	 */
	public default Double getProgressPercentageForMigration() {
		
		Double progressPercent =0d;
		if (KeyResultsEnum.METRIC.getSelection().equals(getType())) {
			
			// Every metric goes through the increase/decrease formula here, including those with
			// maintain behaviour.
			progressPercent = getIncreaseDecreaseProgPerc();
		
		} else if (KeyResultsEnum.TO_DO.getSelection().equals(getType())) {
			progressPercent = getTodoProgPerc();
		} else if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(getType()) 
				|| KeyResultsEnum.JQL.getSelection().equals(getType())) {
			progressPercent = (Double) getCurrentValue();
		}

		 return BigDecimal.valueOf(progressPercent).setScale(2, RoundingMode.HALF_UP).doubleValue();	

	}
	
	/**
	 * Places the current value linearly between original and target. Example: original 10, target
	 * 50, current 30 gives 20*100/40 = 50. With original 50 and target 10 the two negative
	 * differences cancel, so current 30 again gives 50. The result is not clamped: current 60 on a
	 * 10-to-50 range gives 125.
	 */
	public default Double getIncreaseDecreaseProgPerc() {
		Double progressPercent;
		// A missing current value counts as no progress. Equal original and target count as
		// complete, which also keeps the division from getting a zero denominator.
		if (getCurrentValue() == null)
			progressPercent = 0d;

		else if (getOriginalValue().equals(getTargetValue()))
			progressPercent = 100d;

		else {
			progressPercent = ((getCurrentValue() - getOriginalValue()) * 100 / (getTargetValue() - getOriginalValue()));
		}
		return progressPercent;
	}
	
	/**
	 * All-or-nothing: 100 only when the current value exactly equals the target, otherwise 0. For
	 * example, target 5 with current 4 gives 0.
	 */
	public default Double getTodoProgPerc() {
		Double progressPercent;
		if (getCurrentValue().equals(getTargetValue()))
			progressPercent = 100d;

		else
			progressPercent = 0d;
		return progressPercent;
	}
	
	/**
	 * A current value below the minimum or above the target gives 0. Otherwise any bound that is
	 * set is met, so the result is 100. Example with min 10 and target 20: current 15 gives 100,
	 * while 5 or 25 give 0. With both bounds null, neither branch matches and the passed-in value
	 * is returned unchanged.
	 */
	public default Double calculateMaintainKrProgressPercentage(Double progressPercent) {
		
		if (getCurrentValue() == null) {
			progressPercent = 0d;
		}
		else if((getMinTargetValue() != null && getCurrentValue() < getMinTargetValue()) || 
				(getTargetValue() != null && getCurrentValue() > getTargetValue())) {
			progressPercent = 0d;
		}
		else if((getMinTargetValue() != null && getCurrentValue() >= getMinTargetValue()) ||
				(getTargetValue() != null && getCurrentValue() <= getTargetValue())) {
			progressPercent = 100d;
		}
		return progressPercent;

	}

	public List<CustomField> getCustomFields();
	public void setCustomFields(List<CustomField> customFields);

	public List<OkrCustomField> getOkrCustomFields();
	public void setOkrCustomFields(List<OkrCustomField> okrCustomFields);

	Comment getLatestIssueComment();
	void setLatestIssueComment(Comment latestIssueComment);

	/**
	 * The history snapshot keeps only id, serial number, title and type, not progress or dates.
	 */
	@Override
	default JsonObject toJsonForHistory(){
        JsonObject jsonObj = new JsonObject();
		jsonObj.add("id", new JsonPrimitive(getId()));
	        jsonObj.add("srNo", new JsonPrimitive(getSrNo()));
	        jsonObj.add("title", new JsonPrimitive(getTitle()));
	        jsonObj.add("type", new JsonPrimitive(getType()));
	        return jsonObj;
	}
}
