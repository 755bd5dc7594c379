/*
 * Assembles, for one logged-in account, the data shown when a form distribution response is
 * opened: status banner, available actions, tabs, and one filled-in response block per form
 * section with grouped fields, answers and scores. The public build method runs init first, which
 * resolves the viewing user, fills the section list, max-score table, prebuilt groups and answer
 * map. Then it walks the available sections, building each block from the form's fields. Each
 * block uses the section's responsible participant, edit rights and visibility checks.
 * getMaxScores reuses only the score-table part, reading form settings JSON, and needs no prior
 * build.
 */
package com.lantetia.apps.service.impl.response;

import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormTabEnum;
import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.response.SectionScore;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.ActionVo;
import com.lantetia.apps.vo.DistributionUserResponse;
import com.lantetia.apps.vo.FieldVo;
import com.lantetia.apps.vo.FormResponseVo;
import com.lantetia.apps.vo.FormTabVo;
import com.lantetia.apps.vo.GroupVo;
import com.lantetia.apps.vo.MessageBannerVo;
import com.lantetia.apps.vo.ResponseAnswerVo;
import com.lantetia.apps.vo.TabVo;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ResponseBuilder {
	private Response response;
	private TabVo tabs;
	private DistributionUser distUser;
	private String loggedInUser;
	private Form form;
	private Map<String, ResponseAnswer> responseAnswersMap;
	private boolean isResponseShared;
	/**
	 * Prebuilt groups keyed by getGroupKey, i.e. account id, form section, field section and group
	 * number joined with "~".
	 */
	private Map<String, GroupVo> groupMap;
	private User user;
	/**
	 * Keys come from getScorekey as "section-group". Group number 0 holds the whole-section entry,
	 * so "3-0" is section 3's total and "3-2" its group 2.
	 */
	private Map<String, GroupScoreData> maxScoresMap;
	/**
	 * Filled by populateSectionsAvailable; its order is the order in which build fills the section
	 * blocks.
	 */
	private ArrayList<Integer> sectionsAvailable;
	
	/**
	 * Only stores the inputs; nothing is looked up or computed until build calls init.
	 */
	public ResponseBuilder(String loggedInUser, Form form, DistributionUser distUser, Response response, TabVo tabs){
		this.loggedInUser = loggedInUser;
		this.form = form;
		this.distUser = distUser;
		this.response = response;
		this.tabs = tabs;
	}
	
	/**
	 * Must run before any other step of build, because every later method reads the maps, the
	 * resolved user and sectionsAvailable set here.
	 */
	private void init(Long companyId){
		responseAnswersMap = new HashMap<>();
		isResponseShared = false;
		groupMap = new HashMap<String, GroupVo>();
		maxScoresMap = new HashMap<String, GroupScoreData>();
		
		UserService userService = BeanCreator.getBean(UserService.class);
		RoleService roleService = BeanCreator.getBean(RoleService.class);
		
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig(
				new PermissionModuleConverterConfig(), new PermissionOptionConverterConfig());
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig(permissionConverterConfig));
		user = userService.findByAccountId(companyId, loggedInUser, userConverterConfig);
			
		// When the viewer is the distribution's subject, is not its HR user, and is not a normal
		// user, their roles are swapped for the company roles named "USER". Later admin and
		// permission checks then treat them as a plain user while viewing their own response.
		UserVo userVo = UserVo.populate(user);
		// False when the distribution has no HR user; otherwise true only if that HR user has the
		// viewer's id.
		boolean isHrAdmin = (distUser.getHrUser() != null ? userVo.getId().equals(distUser.getHrUser().getId()) : false);
		if(userVo.getId().equals(distUser.getUser().getId()) && !isHrAdmin && !userVo.isNormalUser()){
			List<Role> roles = roleService.findAll(companyId);
			
			Set<Role> userRoleSet = roles.stream().filter(role -> "USER".equals(role.getName()))
								.collect(Collectors.toSet());
			userVo.setRoles(userRoleSet);
			user = userVo;
		}
		
		// Sections must be known before groups and scores are used, and this also records section
		// ids on the shared tab objects.
		populateSectionsAvailable();
		
		setMaxScoresMap();
		
		createAllGroups();
		
		if(response != null){
			List<ResponseShare> responseShares = Optional.ofNullable(response.getResponseShares()).orElse(Collections.emptyList());
			List<ResponseAnswer> responseAnswers = response.getResponseAnswers();
			for (ResponseAnswer responseAnswer : responseAnswers) {
				Field field = responseAnswer.getField();
				// The objective id is copied onto the field before the draft check, so it is
				// applied even for answers skipped below.
				if (responseAnswer.getObjectiveId() != null){
					field.setObjectiveId(responseAnswer.getObjectiveId());
				}
				// Drafts are private: a draft answer is kept only when the viewer wrote it. Kept
				// answers are keyed as field composite id, "~", author id, the same key
				// buildResponseData looks up.
				if(Boolean.TRUE.equals(responseAnswer.getIsDraft()) && 
						!user.getId().equals(responseAnswer.getResponseBy())){
					continue;
				}
				responseAnswersMap.put(field.getCompositeId()+"~"+
						responseAnswer.getResponseBy(), responseAnswer);
				
			}
			
			// True when any share on the response names the viewer; a null share list counts as no
			// shares.
			isResponseShared = responseShares.stream().map(ResponseShare::getUser)
							   .map(User::getId)
							   .anyMatch(id -> id.equals(user.getId()));
		}
	}
	
	/**
	 * Prebuilds display groups from GROUP-type fields so that group titles, weightage and score
	 * flags from field settings are present when fields are later placed in them.
	 */
	private void createAllGroups(){
		for (Field field : form.getFields()) {
			if(FieldTypeEnum.GROUP.getType().equals(field.getType())){
				// The lookup uses the bare group number as key. Creation below runs only when
				// nothing is stored under that text.
				GroupVo groupVo = groupMap.get(String.valueOf(field.getGroupNumber()));
				JsonNode node = null;
				if(groupVo == null){
					// A settings parse failure only prints the trace and leaves node null, so
					// createGroupVo falls back to empty text, zero weightage and a non-scorable
					// group.
					try {
						node = CustomObjectMapper.getMapper().readTree(field.getSettings());
					} catch (IOException e) {
						e.printStackTrace();
					}
					ArrayList<Integer> formSections = new ArrayList<>();
					// A field shared by the self and manager parts is expanded into both of those
					// sections, so each gets its own group.
					if(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())){
						formSections.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
						formSections.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
					} else{
						formSections.add(field.getSection());
					}
					
					// One group per participant (subject, reviewer, HR user) that exists. The
					// containsKey checks stop a second field with the same key from replacing a
					// group already built.
					for (Integer sectionId : formSections) {
						if(distUser.getUser() != null && !groupMap.containsKey(getGroupKey(distUser.getUser(), field, sectionId))){
							groupVo = createGroupVo(field, node, distUser.getUser(), sectionId);
							if(groupVo != null)
								groupMap.put(groupVo.getKey(), groupVo);
						}
						
						if(distUser.getReviewer() != null && !groupMap.containsKey(getGroupKey(distUser.getReviewer(), field, sectionId))){
							groupVo = createGroupVo(field, node, distUser.getReviewer(), sectionId);
							if(groupVo != null)
								groupMap.put(groupVo.getKey(), groupVo);
						}
						if(distUser.getHrUser() != null && !groupMap.containsKey(getGroupKey(distUser.getHrUser(), field, sectionId))){
							groupVo = createGroupVo(field, node, distUser.getHrUser(), sectionId);
							if(groupVo != null)
								groupMap.put(groupVo.getKey(), groupVo);
						}
					}
				}
			}
		}
	}
	
	private boolean isPerformanceReviewTemplate() {
		return FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName().equals(form.getFormTemplate().getInternalName());
	}
	
	private boolean is360Template() {
		return FormTemplateType.REVIEW_360_DEGREE.getInternalName().equals(form.getFormTemplate().
				getInternalName());
	}
	
	/**
	 * Both sectionsAvailable and each tab's section ids are appended to, so calling this twice on
	 * the same tabs would add the ids again.
	 */
	private void populateSectionsAvailable(){
		sectionsAvailable = new ArrayList<>();
		// For the performance review template, each tab id adds its own sections. For any other
		// template, every tab adds MANAGER_ONLY to itself, while the list holds that section only
		// once.
		for (FormTabVo formTabVo : tabs.getTabs()) {
			if (isPerformanceReviewTemplate()) {
				if (formTabVo.getId().equals(FormTabEnum.TEAM_MEMBER_TAB.getId())){
					formTabVo.addSectionId(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
					formTabVo.addSectionId(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
					sectionsAvailable.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
					sectionsAvailable.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
				} else if(formTabVo.getId().equals(FormTabEnum.REVIEWER_REMARKS_TAB.getId())){
					formTabVo.addSectionId(FormQuestionSectionsEnum.HR_AND_MANAGER.getId());
					sectionsAvailable.add(FormQuestionSectionsEnum.HR_AND_MANAGER.getId());
				} else if(formTabVo.getId().equals(FormTabEnum.HR_USER_TAB.getId())){
					formTabVo.addSectionId(FormQuestionSectionsEnum.HR_ONLY.getId());
					sectionsAvailable.add(FormQuestionSectionsEnum.HR_ONLY.getId());
				}
			} else {
				formTabVo.addSectionId(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
				if (!sectionsAvailable.contains(FormQuestionSectionsEnum.MANAGER_ONLY.getId()))
					sectionsAvailable.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
			}
		}
	}
	
	/**
	 * Reads form settings under "en", "otherSettings", "scores". Each array entry gives a section
	 * id and its score and weightage, plus optional "groupScores" entries with a group id. Any
	 * failure, such as a missing "en" node, is printed and the rest, including objective scores,
	 * is skipped.
	 */
	private void setMaxScoresMap(){
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode settingsJson = mapper.readTree(form.getSettings());
			JsonNode settingsData = settingsJson.get("en");
			
			if(settingsData.has("otherSettings")){
				JsonNode otherSettings = settingsData.get("otherSettings");
				if(otherSettings.has("scores")){
					JsonNode scores = otherSettings.get("scores");
					if(scores.isArray()){
						for (JsonNode sectionScoreNode : scores) {
							Integer sectionId = sectionScoreNode.get("section").asInt();
							
							maxScoresMap.put(getScorekey(sectionId, 0), 
									calculateMaxScore(sectionScoreNode));
							
							if(sectionScoreNode.has("groupScores")){
								JsonNode groupScores = sectionScoreNode.get("groupScores");
								if(groupScores.isArray()){
									for (JsonNode groupScoreNode : groupScores) {
										Integer groupId = groupScoreNode.get("group").asInt();
										
										maxScoresMap.put(getScorekey(sectionId, groupId), 
												calculateMaxScore(groupScoreNode));
									}
								}
							}
						}
					}
				}
			}
			// Runs inside the try, so a missing score entry there ends in the catch below instead
			// of escaping.
			addObjectiveMaxScores();
		} catch (Exception e) {
			e.printStackTrace();;
		}
	}
	/**
	 * Returns the stored score of the first SectionScore for the section, or 0 when there is no
	 * response, no scores or no match.
	 */
	private Double getSectionScore(int sectionId) {
		if (response != null && response.getSectionScores() != null) {
			Optional<SectionScore> optScore = response.getSectionScores().stream()
					.filter(score -> score.getSectionId().equals(sectionId))
					.findFirst();
			if (optScore.isPresent()) {
				SectionScore scr = optScore.get();
				return scr.getScore();
			}
		}
		return 0d;
	}
	/**
	 * Adds objective questions to the max scores. Their group maximum is the weightage-averaged
	 * "end" value of all objective fields. Section, group number and weightage come from the first
	 * objective field found. Example: ends 5 and 10 with weightages 1 and 3 give (5 + 30) / 4 =
	 * 8.75.
	 */
	private void addObjectiveMaxScores() {
		if (form.getFields() == null) {
			return;
		}
		Optional<? extends Field> optFld = 
				form.getFields().stream().filter(fld -> fld.getType().equals
						(FieldTypeEnum.OBJ_FIELD_TYPE.getType())).findFirst();
		if (optFld.isPresent()) {
			Field objField = optFld.get();
			int objSectionId = objField.getSection();
			int objGroupNumber = objField.getGroupNumber();
			double objWeightage = objField.getWeightage();
		
			List<Field> groupFields = form.getFields().stream()
					.filter(fld -> fld.getType().equals(FieldTypeEnum.OBJ_FIELD_TYPE.getType()))
					.collect(Collectors.toList());

			if (groupFields != null) {
				double scoreSum = 0;
				double weightageSum = 0;
				for(Field field : groupFields) {
					double maxValue = getMaxValueForObjective(field.getSettings());
					double weightage = field.getWeightage();

					weightageSum = weightageSum + weightage;
					scoreSum = scoreSum + (maxValue * weightage);
				}
				double objGroupMaxScore = Math.round((scoreSum / weightageSum) * 100) / 100.0;
				
				ArrayList<Integer> sectionIds = new ArrayList<Integer>();
				if (objSectionId == FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()) {
					sectionIds.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
					sectionIds.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
				} else {
					sectionIds.add(objSectionId);
				}
				// Needs entries for both the section total and the objective group; a missing one
				// throws and is caught in setMaxScoresMap. Example: section scoreSum 20,
				// weightageSum 4, objective max 8.75 at weightage 2 gives (20 + 17.5) / 4 = 9.375,
				// rounded to 9.38. The section's weightageSum is left as it was.
				for (Integer objectiveSectionId : sectionIds) {
					GroupScoreData sectionMaxScore = maxScoresMap.get(getScorekey(objectiveSectionId, 0));
					double secMaxScoreSum =  sectionMaxScore.getScoreSum() + (objGroupMaxScore * objWeightage);
					double newMaxScore = Math.round((secMaxScoreSum / sectionMaxScore.getWeightageSum()) * 100) / 100.0;
					sectionMaxScore .setScore(newMaxScore);
					sectionMaxScore.setScoreSum(secMaxScoreSum);

					GroupScoreData objGroupScore = maxScoresMap.get(getScorekey(objectiveSectionId,objGroupNumber));
					objGroupScore.setScore(objGroupMaxScore);
				}
			}
		}
	}
	/**
	 * The objective's highest rating is its "en"."end" setting; a missing key or unreadable JSON
	 * yields 0.
	 */
	private double getMaxValueForObjective(String settings) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode settingsJson = mapper.readTree(settings);
			JsonNode settingsData = settingsJson.get("en");
			if (!settingsData.has("end")) {
				return 0;
			}
			return settingsData.get("end").asDouble();
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Average per weight point rounded to two decimals: score 10 and weightage 3 give 333.33
	 * rounded to 333, so 3.33. The raw sums are kept so addObjectiveMaxScores can extend them.
	 */
	private GroupScoreData calculateMaxScore(JsonNode node){
		double score = node.get("score").asDouble();
		double weightage = node.get("weightage").asDouble();
		double maxScore = Math.round((score / weightage) * 100) / 100.0;
		return new GroupScoreData(score, weightage, maxScore);
	}
	
	/**
	 * Unknown section or group yields 0 instead of failing.
	 */
	private double getMaxScore(Integer sectionId, Integer groupNumber){
		GroupScoreData score = maxScoresMap.get(getScorekey(sectionId, groupNumber));
		return score == null ? 0 : score.getScore();
	}
	
	private String getScorekey(Integer sectionId, Integer groupNumber){
		return sectionId+"-"+groupNumber;
	}
	
	/**
	 * Returns null when user is null, and callers skip null groups. Title, description, weightage,
	 * group id and score flag come from the settings node's "en" object, with empty or zero
	 * defaults when node is null or a key is absent. The id is set only for GROUP-type fields.
	 */
	private GroupVo createGroupVo(Field field, JsonNode node, User user, Integer sectionId){
		GroupVo groupVo = null;
		
		if(user != null){
			String sectionText = (node != null && node.get("en").get("text") != null) ?
					node.get("en").get("text").asText() : "";
			String sectionDesc = (node != null && node.get("en").get("description") != null) ?
					node.get("en").get("description").asText() : "";
			
			groupVo = new GroupVo(getGroupKey(user, field, sectionId),
					sectionText, sectionDesc);
			
			groupVo.setWeightage((node != null && node.get("en").get("weightage") != null) ?
					node.get("en").get("weightage").asInt() : 0);
			
			groupVo.setGroupNumber((node != null && node.get("en").get("groupId") != null) ?
					node.get("en").get("groupId").asInt() : 0);
			
			groupVo.setScorable((node != null && node.get("en").get("score") != null) ?
					node.get("en").get("score").asBoolean() : false);
			
			groupVo.setSequence((field.getSequence()).intValue());
			groupVo.setSectionNumber(field.getSection());
			if(FieldTypeEnum.GROUP.getType().equals(field.getType()))
				groupVo.setId(field.getId());
		}
		
		return groupVo;
	}
	/**
	 * True as soon as any field in any group has an answer; the break leaves only the inner loop,
	 * but the result stays true.
	 */
	private boolean isResponseAvailable(List<GroupVo> groups) {
		boolean available = false;
		if (groups != null){
			for (GroupVo group : groups) {
				if (group.getFields() != null){
					for(Field field : group.getFields()) {
						if (field.getResponseAnswer() != null){
							available = true;
							break;
						}
					}
				}
			}
		}
		return available;
	}
	/**
	 * Copies each group's stored score from the first matching SectionScore whose group id equals
	 * the group number. Groups with no stored score keep their current score. The returned value
	 * is always 0 and build's caller ignores it.
	 */
	private Double setGroupScores(List<GroupVo> groups, Integer sectionId) {
		if (response != null && response.getSectionScores() != null) {
			Optional<SectionScore> optScore = response.getSectionScores().stream()
					.filter(score1 -> score1.getSectionId().equals(sectionId))
					.findFirst();
			for(GroupVo grp : groups) {
				if (optScore.isPresent()) {
					SectionScore scr = optScore.get();
					if (scr.getGroupScores() != null) {
						Optional<GroupScore> optGrpScore = scr.getGroupScores().stream()
								.filter(score1 -> score1.getGroupId().equals(grp.getGroupNumber()))
								.findFirst();
						if (optGrpScore.isPresent()) {
							Double score = optGrpScore.get().getScore();
							grp.setScore(score);
						}
					}
				}		
			}
		}
		return 0d;
	}

	/**
	 * Every action's section ids are appended to the response's section list, which
	 * isSectionEditable later checks. The response becomes editable as soon as any action is a
	 * post action.
	 */
	private void setActions(DistributionUserResponse response, Long companyId) {
		FormService formService = BeanCreator.getBean(FormService.class);
		response.setActions(formService.getActionList(distUser ,loggedInUser, companyId));
		
		for (ActionVo actionVo : response.getActions()) {
			if(actionVo.getSections() != null && actionVo.getSections().length > 0){
				for (Integer sectionId : actionVo.getSections()) 
					response.getSections().add(sectionId);
				response.setIsEditable(response.getIsEditable() || actionVo.getIsPost());	
			}
			response.setIsEditable(response.getIsEditable() || actionVo.getIsPost());
		}
	}
	
	/**
	 * Checks run in priority order: deleted distribution, not yet started (no workflow entry),
	 * closed, then objectives being imported. Only the closed case marks the response closed,
	 * which makes build skip the actions.
	 */
	private void setStatusInfo(DistributionUserResponse response){
		I18n i18n = BeanCreator.getBean(I18n.class);
		MessageBannerVo message = new MessageBannerVo();
		boolean isClosed = false;
		if(distUser.getDistribution() != null && distUser.getDistribution().isDeleted()) {
			message = new MessageBannerVo("authentication", 
					i18n.getText("com.lantetia.apps.form.response.deleted.error.message"));
		} else if(distUser.getWorkflowEntryId() == null){
			message = new MessageBannerVo("authentication", 
					i18n.getText("com.lantetia.apps.form.response.distribution.scheduled.message"));
		} else if(Boolean.TRUE.equals(distUser.isClosed())){
			message = new MessageBannerVo("error", 
					i18n.getText("com.lantetia.apps.form.response.closed.error.message"));
			isClosed = Boolean.TRUE;
		} else if(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus().
				equals(distUser.getStatus())){
			message = new MessageBannerVo("info", 
					i18n.getText("com.lantetia.apps.form.response.import.info.message"));
		}
		
		response.setIsClosed(isClosed);
		response.setMessage(message);
	}
	
	/**
	 * Prefers a group prebuilt from a GROUP field. Otherwise it builds a bare one from the
	 * question field with no settings node, so it has no title, weightage or group-field id.
	 */
	private GroupVo getGroup(String key, FieldVo field, User user, Integer sectionId){
		GroupVo group = groupMap.containsKey(key) ? groupMap.get(key) : null;
		if(group == null){
			group = createGroupVo(field, null, user, sectionId);		
		}
		return group;
	}
	
	/**
	 * Example: account "a1", form section 5, field section 7, group 2 give "a1~5~7~2". The form
	 * section and field section differ when a shared field is placed in an about or manager
	 * section.
	 */
	private String getGroupKey(User user, Field field, Integer formSectionId){
		return user.getAccountId()+"~"+formSectionId+"~"+field.getSection()+"~"+(field.getGroupNumber());
	}
	
	/**
	 * Fills one section block: each non-group field whose section is allowed is cloned and filed
	 * under its group for the responsible user. That user must be non-null whenever such a field
	 * exists, since the group key reads their account id.
	 */
	private void buildResponseData(Long companyId, Integer sectionId, boolean isEditable,
			FormResponseVo formResponseVo, User responsibleUser){
		formResponseVo.setIsEditable(isEditable);
		formResponseVo.setSectionId(sectionId);
		formResponseVo.setMaxScore(getMaxScore(sectionId, 0));
		
		ArrayList<Integer> allowedFieldSections = getAllowedFieldSections(sectionId);
		
		for (Field formField : form.getFields()) {
			if(FieldTypeEnum.GROUP.getType().equals(formField.getType()))
				continue;
			
			FieldVo field = FieldVo.cloneField(formField);
			if(allowedFieldSections.contains(field.getSection())){
				String keyValue = getGroupKey(responsibleUser, field, sectionId);
				// Groups already added to this block are reused, so fields with the same key end
				// up in one group.
				Optional<GroupVo> sectionOpt =  formResponseVo.getGroups().stream().filter(sec -> sec.getKey().equals(keyValue)).findAny();
				
				GroupVo group;
				if(sectionOpt.isPresent()){
					group = sectionOpt.get();
				}else{
					group = getGroup(keyValue, field, responsibleUser, sectionId);
					formResponseVo.addGroup(group);
				}
				group.setMaxScore(getMaxScore(sectionId, field.getGroupNumber()));
					
				// Answers are matched by author, so a section shows only what its responsible
				// participant wrote.
				ResponseAnswer responseAnswer = responseAnswersMap.get(field.getCompositeId()+"~"+
						responsibleUser.getId());
				
				// The field itself may be shown even when its answer is hidden. Visibility is
				// judged against the distribution's assigned-to user, not the section's
				// responsible user.
				if (addFieldToGroup(sectionId)) {	
					group.addField(field);
					if (isResponseVisible(companyId, sectionId, responseAnswer, distUser.getAssignedToUser())) {
						field.setResponseAnswer(ResponseAnswerVo.populate(responseAnswer));
					}
				}
			}
		}
		
		// Scores are filled only when at least one field in the block carries a visible answer.
		if (isResponseAvailable(formResponseVo.getGroups())) {
			formResponseVo.setScore(getSectionScore(sectionId));
			setGroupScores(formResponseVo.getGroups(), sectionId);
		}
	}

	/**
	 * Only the self and manager sections of the performance review template are restricted. There
	 * the viewer must be the subject or reviewer, a share recipient, an admin, or hold
	 * view-response permission on the distribution.
	 */
	private boolean addFieldToGroup(Integer sectionId) {
		boolean canAdd = true;
		if (isPerformanceReviewTemplate() && (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId) || 
				FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId) )) {
			if (!distUser.getUser().getAccountId().equals(loggedInUser) && !distUser.getReviewer().getAccountId().equals(loggedInUser)
					&& !isResponseShared && !user.isAdmin() && !FormPermission
					.hasViewDistributionResponsePermission(user, distUser.getDistribution())) {
				canAdd = false;
			} else {
				canAdd = true;
			}
		}
		return canAdd;
	}

	/**
	 * A null answer is never visible. The first rule shows an answer to the responsible user, its
	 * author, a manager of the subject in a 360 manager section, or a share recipient while the
	 * response is not reopened. The second rule shows it to anyone with view-response permission,
	 * again only while not reopened.
	 */
	private boolean isResponseVisible(Long companyId, Integer sectionId, ResponseAnswer responseAnswer,
			User responsibleUser) {
		boolean isResponseVisible = false;

		boolean isManagerInDistUser = false;
		// The manager lookup calls the distribution service only for the 360 template's manager
		// section; otherwise it stays false.
		if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId) && is360Template()) {
			DistributionService distributionService = BeanCreator
					.getBean(DistributionService.class);
			isManagerInDistUser = distributionService.isUserManagerInDistributionUser(companyId,
					distUser.getDistribution().getId(), user.getId(), distUser.getUser().getId());
		}

		boolean isResponsibleUser = responsibleUser.getAccountId().equals(loggedInUser);

		if (responseAnswer != null && (isManagerInDistUser || isResponsibleUser || (isResponseShared
				&& !DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus().equals(distUser.getStatus()))
				|| user.getId().equals(responseAnswer.getResponseBy()))) {
			isResponseVisible = true;
		}

		if (responseAnswer != null && FormPermission.hasViewDistributionResponsePermission(user,
				distUser.getDistribution()) && !DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()
				.equals(distUser.getStatus())) {
			isResponseVisible = true;
		}
		return isResponseVisible;
	}

	/**
	 * The about and manager sections also take fields marked for both, so such a question appears
	 * in each. Example: ABOUT_ONLY yields [ABOUT_ONLY, ABOUT_AND_MANAGER].
	 */
	private ArrayList<Integer> getAllowedFieldSections(Integer sectionId) {
		ArrayList<Integer> fieldSections = new ArrayList<>();
		fieldSections.add(sectionId);
		if(FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId) || 
				FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId)){
			fieldSections.add(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId());
		}
		return fieldSections;
	}
	
	/**
	 * Section ids map to the four fixed blocks of the result; any other id gives null.
	 */
	private FormResponseVo getFormResponseVo(Integer sectionId, DistributionUserResponse distUserResponse){
		FormResponseVo formResponseVo = null;
		if(FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId))
			formResponseVo = distUserResponse.getUserResponse();
		if(FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId)) 
			formResponseVo = distUserResponse.getReviewerResponse();
		if(FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(sectionId))
			formResponseVo = distUserResponse.getReviewerRemarkResponse();
		if(FormQuestionSectionsEnum.HR_ONLY.getId().equals(sectionId)) 
			formResponseVo = distUserResponse.getHrResponse();
		return formResponseVo;
	}
	
	/**
	 * The HR-and-manager section is owned by the reviewer, not the HR user; any other id gives
	 * null.
	 */
	private User getResponsibleUser(Integer sectionId){
		User responsibleUser = null;
		if(FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId))
			responsibleUser = distUser.getUser();
		if(FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId)) 
			responsibleUser = distUser.getReviewer();
		if(FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(sectionId))
			responsibleUser = distUser.getReviewer();
		if(FormQuestionSectionsEnum.HR_ONLY.getId().equals(sectionId)) 
			responsibleUser = distUser.getHrUser();
		return responsibleUser;
	}
	
	/**
	 * Drops blocks for sections never built, so for templates other than the performance review
	 * only the reviewer block remains.
	 */
	private void resetNotRequiredFormResponseVo(DistributionUserResponse distUserResponse){
		if(!sectionsAvailable.contains(FormQuestionSectionsEnum.ABOUT_ONLY.getId()))
			distUserResponse.setUserResponse(null);
		
		if(!sectionsAvailable.contains(FormQuestionSectionsEnum.MANAGER_ONLY.getId()))
			distUserResponse.setReviewerResponse(null);;
			
		if(!sectionsAvailable.contains(FormQuestionSectionsEnum.HR_AND_MANAGER.getId()))
			distUserResponse.setReviewerRemarkResponse(null);;
			
		if(!sectionsAvailable.contains(FormQuestionSectionsEnum.HR_ONLY.getId())) 
			distUserResponse.setHrResponse(null);
	}
	
	/**
	 * Each rule needs the response to be editable, and the about and performance-review manager
	 * sections also need an action listing ABOUT_AND_MANAGER. Conditions for one section never
	 * both hold, so at most one rule sets the result. Outside the performance review template, the
	 * manager section belongs to the assigned-to user.
	 */
	private boolean isSectionEditable(String loggedInUser, Integer sectionId, DistributionUserResponse distUserResponse){
		boolean isEditable = false;
		if(FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId)){
			isEditable = 
					loggedInUser.equals(distUser.getUser().getAccountId()) && 
					distUserResponse.getIsEditable() && 
					distUserResponse.getSections().contains(
						FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId());
		}
		
		if(FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId) && isPerformanceReviewTemplate()){
			isEditable = 
					loggedInUser.equals(distUser.getReviewer().getAccountId()) &&
					distUserResponse.getIsEditable() && 
					distUserResponse.getSections().contains(
						FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId());
		}
		
		if(FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(sectionId)){
			isEditable = loggedInUser.equals(distUser.getReviewer().getAccountId()) && 
					distUserResponse.getIsEditable();
		}
		
		if(FormQuestionSectionsEnum.HR_ONLY.getId().equals(sectionId)){
			isEditable = loggedInUser.equals(distUser.getHrUser().getAccountId()) && 
					distUserResponse.getIsEditable();
		}
		
		if(FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId) && !isPerformanceReviewTemplate()){
			isEditable = loggedInUser.equals(distUser.getAssignedToUser().getAccountId())
					&& distUserResponse.getIsEditable();
		}

		return isEditable;
	}
	
	/**
	 * Order matters: init supplies all state, and setActions must run before the section loop
	 * because isSectionEditable reads the editable flag and section list it fills.
	 */
	public DistributionUserResponse build(Long companyId){
		DistributionUserResponse distUserResponse = DistributionUserResponse.createResponse();
		
		init(companyId);
		
		setStatusInfo(distUserResponse);
		
		if(!Boolean.TRUE.equals(distUserResponse.getIsClosed()))
			setActions(distUserResponse, companyId);
		
		distUserResponse.setTabs(tabs);
		
		if(response != null)
			distUserResponse.setResponseId(response.getId());
		
		for (Integer sectionId : sectionsAvailable) {

			boolean isEditable = isSectionEditable(loggedInUser, sectionId, distUserResponse);
			
			FormResponseVo formResponseVo = getFormResponseVo(sectionId, distUserResponse);
			User responsibleUser = getResponsibleUser(sectionId);
			buildResponseData(companyId, sectionId, isEditable, formResponseVo, responsibleUser);
		}
		
		resetNotRequiredFormResponseVo(distUserResponse);
		
		distUserResponse.sortFields();
		distUserResponse.setResponseAnswersMap(responseAnswersMap);
		return distUserResponse;
	}
	
	/**
	 * Resets and recomputes the score table from the form settings alone. It returns the four
	 * fixed section ids mapped to their totals, with 0 for any section without a score entry.
	 */
	public Map<Integer, Double> getMaxScores(){
		maxScoresMap = new HashMap<String, GroupScoreData>();
		setMaxScoresMap();
		Map<Integer, Double> scores =  new HashMap<>();
		scores.put(FormQuestionSectionsEnum.ABOUT_ONLY.getId(), 
				getMaxScore(FormQuestionSectionsEnum.ABOUT_ONLY.getId(), 0));
		scores.put(FormQuestionSectionsEnum.MANAGER_ONLY.getId(), 
				getMaxScore(FormQuestionSectionsEnum.MANAGER_ONLY.getId(), 0));
		scores.put(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), 
				getMaxScore(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), 0));
		scores.put(FormQuestionSectionsEnum.HR_ONLY.getId(), 
				getMaxScore(FormQuestionSectionsEnum.HR_ONLY.getId(), 0));
		
		return scores;
	}
}
