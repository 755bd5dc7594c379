/*
 * Maps rows of joined user profile attribute queries into UserProfileAttributeVo objects by column
 * position. Two column lists are kept, each paired with one reader: FIELDS with build and
 * RES_AVAIL_FIELDS with buildResAvailData. A query must therefore select one list in its given
 * order and be read by the matching method. Both readers create the user and profile attribute
 * parts only when that part's id column is non-NULL, and otherwise skip the part's columns so that
 * later positions still line up.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.lantetia.apps.vo.directory.UserProfileAttributeVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserProfileAttributeBuilder {

	private UserProfileAttributeBuilder() {
	}
	
	/**
	 * Positions 1 to 10 are the attribute row, 11 to 16 the user and 17 to 21 the profile
	 * attribute; build depends on this exact order.
	 */
	private static final List<String> FIELDS = new ArrayList<String>();
	public static final String ALIAS = "upa"; 
	static{

		FIELDS.add(ALIAS + "." + "id".toUpperCase());
		FIELDS.add(ALIAS + "." + "string_value".toUpperCase());
		FIELDS.add(ALIAS + "." + "integer_value".toUpperCase());
		FIELDS.add(ALIAS + "." + "datetime_value".toUpperCase());
		FIELDS.add(ALIAS + "." + "double_value".toUpperCase());
		FIELDS.add(ALIAS + "." + "long_value".toUpperCase());
		FIELDS.add(ALIAS + "." + "created_by".toUpperCase());
		FIELDS.add(ALIAS + "." + "created".toUpperCase());
		FIELDS.add(ALIAS + "." + "modified_by".toUpperCase());
		FIELDS.add(ALIAS + "." + "modified".toUpperCase());
		
		// user
		FIELDS.add("u." + "id".toUpperCase() + " AS PRO_USER_ID");
		FIELDS.add("u." + "key".toUpperCase());
		FIELDS.add("u." + "username".toUpperCase());
		FIELDS.add("u." + "display_name".toUpperCase());
		FIELDS.add("u." + "status".toUpperCase() + " AS PRO_USER_STATUS");
		FIELDS.add("u." + "manager_id".toUpperCase());
		
		// profile attribute
		FIELDS.add("pa." + "id".toUpperCase() + " AS PRO_ATTR_ID");
		FIELDS.add("pa." + "name".toUpperCase());
		FIELDS.add("pa." + "visible_to".toUpperCase());
		FIELDS.add("pa." + "editable_to".toUpperCase());
		FIELDS.add("pa." + "type".toUpperCase());
	}

	/**
	 * Returns the static list itself rather than a copy, so its order is the order build reads.
	 */
	public static List<String> getFields() {
		return FIELDS;
	}

	/**
	 * Positions 1 and 2 are the attribute id and date-time value, 3 to 7 the user, and 8 and 9 the
	 * profile attribute, as buildResAvailData reads them.
	 */
	private static final List<String> RES_AVAIL_FIELDS = new ArrayList<String>();
	static{

		RES_AVAIL_FIELDS.add("uattr." + "id".toUpperCase());
		RES_AVAIL_FIELDS.add("uattr." + "datetime_value".toUpperCase());
		
		// user
		RES_AVAIL_FIELDS.add("u." + "id".toUpperCase() + " AS PRO_USER_ID");
		RES_AVAIL_FIELDS.add("u." + "key".toUpperCase());
		RES_AVAIL_FIELDS.add("u." + "username".toUpperCase());
		RES_AVAIL_FIELDS.add("u." + "display_name".toUpperCase());
		RES_AVAIL_FIELDS.add("u." + "status".toUpperCase() + " AS PRO_USER_STATUS");
		
		// profile attribute
		RES_AVAIL_FIELDS.add("attr." + "id".toUpperCase() + " AS PRO_ATTR_ID");
		RES_AVAIL_FIELDS.add("attr." + "name".toUpperCase());
	}
	
	public static List<String> getResourceAvailFields() {
		return RES_AVAIL_FIELDS;
	}

	/**
	 * Numeric values are read with getInt, getDouble and getLong, so a NULL integer, double or
	 * long value arrives as 0 rather than null.
	 */
	public static UserProfileAttribute build(ResultSet rs) throws SQLException{
		int index = 0;
		
		index++;
		long id = rs.getLong(index);
		
		index++;
		String stringValue = rs.getString(index);
		
		index++;
		Integer integerValue = rs.getInt(index);
		
		index++;
		Date dateTimeValue = rs.getTimestamp(index);
		
		index++;
		Double doubleValue = rs.getDouble(index);
		
		index++;
		Long longValue = rs.getLong(index);
		
		index++;
		String createdBy = rs.getString(index);
		
		index++;
		Date created = rs.getTimestamp(index);
		
		index++;
		String modifiedBy = rs.getString(index);
		
		index++;
		Date modified = rs.getTimestamp(index);
				
		UserVo user = null;
		index++;
		Long userId = rs.getLong(index);
		// When the user id is NULL, the five following user columns are skipped: index moves from
		// 11 to 16, so the next increment lands on the profile attribute id at 17.
		if(!rs.wasNull()){
			index++;
			String key = rs.getString(index);
			
			index++;
			String userName = rs.getString(index);
			
			index++;
			String displayName = rs.getString(index);
			
			index++;
			Integer userStatus = rs.getInt(index);
			
			user = new UserVo(userId, null, key, key, userName, displayName);
			
			index++;
			Long managerId = rs.getLong(index);
			// A manager stub holding only the id is attached when manager_id is non-NULL;
			// otherwise the user has no manager.
			if(!rs.wasNull()){
				user.setManager(new UserVo(managerId));
			}
			
			user.setStatus(userStatus);
		}else {
			// skip the remaining user columns
			index = index + 5;
		}
		
		ProfileAttributeVo profileAttribute = null;
		index++;
		Long profileAttributeId = rs.getLong(index);
		// The profile attribute is filled only when its id is non-NULL; it is the last part, so
		// nothing needs skipping otherwise.
		if(!rs.wasNull()) {
			profileAttribute = new ProfileAttributeVo();
			
			index++;
			String name = rs.getString(index);
			
			index++;
			Integer visibleTo = rs.getInt(index);
			
			index++;
			Integer editableTo = rs.getInt(index);
			
			index++;
			Integer type = rs.getInt(index);	
			
			profileAttribute.setId(profileAttributeId);
			profileAttribute.setName(name);
			profileAttribute.setVisibleTo(visibleTo);
			profileAttribute.setEditableTo(editableTo);
			profileAttribute.setType(type);
		}

		// The audit fields are not constructor arguments, so they are set on the object after it
		// is built.
		UserProfileAttribute vo = new UserProfileAttributeVo(id, user, profileAttribute, stringValue, integerValue, dateTimeValue, doubleValue, longValue);
		vo.setCreated(created);
		vo.setCreatedBy(createdBy);
		vo.setModified(modified);
		vo.setModifiedBy(modifiedBy);
		
		return vo;
	}
	
	/**
	 * Reads only the attribute's id and date-time value, so the string, integer, double and long
	 * slots of the result are null.
	 */
	public static UserProfileAttribute buildResAvailData(ResultSet rs) throws SQLException{
		int index = 0;
		
		index++;
		long id = rs.getLong(index);
		
		index++;
		Date dateTimeValue = rs.getTimestamp(index);
				
		UserVo user = null;
		index++;
		Long userId = rs.getLong(index);
		// A NULL user id skips the four remaining user columns: index moves from 3 to 7, so the
		// next read is the attribute id at 8.
		if(!rs.wasNull()){
			index++;
			String key = rs.getString(index);
			
			index++;
			String userName = rs.getString(index);
			
			index++;
			String displayName = rs.getString(index);
			
			index++;
			Integer userStatus = rs.getInt(index);
			
			user = new UserVo(userId, null, key, key, userName, displayName);
			user.setStatus(userStatus);
		}else {
			// skip the remaining user columns
			index = index + 4;
		}
		
		ProfileAttributeVo profileAttribute = null;
		index++;
		Long profileAttributeId = rs.getLong(index);
		if(!rs.wasNull()) {
			profileAttribute = new ProfileAttributeVo();
			
			index++;
			String name = rs.getString(index);
			
			profileAttribute.setId(profileAttributeId);
			profileAttribute.setName(name);
		}

		return new UserProfileAttributeVo(id, user, profileAttribute, null, null, dateTimeValue, null, null);
	}
}
