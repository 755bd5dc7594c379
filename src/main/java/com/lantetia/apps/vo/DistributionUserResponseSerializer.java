/*
 * Writes a DistributionUserResponse to JSON by hand through Jackson's streaming JsonGenerator,
 * producing one fixed nested object: top-level flags, four optional form responses, a message,
 * tabs, actions, and a distributionUser object holding history, people, shares and the
 * distribution with its form. serialize sets the key order, and each private helper writes one
 * named field or sub-tree into the object that is currently open. populateUserResponse is
 * different: it writes a bare object value, so its caller must write the field name first. Form
 * responses descend from sections to fields, and then to each field's answer and its objective
 * with key results and team. The generator passed along is the only shared state, and an absent
 * value becomes null, an empty array, an empty object or an omitted key, depending on the helper.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

/**
 * Every key in the output is written here, either literally or through the constants below, so
 * this class alone defines the JSON shape, and renaming a key changes what is produced.
 */
public class DistributionUserResponseSerializer extends StdSerializer<DistributionUserResponse> {
	/**
	 * These key names are reused across helpers so that repeated keys such as sequence, weightage
	 * and objectiveId are spelled the same in every nested object.
	 */
	private static final String DISPLAY_NAME = "displayName";
	private static final String MESSAGE = "message";
	private static final String SETTINGS = "settings";
	private static final String WEIGHTAGE = "weightage";
	private static final String SCORABLE = "scorable";
	private static final String SEQUENCE = "sequence";
	private static final String OBJECTIVE_ID = "objectiveId";
	private static final String OBJECTIVE = "objective";
	private static final String TITLE = "title";
	private static final String LABEL = "label";
	private static final String STATUS = "status";
	/**
	 * StdSerializer is Serializable, so a fixed id keeps the serialized form of this serializer
	 * stable.
	 */
	private static final long serialVersionUID = 6786868348375725460L;

	/**
	 * Jackson needs a no-argument constructor to create a serializer it is given by class; this
	 * one passes null as the handled type.
	 */
	public DistributionUserResponseSerializer() {
		this(null);
	}

	/**
	 * The class passed here is stored by StdSerializer as the handled type.
	 */
	public DistributionUserResponseSerializer(Class<DistributionUserResponse> t) {
		super(t);
	}

	/**
	 * Keys appear in the order the calls are made. Every writeStartObject or writeArrayFieldStart
	 * must be closed in the same branch that opened it, or the generator is left with unbalanced
	 * scopes.
	 */
	@Override
	public void serialize(DistributionUserResponse response, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartObject();
		// A null responseId is written as an explicit null rather than omitted, so the key is
		// always present.
		if (response.getResponseId() != null) {
			jgen.writeNumberField("responseId", response.getResponseId());
		} else {
			jgen.writeNullField("responseId");
		}
		jgen.writeBooleanField("isEditable", response.getIsEditable());
		jgen.writeBooleanField("isClosed", response.getIsClosed());
		// Each of the four responses becomes an object when present and null when absent; all four
		// share one layout built by populateResponse.
		writeFormResponse(response.getUserResponse(), "userResponse", jgen);
		writeFormResponse(response.getReviewerResponse(), "reviewerResponse", jgen);
		writeFormResponse(response.getReviewerRemarkResponse(), "reviewerRemarkResponse", jgen);
		writeFormResponse(response.getHrResponse(), "hrResponse", jgen);
		// A message carries only appearance and messageText; a missing message yields message:
		// null.
		if (response.getMessage() != null) {
			jgen.writeFieldName("message");
			jgen.writeStartObject();
			jgen.writeStringField("appearance", response.getMessage().getAppearance());
			jgen.writeStringField("messageText", response.getMessage().getMessageText());
			jgen.writeEndObject();
		} else {
			jgen.writeNullField("message");
		}
		// tabs is always an object and actions is always an array, even when the response has
		// none.
		writeResponseTabs(response, jgen);
		writeResponseActions(response, jgen);
		// distributionUser is always written as an object, so a null entity yields {} rather than
		// null.
		jgen.writeFieldName("distributionUser");
		jgen.writeStartObject();
		if (response.getDistributionUser() != null) {
			jgen.writeNumberField("id", response.getDistributionUser().getId());
			jgen.writeNumberField("status", response.getDistributionUser().getStatus());
			// This runs after the id and status keys, so workflowEntryId follows them in the
			// output.
			writeWorkflowEntryId(response, jgen);
			jgen.writeNumberField("status", response.getDistributionUser().getStatus());
			// set form history
			writeHistoryActivityLogs(response, jgen);
			// assigned to, reviewer, hr and user fields
			writeUserField(response.getDistributionUser().getAssignedToUser(), "assignedToUser" , jgen);
			writeUserField(response.getDistributionUser().getReviewer(), "reviewer" , jgen);
			writeUserField(response.getDistributionUser().getHrUser(), "hrUser" , jgen);
			writeUserField(response.getDistributionUser().getUser(), "user" , jgen);
			// sharedWithUser is always an array, and it is [] when there are no shares.
			writeResponseShares(response, jgen);
			// distribution object
			jgen.writeFieldName("distribution");
			jgen.writeStartObject();
			if (response.getDistributionUser().getDistribution() != null) {
				jgen.writeObjectField("id", response.getDistributionUser().getDistribution().getId());
				jgen.writeObjectField("name", response.getDistributionUser().getDistribution().getDescription());
				// isSurveyTemplate is true only when a form exists and its template's internal
				// name matches SURVEY. A form with no template counts as not a survey.
				if(response.getDistributionUser().getDistribution().getForm() != null && response.getDistributionUser().getDistribution().getForm().getFormTemplate() != null && response.getDistributionUser().getDistribution().getForm().getFormTemplate().getInternalName().equals(FormTemplateType.SURVEY.getInternalName())) {
					jgen.writeBooleanField("isSurveyTemplate", true);
				} else {
					jgen.writeBooleanField("isSurveyTemplate", false);
				}
				jgen.writeObjectField("processPeriod", response.getDistributionUser().getDistribution().getProcessPeriod());
				jgen.writeObjectField("reviewPeriod", response.getDistributionUser().getDistribution().getReviewPeriod());
				jgen.writeObjectField("reviewPeriodStart", response.getDistributionUser().getDistribution().getReviewPeriodStart());
				jgen.writeObjectField("reviewPeriodEnd", response.getDistributionUser().getDistribution().getReviewPeriodEnd());
				jgen.writeBooleanField("is360Template", response.getDistributionUser().getDistribution().getIs360Template());
				// form object
				jgen.writeFieldName("form");
				jgen.writeStartObject();
				if (response.getDistributionUser().getDistribution().getForm() != null) {
					jgen.writeObjectField("id", response.getDistributionUser().getDistribution().getForm().getId());
					jgen.writeObjectField("name", response.getDistributionUser().getDistribution().getForm().getName());
					jgen.writeStringField("settings", response.getDistributionUser().getDistribution().getForm().getSettings());
					jgen.writeObjectField("description", response.getDistributionUser().getDistribution().getForm().getDescription());
					// This must run while the form object is still open, because the helper writes
					// a plain field into it.
					setFormTemplateInternalName(jgen, response.getDistributionUser().getDistribution().getForm());
				}
				jgen.writeEndObject();
			}
			// This closes distribution; the next two lines close distributionUser and then the
			// root object, each pairing with an open in the same branch.
			jgen.writeEndObject();
		}
		jgen.writeEndObject();
		jgen.writeEndObject();
	}

	/**
	 * templateInternalName is omitted entirely, not written as null, when the form has no
	 * template.
	 */
	private void setFormTemplateInternalName(JsonGenerator jgen, Form form) throws IOException{
		if (form.getFormTemplate() != null){
			jgen.writeObjectField("templateInternalName", form.getFormTemplate().getInternalName());
		}
	}
	
	// distributionUser->workflow entry id
	private void writeWorkflowEntryId(DistributionUserResponse response, JsonGenerator jgen) throws IOException {
		// Zero and negative ids count as no entry: 0 or -1 writes workflowEntryId: null, while 42
		// writes 42.
		if (response.getDistributionUser().getWorkflowEntryId() != null && response.getDistributionUser().getWorkflowEntryId() > 0) {
			jgen.writeNumberField("workflowEntryId", response.getDistributionUser().getWorkflowEntryId());
		} else {
			jgen.writeNullField("workflowEntryId");
		}
	}

	// write history response
	private void writeHistoryActivityLogs(DistributionUserResponse response, JsonGenerator jgen) throws IOException {
		// Both a null list and an empty list give formHistoryList: null, unlike sharedWithUser and
		// actions, which give [].
		if (response.getDistributionUser().getFormHistoryLogs() != null && !response.getDistributionUser().getFormHistoryLogs().isEmpty()) {
			jgen.writeArrayFieldStart("formHistoryList");
			for (FormHistoryVo h : response.getDistributionUser().getFormHistoryLogs()) {
				// Null log entries are skipped, so the array can be shorter than the list.
				if (h != null) {
					jgen.writeStartObject();
					jgen.writeStringField("message", h.getMessage());
					// A non-positive id maps to null: distStatusId 0 writes null, while 5 writes
					// 5.
					jgen.writeObjectField("distStatusId", h.getDistStatusId() > 0 ? h.getDistStatusId() : null);
					jgen.writeBooleanField("isSystemEvent", h.isSystemEvent());
					jgen.writeBooleanField("isCreatorAnonymous", h.isCreatorAnonymous());
					jgen.writeStringField("createdPretty", h.getCreatedPretty());
					jgen.writeStringField("displayDate", h.getDisplayDate());
					// The field name is written here because populateUserResponse writes only the
					// object value; a null creator yields creator: {}.
					jgen.writeFieldName("creator");
					populateUserResponse(jgen, h.getCreator());
					jgen.writeEndObject();
				}
			}
			jgen.writeEndArray();
		} else {
			jgen.writeNullField("formHistoryList");
		}
	}

	// write responseShares
	private void writeResponseShares(DistributionUserResponse response, JsonGenerator jgen) throws IOException {
		// The array is opened before the null check, so a null or empty share list still produces
		// [].
		jgen.writeArrayFieldStart("sharedWithUser");
		if (response.getDistributionUser().getResponseShares() != null && !response.getDistributionUser().getResponseShares().isEmpty()) {
			for (User u : response.getDistributionUser().getResponseShares()) {
				// Null users are skipped, and each share is written inline with only id,
				// displayName, key and status, because these are User entities rather than UserVo.
				if (u != null) {
					jgen.writeStartObject();
					jgen.writeNumberField("id", u.getId());
					jgen.writeStringField(DISPLAY_NAME, u.getDisplayName());
					jgen.writeStringField("key", u.getKey());
					jgen.writeNumberField("status", u.getStatus());
					jgen.writeEndObject();
				}
			}
		}
		jgen.writeEndArray();
	}

	// write a user field, or null when absent
	private void writeUserField(UserVo user, String field, JsonGenerator jgen) throws IOException {
		// An absent user becomes an explicit null, whereas a null history creator becomes {}
		// because it is passed straight to populateUserResponse.
		if (user != null) {
			jgen.writeFieldName(field);
			populateUserResponse(jgen, user);
		} else {
			jgen.writeNullField(field);
		}
	}

	// write FormResponseActions
	private void writeResponseActions(DistributionUserResponse response, JsonGenerator jgen) throws IOException {
		// actions is always an array, and every action gets its own sections array of ids.
		jgen.writeArrayFieldStart("actions");
		if (response.getActions() != null && !response.getActions().isEmpty()) {
			for (ActionVo a : response.getActions()) {
				jgen.writeStartObject();
				jgen.writeNumberField("id", a.getId());
				jgen.writeStringField("name", a.getName());
				jgen.writeStringField("view", a.getView());
				jgen.writeStringField("label", a.getLabel());
				jgen.writeStringField("descKey", a.getDescKey());
				jgen.writeStringField("titleKey", a.getTitleKey());
				jgen.writeBooleanField("isPost", a.getIsPost());
				jgen.writeBooleanField("isClose", a.getIsClose());
				jgen.writeStringField("key", a.getKey());
				jgen.writeBooleanField("isDraft", a.isDraft());
				// write sections
				jgen.writeArrayFieldStart("sections");
				// A null or zero-length sections array still produces an empty array, so sections
				// is always present on each action.
				if(a.getSections() != null && a.getSections().length > 0){
					for(Integer sctionId : a.getSections()){
						jgen.writeNumber(sctionId);
					}
				}
				jgen.writeEndArray();
				jgen.writeEndObject();
			}
		}
		jgen.writeEndArray();
	}

	// write FormResponseTabs
	private void writeResponseTabs(DistributionUserResponse response, JsonGenerator jgen) throws IOException {
		// When tabs is null the object stays {}, with neither a distributionName key nor an inner
		// tabs key.
		jgen.writeFieldName("tabs");
		jgen.writeStartObject();
		if (response.getTabs() != null) {
			jgen.writeStringField("distributionName", response.getTabs().getDistributionName());
			jgen.writeArrayFieldStart("tabs");
			if (response.getTabs().getTabs() != null && !response.getTabs().getTabs().isEmpty()) {
				for (FormTabVo t : response.getTabs().getTabs()) {
					jgen.writeStartObject();
					jgen.writeNumberField("id", t.getId());
					jgen.writeStringField("label", t.getLabel());
					jgen.writeArrayFieldStart("sectionIds");
					// A null sectionIds list is replaced by an empty list, so sectionIds is
					// written as [] instead of causing a failure.
					for(Integer sctionId : Optional.ofNullable(t.getSectionIds()).orElse(new ArrayList<>())){
						jgen.writeNumber(sctionId);
					}
					jgen.writeEndArray();
					jgen.writeEndObject();
				}
			}
			jgen.writeEndArray();
		}
		jgen.writeEndObject();
	}

	// write FormResponse
	private void writeFormResponse(FormResponseVo response, String field, JsonGenerator jgen) throws IOException {
		// The field name, the object braces and the null case are all handled here, so
		// populateResponse only fills in keys.
		if (response != null) {
			jgen.writeFieldName(field);
			jgen.writeStartObject();
			populateResponse(jgen, response);
			jgen.writeEndObject();
		} else {
			jgen.writeNullField(field);
		}
	}

	// Populate User
	private void populateUserResponse(JsonGenerator jgen, UserVo user) throws IOException {
		// This writes a value only, so the caller must already have written a field name or be
		// inside an array. A null user produces {}.
		jgen.writeStartObject();
		if (user != null) {
			jgen.writeNumberField("id", user.getId());
			jgen.writeStringField(DISPLAY_NAME, user.getDisplayName());
			jgen.writeStringField("key", user.getKey());
			jgen.writeStringField("accountId", user.getAccountId());
			jgen.writeStringField("userName", user.getUsername());
			jgen.writeNumberField("status", user.getStatus());
		}
		jgen.writeEndObject();
	}

	// Populate FormResponse
	private void populateResponse(JsonGenerator jgen, FormResponseVo response) throws IOException {
		// This writes keys into an object the caller has already opened and will close.
		if (response != null) {
			if (response.getResponseId() != null) {
				jgen.writeNumberField("responseId", response.getResponseId());
			} else {
				jgen.writeNullField("responseId");
			}
			jgen.writeBooleanField("isEditable", response.getIsEditable());
			jgen.writeNumberField("maxScore", response.getMaxScore());
			// A null score is omitted entirely, unlike responseId, which is written as an explicit
			// null.
			if (response.getScore() != null) {
				jgen.writeNumberField("score", response.getScore());
			}
			jgen.writeNumberField("sectionId", response.getSectionId());
			// The nested user uses the key username and has no status, whereas
			// populateUserResponse writes userName and status.
			if (response.getUser() != null) {
				jgen.writeFieldName("user");
				jgen.writeStartObject();
				jgen.writeNumberField("id", response.getUser().getId());
				jgen.writeStringField("username", response.getUser().getUsername());
				jgen.writeStringField(DISPLAY_NAME, response.getUser().getDisplayName());
				jgen.writeStringField("accountId", response.getUser().getAccountId());
				jgen.writeStringField("key", response.getUser().getKey());
				jgen.writeEndObject();
			} else {
				jgen.writeNullField("user");
			}
			setSections(jgen, response);
		}
	}

	// Sections
	private void setSections(JsonGenerator jgen, FormResponseVo response) throws IOException {
		// sections is always an array; null groups and null entries inside it produce no element.
		jgen.writeArrayFieldStart("sections");
		if (response.getGroups() != null && !response.getGroups().isEmpty()) {
			for (GroupVo g : response.getGroups()) {
				if (g != null) {
					jgen.writeStartObject();
					// A null group id leaves the id key out of that section.
					if(g.getId() != null){
						jgen.writeNumberField("id", g.getId());
					}
					jgen.writeStringField("key", g.getKey());
					jgen.writeStringField("titleKey", g.getTitleKey());
					jgen.writeStringField("descKey", g.getDescKey());
					jgen.writeNumberField("score", g.getScore());
					jgen.writeNumberField("weightage", g.getWeightage());
					jgen.writeNumberField("maxScore", g.getMaxScore());
					jgen.writeNumberField("groupNumber", g.getGroupNumber());
					jgen.writeBooleanField("scorable", g.getScorable());
					jgen.writeNumberField("sectionNumber", g.getSectionNumber());
					jgen.writeNumberField(SEQUENCE, g.getSequence());
					setFields(jgen, g);
					jgen.writeEndObject();
				}
			}
		}
		jgen.writeEndArray();
	}

	// Set Fields
	private void setFields(JsonGenerator jgen, GroupVo g) throws IOException {
		// fields is always an array. Each entry writes its plain keys first, then responseAnswer,
		// then objective.
		jgen.writeArrayFieldStart("fields");
		if (g.getFields() != null && !g.getFields().isEmpty()) {
			for (Field f : g.getFields()) {
				jgen.writeStartObject();
				jgen.writeNumberField("id", f.getId());
				jgen.writeStringField("name", f.getName());
				jgen.writeNumberField("groupNumber", f.getGroupNumber());
				jgen.writeStringField(SETTINGS, f.getSettings());
				jgen.writeStringField("type", f.getType());
				jgen.writeNumberField(SEQUENCE, f.getSequence());
				jgen.writeNumberField("section", f.getSection());
				// kra/kpi fields
				jgen.writeNumberField(WEIGHTAGE, f.getWeightage());
				jgen.writeBooleanField(SCORABLE, f.isScorable());
				jgen.writeStringField("compositeId", f.getCompositeId());
				// objectiveId is written only for an objective whose id is positive, while
				// setObjective still writes the full objective object for any non-null objective,
				// whatever its id.
				if (f.getObjective() != null && f.getObjective().getId() > 0) {
					jgen.writeNumberField(OBJECTIVE_ID, f.getObjective().getId());
				}
				// write response
				setResponseAnswer(jgen, f);
				// write objective
				setObjective(jgen, f);
				jgen.writeEndObject();
			}
		}
		jgen.writeEndArray();
	}

	// Set objective
	private void setObjective(JsonGenerator jgen, Field f) throws IOException {
		// A field with no objective gets objective: null; otherwise keyResults and team are nested
		// inside the objective object.
		if (f.getObjective() != null) {
			jgen.writeFieldName(OBJECTIVE);
			jgen.writeStartObject();
			jgen.writeNumberField("id", f.getObjective().getId());
			jgen.writeStringField(TITLE, f.getObjective().getTitle());
			jgen.writeNumberField("srNo", f.getObjective().getSrNo());
			jgen.writeNumberField("progress", f.getObjective().getProgress());
			jgen.writeNumberField(STATUS, f.getObjective().getStatus());
			jgen.writeNumberField("type", f.getObjective().getType());
			// keyResults is always an array once an objective exists, and it is [] when there are
			// no key results.
			jgen.writeArrayFieldStart("keyResults");
			if (f.getObjective().getKeyResults() != null && !f.getObjective().getKeyResults().isEmpty()) {
				for (KeyResult kr : f.getObjective().getKeyResults()) {
					jgen.writeStartObject();
					jgen.writeNumberField("id", kr.getId());
					jgen.writeNumberField("srNo", kr.getSrNo());
					jgen.writeNumberField(OBJECTIVE_ID, kr.getObjective().getId());
					jgen.writeStringField(TITLE, kr.getTitle());
					jgen.writeStringField("description", kr.getDescription());
					jgen.writeNumberField("progress", kr.getProgress());
					jgen.writeNumberField(WEIGHTAGE, kr.getWeightage());
					jgen.writeNumberField("type", kr.getType());
					jgen.writeStringField("issueDetails", kr.getIssueDetails());
					// This nested summary appears only when the key result has an objective, and
					// its four values are read from the field's objective f.
					if(kr.getObjective() != null){
						jgen.writeFieldName(OBJECTIVE);
						jgen.writeStartObject();
						jgen.writeObjectField("id", f.getObjective().getId());
						jgen.writeObjectField(TITLE, f.getObjective().getTitle());
						jgen.writeObjectField("srNo", f.getObjective().getSrNo());
						jgen.writeObjectField(STATUS, f.getObjective().getStatus());
						jgen.writeEndObject();
					}
					jgen.writeEndObject();
				}
			}
			jgen.writeEndArray();
			// The team must be written before the objective object is closed, because it is a key
			// inside it.
			setObjectiveTeam(jgen, f);
			jgen.writeEndObject();
		} else {
			jgen.writeNullField(OBJECTIVE);
		}
	}

	// Set objective team
	private void setObjectiveTeam(JsonGenerator jgen, Field f) throws IOException {
		// A missing team gives team: null, and a team without a label gives label: null inside the
		// team object.
		if (f.getObjective().getTeam() != null) {
			jgen.writeFieldName("team");
			jgen.writeStartObject();
			jgen.writeObjectField("id", f.getObjective().getTeam().getId());
			jgen.writeObjectField("name", f.getObjective().getTeam().getName());
			if (f.getObjective().getTeam().getLabel() != null) {
				jgen.writeFieldName(LABEL);
				jgen.writeStartObject();
				jgen.writeObjectField("id", f.getObjective().getTeam().getLabel().getId());
				jgen.writeObjectField("name", f.getObjective().getTeam().getLabel().getName());
				jgen.writeObjectField("levelInitials", f.getObjective().getTeam().getLabel().getLevelInitials());
				jgen.writeObjectField("type", f.getObjective().getTeam().getLabel().getType());
				jgen.writeEndObject();
			} else {
				jgen.writeNullField(LABEL);
			}
			jgen.writeEndObject();
		} else {
			jgen.writeNullField("team");
		}
	}

	// Response Answer
	private void setResponseAnswer(JsonGenerator jgen, Field f) throws IOException {
		// A missing answer gives responseAnswer: null; otherwise the answer's own field is nested
		// as a further object.
		if (f.getResponseAnswer() != null) {
			jgen.writeFieldName("responseAnswer");
			jgen.writeStartObject();
			jgen.writeNumberField("id", f.getResponseAnswer().getId());
			jgen.writeStringField("comment", f.getResponseAnswer().getComment());
			if (f.getResponseAnswer().getField() != null) {
				jgen.writeFieldName("field");
				jgen.writeStartObject();
				jgen.writeNumberField("id", f.getResponseAnswer().getField().getId());
				jgen.writeStringField("name", f.getResponseAnswer().getField().getName());
				jgen.writeStringField(SETTINGS, f.getResponseAnswer().getField().getSettings());
				jgen.writeStringField("type", f.getResponseAnswer().getField().getType());
				jgen.writeNumberField(SEQUENCE, f.getResponseAnswer().getField().getSequence());
				jgen.writeNumberField("section", f.getResponseAnswer().getField().getSection());
				// Here a null objectiveId is written as an explicit null, unlike setFields, which
				// leaves the key out.
				if (f.getResponseAnswer().getField().getObjectiveId() != null) {
					jgen.writeNumberField(OBJECTIVE_ID, f.getResponseAnswer().getField().getObjectiveId());
				} else {
					jgen.writeNullField(OBJECTIVE_ID);
				}
				jgen.writeBooleanField(SCORABLE, f.getResponseAnswer().getField().isScorable());
				jgen.writeNumberField(WEIGHTAGE, f.getResponseAnswer().getField().getWeightage());
				jgen.writeStringField("compositeId", f.getResponseAnswer().getField().getCompositeId());
				jgen.writeEndObject();
			} else {
				jgen.writeNullField("field");
			}
			// responseBy and value follow the nested field object, and objectiveId is written
			// last.
			jgen.writeNumberField("responseBy", f.getResponseAnswer().getResponseBy());
			jgen.writeStringField("value", f.getResponseAnswer().getValue());
			if (f.getResponseAnswer().getObjectiveId() != null) {
				jgen.writeNumberField(OBJECTIVE_ID, f.getResponseAnswer().getObjectiveId());
			} else {
				jgen.writeNullField(OBJECTIVE_ID);
			}
			jgen.writeEndObject();
		} else {
			jgen.writeNullField("responseAnswer");
		}
	}
}
