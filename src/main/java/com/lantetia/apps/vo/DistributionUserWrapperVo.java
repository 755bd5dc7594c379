/*
 * Groups what a view shows for one reviewed user: either a single user or a list of
 * DistributionUser rows, along with the distribution, reviewer, assignee and display fields. Two
 * anonymity methods compute a flag for a given caller, store it and return it. isClosed works out
 * closure from the list when one is held and otherwise uses the stored flag.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.enums.FormAnonymityEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;

import java.util.List;

public class DistributionUserWrapperVo {
	private User user;
	private User reviewer;
	private User assignedToUser;
	private Long userId;
	private List<DistributionUser> distributionUsers;
	private Distribution distribution;
	private DistributionUser distributionUser;
	/**
	 * Package-private, unlike the other fields, so code in the same package can read it without
	 * the getter.
	 */
	boolean type360wrapper;
	private boolean isTypeAnonymous;
	private boolean isReviewerAnonymous;
	private boolean isClosed;
	private String displayDueDate;


	public DistributionUserWrapperVo()
	{}

	/**
	 * The single-user constructor sets only user and the list constructor sets only
	 * distributionUsers; every other field stays null or false until its setter runs.
	 */
	public DistributionUserWrapperVo(User user) {

		this.user=user;
	}

	public DistributionUserWrapperVo(List<DistributionUser> distributionUsers)
	{
		this.distributionUsers=distributionUsers;
	}

	public boolean isType360wrapper() {
		return type360wrapper;
	}

	public void setType360wrapper(boolean type360wrapper) {
		this.type360wrapper = type360wrapper;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<DistributionUser> getDistributionUsers() {
		return distributionUsers;
	}

	public void setDistributionUsers(List<DistributionUser> distributionUsers) {
		this.distributionUsers = distributionUsers;
	}

	public Distribution getDistribution() {
		return distribution;
	}

	public void setDistribution(Distribution distribution) {
		this.distribution = distribution;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * Same three-rule check as DistributionUserVo.setIsReviewerTypeAnonymous, but with codes taken
	 * from FormAnonymityEnum and a raw User caller; it stores isTypeAnonymous and returns it.
	 * setUser must have run first, because getUser().getId() is always read.
	 */
	public boolean setIsReviewerTypeAnonymous(boolean isUserManager, User currentUser, Distribution distribution, boolean is360Review) {

		isTypeAnonymous = Boolean.TRUE;
		Boolean isHrIdentifyResponderType = distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_ADMIN_REVIEWER_TYPE.getId());
		Boolean isManagerIdentifyResponderType  = distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_MANAGER_REVIEWER_TYPE.getId());
		Boolean isTeamMemberIdentifyResponderType  = distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_TEAM_REVIEWER_TYPE.getId());
		Boolean isUserHr=currentUser.isAdmin() || currentUser.isSuperAdmin();
		Boolean isUserTeamMember = Boolean.FALSE;

		if(getUser().getId().equals(currentUser.getId())){
			isUserTeamMember = Boolean.TRUE;
		}

		if( isHrIdentifyResponderType && isUserHr ){
			isTypeAnonymous=Boolean.FALSE;
		}else
			if(isManagerIdentifyResponderType && isUserManager ){
				isTypeAnonymous=Boolean.FALSE;
			}else
			if(isTeamMemberIdentifyResponderType && isUserTeamMember ){
				isTypeAnonymous=Boolean.FALSE;
			}

		return isTypeAnonymous;

	}

	/**
	 * Returns false early, without changing the stored isReviewerAnonymous, when the caller is the
	 * reviewer or the review is not 360, so isReviewerAnonymous() may still hold an earlier
	 * result. Otherwise it starts from true and clears it on the first matching admin, manager or
	 * reviewee rule. Example: in a 360 review, an admin caller who is not the reviewer, with the
	 * admin reviewer code enabled, gets false.
	 */
	public boolean setIsReviewerAnonymous(boolean isUserManager, User currentUser, Distribution distribution, boolean is360Review) {

		// A null reviewer skips this self check, and the anonymity rules below decide the result.
		if(getReviewer()!=null){
			if(getReviewer().getId().equals(currentUser.getId()) ){
				return false;
			}
		}

		if(!is360Review){
			return false;

		}
		isReviewerAnonymous = Boolean.TRUE;
		Boolean isHrIdentifyReviewer = distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_ADMIN_REVIEWER.getId());
		Boolean isManagerIdentifyReviewer = distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_MANAGER_REVIEWER.getId());
		Boolean isTeamMemberIdentifyReviewer = distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_TEAM_REVIEWER.getId());
		Boolean isUserHr=currentUser.isAdmin() || currentUser.isSuperAdmin();
		Boolean isUserTeamMember = Boolean.FALSE;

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

		return isReviewerAnonymous;

	}

	public boolean isTypeAnonymous() {
		return isTypeAnonymous;
	}

	public boolean isReviewerAnonymous() {
		return isReviewerAnonymous;
	}

	public DistributionUser getDistributionUser() {
		return distributionUser;
	}

	public void setDistributionUser(DistributionUser distributionUser) {
		this.distributionUser = distributionUser;
	}

	/**
	 * Recomputed and written back on every call while distributionUsers is set, so a value from
	 * setClosed is overwritten then and only holds for a wrapper with no list; an empty list gives
	 * false.
	 */
	public boolean isClosed() {
		// with a list of distribution users, closed when any one of them is closed
		if(this.distributionUsers != null){
			isClosed = false;
			for(DistributionUser distU : this.distributionUsers){
				if(distU.isClosed()){
					isClosed = true;
					break;
				}
			}
		}
		return isClosed;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public String getDisplayDueDate() {
		return displayDueDate;
	}

	public void setDisplayDueDate(String displayDueDate) {
		this.displayDueDate = displayDueDate;
	}

	public User getReviewer() {
		return reviewer;
	}

	public void setReviewer(User reviewer) {
		this.reviewer = reviewer;
	}

	public User getAssignedToUser() {
		return assignedToUser;
	}

	public void setAssignedToUser(User assignedToUser) {
		this.assignedToUser = assignedToUser;
	}

}
