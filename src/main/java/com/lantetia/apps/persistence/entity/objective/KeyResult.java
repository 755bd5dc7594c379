/*
 * Models a key result of an objective: its measured values, dates, owner, confidence, linked issue
 * and display fields, with Jackson deserializing it as KeyResultVo. Default methods compute
 * progress from the stored values. getProgressPercentage dispatches on getType, and for metric key
 * results on getBehavior, to one of three helpers, then rounds to two decimals.
 * getProgressPercentageForMigration follows the same path but sends metric key results to the
 * increase/decrease formula. toJsonForHistory produces a compact Gson snapshot of identity fields.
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

@JsonDeserialize(as = KeyResultVo.class)
public interface KeyResult extends Auditable {
    String ENTITY_NAME = "up_obj_key_results";

    String ID                = "id";
    String SR_NO             = "sr_no";
    String OBJECTIVE_ID      = "objective_id";
    String TITLE             = "title";
    String DESCRIPTION       = "description";
    String INDEX_NUMBER      = "index_number";
    String IS_DELETED        = "is_deleted";
    String START_DATE        = "start_date";
    String DUE_DATE          = "due_date";
    String OKR_TYPE          = "okr_type"; // enum => KeyResultsEnum
    String CURRENT_VALUE     = "current_value";
    String ORIGINAL_VALUE    = "original_value";
    String TARGET_VALUE      = "target_value";
    String ISSUE_DETAILS     = "issue_details";
    String ISSUE_ID          = "issue_id";
    String OWNER_ID          = "owner_id";
    String WEIGHTAGE         = "weightage";
    String PUNCH_IN_TIME     = "punched_in_time";
    String REMINDER_DATE     = "reminder_date";
    String REMINDER_FREQUENCY     = "reminder_frequency";
    String CONF_STATUS     = "conf_status";
    String CONF_SCORE     = "conf_score";
    String COMPANY_ID     = "company_id";


    String PROGRESS_CAL_FORMULA         = "progress_cal_formula";
    String PROGRESS_CAL_MODE         = "progress_cal_mode";
    String OKR_CONCAT                = "okr_concat";
    String PROGRESS_PERCENTAGE = "progress_percentage";
    String KR_BEHAVIOR = "behavior";//value equals anyone of behavior from KeyResultBehaviorEnum
    String MIN_TARGET_VALUE = "min_target_value";

    Integer getBehavior();

    void setBehavior(Integer behavior);

    Double getMinTargetValue();

    void setMinTargetValue(Double minTargetValue);
    
    /**
     * Target range has no name constant above; it sits beside the minimum target value that the
     * maintain calculation reads.
     */
    String getTargetRange();

    void setTargetRange(String targetRange);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    void setId(Long id);

    Objective getObjective();

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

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

    void setIssueDetails(String issueDetails);

    Long getIssueId();

    void setIssueId(Long issueId);

    User getOwner();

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

    /**
     * Type is compared against KeyResultsEnum selections in getProgressPercentage to choose how
     * progress is computed; a type matching none of them yields 0.
     */
    Long getType();

    void setType(Long type);

    Boolean getIsObjective();

    void setIsObjective(Boolean isObjective);

    /**
     * Progress is a stored value with its own setter, separate from the derived
     * getProgressPercentage below.
     */
    Double getProgress();

    void setProgress(Double progress);

    void setObjective(Objective objective);

    /**
     * Children are held as KeyResultAction items, a type that itself carries a getKeyResult
     * reference.
     */
    List<KeyResultAction> getChildren();

    void setChildren(List<KeyResultAction> children);

    Long getActionCount();

    void setActionCount(Long actionCount);

    Boolean getIsToDo();

    void setIsToDo(Boolean isToDo);

    Boolean getDisplayToDoStatus();

    void setDisplayToDoStatus(Boolean displayToDoStatus);
    

    User getCreatedByUser();

    void setCreatedByUser(User createdByUser);

    User getModifiedByUser();

    void setModifiedByUser(User modifiedByUser);

    /**
     * These display date getters have no setters here, so implementations must derive or hold the
     * strings themselves.
     */
    String getDisplayCreatedDate();

    String getDisplayUpdatedDate();

	String getDisplayPunchInDate();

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

    List<CustomField> getCustomFields();
    void setCustomFields(List<CustomField> customFields);
    List<OkrCustomField> getOkrCustomFields();
	void setOkrCustomFields(List<OkrCustomField> okrCustomFields);
	Comment getLatestIssueComment();
	
	void setLatestIssueComment(Comment comment);
    
    /**
     * The result is rounded to two decimals with HALF_UP via BigDecimal, so 66.6666 becomes 66.67.
     * Metric key results branch on behavior: increase/decrease uses the linear formula, maintain
     * uses the range check, and any other behavior leaves 0. To-do key results are all-or-nothing.
     * JIRA issue and JQL key results take the current value directly as the percentage.
     */
    default Double getProgressPercentage() {
    	Double progressPercent=0d;
    	if(KeyResultsEnum.METRIC.getSelection().equals(getType())) {
    		if(KeyResultBehaviorEnum.INCREASE_DECREASE.behaviorValue()==getBehavior()) 
    			progressPercent= getIncreaseDecreaseProgPerc();
    		else if(KeyResultBehaviorEnum.MAINTAIN.behaviorValue()==getBehavior())
    			progressPercent= calculateMaintainKrProgressPercentage(progressPercent);
    		
    	}else if(KeyResultsEnum.TO_DO.getSelection().equals(getType())) {
    		progressPercent= getTodoProgPerc();
    	}else if(KeyResultsEnum.JIRA_ISSUES.getSelection().equals(getType()) || KeyResultsEnum.JQL.getSelection().equals(getType())) {
    		progressPercent= getCurrentValue();
    	}
    	return BigDecimal.valueOf(progressPercent).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Differs from getProgressPercentage only for metric key results, which here use the
     * increase/decrease formula whatever their behavior; the other branches and the two-decimal
     * rounding are the same.
     */
    default Double getProgressPercentageForMigration() {
    	Double progressPercent=0d;
    	if(KeyResultsEnum.METRIC.getSelection().equals(getType())) {
   			progressPercent= getIncreaseDecreaseProgPerc();
    	}else if(KeyResultsEnum.TO_DO.getSelection().equals(getType())) {
    		progressPercent= getTodoProgPerc();
    	}else if(KeyResultsEnum.JIRA_ISSUES.getSelection().equals(getType()) || KeyResultsEnum.JQL.getSelection().equals(getType())) {
    		progressPercent= getCurrentValue();
    	}
    	return BigDecimal.valueOf(progressPercent).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
    
    /**
     * Gives the linear position of the current value between original and target, without
     * clamping. Original 10, target 50, current 30 gives (30-10)*100/(50-10) = 50. A decreasing
     * result with original 100, target 0, current 25 gives (25-100)*100/(0-100) = 75. A current of
     * 60 against 10 to 50 gives 125. A null current yields 0, and original equal to target yields
     * 100 before the division, so the denominator is never zero.
     */
    default Double getIncreaseDecreaseProgPerc() {
		Double progressPercent;
		if(getCurrentValue()==null)
			progressPercent=0d;
		else if(getOriginalValue().equals(getTargetValue()))
			progressPercent=100d;
		else
			progressPercent= (getCurrentValue()-getOriginalValue())*100/ (getTargetValue()-getOriginalValue());
		return progressPercent;
	}
    
    /**
     * Binary progress: 100 only when current equals target by Double.equals, else 0, so 3 of
     * target 5 gives 0 and 5 of 5 gives 100.
     */
    default Double getTodoProgPerc() {
		Double progressPercent;
		if(getCurrentValue().equals(getTargetValue()))
			progressPercent=100d;
		else 
			progressPercent=0d;
		return progressPercent;
	}
    
    /**
     * Checks the current value against the optional bounds, minimum target and target. With min 40
     * and target 60, current 50 gives 100, while 35 or 65 gives 0. With only a minimum set, any
     * current at or above it gives 100. A null current gives 0. When both bounds are null neither
     * branch applies and the passed-in value comes back unchanged, which is 0 from
     * getProgressPercentage.
     */
    default Double calculateMaintainKrProgressPercentage(Double progressPercent) {
		if(getCurrentValue()==null)
			progressPercent=0d;
		else if((getMinTargetValue()!=null && getCurrentValue()<getMinTargetValue()) ||
				(getTargetValue()!=null && getCurrentValue()>getTargetValue()))
			progressPercent=0d;
		else if((getMinTargetValue()!=null && getCurrentValue()>=getMinTargetValue()) ||
				(getTargetValue()!=null && getCurrentValue()<=getTargetValue()))
			progressPercent=100d;
		
		return progressPercent;
	}
    
    /**
     * Captures id, serial number, title and type as Gson primitives, an identity snapshot rather
     * than the full key result.
     */
    default JsonObject toJsonForHistory() {
    	JsonObject jsonObj = new JsonObject();
    	jsonObj.add("id", new JsonPrimitive(this.getId()));
    	jsonObj.add("srNo", new JsonPrimitive(this.getSrNo()));
    	jsonObj.add("title", new JsonPrimitive(this.getTitle()));
    	jsonObj.add("type", new JsonPrimitive(this.getType()));
    	return jsonObj;
    }

}
