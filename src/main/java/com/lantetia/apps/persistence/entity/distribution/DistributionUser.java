package com.lantetia.apps.persistence.entity.distribution;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionUserWrapperVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.List;

/**
 * One review of a form distribution (table up_frm_dist_user): the user it is about, the reviewer
 * who answers, the HR user, whom it is assigned to now, its workflow entry and response, and the
 * statuses of the reviewer and the reviewed user. Jackson deserializes it as DistributionUserVo.
 */
@JsonDeserialize(as = DistributionUserVo.class)
public interface DistributionUser extends Auditable {

	static final String ENTITY_NAME = "up_frm_dist_user";

	Long getId();
	void setId(Long id);

	Long getCompanyId();
	void setCompanyId(Long companyId);

	/** The user the review is about. */
	User getUser();
	void setUser(User user);

	User getReviewer();
	void setReviewer(User reviewer);

	User getHrUser();
	void setHrUser(User hrUser);

	/** Whom the review waits for now. */
	User getAssignedToUser();
	void setAssignedToUser(User assignedToUser);

	Integer getStatus();
	void setStatus(Integer status);

	/**
	 * Kept apart from status. The reviewed user and the reviewer each carry their own status.
	 */
	Integer getAboutUserStatus();
	void setAboutUserStatus(Integer aboutUserStatus);

	Integer getReviewerStatus();
	void setReviewerStatus(Integer reviewerStatus);

	Distribution getDistribution();
	void setDistribution(Distribution distribution);

	Form getForm();
	void setForm(Form form);

	Date getOpenTill();
	void setOpenTill(Date openTill);

	/**
	 * Display text with its own setter, apart from openTill.
	 */
	String getDisplayOpenTillDate();
	void setDisplayOpenTillDate(String displayOpenTillDate);

	/**
	 * Boxed, so null is possible, unlike the primitive deleted flag below.
	 */
	Boolean isClosed();
	void setIsClosed(Boolean isClosed);

	boolean isDeleted();
	void setDeleted(boolean deleted);

	/** Who answers: self, manager, peer, direct report (DistributionUserVo.responderType*). */
	Long getResponderType();
	void setResponderType(Long responderType);

	/**
	 * The workflow entry is held by id only, while the response is held as an object.
	 */
	Long getWorkflowEntryId();
	void setWorkflowEntryId(Long workflowEntryId);

	Response getResponse();
	void setResponse(Response response);

	List<User> getResponseShares();
	void setResponseShares(List<User> responseShares);

	/**
	 * Scores are held as text, not as numbers.
	 */
	String getReviewerScore();
	void setReviewerScore(String reviewerScore);

	String getUserScore();
	void setUserScore(String userScore);

	String getHrScore();
	void setHrScore(String hrScore);

	String getReviewerResponseScore();
	void setReviewerResponseScore(String reviewerResponseScore);

	/**
	 * Primitive, so false when unset. Jackson sees it as a property named isViewResponse.
	 */
	boolean getIsViewResponse();
	void setIsViewResponse(boolean isViewResponse);

	DistributionUserWrapperVo getDistUserWrapper();
	void setDistUserWrapper(DistributionUserWrapperVo distUserWrapper);

	/** Whether the form section is shown to the logged-in user. */
	boolean isSectionVisible(int sectionId, User loggedInUser);

	/** Whether the responder type is anonymous for the current user. */
	boolean getIsTypeAnonymous(boolean isUserManager, UserVo currentUser, DistributionVo distribution, boolean is360Review);
}
