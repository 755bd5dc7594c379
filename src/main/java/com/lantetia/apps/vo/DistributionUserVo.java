/*
 * Represents one assignment of a form within a distribution. It holds the subject user, the
 * reviewer, the HR user and the assignee, along with status fields, dates, scores and the
 * response. It also defines constants for responder types, filters, workflow actions and UI
 * parameters. The static populate method turns a DistributionUser entity into this value object
 * and converts the related users into UserVo. Viewer-specific answers come from isSectionVisible
 * and from the two anonymity setters, which store flags that isTypeAnonymous and
 * isReviewerAnonymous later return, so those setters must run before the flags are read. Equality
 * rests only on the reviewer and the user.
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
	 * Responder-type codes; values 0 to 3 coincide with the DISTRI_USER_360_RESPONDER_ codes
	 * below, while the default uses 4, outside that set.
	 */
	public static final Long responderTypeDirectReport = 3L;
	public static final Long responderTypePeer = 2L;
	public static final Long responderTypeManager = 1L;
	public static final Long responderTypeSelf = 0L;
	public static final Long responderTypeDefault = 4L;

	// Users View Type
	public static final Long DISTRI_USER_360_RESPONDER_SELF = 0L;
	public static final Long DISTRI_USER_360_RESPONDER_MANAGER = 1L;
	public static final Long DISTRI_USER_360_RESPONDER_PEER = 2L;
	public static final Long DISTRI_USER_360_RESPONDER_DIRECTREPORT = 3L;
	/**
	 * Uses 6, a value shared with none of the responder-type codes above.
	 */
	public static final Long DISTRI_USER_360_RESPONDER_ANONYMOUS = 6L;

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
	 * Fully qualified class names are kept as strings, so this class has no compile-time
	 * dependency on those workflow types.
	 */
	public static final String WORKFLOW_DISTRIBUTIONUSER_CLASS = "com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus";
	public static final String WORKFLOW_CLOSE_DIST_USER_CLASS = "com.lantetia.apps.service.workflow.function.form.DistributionUserClose";
	public static final String WORKFLOW_ACTIVITY_META = "upraise.dist.user.status.id";
	public static final String WORKFLOW_ACTIVITY_SHARE = "Shared";

	public static final Long DISTRI_USER_DRAFT = 18L;
	public static final Long DISTRI_DRAFT = 17L;
	public static final Long DISTRI_USER_DRAFT_ACTIVITY = 16L;

	/**
	 * @Description used for system events
	 */
	public static final String SYSTEM_EVENT = "SYSTEM";

	public static final String WF_CREATE = "create";
	public static final String WF_UPDATE = "update";
	public static final String WF_DISTRIBUTED = "Distributed";
	public static final String WF_CLOSE = "close";
	public static final String WF_OPEN = "open";
	public static final String WF_SCHEDULE = "schedule";
	public static final String WF_EXTEND_DUE_DATE = "extend_due_date";
	/**
	 * @Description reviewee is used as UI parameter for to display reviewee name
	 *              who received the form
	 * @Description reviewer is used as UI parameter for to display reviewer name who
	 *              send the form
	 */
	public static final String UI_PARAM_REVIEWEE = "reviewee";
	public static final String UI_PARAM_REVIEWER = "reviewer";
	public static final String UI_PARAM_HR_USER = "hrUser";

	private static final long serialVersionUID = 7543617834605528829L;

	private Long id;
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
	 * Starts false rather than null, so isClosed() and getIsClosed() return FALSE on a fresh
	 * instance; the full constructor can still set it to null.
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
	private WorkFlowEntryVo workFlowEntryVo;
	private Long openType;
	private Long workflowEntryId;
	/**
	 * Plain booleans default to false, so both anonymity flags read as not anonymous until the
	 * matching setter runs.
	 */
	private boolean is360;
	private boolean isTypeAnonymous;
	private boolean isReviewerAnonymous;
	private List<FormHistoryVo> formHistoryLogs;
	private String reviewerScore;
	private String userScore;
	private String hrScore;
	private String reviewerResponseScore;
	/**
	 * May hold null; isDeleted() maps null to false.
	 */
	private Boolean isDeleted;
	private String displayOpenTillDate;
	private Response response;
	private Long companyId;
	private boolean isViewResponse;
	private String distFormName;
	private DistributionUserWrapperVo distUserWrapper;

	/**
	 * Jackson writes and reads this list under the JSON name sharedWithUser instead of
	 * responseShares.
	 */
	@JsonProperty("sharedWithUser")
	private List<User> responseShares;

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public DistributionUserVo() {

	}

	/**
	 * Assigns every argument as passed: the UserVo arguments are stored without conversion, unlike
	 * the User-based setters, and isClosed may become null here.
	 */
	public DistributionUserVo(Long id, UserVo assignedToUser, String reviewerEmail, UserVo reviewer, UserVo hrUser,
			Integer status, UserVo user, Distribution distribution, Form form, Date openTill, Boolean isClosed,
			Integer aboutUserStatus, Integer reviewerStatus, Boolean shareWithAbout, Long responderType,
			String createdBy, Date created, String modifiedBy, Date modified, Long workflowEntryId, Boolean isDeleted) {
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

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public UserVo getAssignedToUser() {
		return assignedToUser;
	}

	public String getReviewerEmail() {
		return reviewerEmail;
	}

	public void setReviewerEmail(String reviewerEmail) {
		this.reviewerEmail = reviewerEmail;
	}

	public UserVo getReviewer() {
		return reviewer;
	}

	/**
	 * Converts the entity through UserVo.populate; setUser, setHrUser and setAssignedToUser follow
	 * the same pattern.
	 */
	public void setReviewer(User reviewer) {
		this.reviewer= UserVo.populate(reviewer);
	}

	public UserVo getHrUser() {
		return hrUser;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public UserVo getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user= UserVo.populate(user);
	}

	public Distribution getDistribution() {
		return distribution;
	}

	public void setDistribution(Distribution distribution) {
		this.distribution = distribution;
	}

	public Date getOpenTill() {
		return openTill;
	}

	public void setOpenTill(Date openTill) {
		this.openTill = openTill;
	}

	public Boolean getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(Boolean isClosed) {
		this.isClosed = isClosed;
	}

	public Integer getAboutUserStatus() {
		return aboutUserStatus;
	}

	public void setAboutUserStatus(Integer aboutUserStatus) {
		this.aboutUserStatus = aboutUserStatus;
	}

	public Integer getReviewerStatus() {
		return reviewerStatus;
	}

	public void setReviewerStatus(Integer reviewerStatus) {
		this.reviewerStatus = reviewerStatus;
	}

	public Boolean getShareWithAbout() {
		return shareWithAbout;
	}

	public void setShareWithAbout(Boolean shareWithAbout) {
		this.shareWithAbout = shareWithAbout;
	}

	public Long getResponderType() {
		return responderType;
	}

	public void setResponderType(Long responderType) {
		this.responderType = responderType;
	}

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

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public WorkFlowEntryVo getWorkFlowEntry() {
		return workFlowEntryVo;
	}

	/**
	 * Stores the workflow entry after WorkFlowEntryVo.populate converts it; the getter for this
	 * field is getWorkFlowEntry.
	 */
	public void setWorkFlowEntryVo(WorkflowEntry workFlowEntryVo) {
		this.workFlowEntryVo = WorkFlowEntryVo.populate(workFlowEntryVo);
	}

	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	public Long getWorkflowEntryId() {
		return workflowEntryId;
	}

	public void setWorkflowEntryId(Long workflowEntryId) {
		this.workflowEntryId = workflowEntryId;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	/**
	 * Interface form of the closed flag; returns the same field as getIsClosed.
	 */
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
	 * @Description populate Entity into Vo
	 */
	public static DistributionUserVo populate(DistributionUser distributionUser){
		// Null input yields null. The method copies the id, status, responder type, the related
		// users, distribution, form, workflow entry id and deleted flag; dates, scores, open-till,
		// sharing and every other field keep their defaults.
		DistributionUserVo distributionUserVo = null;
		if(distributionUser != null){
			distributionUserVo = new DistributionUserVo();
			distributionUserVo.setId(distributionUser.getId());
			distributionUserVo.setStatus(distributionUser.getStatus());
			distributionUserVo.setResponderType(distributionUser.getResponderType());
			// Each relation is copied only when present, so a null on the entity leaves the field
			// null and the converting setter is never called with null.
			if(distributionUser.getAssignedToUser() != null){
				distributionUserVo.setAssignedToUser(distributionUser.getAssignedToUser());
			}
			if(distributionUser.getHrUser() != null){
				distributionUserVo.setHrUser(distributionUser.getHrUser());
			}
			if(distributionUser.getUser() != null){
				distributionUserVo.setUser(distributionUser.getUser());
			}
			if(distributionUser.getReviewer() != null){
				distributionUserVo.setReviewer(distributionUser.getReviewer());
			}
			if(distributionUser.getDistribution() != null){
				distributionUserVo.setDistribution(distributionUser.getDistribution());
			}
			if(distributionUser.getForm() != null){
				distributionUserVo.setForm(distributionUser.getForm());
			}
			if(distributionUser.getWorkflowEntryId() != null){
				distributionUserVo.setWorkflowEntryId(distributionUser.getWorkflowEntryId());
			}
			// A null deleted flag on the entity is stored as false.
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
		return this.responseShares;
	}

	@Override
	public void setResponseShares(List<User> responseShares) {
		this.responseShares = responseShares;
	}

	/**
	 * getReviewer() and getUser() must be non-null when the HR-and-manager section is checked. The
	 * HR-only section requires an admin or super admin, and any other section id is always
	 * visible.
	 */
	public boolean isSectionVisible(int sectionId, User loggedInUser){
		if(FormQuestionSectionsEnum.HR_AND_MANAGER.getId().intValue() == sectionId){
			// Hidden unless the viewer is the reviewer, or is an admin or super admin who is not
			// the subject user. For example, an admin who is the subject but not the reviewer gets
			// false, while the same admin viewing another user's form gets true.
			if(!loggedInUser.getId().equals(getReviewer().getId()) &&
				((!loggedInUser.isAdmin() && !loggedInUser.isSuperAdmin()) || loggedInUser.getId().equals(getUser().getId()))){
				return false;
			}
		}
		if(FormQuestionSectionsEnum.HR_ONLY.getId().intValue() == sectionId){
			if(!loggedInUser.isAdmin() && !loggedInUser.isSuperAdmin()){
				return false;
			}
		}
		return true;
	}

	public void setIsReviewerTypeAnonymous(boolean isUserManager, UserVo currentUser, DistributionVo distribution,
			boolean is360Review) {
		// Starts anonymous; the result is stored in isTypeAnonymous for isTypeAnonymous() to
		// return later.
		isTypeAnonymous = Boolean.TRUE;
		/* Distribution-level anonymity settings */
		Boolean isHrIdentifyResponderType = distribution.checkNotAnonymous(12);
		Boolean isManagerIdentifyResponderType = distribution.checkNotAnonymous(22);
		Boolean isTeamMemberIdentifyResponderType = distribution.checkNotAnonymous(32);
		Boolean isUserHr = currentUser.isAdmin() || currentUser.isSuperAdmin();
		Boolean isUserTeamMember = Boolean.FALSE;
		// The viewer counts as the team member when they are the subject user, so getUser() must
		// be set before calling.
		if (getUser().getId().equals(currentUser.getId())) {
			isUserTeamMember = Boolean.TRUE;
		}

		// Every branch clears the flag, so the order of checks does not change the result. For
		// example, a viewer who is both admin and subject user is revealed if either the first or
		// the third setting is on.
		if (isHrIdentifyResponderType && isUserHr) {
			isTypeAnonymous = Boolean.FALSE;
		} else if (isManagerIdentifyResponderType && isUserManager) {
			isTypeAnonymous = Boolean.FALSE;
		} else if (isTeamMemberIdentifyResponderType && isUserTeamMember) {
			isTypeAnonymous = Boolean.FALSE;
		}
	}

	public void setIsReviewerAnonymous(boolean isUserManager, UserVo currentUser, DistributionVo distribution, boolean is360Review) {
		// Stores the reviewer-anonymity result so that isReviewerAnonymous() can return it without
		// the viewer context.
		this.isReviewerAnonymous = getIsTypeAnonymous(isUserManager, currentUser, distribution, is360Review);

	}

	/**
	 * @Description returns whether the reviewer stays anonymous to the current user;
	 * only 360 reviews can be anonymous
	 */
	public boolean getIsTypeAnonymous(boolean isUserManager, UserVo currentUser, DistributionVo distribution,
			boolean is360Review) {
		/* Distribution-level anonymity settings */
		Boolean isReviewerAnonymous = Boolean.TRUE;
		// Codes 11, 21 and 31 select the reviewer settings, distinct from the 12, 22 and 32 codes
		// used for the responder type; all three are read even for non-360 reviews.
		Boolean isHrIdentifyReviewer = distribution.checkNotAnonymous(11);
		Boolean isManagerIdentifyReviewer = distribution.checkNotAnonymous(21);
		Boolean isTeamMemberIdentifyReviewer = distribution.checkNotAnonymous(31);
		Boolean isUserHr = currentUser.isAdmin() || currentUser.isSuperAdmin();
		Boolean isUserTeamMember = Boolean.FALSE;

		// Outside a 360 review the method returns false without using the role checks. Inside one,
		// the reviewer stays anonymous unless a role check clears it: for example, a non-admin
		// manager viewing a 360 review with the manager setting off gets true.
		if(is360Review) {
			if (getUser().getId().equals(currentUser.getId())) {
				isUserTeamMember = Boolean.TRUE;
			}

			if(isHrIdentifyReviewer && isUserHr){
				isReviewerAnonymous = Boolean.FALSE;
			} else if(isManagerIdentifyReviewer && isUserManager){
				isReviewerAnonymous = Boolean.FALSE;
			} else if(isTeamMemberIdentifyReviewer && isUserTeamMember){
				isReviewerAnonymous = Boolean.FALSE;
			}
		}
		else {
			isReviewerAnonymous = Boolean.FALSE;
		}
		return isReviewerAnonymous;
	}


	/**
	 * @Description whether the responder type is hidden from the current user
	 */
	public boolean isTypeAnonymous() {
		return isTypeAnonymous;
	}

	/**
	 * @Description whether the reviewer is hidden from the current user
	 */
	public boolean isReviewerAnonymous() {
		return isReviewerAnonymous;
	}

	/**
	 * Null maps to false.
	 */
	public boolean isDeleted() {
		return Boolean.TRUE.equals(isDeleted);
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public List<FormHistoryVo> getFormHistoryLogs() {
		return formHistoryLogs;
	}

	public void setFormHistoryLogs(List<FormHistoryVo> formHistoryLogs) {
		this.formHistoryLogs = formHistoryLogs;
	}

	public String getDisplayOpenTillDate() {
		return displayOpenTillDate;
	}

	public void setDisplayOpenTillDate(String displayOpenTillDate) {
		this.displayOpenTillDate = displayOpenTillDate;
	}

	public String getReviewerScore() {
		return reviewerScore;
	}

	public void setReviewerScore(String reviewerScore) {
		this.reviewerScore = reviewerScore;
	}

	public String getUserScore() {
		return userScore;
	}

	public void setUserScore(String userScore) {
		this.userScore = userScore;
	}

	public String getHrScore() {
		return hrScore;
	}

	public void setHrScore(String hrScore) {
		this.hrScore = hrScore;
	}

	public String getReviewerResponseScore() {
		return reviewerResponseScore;
	}

	public void setReviewerResponseScore(String reviewerResponseScore) {
		this.reviewerResponseScore = reviewerResponseScore;
	}

	/**
	 * Only the reviewer and user feed the hash, matching equals, so two assignments with the same
	 * pair but different ids, forms or distributions are equal and collapse into one in hash-based
	 * sets.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((reviewer == null) ? 0 : reviewer.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}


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

	public boolean getIsViewResponse() {
		return isViewResponse;
	}

	public void setIsViewResponse(boolean isViewResponse) {
		this.isViewResponse = isViewResponse;
	}

	public String getDistFormName() {
		return distFormName;
	}

	public void setDistFormName(String distFormName) {
		this.distFormName = distFormName;
	}

	public DistributionUserWrapperVo getDistUserWrapper() {
		return distUserWrapper;
	}

	public void setDistUserWrapper(DistributionUserWrapperVo distUserWrapper) {
		this.distUserWrapper = distUserWrapper;
	}
}
