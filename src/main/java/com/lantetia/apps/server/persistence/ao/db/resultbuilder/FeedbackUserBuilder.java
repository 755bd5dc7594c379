/*
 * Turns one row of a user listing query into a FeedbackUserVo that carries the user's designation,
 * audit fields and a feedback count. FB_USER_FIELDS lists the columns from aliases u, d and f in
 * the positional order that buildFbUser reads, so queries must select them in that order.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.feedback.FeedbackUserVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackUserBuilder {

	/**
	 * Public and mutable with no getter; any change here shifts the indexes read in buildFbUser.
	 */
	public static final  List<String> FB_USER_FIELDS = new ArrayList<String>();
	
	static{
		FB_USER_FIELDS.add("u."+"id".toUpperCase());
		FB_USER_FIELDS.add("u."+"key".toUpperCase());
		FB_USER_FIELDS.add("u."+"username".toUpperCase());
		FB_USER_FIELDS.add("u."+"display_name".toUpperCase());
		FB_USER_FIELDS.add("u."+"status".toUpperCase());
		FB_USER_FIELDS.add("u."+"designation_id".toUpperCase());
		FB_USER_FIELDS.add("d."+"name".toUpperCase());
		FB_USER_FIELDS.add("u."+"created_by".toUpperCase());
		FB_USER_FIELDS.add("u."+"created".toUpperCase());
		FB_USER_FIELDS.add("u."+"modified_by".toUpperCase());
		FB_USER_FIELDS.add("u."+"modified".toUpperCase());
		FB_USER_FIELDS.add("f."+"id".toUpperCase()+" AS FB_COUNT");
		
	}

	private FeedbackUserBuilder() {

	}
	
	public static FeedbackUserVo buildFbUser(ResultSet rs) throws SQLException{
		int index = 0;
		long id = rs.getLong(++index);
		String key = rs.getString(++index);
		String username = rs.getString(++index);
		String displayName = rs.getString(++index);
		Integer status = rs.getInt(++index);
		Long designationId = rs.getLong(++index);
		Designation designation = null;
		// With designation id 0, which getLong also gives for NULL, designation stays null. The
		// else branch still advances index so the audit columns keep positions 8 to 11.
		if(designationId != null && designationId > 0) {
			String designationName = rs.getString(++index);	
			designation = new DesignationVo(designationId, null, designationName,false);
		}else{
			// skip the designation name column
			++index;
		}
		String createdBy = rs.getString(++index);	
		Date created = rs.getTimestamp(++index);
		String modifiedBy = rs.getString(++index);
		Date modified = rs.getTimestamp(++index);
		// Read from the column aliased FB_COUNT at position 12; getInt gives 0 when it is NULL.
		Integer fbCount = rs.getInt(++index);
		
		FeedbackUserVo userVo = new FeedbackUserVo(id, null, key, key, username, displayName, status);
		userVo.setDesignation(designation);
		userVo.setCreatedBy(createdBy);
		userVo.setCreated(created);
		userVo.setModified(modified);
		userVo.setModifiedBy(modifiedBy);
		userVo.setFeedbackCount(fbCount);
		
		return userVo;
	}
}
