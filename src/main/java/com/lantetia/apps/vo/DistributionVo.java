/*
 * A value object for a distribution that implements the Distribution interface, mostly by holding
 * each property in a field, with a few getters that compute display strings. The static populate
 * method builds a new instance from any Distribution. It copies selected properties, derives a
 * formatted due date and the workflow id, and writes a display open-till date onto each
 * distribution user in place. The display getters for created, started, due and review-period
 * dates format the stored dates on every call, so values passed to their setters do not change
 * what those getters return. Audit data (created, createdBy, modified, modifiedBy) lives in
 * AuditableVo.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.util.DateFormatter;

import java.util.Date;
import java.util.List;

public class DistributionVo extends AuditableVo implements Distribution{
	
	private static final long serialVersionUID = 7463520013251288218L;
	public static final String UI_PARAM_TITLE="distributionTitle";
	public static final String UI_PARAM_END_DATE="endDate";
	public static final String UI_PARAM_RP_END_DATE="reviewPeriodEnd";
	public static final String UI_PARAM_REMINDER="reminder";
	public static final String UI_PARAM_OPEN_TILL_DATE="openTillDate";
	public static final String UI_PARAM_SCHEDULE_DATE="scheduleDate";
	public static final String UI_PARAM_DISTRIBUTION_USER="distributionUser";
	

	private  Long id;

	private  Long companyId;

	private  String title;

	private  String description;

	private  Date endDate;
	
	private  Date startDate;

	private  Date scheduleDate;

	private  Date reviewPeriodEnd;

	private  Date reviewPeriodStart;

	private  Long status;

	private  String reasonForArchival;
	
	private  Long workflowId;

	private  Date openTill;
	
	/**
	 * Defaults to TRUE, so the no-arg constructor, the first full constructor and populate all
	 * leave auto-close on; only the second constructor or setIsAutoClose change it.
	 */
	private  Boolean isAutoClose= Boolean.TRUE;

	private  boolean isDeleted;
	
	private  String anonymity;
	
	private  UserVo modifiedByUser;
	
	/**
	 * Written by setDisplayDueDate and populate, but getDisplayDueDate recomputes its value from
	 * openTill and endDate instead of reading this field.
	 */
	private  String displayDueDate;
	
	private boolean isTypeAnonymous;
	private boolean isReviewerAnonymous;

	private Form form;
	
	private List<DistributionUser> distributionUsers;
	
	private List<DistributionUserWrapperVo> distUserWrapper;
	
	private List<DistributionReminder> reminders;
	
	/**
	 * Recomputed and overwritten on every getIs360Template call, so any earlier value is never
	 * returned.
	 */
	private boolean is360Template;
	
	private Long openType;
	
	private Workflow workflow;
	
	private String reviewPeriod;
	
	private String processPeriod;
	
	private Boolean selfAssesement;
	
	private User distributedBy;
	
	/**
	 * Stored independently of distributionUsers; nothing here keeps it equal to that list's size.
	 */
	private Integer distributionUsersCount;
	
	private String displayStartedOn;
	
	private boolean isViewPermission=false;
	
	private boolean responseView=false;
	
	private boolean canDelete=false;

	public DistributionVo() {
		super();
	}

	
	
	/**
	 * Builds a distribution that has no id yet; the audit fields keep whatever the no-arg
	 * AuditableVo constructor sets, and openTill and the deleted flag keep their defaults.
	 */
	public DistributionVo(Long companyId, String title, String description,
			Date endDate, Date startDate, Date scheduleDate,
			Date reviewPeriodEnd, Date reviewPeriodStart, Long status,
			Long workflowId,  String anonymity, Form form,
			List<DistributionUser> distributionUsers,
			List<DistributionReminder> reminders) {
		super();
		this.companyId = companyId;
		this.title = title;
		this.description = description;
		this.endDate = endDate;
		this.startDate = startDate;
		this.scheduleDate = scheduleDate;
		this.reviewPeriodEnd = reviewPeriodEnd;
		this.reviewPeriodStart = reviewPeriodStart;
		this.status = status;
		this.workflowId = workflowId;
		this.anonymity = anonymity;
		this.form = form;
		this.distributionUsers = distributionUsers;
		this.reminders = reminders;
	}



	/**
	 * Builds a distribution that already has an id and audit data; companyId, users and reminders
	 * are not taken here and stay null.
	 */
	public DistributionVo(Long id, String title, String description,
			Date endDate, Date startDate, Date scheduleDate,
			Date reviewPeriodEnd, Date reviewPeriodStart, Long status,
			Long workflowId, String anonymity, FormVo form, Date openTill, boolean isAutoClose,
			boolean isDeleted, Date created,Date modified, String createdBy, String modifiedBy) {
		// AuditableVo receives the audit values in (createdBy, created, modifiedBy, modified)
		// order, which differs from the order of this constructor's parameters.
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.title = title;
		this.description = description;
		this.endDate = endDate;
		this.startDate = startDate;
		this.scheduleDate = scheduleDate;
		this.reviewPeriodEnd = reviewPeriodEnd;
		this.reviewPeriodStart = reviewPeriodStart;
		this.status = status;
		this.workflowId = workflowId;
		this.anonymity = anonymity;
		this.form = form;
		// The primitive argument is autoboxed into the Boolean field, so this path never leaves
		// auto-close null.
		this.isAutoClose=isAutoClose;
		this.openTill = openTill;
		this.isDeleted = isDeleted;
	}

	@Override
	public Long getId() {
		return id;
	}


	@Override
	public void setId(Long id) {
		this.id = id;
	}


	@Override
	public Long getCompanyId() {
		return companyId;
	}
	/**
	 * @return the modifiedByUser
	 */
	public UserVo getModifiedByUser() {
		return modifiedByUser;
	}

	/**
	 * @param modifiedByUser the modifiedByUser to set
	 */
	public void setModifiedByUser(UserVo modifiedByUser) {
		this.modifiedByUser = modifiedByUser;
	}
	
	
	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}


	@Override
	public String getTitle() {
		return title;
	}


	@Override
	public void setTitle(String title) {
		this.title = title;
	}


	@Override
	public String getDescription() {
		return description;
	}


	@Override
	public void setDescription(String description) {
		this.description = description;
	}


	@Override
	public Date getEndDate() {
		return endDate;
	}


	@Override
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}


	@Override
	public Date getStartDate() {
		return startDate;
	}


	@Override
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}


	@Override
	public Date getScheduleDate() {
		return scheduleDate;
	}


	@Override
	public void setScheduleDate(Date scheduleDate) {
		this.scheduleDate = scheduleDate;
	}


	@Override
	public Date getReviewPeriodEnd() {
		return reviewPeriodEnd;
	}


	@Override
	public void setReviewPeriodEnd( Date reviewPeriodEnd ) {
		this.reviewPeriodEnd = reviewPeriodEnd;
	}


	@Override
	public Date getReviewPeriodStart() {
		return reviewPeriodStart;
	}


	@Override
	public void setReviewPeriodStart( Date reviewPeriodStart ) {
		this.reviewPeriodStart = reviewPeriodStart;
	}


	@Override
	public Long getStatus() {
		return status;
	}


	@Override
	public void setStatus(Long status) {
		this.status = status;
	}
	

	@Override
	public String getReasonForArchival() {
		return reasonForArchival;
	}


	@Override
	public void setReasonForArchival(String reasonForArchival) {
		this.reasonForArchival = reasonForArchival;
	}


	@Override
	public Long getWorkflowId() {
		return workflowId;
	}


	@Override
	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}


	@Override
	public Date getOpenTill() {
		return openTill;
	}


	@Override
	public void setOpenTill(Date openTill) {
		this.openTill = openTill;
	}



	@Override
	public Boolean getIsAutoClose() {
		return isAutoClose;
	}



	@Override
	public void setIsAutoClose(Boolean isAutoClose) {
		this.isAutoClose = isAutoClose;
	}



	@Override
	public boolean isDeleted() {
		return isDeleted;
	}


	@Override
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}


	@Override
	public String getAnonymity() {
		return anonymity;
	}


	@Override
	public void setAnonymity(String anonymity) {
		this.anonymity = anonymity;
	}

	@Override
	public Form getForm() {
		return form;
	}

	/**
	 * Dereferences the argument at once, so a null distribution throws NullPointerException. Not
	 * copied: companyId, reasonForArchival, reminders, isAutoClose (it stays TRUE), distributedBy,
	 * the user count, and the period and permission fields.
	 */
	public static DistributionVo populate(Distribution  distribution) {
		DistributionVo distributionVo = new DistributionVo();
		distributionVo.setId(distribution.getId());
		// A null or empty title is skipped, so an empty string in the source becomes null in the
		// copy; the description is handled the same way.
		if (distribution.getTitle() != null && !distribution.getTitle().isEmpty()){
			distributionVo.setTitle(distribution.getTitle());
		}
		if (distribution.getDescription()!=null && !distribution.getDescription().isEmpty()){
			distributionVo.setDescription(distribution.getDescription());
		}
		distributionVo.setEndDate(distribution.getEndDate());
		// The due date prefers openTill over endDate. For example, with openTill null and endDate
		// set, endDate is formatted; with both null the display string is empty.
		Date displayDueDate = distribution.getOpenTill()!=null?distribution.getOpenTill():distribution.getEndDate();
		distributionVo.setDisplayDueDate(displayDueDate!=null?DateFormatter.formatDate(displayDueDate, false):"");
		distributionVo.setStartDate(distribution.getStartDate());
		distributionVo.setScheduleDate(distribution.getScheduleDate());
		distributionVo.setReviewPeriodEnd(distribution.getReviewPeriodEnd());
		distributionVo.setReviewPeriodStart(distribution.getReviewPeriodStart());
		distributionVo.setStatus(distribution.getStatus());
		distributionVo.setAnonymity(distribution.getAnonymity());
		distributionVo.setDeleted(distribution.isDeleted());
		distributionVo.setOpenTill(distribution.getOpenTill());
		if (distribution.getForm()!=null){
			distributionVo.setForm(distribution.getForm());
		}
		// Changes the source's DistributionUser objects in place; the same list is then shared
		// with the copy, so both see the new display dates.
		if (distribution.getDistributionUsers()!=null && !distribution.getDistributionUsers().isEmpty()){
			for(DistributionUser distUser : distribution.getDistributionUsers()){
				distUser.setDisplayOpenTillDate(getDisplayOpenTillDate(distUser.getOpenTill(), distribution.getOpenTill(), distribution.getEndDate()));
			}
		}
		// workflowId is taken only from the workflow object; if getWorkflow() is null the copy's
		// workflowId stays null, even if the source reports an id.
		if(distribution.getWorkflow()!=null){
			distributionVo.setWorkflow(distribution.getWorkflow());
			distributionVo.setWorkflowId(distribution.getWorkflow().getId());
		}
		distributionVo.setDistributionUsers(distribution.getDistributionUsers());
		distributionVo.setCreated(distribution.getCreated());
		distributionVo.setCreatedBy(distribution.getCreatedBy());
		distributionVo.setModified(distribution.getModified());
		distributionVo.setModifiedBy(distribution.getModifiedBy());
		return distributionVo;
	}

	/**
	 * Picks the first non-null date in this order: the user's own openTill, the distribution's
	 * openTill, then the distribution end date, and formats it without the flag. For example, user
	 * null, distribution openTill null and end date set gives the formatted end date; all three
	 * null gives "".
	 */
	private static String getDisplayOpenTillDate(Date distUserOpenTillDate, Date distOpenTillDate,Date distEndDate) {
		String displayDate = "";
		if(distUserOpenTillDate!=null){
			displayDate=DateFormatter.formatDate(distUserOpenTillDate, false);
		}else if(distOpenTillDate !=null){
			displayDate=DateFormatter.formatDate(distOpenTillDate, false);
		}else if (distOpenTillDate==null && distEndDate != null ){
			displayDate=DateFormatter.formatDate(distEndDate, false);
		}
		return displayDate;
	}


	@Override
	public void setDistributedBy(User distributedBy) {
		this.distributedBy = distributedBy;
	}


	@Override
	public User getDistributedBy() {
		return distributedBy;
	}

	@Override
	public String getDisplaycreatedOn() {
		// Formatted from the created date inherited from AuditableVo on each call; nothing caches
		// it.
		return DateFormatter.formatDate(this.getCreated(), false);
	}

	/**
	 * Intentionally a no-op: the created-on string is always derived from the created date, so the
	 * argument is discarded.
	 */
	@Override
	public void setDisplaycreatedOn(String displaycreatedOn) {}




	@Override
	public String getDisplayDueDate() {
		// Uses the same openTill-then-endDate rule as populate, so the result tracks later changes
		// to either date.
		Date dueDate  = this.getOpenTill()!=null?this.getOpenTill():this.getEndDate();
		return dueDate!=null?DateFormatter.formatDate(dueDate, false):"";
	}




	@Override
	public void setDisplayDueDate(String displayDueDate) {
		this.displayDueDate=displayDueDate;
	}

	
	
	@Override
	public Integer getDistributionUsersCount() {
		return distributionUsersCount;
	}



	@Override
	public void setDistributionUsersCount(Integer distributionUsersCount) {
		this.distributionUsersCount = distributionUsersCount;
	
	}
	
	

	@Override
	public void setWorkflow(Workflow workflow) {
		this.workflow=workflow;
	}




	@Override
	public List<DistributionUser> getDistributionUsers() {
		return distributionUsers;
	}




	@Override
	public void setDistributionUsers(List<DistributionUser> distributionUsers) {
		// Keeps the caller's list reference, so later changes to that list show through this
		// object.
		this.distributionUsers = distributionUsers;
	}




	@Override
	public List<DistributionReminder> getReminders() {
		return reminders;
	}




	@Override
	public void setReminders(List<DistributionReminder> reminders) {
		this.reminders = reminders;
	}




	@Override
	public void setForm(Form form) {
		this.form = form;
	}



	@Override
	public boolean getIs360Template() {
		// Reset first so a form or template removed since the last call yields false.
		is360Template=false;
		// True only when a form and its template are both present and the template's internal name
		// exactly matches this literal (case-sensitive).
		if(getForm()!=null && getForm().getFormTemplate()!=null && "upraise_360_review".contentEquals(getForm().getFormTemplate().getInternalName())){
			is360Template=true;
		}
		return is360Template;
	}


	/**
	 * @return the displayStartedOn
	 */
	@Override
	public String getDisplayStartedOn(){
		// Derived from startDate on every call; the displayStartedOn field set below is not read
		// here.
		return DateFormatter.formatDate(this.getStartDate(), false);
	}

	/**
	 * @param displayStartedOn the displayStartedOn to set
	 */
	@Override
	public void setDisplayStartedOn(String displayStartedOn) {
		this.displayStartedOn = displayStartedOn;
	}



	@Override
	public String getReviewPeriod() {
		
		return reviewPeriod;
	}



	@Override
	public String getProcessPeriod() {
		
		return processPeriod;
	}



	@Override
	public void setReviewPeriod(String reviewPeriod) {
		this.reviewPeriod=reviewPeriod;
		
	}



	@Override
	public void setProcessPeriod(String processPeriod) {
		this.processPeriod=processPeriod;
		
	}



	@Override
	public String getDisplayReviewPeriodStart() {
			
		// Both review-period display strings are formatted from the stored dates on each call,
		// with the same false flag as the other display getters.
		return   DateFormatter.formatDate(this.getReviewPeriodStart() , false);
	}



	@Override
	public String getDisplayReviewPeriodEnd() {

		return   DateFormatter.formatDate(this.getReviewPeriodEnd() , false);
	}

	public List<DistributionUserWrapperVo> getDistUserWrapper() {
		return distUserWrapper;
	}



	public void setDistUserWrapper(List<DistributionUserWrapperVo> distUserWrapper) {
		this.distUserWrapper = distUserWrapper;
	}
	
	

	public Long getOpenType() {
		return openType;
	}



	public void setOpenType(Long openType) {
		this.openType = openType;
	}

	@Override
	public Workflow getWorkflow() {
	
		return workflow;
	}



	public Boolean getSelfAssesement() {
		return selfAssesement;
	}
	public void setSelfAssesement(Boolean selfAssesement) {
		this.selfAssesement = selfAssesement;
	}


	/**
	 * @return the isViewPermission
	 */

	@Override
	public boolean isViewPermission() {
		return isViewPermission;
	}
	/**
	 * @param isPermission the isViewPermission to set
	 */
	@Override
	public void setIsViewPermission(boolean isPermission) {
		// The getter for this flag is named isViewPermission while the setter is
		// setIsViewPermission; both use the isViewPermission field.
		this.isViewPermission = isPermission;
	}


	/**
	 * @return the responseView
	 */
	@Override
	public boolean getIsResponseView() {
		return responseView;
	}



	/**
	 * @param isView the responseView to set
	 */
	@Override
	public void setIsResponseView(boolean isView) {
		// Backs getIsResponseView; the field itself is named responseView without the "is" prefix.
		this.responseView = isView;
	}



	@Override
	public boolean getCanDelete() {
		return canDelete;
	}



	@Override
	public void setCanDelete(boolean canDelete) {
		this.canDelete=canDelete;
		
	}


}
