/*
 * Maps one row of a feedback request query, with columns from alias R followed by the creating
 * user's columns from alias U, into a FeedbackRequestVo. build reads columns by position in the
 * order of FIELDS, so a query must select getFields() unchanged, and any edit to the list needs a
 * matching edit in build.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackRequestBuilder {
	private static final List<String> FIELDS = new ArrayList<String>();
	
	static {
		FIELDS.add("R." + "id".toUpperCase());
		FIELDS.add("R." + "message".toUpperCase());
		FIELDS.add("R." + "reviewer_id".toUpperCase());
		FIELDS.add("R." + "feedback_for_id".toUpperCase());
		FIELDS.add("R." + "resource_id".toUpperCase());
		FIELDS.add("R." + "resource_type".toUpperCase());
		
		FIELDS.add("R." + "created_by".toUpperCase());
		FIELDS.add("R." + "created".toUpperCase());
		FIELDS.add("R." + "modified_by".toUpperCase());
		FIELDS.add("R." + "modified".toUpperCase());
		
		// Aliased so the user id is not read back under the same label as R.ID.
		FIELDS.add("U." + "id".toUpperCase() + " AS CREATOR_ID");
		FIELDS.add("U." + "key".toUpperCase());
		FIELDS.add("U." + "username".toUpperCase());
		FIELDS.add("U." + "display_name".toUpperCase());
		FIELDS.add("U." + "status".toUpperCase());
	}

	private FeedbackRequestBuilder() {
	}

	public static List<String> getFields() {
		return FIELDS;
	}

	public static FeedbackRequest build(ResultSet rs) throws SQLException {
		int index = 0;
		long id = rs.getLong(++index);
		String message = rs.getString(++index);
		Long reviwer = rs.getLong(++index);
		// Reviewer and feedback-for users are always created, and get an id only when the column
		// is above 0; JDBC getLong returns 0 for NULL.
		UserVo reviwerVo = new UserVo();
		if(reviwer != null && reviwer > 0)
			reviwerVo.setId(reviwer);
		Long feedbackFor = rs.getLong(++index);
		UserVo feedbackForVo = new UserVo();
		if(feedbackFor != null && feedbackFor > 0)
			feedbackForVo.setId(feedbackFor);
		
		String resorceId = rs.getString(++index);
		String resorceType = rs.getString(++index);
		String createdBy = rs.getString(++index);
		Date created = rs.getTimestamp(++index);
		String modifiedBy = rs.getString(++index);
		Date modified = rs.getTimestamp(++index);
		
		Long creatorId = rs.getLong(++index);
		String key = rs.getString(++index);
		String name = rs.getString(++index);
		String displayName = rs.getString(++index);
		// getInt returns 0 for a NULL status, so a row without a user still yields a number here.
		Integer userStatus = rs.getInt(++index);
		
		// Unlike the other users, the creator stays null when CREATOR_ID is 0 or NULL, so code
		// reading the creator must handle null.
		User creator = null;
		if(creatorId != null && creatorId > 0) {
			creator = new UserVo(creatorId, null, key, key, name, displayName);
			creator.setStatus(userStatus);
		}
			
		FeedbackRequest feedbackRequest = new FeedbackRequestVo(id, message, resorceId,
				resorceType, feedbackForVo, reviwerVo, createdBy, created, modifiedBy, modified);
		
		feedbackRequest.setCreator(creator);
		return feedbackRequest;
	}
}
