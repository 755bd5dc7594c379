/*
 * Expands a form for display and picks who receives a form notification. getReceiver maps a
 * numeric mail action to one user taken from the DistributionUser or looked up through
 * UserService, and for shares it fills a caller-supplied list instead of returning a user.
 * addObjectiveFields replaces the form's first import-objectives field with one objective field
 * per distribution objective. It then renumbers the fields that follow and writes the fields back
 * to the form, sorted by section and then by sequence. Both methods are static and keep no state
 * between calls.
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
	 * Return a receiver of a notification message.
	 * 
	 * @param distUser        DistributionUser the DistributionUser.
	 * @param response        Response the Response.
	 * @param mailAction      Integer the Mail action.
	 * @param userService     UserService the User service.
	 * @param sharedUsersList List<User> the List of shared users.
	 * @param companyId       Long the company id.
	 * @return User the User.
	 */
	public static User getReceiver(DistributionUser distUser, Response response, Integer mailAction,
			UserService userService, List<User> sharedUsersList, Long companyId) {
		// The receiver stays null for any action code not handled below, and also for case 3.
		User receiver = null;
		switch (mailAction) {
		case 1:
			receiver = distUser.getReviewer();
			break;
		case 2:
			// Cases 2 and 21 look up the distribution's creator by its createdBy account id, but
			// only when the DistributionUser has both a distribution and a form.
			if (distUser.getDistribution() != null && distUser.getForm() != null) {
				receiver = userService.findByAccountId(companyId, distUser.getDistribution()
						.getCreatedBy(), new UserConverterConfig());
			}
			break;
		case 21:
			if (distUser.getDistribution() != null && distUser.getForm() != null) {
				receiver = userService.findByAccountId(companyId, distUser.getDistribution()
						.getCreatedBy(), new UserConverterConfig());
			}
			break;
		// This case returns null: each shared user found by id is appended to the caller's
		// sharedUsersList, and ids that are not found are skipped.
		case 3: // Shared users are collected into sharedUsersList
			if (response != null && response.getResponseShares() != null) {
				for (ResponseShare rs : response.getResponseShares()) {
					Optional<User> findById = userService.findById(rs.getUser().getId(), companyId,
							new UserConverterConfig());
					if (findById.isPresent()) {
						sharedUsersList.add(findById.get());
					}
				}
			}
			break;
		case 4:
			receiver = distUser.getReviewer();
			break;
		case 5:
			receiver = distUser.getUser();
			break;
		case 6:
			receiver = distUser.getReviewer();
			break;
		case 7:
			receiver = distUser.getUser();
			break;
		case 8:
			receiver = distUser.getReviewer();
			break;
		case 9: // HR Reviewer
			// A missing HR user leaves the receiver null rather than falling back to another user.
			if (distUser.getHrUser() != null) {
				receiver = distUser.getHrUser();
			}
			break;
		case 10: // Reviewer's Manager
			// Both the reviewer and the reviewer's manager must be present, or the receiver stays
			// null.
			if (distUser.getReviewer() != null && distUser.getReviewer().getManager() != null) {
				receiver = distUser.getReviewer().getManager();
			}
			break;
		case 11: 
			receiver = distUser.getUser();
			break;
		case 13: 
			receiver = distUser.getReviewer();
			break;
		default:
		}
		return receiver;
	}
	/**
	 * Add form objectives in the form contents.
	 * @param companyId Long the company identifier.
	 * @param distUserId Long the distribution user identifier.
	 * @param form Form the form.
	 * @param isMyFormPage Boolean the flag if it is my form.
	 */
	public static void addObjectiveFields(Long companyId, Long distUserId, Form form, Boolean isMyFormPage) {
		// The form's fields are copied, so the form itself is only changed by setFields at the
		// end.
		List<Field> fieldList = new ArrayList<>(form.getFields());
		// Only the first import-objectives field is expanded and removed; if the form has none,
		// the fields are just re-sorted.
		Optional<Field> optFld = fieldList.stream()
				.filter(fld -> fld.getType().equals(FieldTypeEnum.IMPORT_OBJECTIVES.getType())).findFirst();
		if (optFld.isPresent()) {
			Field importObjField = optFld.get();
			DistributionUserService distributionUserService = BeanCreator.getBean(DistributionUserService.class);
			KeyResultService keyResultService = BeanCreator.getBean(KeyResultService.class);
			Map<Long, DistributionUserObjectives> objectiveDistUserMap = new HashMap<>();
			// TRUE loads the objectives with an objective converter config. FALSE or null takes
			// the other overload.
			if (Boolean.TRUE.equals(isMyFormPage)) {
				DistributionUserObjectivesConverterConfig distributionUserObjectivesConverterConfig =
						new DistributionUserObjectivesConverterConfig();
				distributionUserObjectivesConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
				
				objectiveDistUserMap =
						distributionUserService.getObjectiveDistUser(companyId, distUserId, distributionUserObjectivesConverterConfig);
				
			} else {
				objectiveDistUserMap =
						distributionUserService.getObjectiveDistUser(companyId, distUserId);
			}
			
			// Objective fields take consecutive sequences starting at the placeholder's own
			// sequence; with the placeholder at 5 and three objectives, they get 5, 6 and 7.
			Long sequence = importObjField.getSequence();
			int objectiveCount = 0;
			for (Long objectiveKey : objectiveDistUserMap.keySet()) {
				DistributionUserObjectives objectiveDistributionUser = objectiveDistUserMap.get(objectiveKey);
				Objective obj = objectiveDistributionUser.getObjective();
				FieldVo objField = new FieldVo();
				objField.setId(importObjField.getId());
				objField.setSequence(sequence);
				sequence++;
				ObjectMapper mapper = new ObjectMapper();
				try {
					JsonNode settingsNode = mapper.readTree(importObjField.getSettings());
					// The settings JSON is edited only under its "en" object; if that key is
					// absent, the settings text is copied unchanged.
					ObjectNode node = (ObjectNode) settingsNode.get("en");
					if (node != null) {
						node.put("score", Boolean.TRUE);
						// A null objective weightage is written as 0.
						node.put("weightage", objectiveDistributionUser.getWeightage() != null
								? objectiveDistributionUser.getWeightage().intValue()
								: 0);
						node.put("label", obj.getTitle());
					}
					objField.setSettings(settingsNode.toString());
					objField.setGroupNumber(importObjField.getGroupNumber());
					objField.setSection(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId());
					objField.setType(FieldTypeEnum.OBJ_FIELD_TYPE.getType());
					// Key results are loaded only when the flag is exactly FALSE, so a null flag
					// skips them.
					if (Boolean.FALSE.equals(isMyFormPage)) {
						List<KeyResult> keyResults = keyResultService.getKeyResults(companyId, obj.getId());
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
			// Later fields in the placeholder's section move down by count minus one, because the
			// placeholder's own slot absorbs one objective. With the placeholder at 5 and three
			// objectives, a field at 6 becomes 8.
			if (objectiveCount > 1) {
				List<Field> groupFields = fieldList.stream()
						.filter(fld -> !fld.getType().equals(FieldTypeEnum.OBJ_FIELD_TYPE.getType())
								&& fld.getSequence() > importObjField.getSequence()
								&& fld.getSection().equals(importObjField.getSection()))
						.collect(Collectors.toList());

				for (Field fld : groupFields) {
					fld.setSequence(fld.getSequence() + objectiveCount - 1);
				}
			}
			// The placeholder is removed after the shift, since the shift used its sequence and
			// section.
			fieldList.remove(importObjField);
		}
		List<Field> sortedFields = new ArrayList<Field>(fieldList);
		// Fields are ordered by section first and by sequence within a section.
		Collections.sort(sortedFields, new Comparator<Field>() {

			@Override
			public int compare(Field f1, Field f2) {
				if (f1.getSection().intValue() != f2.getSection().intValue()) {
					return f1.getSection().compareTo(f2.getSection());
				}
				return f1.getSequence().compareTo(f2.getSequence());
			}

		});
		// LinkedHashSet keeps the sorted order when the fields are stored back on the form.
		form.setFields(new LinkedHashSet<>(sortedFields));
	}
}
