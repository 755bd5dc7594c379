/*
 * Maps one row of a feedback query into a FeedbackVo, with linked creator, receiver, request and
 * tag objects. FIELDS holds the select columns, feedback columns from alias F followed by tag
 * columns from alias FT, and build reads the row by position in exactly that order. A query must
 * therefore select getFields() in the order returned, and adding or reordering an entry needs the
 * same change in build.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackBuilder {
	/**
	 * Position in this list is the column index build reads: the first twelve entries are feedback
	 * columns, the last four are tag columns.
	 */
	private static final List<String> FIELDS = new ArrayList<String>();
	
	static {
		FIELDS.add("F." + "id".toUpperCase());
		FIELDS.add("F." + "creator_id".toUpperCase());
		FIELDS.add("F." + "feedback_request_id".toUpperCase());
		FIELDS.add("F." + "message".toUpperCase());
		FIELDS.add("F." + "receiver_id".toUpperCase());
		FIELDS.add("F." + "resource_id".toUpperCase());
		FIELDS.add("F." + "resource_type".toUpperCase());
		FIELDS.add("F." + "shared_with".toUpperCase());
		FIELDS.add("F." + "created_by".toUpperCase());
		FIELDS.add("F." + "created".toUpperCase());
		FIELDS.add("F." + "modified_by".toUpperCase());
		FIELDS.add("F." + "modified".toUpperCase());

		// Aliased so the tag id is not labelled ID alongside F.ID in the result set.
		FIELDS.add("FT." + "id".toUpperCase() + " AS TAG_ID");
		FIELDS.add("FT." + "name".toUpperCase());
		FIELDS.add("FT." + "color_code".toUpperCase());
		FIELDS.add("FT." + "sequence".toUpperCase());
	}

	private FeedbackBuilder() {
	}

	public static List<String> getFields() {
		return FIELDS;
	}

	public static Feedback build(ResultSet rs) throws SQLException {
		int index = 0;
		// index is incremented before each read, giving JDBC's 1-based positions 1 to 16 in FIELDS
		// order.
		long id = rs.getLong(++index);
		Long creator = rs.getLong(++index);
		Long feedbackRequestId = rs.getLong(++index);
		String message = rs.getString(++index);
		Long reciver = rs.getLong(++index);
		String resorceId = rs.getString(++index);
		String resorceType = rs.getString(++index);
		Long visibility = rs.getLong(++index);
		String createdBy = rs.getString(++index);
		Date created = rs.getTimestamp(++index);
		String modifiedBy = rs.getString(++index);
		Date modified = rs.getTimestamp(++index);

		// getLong and getInt return 0 for SQL NULL, so a row with no tag values gives tag id 0 and
		// the tag object below stays empty.
		Long feedbackTagId = rs.getLong(++index);
		String feedbackTagName = rs.getString(++index);
		String feedbackTagColor = rs.getString(++index); 
		Integer sequence = rs.getInt(++index);
		
		
 		UserVo creatorVo = new UserVo();
		// An id of 0, which is also what JDBC gives for NULL, leaves the id unset, but an empty
		// UserVo is still passed on, so these linked objects are never null in the result.
		if(creator != null && creator > 0)
			creatorVo.setId(creator);
		
		FeedbackRequestVo feedbackRequestVo = new FeedbackRequestVo();
		if(feedbackRequestId != null && feedbackRequestId > 0)
			feedbackRequestVo.setId(feedbackRequestId);
		
		FeedbackTagVo feedbackTagVo = new FeedbackTagVo();
		if(feedbackTagId != null && feedbackTagId > 0) {
			feedbackTagVo.setId(feedbackTagId);
			feedbackTagVo.setName(feedbackTagName);
			feedbackTagVo.setColorCode(feedbackTagColor);
			feedbackTagVo.setSequence(sequence);
		}
		UserVo reciverVo = new UserVo();
		if(reciver != null && reciver > 0)
			reciverVo.setId(reciver);
		
		return new FeedbackVo(id, message, visibility, resorceId, resorceType, feedbackTagVo, feedbackRequestVo, creatorVo, reciverVo,
				createdBy, created, modifiedBy, modified);
	}
}
