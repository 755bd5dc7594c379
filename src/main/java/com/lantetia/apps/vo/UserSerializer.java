/*
 * Writes a User entity as one JSON object through Jackson's streaming generator, in a fixed key
 * order. serialize emits the scalar fields itself and hands each nested part (manager,
 * designation, role, teams, direct reports, association names, selected attributes) to a private
 * helper. Each helper writes its own field name and value into the object that serialize has open.
 * Most nested parts are always present: a missing source becomes an empty object or an empty
 * array, while a missing manager becomes JSON null. The serializer keeps no state between calls.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.util.ObjectUtils;

public class UserSerializer extends StdSerializer<User> {

    private static final long serialVersionUID = 4732940179511816702L;

    private static final String DISPLAY_NAME = "displayName";
    private static final String STATUS = "status";
    private static final String ACCOUNT_ID = "accountId";

    /**
     * Passes a null handled type to StdSerializer; Jackson needs a no-arg constructor to create a
     * serializer class by reflection.
     */
    public UserSerializer() {
        this(null);
    }

	public UserSerializer(Class<User> t) {
		super(t);
	}

	/**
	 * This is the custom serializer used for serializing the User object
	 */
	@Override
    public void serialize(
    		User user, 
    		JsonGenerator jgen, 
    		SerializerProvider provider) throws IOException {
        
        // The object opened here is closed at the last line of serialize. Every helper below
        // writes a field name followed by its value, so each helper must run between these two
        // calls, and the order of calls sets the order of keys in the output.
        jgen.writeStartObject();
        
        jgen.writeNumberField("id", user.getId());
        // When companyId is null the key is left out entirely rather than written as null; the
        // same applies to isMapped, status and isTeamLead below.
        if (user.getCompanyId() != null) {
        	jgen.writeNumberField("companyId", user.getCompanyId());
        }
        jgen.writeStringField("username", user.getUsername());
        jgen.writeStringField(DISPLAY_NAME, user.getDisplayName());
        jgen.writeStringField(ACCOUNT_ID, user.getAccountId());
        
        jgen.writeStringField("key", user.getKey());
        jgen.writeStringField("profileUrl", user.getProfileUrl());
        jgen.writeStringField("email", user.getEmail());
        
        jgen.writeStringField("firstName", user.getFirstName());
        jgen.writeStringField("lastName", user.getLastName());
        
        // The JSON key isMapped differs from the getter it is read from.
        if (user.isSlackMapped() != null) {
            jgen.writeBooleanField("isMapped", user.isSlackMapped());
        }
        
        if (user.getStatus() != null) {
            jgen.writeNumberField(STATUS, user.getStatus());
        }
        
        if (user.getIsTeamLead() != null) {
        	jgen.writeBooleanField("isTeamLead", user.getIsTeamLead());
        }
        setManager(user, jgen);
        setDesignation(user, jgen);
               
        // avatarUrls is always present: an empty object when the user has no avatar URLs,
        // otherwise the four size16 to size48 keys.
        jgen.writeFieldName("avatarUrls");
        jgen.writeStartObject();
        if(user.getAvatarUrls() != null) {
	        jgen.writeObjectField("size16", user.getAvatarUrls() != null ? user.getAvatarUrls().getSize16() : "");
	        jgen.writeObjectField("size24", user.getAvatarUrls() != null ? user.getAvatarUrls().getSize24() : "");
	        jgen.writeObjectField("size32", user.getAvatarUrls() != null ? user.getAvatarUrls().getSize32() : "");
	        jgen.writeObjectField("size48", user.getAvatarUrls() != null ? user.getAvatarUrls().getSize48() : "");
        }
        jgen.writeEndObject();
        
        setUserRole(user, jgen);
                
        setUserTeams(user, jgen);
        
        setUserDirectReports(user, jgen);
        
        setAssociationNames(user, jgen);
        
        setSelectedAttributes(user, jgen);
        
        // userLogin is always present and stays an empty object when ObjectUtils.isEmpty reports
        // the login as empty, for example when it is null.
        jgen.writeFieldName("userLogin");
        jgen.writeStartObject();
        if(!ObjectUtils.isEmpty(user.getUserLogin())) {
        	jgen.writeObjectField("firstName", user.getUserLogin().getFirstName());
        	jgen.writeObjectField("lastName", user.getUserLogin().getLastName());
        }
        jgen.writeEndObject();
        
        // These three flags and the three names below are written without a null check, unlike the
        // guarded fields above.
        jgen.writeBooleanField("canEdit", user.getCanEdit());
        jgen.writeBooleanField("canEditRole", user.getCanEditRole());
        jgen.writeBooleanField("showEditButton", user.getShowEditButton());
        jgen.writeObjectField("policyName", user.getPolicyName());
        jgen.writeObjectField("workWeek", user.getWorkWeekName());
        jgen.writeObjectField("holidayScheme", user.getHolidaySchemeName());
        jgen.writeEndObject();
    }

	/**
	 * Writes designation as an object with id and name, or as {} when the user has none.
	 */
	private void setDesignation(User user, JsonGenerator jgen) throws IOException {
        jgen.writeFieldName("designation");
        jgen.writeStartObject();
        if (user.getDesignation() != null) {
        	jgen.writeObjectField("id", user.getDesignation().getId());
        	jgen.writeObjectField("name", user.getDesignation().getName());
        }
        jgen.writeEndObject();
	}

	/**
	 * Unlike designation, a missing manager is written as JSON null rather than as an empty
	 * object; a present manager gets the short summary that addUser builds.
	 */
	private void setManager(User user, JsonGenerator jgen) throws IOException {
        jgen.writeFieldName("manager");
        if (user.getManager() != null) {
        	addUser(jgen, user.getManager());
        } else {
        	jgen.writeNull();
        }
	}

	/**
	 * Writes a short user summary: id, key, displayName, accountId, and status only when it is
	 * non-null. A null user becomes {}. The manager, direct reports and each selected attribute's
	 * users all share this form, so a change here changes all of them.
	 */
	private void addUser(JsonGenerator jgen, User user) throws IOException {
		jgen.writeStartObject();
		if(user != null) {
			jgen.writeObjectField("id", user.getId());
			jgen.writeObjectField("key", user.getKey());
			jgen.writeObjectField(DISPLAY_NAME, user.getDisplayName());
			jgen.writeStringField(ACCOUNT_ID, user.getAccountId());
			if(user.getStatus()!=null) {
				jgen.writeNumberField(STATUS, user.getStatus());
			}
		}
		jgen.writeEndObject();
	}

	/**
	 * Always writes a selectedAttributes array, [] when the list is null or empty; each
	 * attribute's own user list is nested under users through addUsersField.
	 */
	private void setSelectedAttributes(User user, JsonGenerator jgen) throws IOException {
	    jgen.writeArrayFieldStart("selectedAttributes");
	    if (!(user.getSelectedAttributes() == null) && !user.getSelectedAttributes().isEmpty()) {
	    	for (SelectedAttributesVo a: user.getSelectedAttributes()) {
	    		jgen.writeStartObject();           
	    		jgen.writeObjectField("id", a.getId());
	    		jgen.writeObjectField("name", a.getName());
	    		jgen.writeObjectField("value", a.getValue());
	    		jgen.writeObjectField("type", a.getType());
	    		jgen.writeObjectField("isMappedBy", a.getIsMappedBy());
			    addUsersField(a.getUsers(),jgen, "users");
	    		jgen.writeEndObject();
			}  
	    }	        
	    jgen.writeEndArray();
	}

	/**
	 * Writes the association names as an array of plain strings, [] when null or empty.
	 */
	private void setAssociationNames(User user, JsonGenerator jgen) throws IOException {
	    jgen.writeArrayFieldStart("associationNames");
	    if (!(user.getAssociationNames() == null) && !user.getAssociationNames().isEmpty()) {
	    	for (String associationName: user.getAssociationNames()) {
	    		jgen.writeString(associationName);
			}        
	    }	        
	    jgen.writeEndArray();
	}

	private void setUserDirectReports(User user, JsonGenerator jgen) throws IOException {
		addUsersField(user.getDirectReports(),jgen, "directReports");
	}

	/**
	 * Writes the list under the given key as an array of addUser summaries; a null or empty list
	 * gives [], and a null element gives {}.
	 */
	private void addUsersField(List<User> users, JsonGenerator jgen, String field) throws IOException {
		jgen.writeArrayFieldStart(field);
	    if (!(users == null) && !users.isEmpty()) {
	    	for (User u: users) {
	    		addUser(jgen, u);
			}        
	    }	        
	    jgen.writeEndArray();
	}

	/**
	 * Writes each team with id, name, isActive and logoKey, and adds a label object only when the
	 * team has a label.
	 */
	private void setUserTeams(User user, JsonGenerator jgen) throws IOException {
	    jgen.writeArrayFieldStart("teams");
	    if (!(user.getTeams() == null) && !user.getTeams().isEmpty()) {
			for (Team t: user.getTeams()) {
				jgen.writeStartObject();
				jgen.writeObjectField("id", t.getId());
				jgen.writeObjectField("name", t.getName());
				jgen.writeObjectField("isActive", t.getIsActive());
				jgen.writeObjectField("logoKey", t.getLogoKey());
				// isTeamLead is added per team only when the team's lead has this user's id.
				// Otherwise the key is left out, not set to false. For example, a user with id 7
				// in a team led by user 7 gets "isTeamLead": true, and in a team led by user 9
				// gets no key.
				if (t.getLead() != null && user.getId().equals(t.getLead().getId())) {
					jgen.writeBooleanField("isTeamLead", true);
				}
				if (t.getLabel() != null) {
					jgen.writeFieldName("label");
					jgen.writeStartObject();
					jgen.writeObjectField("id", t.getLabel().getId());
					jgen.writeObjectField("name", t.getLabel().getName());
					jgen.writeEndObject();
				}
				jgen.writeEndObject();
			}	            
	    }        
	    jgen.writeEndArray();
	}

	/**
	 * role is always an object: {} when the user has no roles; otherwise it holds id, name, label
	 * and a permissions array for a single role.
	 */
	private void setUserRole(User user, JsonGenerator jgen) throws IOException {
		jgen.writeFieldName("role");
	    jgen.writeStartObject();
	    if (CollectionUtils.isNotEmpty(user.getRoles())) {
	    	// Only the first role in the collection's iteration order is written; any further
	    	// roles are dropped from the output.
	    	Role r = user.getRoles().stream().findFirst().orElse(null);
		    if (r != null) {
                jgen.writeObjectField("id", r.getId());
		        jgen.writeObjectField("name", r.getName());
		        jgen.writeObjectField("label", r.getLabel());
		        jgen.writeArrayFieldStart("permissions");
                // This if has no braces, so it guards only the loop. The permissions array is
                // opened and closed either way, which gives [] when the role has no permissions.
                if (CollectionUtils.isNotEmpty(r.getPermissions())) 
				for (Permissions p: r.getPermissions()) {
					jgen.writeStartObject();
					jgen.writeObjectField("id", p.getId());
					jgen.writeObjectField("permission", p.getPermission());
					jgen.writeObjectField("permModuleId", p.getPermModule().getId());
					jgen.writeObjectField("permOptsId", p.getPermOpts() != null ? p.getPermOpts().getId() : null);
					jgen.writeEndObject();
				}
                jgen.writeEndArray();
		    }
	    }
	    jgen.writeEndObject();
	}


}
