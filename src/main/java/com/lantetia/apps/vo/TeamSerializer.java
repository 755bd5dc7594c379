/*
 * Jackson serializer that writes one Team as a JSON object. Fixed fields come first, then
 * user-only fields when isUser is true, then parent, label, unit and lead summaries, then the
 * children, and last the permission flags. Parent and lead are written by the two private helpers.
 * Children are written by calling serialize recursively, so each child gets the full same layout,
 * including its own children, down to the leaves of the tree.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.springframework.util.CollectionUtils;

public class TeamSerializer extends StdSerializer<Team> {

	private static final long serialVersionUID = -1282125063949358829L;

	public TeamSerializer() {
		this(null);
	}

	public TeamSerializer(Class<Team> t) {
		super(t);
	}

	@Override
	public void serialize(Team team, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartObject();
		// Fields written with writeObjectField go through Jackson's general serialization, so a
		// null value becomes a JSON null instead of being skipped.
		jgen.writeObjectField("id", team.getId());
		jgen.writeStringField("name", team.getName());
		jgen.writeStringField("description", team.getDescription());
		jgen.writeObjectField("userCount", team.getUserCount());
		jgen.writeObjectField("childCount", team.getChildCount());
		jgen.writeBooleanField("isUser", team.isUser());
		jgen.writeStringField("logoUrl", team.getLogoUrl());
		jgen.writeStringField("jiraGroups", team.getJiraGroups());
		jgen.writeObjectField("isActive", team.getIsActive());
		jgen.writeObjectField("isSyncInProcess", team.getIsSyncInProcess());
		// key, accountId, userStatus and designation appear only for user-type teams. For other
		// teams these fields are left out entirely.
		if(team.isUser()) {
			jgen.writeStringField("key", team.getKey());
			jgen.writeObjectField("accountId", team.getAccountId());
			jgen.writeObjectField("userStatus", team.getUserStatus());
			if(team.getDesignation() != null) {
				jgen.writeFieldName("designation");
				jgen.writeStartObject();
				jgen.writeObjectField("id", team.getDesignation().getId());
				jgen.writeObjectField("name", team.getDesignation().getName());
				jgen.writeEndObject();
			}
		}
		setParentTeam(team, jgen);
		// The label includes levelInitials here, but the parent's label written by setParentTeam
		// does not.
		if(team.getLabel() != null) {
			jgen.writeFieldName("label");
			jgen.writeStartObject();
			jgen.writeObjectField("id", team.getLabel().getId());
			jgen.writeObjectField("name", team.getLabel().getName());
			jgen.writeObjectField("levelInitials", team.getLabel().getLevelInitials());
			jgen.writeObjectField("type", team.getLabel().getType());
			jgen.writeEndObject();
		}
		if(team.getUnit() != null) {
			jgen.writeFieldName("unit");
			jgen.writeStartObject();
			jgen.writeObjectField("id", team.getUnit().getId());
			jgen.writeObjectField("name", team.getUnit().getName());
			jgen.writeEndObject();
		}
		setTeamLead(team, jgen);
		// Each child is written as a bare object inside the children array by reusing this method.
		// A child with no children of its own gets no children field at all.
		if(!CollectionUtils.isEmpty(team.getChildren())) {
			jgen.writeArrayFieldStart("children");
			for(Team t : team.getChildren()) {
				serialize(t, jgen, provider);
			}
			jgen.writeEndArray();
		}
	// These flags are written after the children, so in the output they follow the nested array.
	jgen.writeBooleanField("canEdit", team.getCanEdit());
	jgen.writeBooleanField("canDelete", team.getCanDelete());
	jgen.writeBooleanField("canAddToUnit", team.getCanAddToUnit());
	jgen.writeBooleanField("isUnit", team.getIsUnit());
		jgen.writeEndObject();
	}

	/**
	 * Writes only a one-level summary of the parent (id, name, logoUrl and an optional label
	 * without levelInitials). The parent's own parent is never followed, so this cannot climb the
	 * tree.
	 */
	private void setParentTeam(Team team, JsonGenerator jgen) throws IOException {
		if(team.getParent() != null) {
			jgen.writeFieldName("parent");
			jgen.writeStartObject();
			jgen.writeObjectField("id", team.getParent().getId());
			jgen.writeObjectField("name", team.getParent().getName());
			jgen.writeStringField("logoUrl", team.getParent().getLogoUrl());
			if(team.getParent().getLabel() != null) {
				jgen.writeFieldName("label");
				jgen.writeStartObject();
				jgen.writeObjectField("id", team.getParent().getLabel().getId());
				jgen.writeObjectField("name", team.getParent().getLabel().getName());
				jgen.writeObjectField("type", team.getParent().getLabel().getType());
				jgen.writeEndObject();
			}
			jgen.writeEndObject();
		}
	}

	/**
	 * Writes the lead as a nested object with identity fields, an optional designation containing
	 * only its name, and an optional list of the lead's teams in a reduced form.
	 */
	private void setTeamLead(Team team, JsonGenerator jgen) throws IOException {
		if(team.getLead() != null) {
			jgen.writeFieldName("lead");
			jgen.writeStartObject();
			jgen.writeObjectField("id", team.getLead().getId());
			jgen.writeObjectField("displayName", team.getLead().getDisplayName());
			jgen.writeObjectField("manager", team.getLead().getManager());
			jgen.writeObjectField("key", team.getLead().getKey());
			jgen.writeObjectField("accountId", team.getLead().getAccountId());
			jgen.writeObjectField("username", team.getLead().getUsername());
			jgen.writeObjectField("status", team.getLead().getStatus());
			if(team.getLead().getDesignation() != null) {
				jgen.writeFieldName("designation");
				jgen.writeStartObject();
				jgen.writeObjectField("name", team.getLead().getDesignation().getName());
				jgen.writeEndObject();
			}
			if(!CollectionUtils.isEmpty(team.getLead().getTeams())) {
				jgen.writeArrayFieldStart("teams");
				for(Team t : team.getLead().getTeams()) {
					jgen.writeStartObject();
					jgen.writeObjectField("id", t.getId());
					jgen.writeObjectField("name", t.getName());
					// isTeamLead is written only when that team's lead has the same id as this
					// lead, and is omitted rather than false otherwise. For example, if lead 12
					// leads team A and only belongs to team B led by 30, A gets isTeamLead true
					// and B has no such field.
					if(t.getLead() != null && t.getLead().getId().equals(team.getLead().getId())) {
						jgen.writeBooleanField("isTeamLead", true);
					}
					jgen.writeEndObject();
				}
				jgen.writeEndArray();
			}
			jgen.writeEndObject();
		}
	}
}
