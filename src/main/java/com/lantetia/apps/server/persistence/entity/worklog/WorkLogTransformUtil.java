/*
 * Converts a stored worklog entity into a WorkLogVo by reading each entity getter and passing the
 * value to the matching setter.
 */
package com.lantetia.apps.server.persistence.entity.worklog;

import com.lantetia.apps.vo.jira.WorkLogVo;

/**
 * <p/>
 * A transformer to transform a WorkLogEntity to a WorkLogVo
 *
 */
public class WorkLogTransformUtil {

	/**
	 * The constructor is private so that this holder of a single static method can't be
	 * instantiated.
	 */
	private WorkLogTransformUtil() {
		// do nothing
	}

	/**
	 * Copies every column except the worklog timestamp. The VO's id takes the table's primary key,
	 * while workLogId carries the separate worklog id. A null entity throws NullPointerException
	 * at the first getter.
	 */
	public static WorkLogVo toWorkLogVo(WorkLogEntity entity) {
		WorkLogVo workLogVo = new WorkLogVo();
		workLogVo.setId(entity.getId());
		workLogVo.setWorkLogAuthor(entity.getWorkLogAuthor());
		workLogVo.setComment(entity.getComment());
		workLogVo.setUpdated(entity.getUpdated());
		workLogVo.setStarted(entity.getStarted());
		workLogVo.setDateStarted(entity.getDateStarted());
		workLogVo.setIssueId(entity.getIssueId());
		workLogVo.setTimeSpent(entity.getTimeSpent());
		workLogVo.setTimeSpentSeconds(entity.getTimeSpentInSeconds());
		workLogVo.setWebhookEvent(entity.getWebhookEvent());
		workLogVo.setWorkLogId(entity.getWorkLogId());
		workLogVo.setWorkLogUpdateAuthor(entity.getWorkLogUpdateAuthor());
		workLogVo.setCreated(entity.getCreated());
		return workLogVo;
	}
	
}
