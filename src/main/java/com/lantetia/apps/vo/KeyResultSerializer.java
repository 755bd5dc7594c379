/*
 * Turns a KeyResult entity into one hand-built JSON object for Jackson. Simple values are written
 * straight from getters, and nested parts go to private helpers: objective, owner, actions,
 * creator and modifier, watchers, progress calculation, linked parent key results, custom fields
 * and latest comment. Every helper writes onto the same JsonGenerator and must balance its start
 * and end calls, because the generator's open-object state is shared. The one exception is
 * progCalculation: setProgressCalculation opens that object and setMetricKRData closes it. Nested
 * users, teams and linked key results carry only the properties listed here.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.enums.AggregateTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.jira.Comment;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.springframework.util.CollectionUtils;

/**
 * Every key is written with explicit generator calls, so the key names and their order here define
 * the output. A new KeyResult property does not appear in the JSON until a write call is added for
 * it.
 */
public class KeyResultSerializer extends StdSerializer<KeyResult> {

	/**
	 * StdSerializer implements Serializable, so this constant fixes the serialized form of the
	 * serializer object itself, not of the JSON.
	 */
	private static final long serialVersionUID = 6356793274671878638L;
	/**
	 * These key names are shared between the main object and the helpers. STATUS, for example, is
	 * used on the key result, on every user summary, on field options and on the objective, so
	 * changing it renames the key in all of them.
	 */
	private static final String STATUS="status";
	private static final String LABEL="label";
	private static final String VALUE="value";
	private static final String ISSUE_DETAILS="issueDetails";
	private static final String PROGRESS="progress"; 
	private static final String IS_VISIBLE="isVisible";
	public KeyResultSerializer() {
	    this(null);
	}
	 
	public KeyResultSerializer(Class<KeyResult> t) {
	    super(t);
	}
	
	
	/**
	 * Writes a single JSON object. Helper calls are placed between the plain fields, so the output
	 * key order follows this sequence exactly. Null getter results passed to writeObjectField or
	 * writeStringField come out as JSON null rather than being skipped.
	 */
	@Override
	public void serialize(
	  KeyResult kr, JsonGenerator jgen, SerializerProvider provider) 
	  throws IOException {
		
	        jgen.writeStartObject();
	        jgen.writeObjectField("id", kr.getId());
	        jgen.writeObjectField("srNo", kr.getSrNo());
	        setKrObjective(kr, jgen);
		    setKrTitle(kr, jgen);
	        jgen.writeStringField("description", kr.getDescription());
	        jgen.writeObjectField("indexNumber", kr.getIndexNumber());
	        // Both dates are null-checked before formatting, because a missing date must become
	        // JSON null. A present date is rendered by DateFormatter with the pattern yyyy-MM-dd:
	        // four-digit year, two-digit month and two-digit day joined by hyphens.
	        jgen.writeStringField("startDate",kr.getStartDate()!=null?DateFormatter.formatDate(kr.getStartDate(), false, "yyyy-MM-dd"):null);
	        jgen.writeStringField("dueDate",kr.getDueDate()!=null?DateFormatter.formatDate(kr.getDueDate(), false, "yyyy-MM-dd"):null);
	        jgen.writeObjectField("type", kr.getType());
	        jgen.writeObjectField("currentValue", kr.getCurrentValue());
	        jgen.writeObjectField("originalValue", kr.getOriginalValue());
	        jgen.writeObjectField("targetValue", kr.getTargetValue());
	        jgen.writeStringField("issueDetails", kr.getIssueDetails());
	        jgen.writeObjectField("issueId", kr.getIssueId());
	        setKrOwner(kr, jgen);
	        jgen.writeObjectField("weightage", kr.getWeightage());
	        jgen.writeObjectField("punchInTime", kr.getPunchInTime());
	        jgen.writeObjectField("reminderDate", kr.getReminderDate());
	        jgen.writeObjectField("reminderFrequency", kr.getReminderFrequency());
	        jgen.writeObjectField("confStatus", kr.getConfStatus());
	        jgen.writeObjectField("confScore", kr.getConfScore());
	        jgen.writeBooleanField("isObjective", kr.getIsObjective());
	        jgen.writeObjectField("displayStartDate", kr.getDisplayStartDate());
	        jgen.writeObjectField("displayDueDate", kr.getDisplayDueDate());
	        jgen.writeObjectField("progress", kr.getProgress());
	        setKrActions(kr, jgen);
	        jgen.writeObjectField("actionCount", kr.getActionCount());
	        jgen.writeObjectField("isToDo", kr.getIsToDo());
	        jgen.writeObjectField("displayToDoStatus", kr.getDisplayToDoStatus());
	        setKrCreatedBy(kr, jgen);
	        setKrModifiedBy(kr, jgen);
	        jgen.writeObjectField("displayCreatedDate", kr.getDisplayCreatedDate());
	        jgen.writeObjectField("displayUpdatedDate", kr.getDisplayUpdatedDate());
	        jgen.writeObjectField("displayPunchInDate", kr.getDisplayPunchInDate());
	        jgen.writeObjectField("prettyCreatedDate", kr.getPrettyCreatedDate());
	        jgen.writeObjectField("prettyUpdatedDate", kr.getPrettyUpdatedDate());
	        jgen.writeObjectField("prettyPunchInDate", kr.getPrettyPunchInDate());
	        jgen.writeObjectField("issueSummary", kr.getIssueSummary());
	        // issueUrl and url both read kr.getUrl(), so the two keys always carry the same value.
	        jgen.writeObjectField("issueUrl", kr.getUrl());
	        jgen.writeObjectField(STATUS, kr.getStatus());
	        jgen.writeObjectField("url", kr.getUrl());
	        jgen.writeObjectField(IS_VISIBLE, kr.getIsVisible());
	        jgen.writeObjectField("action", kr.getAction());
	        jgen.writeObjectField("progressCalFormula", kr.getProgressCalFormula());
	        jgen.writeObjectField("progressCalMode", kr.getProgressCalMode());
	        // The watcher array is always present. It is empty when the watcher collection is null
	        // or empty. Each entry holds entityId, type, and either a user summary or an explicit
	        // null user.
	        jgen.writeArrayFieldStart("watcher");
	    		if(!CollectionUtils.isEmpty(kr.getWatcher())) {
	    			for(Watcher w: kr.getWatcher()) {
		    			jgen.writeStartObject();
		    			jgen.writeObjectField("entityId", w.getEntityId());
		    			jgen.writeObjectField("type",w.getType());
		    			if(w.getUser()!=null) {
		    				jgen.writeFieldName("user");
		    				jgen.writeStartObject();
		    				jgen.writeObjectField("id", w.getUser().getId());
		    		        jgen.writeObjectField("displayName", w.getUser().getDisplayName());
		    		        jgen.writeObjectField("key", w.getUser().getKey());
		    		        jgen.writeObjectField("accountId", w.getUser().getAccountId());
		    		        jgen.writeObjectField(STATUS, w.getUser().getStatus());
		    		        // designation is always written as an object once a user exists. It is
		    		        // {} when the user has no designation, so clients never see null for
		    		        // it.
		    		        jgen.writeFieldName("designation");
		    				jgen.writeStartObject();
		    				if(w.getUser().getDesignation()!=null) {
			    				jgen.writeObjectField("id", w.getUser().getDesignation().getId());
			    		        jgen.writeObjectField("name", w.getUser().getDesignation().getName());
		    				}
		    		        jgen.writeEndObject();
		    		        jgen.writeEndObject();
		    			}else {
		    				jgen.writeNullField("user");
		    			}
		    	        jgen.writeEndObject();
		    		}
	    		}
	        	jgen.writeEndArray();
	        jgen.writeObjectField("isMeWatching", kr.getIsMeWatching());
	        // okrCustomFields is handed to Jackson as a whole value. customFields, written later
	        // by setCustomFields, is instead built field by field.
	        jgen.writeObjectField("okrCustomFields", kr.getOkrCustomFields());
	        jgen.writeObjectField("behavior", kr.getBehavior());
	        jgen.writeObjectField("minTargetValue", kr.getMinTargetValue());
	        // These four helpers each write one complete key (progCalculation, linkedParentKrs,
	        // customFields, latestComment). They must run before the final writeEndObject so the
	        // keys land inside the key result object.
	        setProgressCalculation(kr, jgen);
	        setLinkedParentKrs(jgen, kr);
	        setCustomFields(kr, jgen);
	        setLatestComment(jgen, kr.getLatestIssueComment());
	        jgen.writeEndObject();
	        
	    }

		/**
		 * A blank title is written only when the type equals the METRIC or TO_DO selection and
		 * isVisible is Boolean.FALSE. A null isVisible counts as visible and keeps the real title.
		 * The constant-first equals also tolerates a null type.
		 */
		private void setKrTitle(KeyResult kr, JsonGenerator jgen) throws IOException {
			if((KeyResultsEnum.METRIC.getSelection().equals(kr.getType())|| KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) && kr.getIsVisible()!=null && Boolean.FALSE.equals(kr.getIsVisible())) {
				jgen.writeStringField("title", "");
			}else {
				jgen.writeStringField("title", kr.getTitle());
			}
		}
		
		/**
		 * customFields is always an array, empty when the key result has none. Each entry carries
		 * its scalar values plus two nested arrays, options and fieldOptions, written in that
		 * order by the helpers below.
		 */
		private void setCustomFields(KeyResult kr, JsonGenerator jgen)
				throws IOException {
			jgen.writeArrayFieldStart("customFields");
			if(!CollectionUtils.isEmpty(kr.getCustomFields())) {
				for(CustomField cf:kr.getCustomFields()) {
					jgen.writeStartObject();
					jgen.writeObjectField("id", cf.getId());
					jgen.writeObjectField("name", cf.getName());
					jgen.writeObjectField("type", cf.getType());
					jgen.writeObjectField("fieldValue", cf.getFieldValue());
					jgen.writeObjectField("dateValue", cf.getDateValue());
					jgen.writeObjectField("numberValue", cf.getNumberValue());
					jgen.writeObjectField("displayDateValue", cf.getDisplayDateValue());
					setOptions(cf, jgen);
					setFieldOptions(cf, jgen);
					jgen.writeEndObject();
				}
			}
			jgen.writeEndArray();
		}

		/**
		 * Writes each option of the custom field as an id/name pair. The array is empty, not null,
		 * when there are no options.
		 */
		private void setOptions(CustomField cf, JsonGenerator jgen)
				throws IOException {
			jgen.writeArrayFieldStart("options");
			if(!CollectionUtils.isEmpty(cf.getOptions())) {
				for(CustomFieldOption opt : cf.getOptions()) {
					jgen.writeStartObject();
					jgen.writeObjectField("id", opt.getId());
					jgen.writeObjectField("name", opt.getName());
					jgen.writeEndObject();
				}
			}
			jgen.writeEndArray();
		}

		/**
		 * Works like setOptions but reads getFieldOptions and also writes each option's status.
		 * Both arrays are always present on a custom field entry.
		 */
		private void setFieldOptions(CustomField cf, JsonGenerator jgen)
				throws IOException {
			jgen.writeArrayFieldStart("fieldOptions");
			if(!CollectionUtils.isEmpty(cf.getFieldOptions())) {
				for(CustomFieldOption opt : cf.getFieldOptions()) {
					jgen.writeStartObject();
					jgen.writeObjectField("id", opt.getId());
					jgen.writeObjectField("name", opt.getName());
					jgen.writeObjectField(STATUS, opt.getStatus());
					jgen.writeEndObject();
				}
			}
			jgen.writeEndArray();
		}

		/**
		 * Writes progCalculation as an explicit null when absent. Otherwise it opens the object
		 * here and leaves it open for setMetricKRData to close. Any field added after the
		 * setMetricKRData call would therefore land in the enclosing key result object, not inside
		 * progCalculation.
		 */
		private void setProgressCalculation(KeyResult kr, JsonGenerator jgen)
				throws IOException {
			if(kr.getProgCalculation()!=null) {
		    		jgen.writeFieldName("progCalculation");
					jgen.writeStartObject();
					jgen.writeObjectField("id", kr.getProgCalculation().getId());
					jgen.writeObjectField("aggregateType", kr.getProgCalculation().getAggrFunction());
					jgen.writeObjectField("krAggregateType", kr.getProgCalculation().getKrAggrFunction());
					jgen.writeObjectField("jql", kr.getProgCalculation().getJql());
					// The customField key is omitted entirely, not written as null, when the
					// aggregate function equals the COUNT type. Any other aggregate function gets
					// the selected field.
					if(!AggregateTypeEnum.COUNT.getType().equals(kr.getProgCalculation().getAggrFunction())) {
						jgen.writeObjectField("customField", kr.getProgCalculation().getSelectedField());
					}
		    		setMetricKRData(kr, jgen);	
		    
		    }else {
		    		jgen.writeNullField("progCalculation");

		    }
		}

		private void setMetricKRData(KeyResult kr, JsonGenerator jgen)
				throws IOException {
			if(KrProgCalModeEnum.METRIC_KRS.getType().equals(kr.getProgressCalMode()) || KrProgCalModeEnum.TODO_KRS.getType().equals(kr.getProgressCalMode())) {
				jgen.writeArrayFieldStart("metricKrs");
				if(!CollectionUtils.isEmpty(kr.getProgCalculation().getMetricKrs())) {
					for(KeyResult metricKr : kr.getProgCalculation().getMetricKrs()) {
						setLinkedKrs(jgen, metricKr);
					}
				}
				jgen.writeEndArray();
			}
			// closes the progCalculation object opened by setProgressCalculation
		    jgen.writeEndObject();
		}

		/**
		 * Writes the compact summary used for both metricKrs and linkedParentKrs. The id is
		 * repeated under the value key. Unlike setKrTitle, this calls equals on the linked key
		 * result's own type, so that type must be non-null here.
		 */
		private void setLinkedKrs(JsonGenerator jgen, KeyResult linkedKr) throws IOException {
			jgen.writeStartObject();
			jgen.writeObjectField("id", linkedKr.getId());
			jgen.writeObjectField(VALUE, linkedKr.getId());
			// A hidden metric or to-do key result gets a blank title and a label of just "KR-"
			// plus its serial number, for example "KR-7". The visible branch appends a space and
			// the title.
			if((linkedKr.getType().equals(KeyResultsEnum.METRIC.getSelection()) 	|| linkedKr.getType().equals(KeyResultsEnum.TO_DO.getSelection()))&& linkedKr.getIsVisible()!=null && Boolean.FALSE.equals(linkedKr.getIsVisible())) {
				jgen.writeObjectField("title", "");
				jgen.writeObjectField(LABEL,("KR" + "-" + linkedKr.getSrNo()));
			}else {
				jgen.writeObjectField("title",linkedKr.getTitle());
				// The trim removes the trailing space when the title is empty. With serial number
				// 7, the title "Grow revenue" gives "KR-7 Grow revenue", while an empty title
				// gives "KR-7".
				jgen.writeObjectField(LABEL,("KR"+"-"+linkedKr.getSrNo()+" "+linkedKr.getTitle()).trim());
			}
			jgen.writeObjectField("srNo", linkedKr.getSrNo());
			jgen.writeObjectField("type", linkedKr.getType());
			jgen.writeStringField(ISSUE_DETAILS, linkedKr.getIssueDetails());
			jgen.writeObjectField(PROGRESS, linkedKr.getProgress());
			jgen.writeObjectField(IS_VISIBLE, linkedKr.getIsVisible());
			jgen.writeEndObject();
		}

		/**
		 * linkedParentKrs is always present as an array, empty when there are no parents. Each
		 * parent uses the same compact shape as the metricKrs entries.
		 */
		private void setLinkedParentKrs(JsonGenerator jgen, KeyResult kr)
				throws IOException {
			jgen.writeArrayFieldStart("linkedParentKrs");
			if(!CollectionUtils.isEmpty(kr.getLinkedParentKrs())) {
				for(KeyResult parentKr : kr.getLinkedParentKrs()) {
					setLinkedKrs(jgen, parentKr);
				}
			}
			jgen.writeEndArray();
		}

		/**
		 * Writes the modifying user as a five-key summary (id, displayName, key, accountId,
		 * status), or an explicit null when there is none. Unlike owner, there is no teams or
		 * designation.
		 */
		private void setKrModifiedBy(KeyResult kr, JsonGenerator jgen)
				throws IOException {
			if(kr.getModifiedByUser()!=null) {
				jgen.writeFieldName("modifiedByUser");
				jgen.writeStartObject();
				jgen.writeObjectField("id", kr.getModifiedByUser().getId());
		        jgen.writeObjectField("displayName", kr.getModifiedByUser().getDisplayName());
		        jgen.writeObjectField("key", kr.getModifiedByUser().getKey());
		        jgen.writeObjectField("accountId", kr.getModifiedByUser().getAccountId());
		        jgen.writeObjectField(STATUS, kr.getModifiedByUser().getStatus());
		        jgen.writeEndObject();
			}else {
				jgen.writeNullField("modifiedByUser");
			}
		}

		/**
		 * Uses the same five-key user summary and null rule as setKrModifiedBy, applied to the
		 * creating user.
		 */
		private void setKrCreatedBy(KeyResult kr, JsonGenerator jgen)
				throws IOException {
			if(kr.getCreatedByUser()!=null) {
				jgen.writeFieldName("createdByUser");
				jgen.writeStartObject();
				jgen.writeObjectField("id", kr.getCreatedByUser().getId());
		        jgen.writeObjectField("displayName", kr.getCreatedByUser().getDisplayName());
		        jgen.writeObjectField("key", kr.getCreatedByUser().getKey());
		        jgen.writeObjectField("accountId", kr.getCreatedByUser().getAccountId());
		        jgen.writeObjectField(STATUS, kr.getCreatedByUser().getStatus());
		        jgen.writeEndObject();
			}else {
				jgen.writeNullField("createdByUser");
			}
		}

		/**
		 * The actions are written under the key children, always as an array. Each action carries
		 * an owner (summary or null), an optional back-reference to its key result, and its latest
		 * comment, in that order.
		 */
		private void setKrActions(KeyResult kr, JsonGenerator jgen)
				throws IOException {
			jgen.writeArrayFieldStart("children");
			if(!CollectionUtils.isEmpty(kr.getChildren())) {
				for(KeyResultAction action : kr.getChildren()) {
					jgen.writeStartObject();
					jgen.writeObjectField("id", action.getId());
					jgen.writeObjectField("title", action.getTitle());
					jgen.writeObjectField("dueDate", action.getDueDate());
					jgen.writeObjectField(ISSUE_DETAILS, action.getIssueDetails());
					jgen.writeObjectField("issueId", action.getIssueId());
					jgen.writeObjectField("type", action.getType());
					jgen.writeObjectField("displayDueDate", action.getDisplayDueDate());
					jgen.writeObjectField("isAction", action.getIsAction());
					jgen.writeObjectField(IS_VISIBLE, action.getIsVisible());
					setKrActionOwner(jgen, action);
					// Unlike owner, keyResult is left out entirely when the action has no key
					// result. It carries only id, srNo and title, so the back-reference cannot
					// expand into a full key result again.
					if(action.getKeyResult()!=null) {
						jgen.writeFieldName("keyResult");
						jgen.writeStartObject();
						jgen.writeObjectField("id", action.getKeyResult().getId());
						jgen.writeObjectField("srNo", action.getKeyResult().getSrNo());
						jgen.writeObjectField("title", action.getKeyResult().getTitle());
						jgen.writeEndObject();
					}
					setLatestComment(jgen, action.getLatestComment());
					jgen.writeEndObject();
				}
			}
			jgen.writeEndArray();
		}

		/**
		 * Shared by the key result (latest issue comment) and each action (latest comment). A null
		 * comment writes nothing, so latestComment is missing rather than null. A comment without
		 * a user still gets an explicit null createdUser.
		 */
		private void setLatestComment(JsonGenerator jgen, Comment comment) throws IOException{
			if(comment!=null) {
				jgen.writeFieldName("latestComment");
				jgen.writeStartObject();
				jgen.writeObjectField("commentBody", comment.getCommentBody());
				jgen.writeObjectField("displayCreatedDate", comment.getDisplayCreatedDate());
				if(comment.getUser()!=null) {
					jgen.writeFieldName("createdUser");
					jgen.writeStartObject();
					jgen.writeObjectField("id", comment.getUser().getId());
					jgen.writeObjectField("displayName", comment.getUser().getDisplayName());
					jgen.writeObjectField("key", comment.getUser().getKey());
					jgen.writeObjectField("accountId", comment.getUser().getAccountId());
					jgen.writeObjectField(STATUS, comment.getUser().getStatus());
					jgen.writeEndObject();
				}else {
					jgen.writeNullField("createdUser");
				}
			jgen.writeEndObject();
			}
			
		}
		
		/**
		 * Action owners get the user summary plus a teams array, which is empty when there are no
		 * teams. Unlike setKrOwner, no designation object is written for them.
		 */
		private void setKrActionOwner(JsonGenerator jgen,
				KeyResultAction action) throws IOException {
			if(action.getOwner()!=null) {
				jgen.writeFieldName("owner");
				jgen.writeStartObject();
				jgen.writeObjectField("id", action.getOwner().getId());
				jgen.writeObjectField("displayName", action.getOwner().getDisplayName());
				jgen.writeObjectField("key", action.getOwner().getKey());
				jgen.writeObjectField("accountId", action.getOwner().getAccountId());
				jgen.writeObjectField(STATUS, action.getOwner().getStatus());
				jgen.writeArrayFieldStart("teams");
				if(!CollectionUtils.isEmpty(action.getOwner().getTeams())) {
					for(Team t : action.getOwner().getTeams()) {
						jgen.writeStartObject();
						jgen.writeObjectField("id", t.getId());
						jgen.writeObjectField("name", t.getName());
						jgen.writeObjectField("isActive", t.getIsActive());
						jgen.writeEndObject();
					}
				}
				jgen.writeEndArray();
				jgen.writeEndObject();
			}else {
				jgen.writeNullField("owner");
			}
		}

		/**
		 * The key result's owner adds to the user summary a teams array and a designation object.
		 * designation is always present and is {} when the owner has none. A missing owner becomes
		 * an explicit null.
		 */
		private void setKrOwner(KeyResult kr, JsonGenerator jgen) throws IOException {
			if(kr.getOwner()!=null) {
				jgen.writeFieldName("owner");
				jgen.writeStartObject();
				jgen.writeObjectField("id", kr.getOwner().getId());
				jgen.writeObjectField("displayName", kr.getOwner().getDisplayName());
				jgen.writeObjectField("key", kr.getOwner().getKey());
				jgen.writeObjectField("accountId", kr.getOwner().getAccountId());
				jgen.writeObjectField(STATUS, kr.getOwner().getStatus());
				jgen.writeArrayFieldStart("teams");
				if(!CollectionUtils.isEmpty(kr.getOwner().getTeams())) {
					for(Team t : kr.getOwner().getTeams()) {
						jgen.writeStartObject();
						jgen.writeObjectField("id", t.getId());
						jgen.writeObjectField("name", t.getName());
						jgen.writeObjectField("isActive", t.getIsActive());
						jgen.writeEndObject();
					}
				}
				jgen.writeEndArray();
				jgen.writeFieldName("designation");
				jgen.writeStartObject();
				if(kr.getOwner().getDesignation()!=null) {
					jgen.writeObjectField("id", kr.getOwner().getDesignation().getId());
					jgen.writeObjectField("name", kr.getOwner().getDesignation().getName());
				}
				jgen.writeEndObject();
				jgen.writeEndObject();
			}else {
				jgen.writeNullField("owner");
			}
		}
		
		/**
		 * Writes a flattened objective, or null. Its unit, team (with a nested label) and owner
		 * are each either a small object or an explicit null, so all three keys are always present
		 * whenever the objective is.
		 */
		private void setKrObjective(KeyResult kr, JsonGenerator jgen) throws IOException {
			if(kr.getObjective()!=null) {
				jgen.writeFieldName("objective");
				jgen.writeStartObject();
				jgen.writeObjectField("id", kr.getObjective().getId());
				jgen.writeObjectField("srNo", kr.getObjective().getSrNo());
				jgen.writeObjectField("title", kr.getObjective().getTitle());
				jgen.writeObjectField(STATUS, kr.getObjective().getStatus());
				jgen.writeObjectField("type", kr.getObjective().getType());
				jgen.writeObjectField("displayDueDate", kr.getObjective().getDisplayDueDate());
				jgen.writeObjectField(PROGRESS, kr.getObjective().getProgress());
				jgen.writeObjectField("confStatus", kr.getObjective().getConfStatus());
				jgen.writeObjectField("confScore", kr.getObjective().getConfScore());
				// grades and objectiveCycle are passed to Jackson as whole values rather than
				// flattened here, so their shape depends on Jackson's own serialization of those
				// types.
				jgen.writeObjectField("grades", kr.getObjective().getGrades());
				jgen.writeObjectField("objectiveCycle", kr.getObjective().getObjectiveCycle());
				jgen.writeObjectField("visibility", kr.getObjective().getVisibility());
				if(kr.getObjective().getUnit()!=null) {
					jgen.writeFieldName("unit");
					jgen.writeStartObject();
					jgen.writeObjectField("id", kr.getObjective().getUnit().getId());
					jgen.writeObjectField("name", kr.getObjective().getUnit().getName());
					jgen.writeEndObject();
				}else {
					jgen.writeNullField("unit");
				}
				if(kr.getObjective().getTeam()!=null) {
					jgen.writeFieldName("team");
					jgen.writeStartObject();
					jgen.writeObjectField("id", kr.getObjective().getTeam().getId());
					jgen.writeObjectField("name", kr.getObjective().getTeam().getName());
					if(kr.getObjective().getTeam().getLabel()!=null) {
						jgen.writeFieldName(LABEL);
						jgen.writeStartObject();
						jgen.writeObjectField("id", kr.getObjective().getTeam().getLabel().getId());
						jgen.writeObjectField("name", kr.getObjective().getTeam().getLabel().getName());
						jgen.writeObjectField("levelInitials", kr.getObjective().getTeam().getLabel().getLevelInitials());
						jgen.writeObjectField("type", kr.getObjective().getTeam().getLabel().getType());
						jgen.writeEndObject();
					}else {
						jgen.writeNullField(LABEL);
					}
					jgen.writeEndObject();
				}else {
					jgen.writeNullField("team");
				}
				if(kr.getObjective().getOwner()!=null) {
					jgen.writeFieldName("owner");
					jgen.writeStartObject();
					jgen.writeObjectField("id", kr.getObjective().getOwner().getId());
					jgen.writeObjectField("displayName", kr.getObjective().getOwner().getDisplayName());
					jgen.writeObjectField("key", kr.getObjective().getOwner().getKey());
					jgen.writeObjectField("accountId", kr.getObjective().getOwner().getAccountId());
					jgen.writeObjectField(STATUS, kr.getObjective().getOwner().getStatus());
					jgen.writeEndObject();
				}else {
					jgen.writeNullField("owner");
				}
				// isArchived is written last so the objective object can be closed immediately
				// afterwards.
				jgen.writeObjectField("isArchived", kr.getObjective().getIsArchived());
				jgen.writeEndObject();
			}else {
				jgen.writeNullField("objective");
			}
			
		}
	}
