/*
 * Static helpers for form workflows: one picks who should receive a notification for a given mail
 * action, and the other expands a form's import-objectives field into one field per objective
 * assigned to a distribution user. getReceiver reads the distribution user's reviewer, user, HR
 * user or the reviewer's manager, or looks up the distribution creator or the shared users through
 * the supplied UserService. addObjectiveFields gets its services through BeanCreator and builds
 * each objective field from the import field's JSON settings. It then shifts later fields in the
 * same section and replaces the form's field set with one ordered by section, then sequence.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.DistributionUserObjectivesConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserObjectives;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.FieldVo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class FormHelper {
	/**
	 * Returns null when mailAction matches no case (for example 12, or anything above 13) or when
	 * the needed relation is null. Case 3 always returns null and instead appends to the caller's
	 * sharedUsersList, so the caller must pass a mutable list and read it after the call. The
	 * switch unboxes mailAction, so a null value throws NullPointerException.
	 */
	public static com.lantetia.apps.persistence.entity.directory.User getReceiver(DistributionUser distUser, Response response,
			Integer mailAction, UserService userService,
			List<User> sharedUsersList, Long companyId) {
		
		com.lantetia.apps.persistence.entity.directory.User receiver = null;
		switch(mailAction) {
		case 1: 
			if(distUser.getReviewer() != null){
				receiver = distUser.getReviewer();
			}
			break;
		case 2: 
		case 21:
			// Distribution creator
			if(distUser.getDistribution() != null && distUser.getForm() != null)
				receiver = userService.findByAccountId(companyId, distUser.getDistribution().getCreatedBy(),new UserConverterConfig());
			break;
		case 3: 
			// Users the response is shared with are collected into sharedUsersList
			 if (response != null && response.getResponseShares() != null ) {
		            for (ResponseShare rs : response.getResponseShares()) {
		                // A share whose user is not found for this company is skipped;
		                // rs.getUser() must be non-null.
		                Optional<com.lantetia.apps.persistence.entity.directory.User> findById = userService.findById(rs.getUser().getId(), companyId,new UserConverterConfig());
		                if(findById.isPresent())
		                	sharedUsersList.add(findById.get());
					}
			 }
			break;
		case 4: 
			if(distUser.getReviewer() != null){
				receiver = distUser.getReviewer();
			}
			break;
		case 5: 
			// Unlike most cases, this one has no null check, but the result is the same: it
			// returns null when the user is absent.
			receiver = distUser.getUser();
			break;
		case 6: 
			if(distUser.getReviewer() != null){
				receiver = distUser.getReviewer();
			}
			break;
		case 7: 
			if(distUser.getUser() != null){
				receiver = distUser.getUser();
			}
			break;
		case 8: 
			if(distUser.getReviewer() != null){
				receiver = distUser.getReviewer();
			}
			break;
		case 9: 
			if(distUser.getHrUser() != null){
				receiver = distUser.getHrUser();
			}
			break;
		case 10: 
			// Reviewer's manager
			if(distUser.getReviewer() != null && distUser.getReviewer().getManager() != null){
				receiver = distUser.getReviewer().getManager();
			}
			break;
		case 11: 
			if(distUser.getUser() != null){
				receiver = distUser.getUser();
			}
			break;
		case 13: 
			if(distUser.getReviewer() != null){
				receiver = distUser.getReviewer();
			}
			break;

		}
		return receiver;
	}

	/**
	 * If the form has no IMPORT_OBJECTIVES field, the fields are only re-sorted. A TRUE
	 * isMyFormPage loads objectives through the converter config and skips key results, FALSE
	 * loads key results for each objective, and null does neither.
	 */
	public static void addObjectiveFields(Long companyId, Long distUserId, Form form,Boolean isMyFormPage) {
		List<Field> fieldList = new ArrayList<>(form.getFields());
		// fetch objectives of distribution user and add fields related to objectives
		Optional<Field> optFld = fieldList.stream()
										  .filter(fld->fld.getType().equals(com.lantetia.apps.persistence.entity.form.FieldTypeEnum.IMPORT_OBJECTIVES.getType()))
										  .findFirst();
		if(optFld.isPresent()) {
			Field importObjField = optFld.get();
			DistributionUserService distributionUserService = BeanCreator.getBean(DistributionUserService.class);
			KeyResultService keyResultService = BeanCreator.getBean(KeyResultService.class);
			Map<Long, DistributionUserObjectives> objectiveDistUserMap = new HashMap<>();
			if(Boolean.TRUE.equals(isMyFormPage)) {
				DistributionUserObjectivesConverterConfig distributionUserObjectivesConverterConfig = new DistributionUserObjectivesConverterConfig();
				ObjectiveConverterConfig objectiveConverterConfig = new ObjectiveConverterConfig();
				distributionUserObjectivesConverterConfig.setObjectiveConverterConfig(objectiveConverterConfig);
				objectiveDistUserMap = distributionUserService.getObjectiveDistUser(companyId,distUserId,distributionUserObjectivesConverterConfig);
			}else
				objectiveDistUserMap = distributionUserService.getObjectiveDistUser(companyId,distUserId);
			// Generated fields take consecutive sequences from the import field's own, e.g. import
			// at 4 with three objectives gives 4, 5 and 6.
			Long sequence = importObjField.getSequence();
			int objectiveCount = 0;
			for(Long objectiveKey : objectiveDistUserMap.keySet()) {
				DistributionUserObjectives objectiveDistributionUser = objectiveDistUserMap.get(objectiveKey);
				Objective obj = objectiveDistributionUser.getObjective();
				FieldVo objField = new FieldVo();
				objField.setId(importObjField.getId());
				objField.setSequence(sequence++);
				// Settings are parsed again for each objective, so each field edits its own copy
				// of the "en" node and no values carry over to the next objective.
				ObjectMapper mapper = new ObjectMapper();
				try {
					JsonNode settingsNode = mapper.readTree(importObjField.getSettings());
					ObjectNode node = (ObjectNode)settingsNode.get("en");
					if(node != null) {
						node.put("score", Boolean.TRUE);
						// The weightage is truncated to an int, and a missing weightage is written
						// as 0.
						node.put("weightage",objectiveDistributionUser.getWeightage() != null ? objectiveDistributionUser.getWeightage().intValue() : 0);
						node.put("label", obj.getTitle());
					}
					objField.setSettings(settingsNode.toString());
					objField.setGroupNumber(importObjField.getGroupNumber());
					objField.setSection(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId());
					objField.setType(com.lantetia.apps.persistence.entity.form.FieldTypeEnum.OBJ_FIELD_TYPE.getType());
					if(Boolean.FALSE.equals(isMyFormPage)) {
						List<KeyResult> keyResults = keyResultService.getKeyResults(companyId,obj.getId());
						obj.setKeyResults(keyResults);
					}
					objField.setObjective(obj);
					objField.setObjectiveId(obj.getId());
					fieldList.add(objField);
					objectiveCount++;
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Example: import at 4 with three objectives fills 4 to 6, so a later field in the
			// same section at 5 moves to 7 (5 + 3 - 1). A single objective reuses sequence 4, so
			// nothing shifts.
			if(objectiveCount > 1){
				// shift the following fields of the same section
				// to make room for the added objective fields
				List<Field> groupFields = fieldList.stream().
						filter(fld->!fld.getType().equals(com.lantetia.apps.persistence.entity.form.FieldTypeEnum.OBJ_FIELD_TYPE.getType())
								&& fld.getSequence() > importObjField.getSequence()
								&& fld.getSection().equals(importObjField.getSection()))
						.collect(Collectors.toList());
				for(Field fld : groupFields)
					fld.setSequence(fld.getSequence() + objectiveCount - 1);
			} 
			// The import field is always removed, so with no objectives the form simply loses it.
			fieldList.remove(importObjField);
		}
		form.setFields(new LinkedHashSet<>(fieldList));
		// order by section, then by sequence
		List<Field> sortedFields = new ArrayList<>(form.getFields());
		Collections.sort(sortedFields, new Comparator<Field>() {
			@Override
			public int compare(Field f1, Field f2) {
				// Sections and sequences must be non-null. The sort is stable, so fields with
				// equal section and sequence keep their list order.
				if(!(f1.getSection().intValue() == f2.getSection().intValue())) {
					return f1.getSection().compareTo(f2.getSection());
				}
				return f1.getSequence().compareTo(f2.getSequence());
			}
		});
		// LinkedHashSet keeps the sorted order as the form's iteration order.
		form.setFields(new LinkedHashSet<>(sortedFields));
	}
}
