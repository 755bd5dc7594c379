/*
 * Declares feedback operations for Slack: adding a comment to a feedback, creating feedback for
 * one or several users, and listing a company's tags and labels as string pairs.
 */
package com.lantetia.apps.service.slack;

import com.lantetia.apps.persistence.entity.directory.User;

import java.util.List;

import org.javatuples.Pair;

public interface FeedbackSlackService {
	void createComment(Long companyId, Long feedbackId,String comment,User currentUser);
	List<Pair<String,String>> getTags(Long companyId);
	void createFeedback(Long companyId, String feedbackType,Long type,Long userId,List<Long> userIds,User currentUser,String comment,String slackUserId);
	List<Pair<String,String>> getLabels(Long companyId);
}
