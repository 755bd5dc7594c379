/*
 * Holds one user's activity figures for a usage report: a name and a User reference, then three
 * groups of last-activity dates and counts under the okr, cf and rf prefixes. Each value is set
 * and read through its own accessor pair, with no logic between them, so whatever fills the object
 * decides whether the values agree. A nested enum lists ten report data types.
 */
package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.User;

import java.util.Date;

public class UsageReportVo {
	
	private String userName;
	/**
	 * Set through setUser, whose parameter is called userDetails; nothing here keeps it in step
	 * with userName.
	 */
	private User user;
	
	//okr
		private Date okrLastActivity;
		private long objectivesCreatedCount;
		private long krsCreatedCount;
		private long progressUpdateCount;
		private long objCommentsCount;
		private long objAttachmentsCount;
	
	/**
	 * The cf group follows the same pattern: a nullable last-activity date followed by five
	 * counts.
	 */
	private Date cfLastActivity;
		private long cfReceivedCount;
		private long cfGivenCount;
		private long cfRequestedCount;
		private long cfCommentsCount;
		private long cfNotSharedCount;
	
	/**
	 * The rf group carries only one count besides its date.
	 */
	private Date rfLastActivity;
		private long rfResponded;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User userDetails) {
		this.user = userDetails;
	}

	public Date getOkrLastActivity() {
		return okrLastActivity;
	}

	public void setOkrLastActivity(Date okrLastActivity) {
		this.okrLastActivity = okrLastActivity;
	}

	public long getObjectivesCreatedCount() {
		return objectivesCreatedCount;
	}

	public void setObjectivesCreatedCount(long objectivesCreatedCount) {
		this.objectivesCreatedCount = objectivesCreatedCount;
	}

	public long getKrsCreatedCount() {
		return krsCreatedCount;
	}

	public void setKrsCreatedCount(long krsCreatedCount) {
		this.krsCreatedCount = krsCreatedCount;
	}

	public long getProgressUpdateCount() {
		return progressUpdateCount;
	}

	public void setProgressUpdateCount(long progressUpdateCount) {
		this.progressUpdateCount = progressUpdateCount;
	}

	public long getObjCommentsCount() {
		return objCommentsCount;
	}

	public void setObjCommentsCount(long objCommentsCount) {
		this.objCommentsCount = objCommentsCount;
	}

	public long getObjAttachmentsCount() {
		return objAttachmentsCount;
	}

	public void setObjAttachmentsCount(long objAttachmentsCount) {
		this.objAttachmentsCount = objAttachmentsCount;
	}

	public Date getCfLastActivity() {
		return cfLastActivity;
	}

	public void setCfLastActivity(Date cfLastActivity) {
		this.cfLastActivity = cfLastActivity;
	}

	public long getCfReceivedCount() {
		return cfReceivedCount;
	}

	public void setCfReceivedCount(long cfReceivedCount) {
		this.cfReceivedCount = cfReceivedCount;
	}

	public long getCfGivenCount() {
		return cfGivenCount;
	}

	public void setCfGivenCount(long cfGivenCount) {
		this.cfGivenCount = cfGivenCount;
	}

	public long getCfRequestedCount() {
		return cfRequestedCount;
	}

	public void setCfRequestedCount(long cfRequestedCount) {
		this.cfRequestedCount = cfRequestedCount;
	}

	public long getCfCommentsCount() {
		return cfCommentsCount;
	}

	public void setCfCommentsCount(long cfCommentsCount) {
		this.cfCommentsCount = cfCommentsCount;
	}

	public long getCfNotSharedCount() {
		return cfNotSharedCount;
	}

	public void setCfNotSharedCount(long cfNotSharedCount) {
		this.cfNotSharedCount = cfNotSharedCount;
	}

	public Date getRfLastActivity() {
		return rfLastActivity;
	}

	public void setRfLastActivity(Date rfLastActivity) {
		this.rfLastActivity = rfLastActivity;
	}

	public long getRfResponded() {
		return rfResponded;
	}

	public void setRfResponded(long rfResponded) {
		this.rfResponded = rfResponded;
	}

	/**
	 * The ten constants are listed in a fixed order, and ordinal() and values() follow that order,
	 * so inserting or reordering constants changes any ordinal-based use.
	 */
	public enum ReportDataType {
		OBJ_CREATED,
		KR_CREATED,
		PROGRESS_UPDATED,
		OBJ_COMMENTS,
		OBJ_ATTACHMENTS,
		FB_GIVEN,
		FB_RECEIVED,
		FB_REQUESTED,
		FB_NOTES,
		FB_COMMENTS
	}
	
}
