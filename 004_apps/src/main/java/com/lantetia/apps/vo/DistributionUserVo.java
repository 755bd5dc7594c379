/*
 * Carries one distribution user, the pairing of a reviewed user with a reviewer, an HR user and an
 * assignee inside a distribution and its form, as an implementation of DistributionUser, together
 * with the status, responder, filter and workflow codes that callers compare against. populate
 * copies any DistributionUser into this class and turns each User into a UserVo through the
 * User-taking setters. isSectionVisible and the anonymity methods decide, for a given logged-in
 * user, what a form view may show. The two setIs… anonymity methods store their results in flags
 * that the plain is… getters read, so those getters report false until a setter has run. Equality
 * and hashing rest on reviewer and user alone.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class DistributionUserVo implements DistributionUser {

	/**
	 * Responder type codes; the values 0 to 3 repeat in the DISTRI_USER_360_RESPONDER_* constants
	 * below, so a responderType can be matched against either set, while the default value 4 has
	 * no counterpart there and the anonymous value 6 has none here.
	 */
	public static final Long responderTypeDirectReport = 3L;
	public static final Long responderTypePeer = 2L;
	public static final Long responderTypeManager = 1L;
	public static final Long responderTypeSelf = 0L;
	public static final Long responderTypeDefault = 4L;

	public static final Long DISTRI_USER_360_RESPONDER_SELF = 0L;
	public static final Long DISTRI_USER_360_RESPONDER_MANAGER = 1L;
	public static final Long DISTRI_USER_360_RESPONDER_PEER = 2L;
	public static final Long DISTRI_USER_360_RESPONDER_DIRECTREPORT = 3L;
	public static final Long DISTRI_USER_360_RESPONDER_ANONYMOUS = 6L;

	/**
	 * Boxed Integer codes; Integer.equals returns false against a Long holding the same number, so
	 * keep these apart from the Long responder and open-type codes.
	 */
	public static final Integer DISTRI_USER_FILTER_ALL = 1;
	public static final Integer DISTRI_USER_FILTER_MY = 2;
	public static final Integer DISTRI_USER_FILTER_OTHERS = 3;
	public static final Integer DISTRI_USER_PROFILE_TAB = 5;

	public static final int DISTRI_USER_CLOSE_ACTIVITY = 21;
	public static final int DISTRI_USER_OPEN_ACTIVITY = 22;

	public static final Long DISTRI_USER_OPEN_TYPE_ONE_DAY = 1L;
	public static final Long DISTRI_USER_OPEN_TYPE_ONE_WEEK = 2L;
	public static final Long DISTRI_USER_OPEN_TYPE_CUSTOM = 3L;


	/**
	 * Fully qualified class names held as plain strings, so the compiler will not catch a rename
	 * or move of those classes, and any such change must be copied here.
	 */
	public static final String WORKFLOW_DISTRIBUTIONUSER_CLASS = "com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus";
	public static final String WORKFLOW_CLOSE_DIST_USER_CLASS = "com.lantetia.apps.service.workflow.function.form.DistributionUserClose";
	public static final String WORKFLOW_ACTIVITY_META = "upraise.dist.user.status.id";
	public static final String WORKFLOW_ACTIVITY_SHARE = "Shared";

	public static final Long DISTRI_USER_DRAFT = 18L;
	public static final Long DISTRI_DRAFT = 17L;
	public static final Long DISTRI_USER_DRAFT_ACTIVITY = 16L;

	public static final String SYSTEM_EVENT = "SYSTEM";
	public static final String WF_CREATE = "create";
	public static final String WF_UPDATE = "update";
	public static final String WF_DISTRIBUTED = "Distributed";
	public static final String WF_CLOSE = "close";
	public static final String WF_OPEN = "open";

	public static final String WF_SCHEDULE = "schedule";
	public static final String WF_EXTEND_DUE_DATE = "extend_due_date";

	public static final String UI_PARAM_REVIEWEE = "reviewee";
	public static final String UI_PARAM_REVIEWER = "reviewer";
	public static final String UI_PARAM_HR_USER = "hrUser";

	private static final long serialVersionUID = 7543617834605528829L;

	private Long id;
	/**
	 * Each UserVo field here is filled by its setter from a User through UserVo.populate, so
	 * callers pass in User and read back UserVo.
	 */
	private UserVo assignedToUser;
	private String reviewerEmail;
	private UserVo reviewer;
	private UserVo hrUser;
	private Integer status;
	private UserVo user;
	private Distribution distribution;
	private Form form;
	private Date openTill;
	/**
	 * Starts as FALSE for the no-argument constructor and populate, but the full constructor and
	 * setIsClosed can store null, which isClosed() and getIsClosed() then return unchanged.
	 */
	private Boolean isClosed = Boolean.FALSE;
	private Integer aboutUserStatus;
	private Integer reviewerStatus;
	private Boolean shareWithAbout;
	private Long responderType;
	private String createdBy;
	private Date created;
	private String modifiedBy;
	private Date modified;
	/**
	 * Filled only through setWorkFlowEntryVo and not linked to workflowEntryId; setting one leaves
	 * the other as it was.
	 */
	private WorkFlowEntryVo workFlowEntryVo;
	private Long openType;
	private Long workflowEntryId;
	private boolean is360;
	/**
	 * Hold the last results of setIsReviewerTypeAnonymous and setIsReviewerAnonymous; both are
	 * false until those methods run.
	 */
	private boolean isTypeAnonymous;
	private boolean isReviewerAnonymous;
	private List<FormHistoryVo> formHistoryLogs;
	private String reviewerScore;
	private String userScore;
	private String hrScore;
	private String reviewerResponseScore;
	/**
	 * Boxed here while isDeleted() returns a primitive, so isDeleted() reads a null value, as left
	 * before setDeleted or the constructor has run, as false.
	 */
	private Boolean isDeleted;
	private String displayOpenTillDate;
	private Response response;
	private Long companyId;
	private boolean isViewResponse;
	private String distFormName;
	private DistributionUserWrapperVo distUserWrapper;
	/**
	 * Jackson reads and writes this list under the JSON name sharedWithUser, not responseShares.
	 */
	@JsonProperty("sharedWithUser")
	private List<User> responseShares;

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public DistributionUserVo() {

	}

	/**
	 * Takes UserVo values directly with no UserVo.populate step, and leaves workFlowEntryVo,
	 * openType, the scores, response, companyId, responseShares and the anonymity flags at their
	 * defaults.
	 */
	public DistributionUserVo(Long id,
			UserVo assignedToUser, String reviewerEmail,
			UserVo reviewer, UserVo hrUser, Integer status, UserVo user,
			Distribution distribution, Form form, Date openTill,
			Boolean isClosed, Integer aboutUserStatus,
			Integer reviewerStatus, Boolean shareWithAbout,
			Long responderType, String createdBy,
			Date created, String modifiedBy, Date modified, Long workflowEntryId,
			Boolean isDeleted) {
		super();
		this.id = id;
		this.assignedToUser = assignedToUser;
		this.reviewerEmail = reviewerEmail;
		this.reviewer = reviewer;
		this.hrUser = hrUser;
		this.status = status;
		this.user = user;
		this.distribution = distribution;
		this.form = form;
		this.openTill = openTill;
		this.isClosed = isClosed;
		this.aboutUserStatus = aboutUserStatus;
		this.reviewerStatus = reviewerStatus;
		this.shareWithAbout = shareWithAbout;
		this.responderType = responderType;
		this.createdBy = createdBy;
		this.created = created;
		this.modifiedBy = modifiedBy;
		this.modified = modified;
		this.workflowEntryId = workflowEntryId;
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
	public UserVo getAssignedToUser() {
		return assignedToUser;
	}

	public String getReviewerEmail() {
		return reviewerEmail;
	}

	public void setReviewerEmail(String reviewerEmail) {
		this.reviewerEmail = reviewerEmail;
	}

	@Override
	public UserVo getReviewer() {
		return reviewer;
	}

	@Override
	public void setReviewer(User reviewer) {
		this.reviewer = UserVo.populate(reviewer);
	}

	@Override
	public UserVo getHrUser() {
		return hrUser;
	}

	@Override
	public Integer getStatus() {
		return status;
	}

	@Override
	public void setStatus(Integer status) {
		this.status = status;

	}

	@Override
	public UserVo getUser() {
		return user;
	}

	@Override
	public void setUser(User user) {
		this.user = UserVo.populate(user);
	}

	@Override
	public Distribution getDistribution() {
		return distribution;
	}

	@Override
	public void setDistribution(Distribution distribution) {
		this.distribution = distribution;
	}

	@Override
	public Date getOpenTill() {
		return openTill;
	}

	@Override
	public void setOpenTill(Date openTill) {
		this.openTill = openTill;
	}

	public Boolean getIsClosed() {
		return isClosed;
	}

	@Override
	public void setIsClosed(Boolean isClosed) {
		this.isClosed = isClosed;
	}

	@Override
	public Integer getAboutUserStatus() {
		return aboutUserStatus;
	}

	@Override
	public void setAboutUserStatus(Integer aboutUserStatus) {
		this.aboutUserStatus = aboutUserStatus;
	}

	@Override
	public Integer getReviewerStatus() {
		return reviewerStatus;
	}

	@Override
	public void setReviewerStatus(Integer reviewerStatus) {
		this.reviewerStatus = reviewerStatus;
	}

	public Boolean getShareWithAbout() {
		return shareWithAbout;
	}

	public void setShareWithAbout(Boolean shareWithAbout) {
		this.shareWithAbout = shareWithAbout;
	}

	@Override
	public Long getResponderType() {
		return responderType;
	}

	@Override
	public void setResponderType(Long responderType) {
		this.responderType = responderType;
	}

	@Override
	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	@Override
	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Returns the WorkFlowEntryVo that setWorkFlowEntryVo built from a WorkflowEntry through
	 * WorkFlowEntryVo.populate; it is null until that setter runs.
	 */
	public WorkFlowEntryVo getWorkFlowEntry()
	{
		return workFlowEntryVo;
	}

	public void setWorkFlowEntryVo(WorkflowEntry workFlowEntryVo)
	{
		this.workFlowEntryVo=WorkFlowEntryVo.populate(workFlowEntryVo);
	}

	@Override
	public Form getForm() {
		return form;
	}

	@Override
	public void setForm(Form form) {
		this.form = form;
	}

	@Override
	public Long getWorkflowEntryId() {

		return this.workflowEntryId ;
	}

	@Override
	public void setWorkflowEntryId(Long workflowEntryId) {
		this.workflowEntryId=workflowEntryId;
	}

	@Override
	public Response getResponse() {
		return response;
	}

	@Override
	public void setResponse(Response response) {
		this.response = response;
	}

	@Override
	public Boolean isClosed() {
		return isClosed;
	}

	@Override
	public void setHrUser(User hrUser) {
		this.hrUser = UserVo.populate(hrUser);
	}

	@Override
	public void setAssignedToUser(User assignedToUser) {

		this.assignedToUser = UserVo.populate(assignedToUser);
	}

	/**
	 * Returns null for a null source. Otherwise it copies only the id, status, responder type, the
	 * four users, distribution, form, workflow entry id and deleted flag; openTill, isClosed, the
	 * scores, response and every other field keep the no-argument defaults, so isClosed stays
	 * FALSE even when the source is closed.
	 */
	public static DistributionUserVo populate(DistributionUser distributionUser)
	{
		DistributionUserVo distributionUserVo=null;
		if(distributionUser!=null)
		{
			distributionUserVo=new DistributionUserVo();
			distributionUserVo.setId(distributionUser.getId());
			distributionUserVo.setStatus(distributionUser.getStatus());
			distributionUserVo.setResponderType(distributionUser.getResponderType());

			// Each reference is copied only when it is non-null, so a missing source value leaves
			// the field null and is never passed to the converting setters.
			if(distributionUser.getAssignedToUser()!=null)
			{
				distributionUserVo.setAssignedToUser(distributionUser.getAssignedToUser());
			}
			if(distributionUser.getHrUser()!=null)
			{
				distributionUserVo.setHrUser(distributionUser.getHrUser());
			}

			if(distributionUser.getUser()!=null)
			{
				distributionUserVo.setUser(distributionUser.getUser());
			}
			if(distributionUser.getReviewer()!=null)
			{
				distributionUserVo.setReviewer(distributionUser.getReviewer());
			}
			if(distributionUser.getDistribution()!=null)
			{
				distributionUserVo.setDistribution(distributionUser.getDistribution());
			}
			if(distributionUser.getForm()!=null)
			{
				distributionUserVo.setForm(distributionUser.getForm());
			}

			if(distributionUser.getWorkflowEntryId() != null)
			{
				distributionUserVo.setWorkflowEntryId(distributionUser.getWorkflowEntryId());
			}
			// A null deleted value from the source counts as not deleted, as it does in
			// isDeleted().
			distributionUserVo.setDeleted(Boolean.TRUE.equals(distributionUser.isDeleted()));
		}
		return distributionUserVo;
	}

	public Long getOpenType() {
		return openType;
	}

	public void setOpenType(Long openType) {
		this.openType = openType;
	}

	public boolean isIs360() {
		return is360;
	}

	public void setIs360(boolean is360) {
		this.is360 = is360;
	}

	@Override
	public List<User> getResponseShares() {
		return responseShares;
	}

	@Override
	public void setResponseShares(List<User> responseShares) {
		this.responseShares = responseShares;
	}

	/**
	 * Applies two section rules in order and otherwise returns true, so any other section id is
	 * visible to everyone. Example for the HR and manager section: an admin who is neither the
	 * reviewer nor the reviewee gets true; the same admin viewing a review where they are the
	 * reviewee gets false; the reviewer passes the first rule whatever their role. getReviewer()
	 * must be set with an id, and for an admin who is not the reviewer so must getUser().
	 */
	@Override
	public boolean isSectionVisible(int sectionId,User loggedInUser) {

		//HR and manager section: hidden from anyone but the reviewer, unless an admin who is not the reviewee

		if(FormQuestionSectionsEnum.HR_AND_MANAGER.getId()==sectionId && !loggedInUser.getId().equals(getReviewer().getId()))
		{
			if(loggedInUser.isAdmin() || loggedInUser.isSuperAdmin())
			{
				if(loggedInUser.getId().equals(getUser().getId()))
				{
					return false;
				}
			}else
			{
				return false;
			}
		}

		//HR only section is visible to admins only
		if(FormQuestionSectionsEnum.HR_ONLY.getId()==sectionId && !(loggedInUser.isAdmin() || loggedInUser.isSuperAdmin() )){
			return false;
		}

		return true;
	}

	/**
	 * Sets isTypeAnonymous to true, then clears it for the first rule that matches: an admin or
	 * super admin when distribution.checkNotAnonymous(12) holds, else a manager caller when 22
	 * holds, else the reviewee, matched by user id, when 32 holds. For example, a manager caller
	 * with 22 enabled ends with false even if 12 is disabled. getUser() and distribution must be
	 * non-null.
	 */
	public void setIsReviewerTypeAnonymous(boolean isUserManager, UserVo currentUser,DistributionVo distribution, boolean is360Review) {

		isTypeAnonymous=Boolean.TRUE;
		Boolean isHrIdentifyResponderType = distribution.checkNotAnonymous(12);
		Boolean isManagerIdentifyResponderType  = distribution.checkNotAnonymous(22);
		Boolean isTeamMemberIdentifyResponderType  = distribution.checkNotAnonymous(32);
		Boolean isUserHr=currentUser.isAdmin() || currentUser.isSuperAdmin();
		Boolean isUserTeamMember = Boolean.FALSE;

		if(getUser().getId().equals(currentUser.getId())){
			isUserTeamMember = Boolean.TRUE;
		}

		// The else-if chain only stops the checks early; every branch sets the same value, so the
		// result is false as soon as any one rule matches.
		if( isHrIdentifyResponderType && isUserHr ){
			isTypeAnonymous=Boolean.FALSE;
		}else
			if(isManagerIdentifyResponderType && isUserManager ){
			isTypeAnonymous=Boolean.FALSE;
		}else
		if(isTeamMemberIdentifyResponderType && isUserTeamMember ){
			isTypeAnonymous=Boolean.FALSE;
		}
	}

	/**
	 * Stores the result of getIsTypeAnonymous, called with the same arguments, in
	 * isReviewerAnonymous, which isReviewerAnonymous() then returns.
	 */
	public void setIsReviewerAnonymous(boolean isUserManager, UserVo currentUser,DistributionVo distribution, boolean is360Review) {
		isReviewerAnonymous = getIsTypeAnonymous(isUserManager, currentUser, distribution, is360Review);
	}

	/**
	 * Computes and returns, without storing, whether the reviewer is anonymous to currentUser. It
	 * uses codes 11, 21 and 31 in the same three-rule pattern as setIsReviewerTypeAnonymous.
	 * Outside a 360 review it returns false whatever the codes say. In a 360 review it returns
	 * true unless a rule matches. Example: in a 360 review the caller is the reviewee and neither
	 * admin nor manager; with 31 enabled the result is false, and with 31 disabled it is true. The
	 * checkNotAnonymous calls run first in every case, so distribution must be non-null.
	 */
	@Override
	public boolean getIsTypeAnonymous(boolean isUserManager, UserVo currentUser, DistributionVo distribution, boolean is360Review){

		Boolean isReviewerAnonymous = Boolean.TRUE;
		Boolean isHrIdentifyReviewer = distribution.checkNotAnonymous(11);
		Boolean isManagerIdentifyReviewer = distribution.checkNotAnonymous(21);
		Boolean isTeamMemberIdentifyReviewer = distribution.checkNotAnonymous(31);
		Boolean isUserHr=currentUser.isAdmin() || currentUser.isSuperAdmin();
		Boolean isUserTeamMember = Boolean.FALSE;

		if(is360Review){
			if(getUser().getId().equals(currentUser.getId())){
				isUserTeamMember = Boolean.TRUE;
			}
			if( isHrIdentifyReviewer && isUserHr ){
				isReviewerAnonymous = Boolean.FALSE;
			}else
				if(isManagerIdentifyReviewer && isUserManager ){
				isReviewerAnonymous = Boolean.FALSE;
			}else
			if(isTeamMemberIdentifyReviewer && isUserTeamMember ){
				isReviewerAnonymous = Boolean.FALSE;
			}
		}else{
			isReviewerAnonymous = Boolean.FALSE;
		}

		return isReviewerAnonymous;
	}

	public boolean isTypeAnonymous() {
		return isTypeAnonymous;
	}

	public boolean isReviewerAnonymous() {
		return isReviewerAnonymous;
	}


	@Override
	public boolean isDeleted() {
		return Boolean.TRUE.equals(isDeleted);
	}


	@Override
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;

	}

	public List<FormHistoryVo> getFormHistoryLogs() {
		return formHistoryLogs;
	}

	public void setFormHistoryLogs(List<FormHistoryVo> formHistoryLogs) {
		this.formHistoryLogs = formHistoryLogs;
	}

	@Override
	public String getDisplayOpenTillDate() {
		return displayOpenTillDate;
	}

	@Override
	public void setDisplayOpenTillDate(String displayOpenTillDate) {
		this.displayOpenTillDate = displayOpenTillDate;

	}

	@Override
	public String getReviewerScore() {
		return reviewerScore;
	}


	@Override
	public void setReviewerScore(String reviewerScore) {
		this.reviewerScore = reviewerScore;
	}


	@Override
	public String getUserScore() {
		return userScore;
	}


	@Override
	public void setUserScore(String userScore) {
		this.userScore = userScore;
	}


	@Override
	public String getHrScore() {
		return hrScore;
	}


	@Override
	public void setHrScore(String hrScore) {
		this.hrScore = hrScore;
	}


	@Override
	public String getReviewerResponseScore() {
		return reviewerResponseScore;
	}


	@Override
	public void setReviewerResponseScore(String reviewerResponseScore) {
		this.reviewerResponseScore = reviewerResponseScore;
	}

	/**
	 * Mixes only reviewer and user, with 31 as the multiplier and 0 for null, matching the fields
	 * equals compares so that equal objects share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((reviewer == null) ? 0 : reviewer.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	/**
	 * Two objects are equal when they have the same class and their reviewer and user match by
	 * UserVo.equals, where null matches only null. id, distribution and status are ignored, so two
	 * rows with the same reviewer and reviewee in different distributions count as equal and
	 * collapse into one entry in a HashSet.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DistributionUserVo other = (DistributionUserVo) obj;
		if (reviewer == null) {
			if (other.reviewer != null)
				return false;
		} else if (!reviewer.equals(other.reviewer))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

	@Override
	public boolean getIsViewResponse() {
		return isViewResponse;
	}

	@Override
	public void setIsViewResponse(boolean isViewResponse) {
		this.isViewResponse = isViewResponse;
	}

	public String getDistFormName() {
		return distFormName;
	}

	public void setDistFormName(String distFormName) {
		this.distFormName = distFormName;
	}

	@Override
	public DistributionUserWrapperVo getDistUserWrapper() {
		return distUserWrapper;
	}

	@Override
	public void setDistUserWrapper(DistributionUserWrapperVo distUserWrapper) {
		this.distUserWrapper = distUserWrapper;
	}

}
