/*
 * Defines the distribution contract: storage name constants and accessors for the form, workflow,
 * schedule and review-period dates, status, recipients, reminders, and the view and delete flags.
 * Auditable's created and modified accessors are redeclared here. The one default method,
 * checkNotAnonymous, treats the anonymity setting as a JSON object string and reads one boolean
 * from it, keyed by user type.
 */
package com.lantetia.apps.persistence.entity.distribution;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.vo.DistributionVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.List;

/**
 * Jackson builds a DistributionVo whenever JSON is read into this interface type.
 */
@JsonDeserialize(as = DistributionVo.class)
public interface Distribution extends Auditable {

	static final String	ENTITY_NAME						= "up_frm_dist";
	static final String	ID								= "id";
	static final String	COMPANY_ID						= "company_id";
	static final String	TITLE							= "title";
	static final String	DESCRIPTION						= "description";
	static final String	FORM_ID							= "form_id";
	static final String	REVIEW_PERIOD_END				= "review_period_end";
	static final String REVIEW_PERIOD_START				= "review_period_start";
	static final String END_DATE						= "end_date";
	static final String START_DATE						= "start_date";
	static final String STATUS							= "status";
	static final String REASON_FOR_ARCHIVAL				= "reason_for_archival";
	static final String WORKFLOW_ID						= "workflow_id";
	static final String OPEN_TILL						= "open_till";
	static final String SCHEDULE_DATE					= "schedule_date";
	static final String AUTO_CLOSE						= "auto_close";
	static final String IS_DELETED						= "is_deleted";
	static final String ANONYMITY						= "anonymity";


	Long getId();
	void setId(Long id);
	
	Long getCompanyId();
	void setCompanyId(Long companyId);


	String getTitle();
	void setTitle(String title);
	
	String getDescription();
	void setDescription(String desc);
	
	Date getEndDate();
	void setEndDate(Date endDate);
	
	Date getStartDate();
	void setStartDate(Date startDate);
	
	Form getForm();
	void setForm(Form form);

	Date getScheduleDate();
	void setScheduleDate(Date scheduleDate);

	Date getReviewPeriodEnd();
	void setReviewPeriodEnd(Date reviewPeriodEnd);

	Date getReviewPeriodStart();
	void setReviewPeriodStart(Date reviewPeriodStart);

	Long getStatus();
	void setStatus(Long status);

	String getReasonForArchival();
	void setReasonForArchival(String reasonForArchival);

	Date getOpenTill();
	void setOpenTill(Date openTill);

	Boolean getIsAutoClose();
	void setIsAutoClose(Boolean isAutoClose);

	/**
	 * The deletion flag is a primitive boolean, so it has no null state, unlike the Boolean
	 * auto-close flag.
	 */
	boolean isDeleted();
	void setDeleted(boolean isDeleted);
	
	String getAnonymity();
	void setAnonymity(String anonymity);
	
	//Auditable BasicInfo
	
	@Override
	String getCreatedBy();
	@Override
	void setCreatedBy(String createBy);
    
    @Override
    Date getCreated();
    @Override
    void setCreated (Date created);
 
    @Override
    String getModifiedBy();
    @Override
    void setModifiedBy(String modifiedBy);
    
    @Override
    Date getModified();
    @Override
    void setModified (Date modified);


	void setDistributedBy(User submittedBy);
	Long getWorkflowId();
	void setWorkflowId(Long workflowId);
	User getDistributedBy();
	

	String getDisplaycreatedOn();
	void setDisplaycreatedOn(String lastActivityDateTime);

	String getDisplayDueDate();
	void setDisplayDueDate(String displayDueDate);

	Integer getDistributionUsersCount();
	void setDistributionUsersCount(Integer distributionUsersCount);
	void setWorkflow(Workflow workflow);
	boolean getIs360Template();

	void setDistributionUsers(List<DistributionUser> distributionUsers);
	List<DistributionUser> getDistributionUsers();

	List<DistributionReminder> getReminders();
	void setReminders(List<DistributionReminder> remindersList);

	String getDisplayStartedOn();
	void setDisplayStartedOn(String displayStartedOn);

	String getReviewPeriod();
	String getProcessPeriod();

	void setReviewPeriod(String reviewPeriod);
	void setProcessPeriod(String processPeriod);

	String getDisplayReviewPeriodStart();
	String getDisplayReviewPeriodEnd();

	Workflow getWorkflow();

	boolean isViewPermission();
	void setIsViewPermission(boolean isViewPermission);
	
	boolean getIsResponseView();
	void setIsResponseView(boolean isResponseView);
	
	boolean getCanDelete();

	void setCanDelete(boolean canDelete);

	/**
	 * Reads key "formAnonymity" followed by the user type. For example, userType 2 reads
	 * formAnonymity2, so {"formAnonymity2": true} returns true. A null setting skips parsing and
	 * returns false.
	 */
	default boolean checkNotAnonymous(int userType) {
		boolean notAnonymous = false;
		JsonParser parser = new JsonParser();
		if (getAnonymity() != null)
			try {
				JsonObject json = (JsonObject) parser.parse(getAnonymity());
				// When the key is absent, get returns null and getAsBoolean throws. A top-level
				// value that is not an object fails the cast just above. Both land in the catch,
				// which returns false.
				notAnonymous = json.get("formAnonymity" + userType).getAsBoolean();
			} catch (Exception e) {
				// malformed or missing setting: keep false
			}

		return notAnonymous;

	}
}
