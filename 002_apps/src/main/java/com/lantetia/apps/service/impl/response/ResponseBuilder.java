/*
 * Assembles the view of one distribution user's form response that the logged-in user may see and
 * edit. build(companyId) runs init first, which loads the viewer, tags the tabs with section ids,
 * reads max scores from the form settings JSON, creates groups in advance and indexes the saved
 * answers. It then sets the status banner and the allowed actions. For each available section it
 * fills the matching FormResponseVo with groups, fields, visible answers and scores, and finally
 * clears the section slots the tabs do not use. The maps and flags are instance state written by
 * init and read by the later helpers, so the helpers depend on init having run; getMaxScores
 * rebuilds only the score map.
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

/**
 * Only the five constructor arguments are supplied from outside; every other field is filled by
 * init, which build calls before anything that reads them.
 */
@SuppressWarnings("Duplicates")
public class ResponseBuilder {

    /**
     * Viewer loaded in init from loggedInUser; init may replace it with a UserVo whose roles are
     * cut down to the company's USER roles.
     */
    private User user;
    private DistributionUser distUser;
    /**
     * Account id of the viewer, compared against getAccountId() of the distribution user,
     * reviewer, HR user and assigned user.
     */
    private String loggedInUser;
    private Form form;
    private TabVo tabs;
    private Response response;
    /**
     * Groups created in advance, keyed by getGroupKey
     * (account~formSection~fieldSection~groupNumber), and looked up by getGroup when a section is
     * built.
     */
    private Map<String, GroupVo> groupMap;
    /**
     * Saved answers keyed by field composite id, "~", and the id of the answering user, so one
     * field can hold a separate answer per user.
     */
    private Map<String, ResponseAnswer> responseAnswersMap;
    /**
     * True when one of the response's shares names the viewer; it widens both field inclusion and
     * answer visibility.
     */
    private boolean isResponseShared;
    /**
     * Max-score data keyed by getScorekey; group number 0 holds the section total and other
     * numbers hold per-group maxima.
     */
    private Map<String, GroupScoreData> maxScoresMap;
    /**
     * Section ids in tab order; build processes sections in this order, and
     * resetNotRequiredFormResponseVo clears every slot not listed here.
     */
    private ArrayList<Integer> sectionsAvailable;

    public ResponseBuilder(String loggedInUser, Form form, DistributionUser distUser, Response response, TabVo tabs) {
        this.loggedInUser = loggedInUser;
        this.form = form;
        this.distUser = distUser;
        this.response = response;
        this.tabs = tabs;
    }

    /**
     * Resets the maps and flag, so state from an earlier build does not leak into the next one,
     * then loads the viewer and all derived data.
     */
    private void init(Long companyId){
        this.responseAnswersMap = new HashMap<>();
        this.isResponseShared = false;
        this.groupMap = new HashMap<>();
        this.maxScoresMap = new HashMap<>();

        // Services are fetched through BeanCreator rather than injected, so each init call looks
        // them up again.
        UserService userService = BeanCreator.getBean(UserService.class);
        RoleService roleService = BeanCreator.getBean(RoleService.class);

        UserConverterConfig userConverterConfig = new UserConverterConfig();
        // Role conversion is set up with its permission module and option configs and passed to
        // findByAccountId, so the loaded user comes back with converted roles.
        PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig(new PermissionModuleConverterConfig(), new PermissionOptionConverterConfig());
        userConverterConfig.setRoleConverterConfig(new RoleConverterConfig(permissionConverterConfig));
        this.user = userService.findByAccountId(companyId, loggedInUser, userConverterConfig);
        UserVo userVo = UserVo.populate(user);
        // True only when the distribution has an HR user and that HR user is the viewer.
        boolean isHrAdmin = distUser.getHrUser() != null && userVo.getId().equals(distUser.getHrUser().getId());

        // When viewers open their own review, are not its HR user and are not plain users, their
        // roles are swapped for the company roles named "USER", so the later admin and permission
        // checks treat them as an ordinary participant; if no role has that name the set is empty.
        if (userVo.getId().equals(distUser.getUser().getId()) && !isHrAdmin && !userVo.isNormalUser()){
            List<Role> roles = roleService.findAll(companyId);
            Set<Role> userRoleSet = roles.stream().filter(role -> "USER".equals(role.getName())).collect(Collectors.toSet());
            userVo.setRoles(userRoleSet);
            this.user = userVo;
        }

        // These three steps read only the form, tabs and distribution user, so they run even when
        // there is no saved response.
        populateSectionsAvailable();
        setMaxScoresMap();
        createAllGroups();

        if (this.response != null) {
            // A missing share list is treated as empty, so isResponseShared stays false instead of
            // failing.
            final List<ResponseShare> responseShares = Optional.ofNullable(this.response.getResponseShares())
                    .orElse(Collections.emptyList());
            List<ResponseAnswer> responseAnswers = this.response.getResponseAnswers();
            for (ResponseAnswer responseAnswer : responseAnswers) {
                Field field = responseAnswer.getField();
                if (responseAnswer.getObjectiveId() != null) {
                    // The objective id is written onto the answer's Field object itself, so any
                    // other code holding that Field sees the change.
                    field.setObjectiveId(responseAnswer.getObjectiveId());
                }
                // Drafts are kept only for their own author; a draft by anyone else is skipped and
                // never reaches the map or the view.
                if (Boolean.TRUE.equals(responseAnswer.getIsDraft())
                        && !user.getId().equals(responseAnswer.getResponseBy())) {
                    continue;
                }
                // For example, a field with composite id "F1" answered by user 7 is stored under
                // "F1~7"; a second answer for the same key replaces the first.
                this.responseAnswersMap.put(field.getCompositeId() + "~" + responseAnswer.getResponseBy(), responseAnswer);
            }

            // Compares user ids, not account ids, against the id of each share's user.
            this.isResponseShared = responseShares.stream()
                    .map(ResponseShare::getUser).map(User::getId)
                    .anyMatch(id -> id.equals(user.getId()));
        }
    }

    /**
     * Creates a GroupVo for each GROUP field, for each form section it covers, and for each
     * participant (user, reviewer, HR user) that is present. A group field in ABOUT_AND_MANAGER
     * yields groups under both ABOUT_ONLY and MANAGER_ONLY. When two group fields produce the same
     * key, the first one met wins.
     */
    private void createAllGroups(){
        for (Field field : this.form.getFields()) { // Create all groups
            if (FieldTypeEnum.GROUP.getType().equals(field.getType())){
                GroupVo groupVo = this.groupMap.get(String.valueOf(field.getGroupNumber()));
                JsonNode node = null;

                if (groupVo == null) {
                    try {
                        // The group's settings JSON supplies its text, description, weightage,
                        // group id and scorable flag; if parsing fails the trace is printed and
                        // node stays null, so the group is built with empty text and zero values.
                        node = CustomObjectMapper.getMapper().readTree(field.getSettings());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ArrayList<Integer> formSections = new ArrayList<>();

                    if (FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())){
                        formSections.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
                        formSections.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
                    }else{
                        formSections.add(field.getSection());
                    }

                    for (Integer sectionId : formSections) {
                        // The containsKey check skips keys already created, which is what makes
                        // the first group field for a key win.
                        if (distUser.getUser() != null && !this.groupMap.containsKey(getGroupKey(distUser.getUser(), field, sectionId))){
                            groupVo = createGroupVo(field, node, distUser.getUser(), sectionId);
                            if (groupVo != null){
                                this.groupMap.put(groupVo.getKey(), groupVo);
                            }
                        }

                        if (distUser.getReviewer() != null && !this.groupMap.containsKey(getGroupKey(distUser.getReviewer(), field, sectionId))){
                            groupVo = createGroupVo(field, node, distUser.getReviewer(), sectionId);
                            if (groupVo != null){
                                this.groupMap.put(groupVo.getKey(), groupVo);
                            }
                        }

                        if (distUser.getHrUser() != null && !this.groupMap.containsKey(getGroupKey(distUser.getHrUser(), field, sectionId))){
                            groupVo = createGroupVo(field, node, distUser.getHrUser(), sectionId);
                            if (groupVo != null){
                                this.groupMap.put(groupVo.getKey(), groupVo);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isPerformanceReviewTemplate(){
        // Matches on the template's internal name; only REVIEW_SELF_AND_MANAGER counts as the
        // performance review template here.
        return FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName().equals(this.form.getFormTemplate().getInternalName());
    }

    private boolean is360Template() {
        return FormTemplateType.REVIEW_360_DEGREE.getInternalName().equals(this.form.getFormTemplate().getInternalName());
    }

    /**
     * Fills sectionsAvailable and tags each tab with its section ids. Only the self-and-manager
     * review template maps different tabs to different sections. Every other template tags each
     * tab with MANAGER_ONLY, but lists that section in sectionsAvailable only once.
     */
    private void populateSectionsAvailable(){
        // Rebuilt from scratch on each call; in the review template, tabs other than the three
        // known ones add no section.
        sectionsAvailable = new ArrayList<>();

        for (FormTabVo formTabVo : tabs.getTabs()) {
            if (isPerformanceReviewTemplate()) {
                if (formTabVo.getId().equals(FormTabEnum.TEAM_MEMBER_TAB.getId())){
                    formTabVo.addSectionId(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
                    formTabVo.addSectionId(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
                    sectionsAvailable.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
                    sectionsAvailable.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
                }else if(formTabVo.getId().equals(FormTabEnum.REVIEWER_REMARKS_TAB.getId())){
                    formTabVo.addSectionId(FormQuestionSectionsEnum.HR_AND_MANAGER.getId());
                    sectionsAvailable.add(FormQuestionSectionsEnum.HR_AND_MANAGER.getId());
                }else if(formTabVo.getId().equals(FormTabEnum.HR_USER_TAB.getId())){
                    formTabVo.addSectionId(FormQuestionSectionsEnum.HR_ONLY.getId());
                    sectionsAvailable.add(FormQuestionSectionsEnum.HR_ONLY.getId());
                }
            }else{
                formTabVo.addSectionId(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
                if (!sectionsAvailable.contains(FormQuestionSectionsEnum.MANAGER_ONLY.getId())) {
                    sectionsAvailable.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
                }
            }
        }
    }

    private void setMaxScoresMap() {
        // Expected settings shape is
        // {"en":{"otherSettings":{"scores":[{"section","score","weightage","groupScores":[{"group","score","weightage"}]}]}}}.
        // A missing "en", an entry lacking score or weightage, or unreadable settings throws
        // inside the try; the trace is printed and the remaining entries and addObjectiveMaxScores
        // are skipped.
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode settingsJson = mapper.readTree(form.getSettings());
            JsonNode settingsData = settingsJson.get("en");
            if (settingsData.has("otherSettings")) {
                JsonNode otherSettings = settingsData.get("otherSettings");
                if (otherSettings.has("scores")) {
                    JsonNode scores = otherSettings.get("scores");
                    if (scores.isArray()) {
                        for (JsonNode sectionScoreNode : scores) {
                            Integer sectionId = sectionScoreNode.get("section").asInt();
                            // Example: section 2 with score 18 and weightage 5 is stored under
                            // "2-0" with sums 18 and 5 and max score 3.6.
                            maxScoresMap.put(getScorekey(sectionId, 0),
                                    calculateMaxScore(sectionScoreNode));
                            if (sectionScoreNode.has("groupScores")) {
                                JsonNode groupScores = sectionScoreNode.get("groupScores");
                                if (groupScores.isArray()){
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
            // Must run after the section entries are stored, because it reads and updates them; a
            // missing section or group entry throws and lands in the catch below.
            addObjectiveMaxScores();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the score of the first SectionScore whose id matches, or 0.0 when there is no
     * response, no section scores or no match.
     */
    private Double getSectionScore(int sectionId) {
        if (this.response != null && this.response.getSectionScores() != null) {
            Optional<SectionScore> optScore = this.response.getSectionScores()
                    .stream().filter(score -> score.getSectionId().equals(sectionId)).findFirst();

            if (optScore.isPresent()) {
                SectionScore scr = optScore.get();
                return scr.getScore();
            }
        }
        return 0.0;
    }

    /**
     * Folds objective fields into the max scores. The first objective field gives the section,
     * group number and weightage to use. The group maximum is the weighted mean of every objective
     * field's "end" value across the whole form. That group maximum times the first field's
     * weightage is then added to the section's score sum.
     */
    private void addObjectiveMaxScores() {
        if (this.form.getFields() == null) {
            return;
        }

        Optional<? extends Field> optFld = this.form.getFields()
                .stream().filter(fld -> fld.getType().equals(FieldTypeEnum.OBJ_FIELD_TYPE.getType()))
                .findFirst();

        if (optFld.isPresent()) {
            Field objField = optFld.get();
            int objSectionId = objField.getSection();
            int objGroupNumber = objField.getGroupNumber();
            double objWeightage = objField.getWeightage();
            // Collects every objective field in the form, with no filter on group or section, so
            // all objectives feed one combined maximum.
            List<Field> groupFields = this.form.getFields()
                    .stream().filter(fld -> fld.getType().equals(FieldTypeEnum.OBJ_FIELD_TYPE.getType()))
                    .collect(Collectors.toList());

            if (groupFields != null){
                double scoreSum = 0.0;
                double weightageSum = 0.0;

                for (Field field : groupFields) {
                    double maxValue = getMaxValueForObjective(field.getSettings());
                    double weightage = field.getWeightage();
                    weightageSum = weightageSum + weightage;
                    scoreSum = scoreSum + (maxValue * weightage);
                }

                // Example: ends 5 and 3 with weightages 2 and 1 give scoreSum 13 and weightageSum
                // 3, so 13/3 rounds to 4.33.
                double objGroupMaxScore = Math.round(scoreSum / weightageSum * 100.0) / 100.0;

                ArrayList<Integer> sectionIds = new ArrayList<>();

                // An objective field in ABOUT_AND_MANAGER counts toward both the about and the
                // manager sections.
                if (objSectionId == FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()){
                    sectionIds.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
                    sectionIds.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
                }else{
                    sectionIds.add(objSectionId);
                }

                for (Integer objectiveSectionId : sectionIds) {
                    // Section max score
                    GroupScoreData sectionMaxScore = maxScoresMap.get(getScorekey(objectiveSectionId, 0));
                    // Example: section sums 18 and 5, group max 4.33 and objective weightage 1
                    // give a sum of 22.33 and a new max of 22.33/5 = 4.47; the section's weightage
                    // sum is left unchanged.
                    double secMaxScoreSum = sectionMaxScore.getScoreSum() + (objGroupMaxScore * objWeightage);
                    double newMaxScore = Math.round(secMaxScoreSum / sectionMaxScore.getWeightageSum() * 100.0) / 100.0;
                    sectionMaxScore.setScore(newMaxScore);
                    sectionMaxScore.setScoreSum(secMaxScoreSum);

                    // Objective Group max score
                    GroupScoreData objGroupScore = maxScoresMap.get(getScorekey(objectiveSectionId, objGroupNumber));
                    objGroupScore.setScore(objGroupMaxScore);
                }
            }
        }
    }

    /**
     * Reads the "end" value from a field's settings under "en"; a missing key, missing "en" or
     * unreadable JSON all return 0.0, so such an objective still adds its weightage to the sum.
     */
    private double getMaxValueForObjective(String settings) {
        try {
            ObjectMapper mapper = new ObjectMapper();

            JsonNode settingsJson = mapper.readTree(settings);
            JsonNode settingsData = settingsJson.get("en");
            if (!settingsData.has("end")) {
                return 0.0;
            }
            return settingsData.get("end").asDouble();
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * The max is score divided by weightage, rounded to two decimals; the raw sums are kept so
     * addObjectiveMaxScores can extend them. A missing score or weightage throws to the caller's
     * catch.
     */
    private GroupScoreData calculateMaxScore(JsonNode node) {
        double score = node.get("score").asDouble();
        double weightage = node.get("weightage").asDouble();
        double maxScore = Math.round(score / weightage * 100.0) / 100.0;
        return new GroupScoreData(score, weightage, maxScore);
    }

    private double getMaxScore(Integer sectionId, Integer groupNumber) {
        // An absent key yields 0.0, which is also what every section and group gets when the
        // settings held no scores.
        GroupScoreData score = maxScoresMap.get(getScorekey(sectionId, groupNumber));
        return score == null ? 0.0 : score.getScore();
    }

    private String getScorekey(Integer sectionId, Integer groupNumber) {
        // Example: section 3, group 0 gives "3-0".
        return sectionId + "-" + groupNumber;
    }

    /**
     * Builds a group for one user and form section; with a null node the text and description are
     * empty, weightage and group number are 0 and it is not scorable. It returns null only when
     * user is null.
     */
    private GroupVo createGroupVo(Field field, JsonNode node, User user, Integer sectionId){
        GroupVo groupVo = null;

        if (user != null){
            String sectionText = node != null && node.get("en").get("text") != null ? node.get("en").get("text").asText() : "";
            String sectionDesc = node != null && node.get("en").get("description") != null ? node.get("en").get("description").asText() : "";

            groupVo = new GroupVo(getGroupKey(user, field, sectionId), sectionText, sectionDesc);
            groupVo.setWeightage(node != null && node.get("en").get("weightage") != null ? node.get("en").get("weightage").asInt() : 0);
            groupVo.setGroupNumber(node != null && node.get("en").get("groupId") != null ? node.get("en").get("groupId").asInt() : 0);
            groupVo.setScorable(node != null && node.get("en").get("score") != null && node.get("en").get("score").asBoolean());
            groupVo.setSequence(field.getSequence().intValue());
            groupVo.setSectionNumber(field.getSection());
            // The id is copied only from GROUP fields; getGroup passes ordinary fields, and the
            // groups built from them have no id.
            if (FieldTypeEnum.GROUP.getType().equals(field.getType())) {
                groupVo.setId(field.getId());
            }
        }
        return groupVo;
    }

    /**
     * True as soon as any field in any group carries an answer; the break ends only the inner
     * loop, but by then the result is already settled.
     */
    private boolean isResponseAvailable(List<GroupVo> groups) {
        boolean available = false;
        if (groups != null) {
            for (GroupVo group : groups) {
                if (group.getFields() != null) {
                    for (Field field : group.getFields()) {
                        if (field.getResponseAnswer() != null) {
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
     * Sets each group's score from the GroupScore whose groupId equals the group's number, inside
     * the first SectionScore for this section. Groups with no match keep whatever score they had.
     */
    private Double setGroupScores(List<GroupVo> groups, Integer sectionId) {
        if (this.response != null && this.response.getSectionScores() != null) {
            Optional<SectionScore> optScore = this.response.getSectionScores()
                    .stream().filter(score -> score.getSectionId().equals(sectionId)).findFirst();
            for (GroupVo grp : groups) {
                if (optScore.isPresent()) {
                    SectionScore scr = optScore.get();
                    if (scr.getGroupScores() != null) {
                        Optional<GroupScore> optGrpScore = scr.getGroupScores()
                                .stream().filter(score -> score.getGroupId().equals(grp.getGroupNumber())).findFirst();
                        if (optGrpScore.isPresent()) {
                            Double score = optGrpScore.get().getScore();
                            grp.setScore(score);
                        }
                    }
                }
            }
        }
        return 0.0;
    }

    /**
     * Actions come from FormService for this distribution user and viewer. Every section listed by
     * any action is appended to the response's sections. Any action with isPost set makes the
     * whole response editable, since the flag is only ever OR'd.
     */
    private void setActions(DistributionUserResponse response, Long companyId) {

        FormService formService = BeanCreator.getBean(FormService.class);
        response.setActions(formService.getActionList(distUser, this.loggedInUser, companyId));

        for (ActionVo actionVo : response.getActions()) {
            if (actionVo.getSections() != null && actionVo.getSections().length > 0) {
                for (Integer sectionId : actionVo.getSections()) {
                    response.getSections().add(sectionId);
                }
                response.setIsEditable(response.getIsEditable() || actionVo.getIsPost());
            }
            response.setIsEditable(response.getIsEditable() || actionVo.getIsPost());
        }

    }

    /**
     * Picks one banner by priority: a deleted distribution first, then no workflow entry yet
     * (scheduled), then closed, then the objectives-import status. Only the closed case sets
     * isClosed, which makes build skip the actions; otherwise an empty banner is set.
     */
    private void setStatusInfo(DistributionUserResponse response) {
        I18n i18n = BeanCreator.getBean(I18n.class);
        MessageBannerVo message = new MessageBannerVo();
        boolean isClosed = false;
        if (distUser.getDistribution() != null && distUser.getDistribution().isDeleted()) {
            message = new MessageBannerVo("authentication", i18n.getText("com.lantetia.apps.form.response.deleted.error.message"));
        } else if (distUser.getWorkflowEntryId() == null) {
            message = new MessageBannerVo("authentication", i18n.getText("com.lantetia.apps.form.response.distribution.scheduled.message"));
        } else if (Boolean.TRUE.equals(distUser.isClosed())) {
            message = new MessageBannerVo("error", i18n.getText("com.lantetia.apps.form.response.closed.error.message"));
            isClosed = Boolean.TRUE;
        } else if (DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus().equals(distUser.getStatus())) {
            message = new MessageBannerVo("info", i18n.getText("com.lantetia.apps.form.response.import.info.message"));
        }
        response.setIsClosed(isClosed);
        response.setMessage(message);
    }

    /**
     * Falls back to a group built without settings JSON when none was created in advance for this
     * key.
     */
    private GroupVo getGroup(String key, FieldVo field, User user, Integer sectionId){
        GroupVo group = this.groupMap.containsKey(key) ? this.groupMap.get(key) : null;

        if (group == null) {
            group = createGroupVo(field, null, user, sectionId);
        }

        return group;
    }

    /**
     * Example: account "acc1", form section 1, field section 3 and group 2 give "acc1~1~3~2"; the
     * user is part of the key so each participant's section gets its own groups.
     */
    private String getGroupKey(User user, Field field, Integer formSectionId) {
        return user.getAccountId() + "~" + formSectionId + "~" + field.getSection() + "~" + field.getGroupNumber();
    }

    /**
     * Fills one section's FormResponseVo. Each non-group field whose section is allowed is placed
     * in the group for its key, reusing a group already in the list, then one from groupMap, then
     * a new one. Each group gets its max score, and a field gets the responsible user's answer
     * when it is visible. Section and group scores are filled only if at least one answer was
     * attached.
     */
    private void buildResponseData(Long companyId, Integer sectionId, boolean isEditable,
                                   FormResponseVo formResponseVo, User responsibleUser) {
        formResponseVo.setIsEditable(isEditable);
        formResponseVo.setSectionId(sectionId);
        formResponseVo.setMaxScore(getMaxScore(sectionId, 0));

        ArrayList<Integer> allowedFieldSections = getAllowedFieldSections(sectionId);

        for (Field formField : this.form.getFields()) {
            if (!FieldTypeEnum.GROUP.getType().equals(formField.getType())){
                FieldVo field = FieldVo.cloneField(formField);
                if (allowedFieldSections.contains(field.getSection())){
                    // The key combines the responsible user, this form section and the field's own
                    // section, so ABOUT_AND_MANAGER fields land in separate groups under
                    // ABOUT_ONLY and MANAGER_ONLY.
                    String keyValue = getGroupKey(responsibleUser, field, sectionId);
                    Optional<GroupVo> sectionOpt = formResponseVo.getGroups().stream().filter(sec -> sec.getKey().equals(keyValue)).findAny();
                    GroupVo group = null;

                    if (sectionOpt.isPresent()) {
                        group = sectionOpt.get();
                    }else{
                        group = getGroup(keyValue, field, responsibleUser, sectionId);
                        formResponseVo.addGroup(group);
                    }
                    group.setMaxScore(getMaxScore(sectionId, field.getGroupNumber()));

                    // Looks up only the responsible user's answer, so a section shows that
                    // participant's answers and not the viewer's.
                    ResponseAnswer responseAnswer = this.responseAnswersMap.get(field.getCompositeId()
                            + "~" + responsibleUser.getId());
                    if (addFieldToGroup(sectionId)){
                        group.addField(field);
                        // Visibility is checked against the distribution's assigned user rather
                        // than responsibleUser.
                        if (isResponseVisible(companyId, sectionId, responseAnswer, distUser.getAssignedToUser())) {
                            field.setResponseAnswer(ResponseAnswerVo.populate(responseAnswer));
                        }
                    }
                }
            }
        }

        if (isResponseAvailable(formResponseVo.getGroups())) {
            formResponseVo.setScore(getSectionScore(sectionId));
            setGroupScores(formResponseVo.getGroups(), sectionId);
        }
    }

    /**
     * Limits fields only for the about and manager sections of the review template. There the
     * viewer must be the reviewee or the reviewer, have a share, be an admin or hold
     * view-distribution-response permission. Every other section and template adds fields freely.
     */
    private boolean addFieldToGroup(Integer sectionId) {
        boolean canAdd = true;
        if(isPerformanceReviewTemplate()
                && (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId) || FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId))){
            if (distUser.getUser().getAccountId().equals(this.loggedInUser) ||
                    distUser.getReviewer().getAccountId().equals(this.loggedInUser)
                    || this.isResponseShared || this.user.isAdmin()
                    || FormPermission.hasViewDistributionResponsePermission(user, distUser.getDistribution())) {
               canAdd = true;
            }else{
                canAdd = false;
            }
        }
        return canAdd;
    }

    /**
     * An answer is visible when one exists and any of these holds: the viewer manages the reviewee
     * (checked only for the 360 manager section), the viewer is the given responsible user, the
     * viewer has a share while the status is not reopened, or the viewer wrote it.
     * View-distribution-response permission also grants visibility unless the status is reopened.
     */
    private boolean isResponseVisible(Long companyId, Integer sectionId, ResponseAnswer responseAnswer, User responsibleUser) {

        boolean isResponseVisible = false;

        boolean isManagerInDistUser = false;
        if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId)
                        && is360Template()) {
            DistributionService distributionService = BeanCreator.getBean(DistributionService.class);
            isManagerInDistUser = distributionService.isUserManagerInDistributionUser(companyId,
                    this.distUser.getDistribution().getId(), this.user.getId(), distUser.getUser().getId());
        }

        boolean isResponsibleUser = responsibleUser.getAccountId().equals(this.loggedInUser);

        if (responseAnswer != null &&
                (isManagerInDistUser || isResponsibleUser ||
                        (this.isResponseShared &&
                                !DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus().equals(this.distUser.getStatus()))
                        || this.user.getId().equals(responseAnswer.getResponseBy()))) {
            isResponseVisible = true;
        }

        if ((responseAnswer != null && FormPermission.hasViewDistributionResponsePermission(this.user, this.distUser.getDistribution()))
                && !DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus().equals(this.distUser.getStatus())) {
            isResponseVisible = true;
        }
        return isResponseVisible;
    }

    /**
     * Example: ABOUT_ONLY yields [ABOUT_ONLY, ABOUT_AND_MANAGER], so the shared questions appear
     * in both the about and the manager sections; other sections match only themselves.
     */
    private ArrayList<Integer> getAllowedFieldSections(Integer sectionId){
        ArrayList<Integer> fieldSections = new ArrayList<>();

        fieldSections.add(sectionId);

        if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId)
                || FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId)){
            fieldSections.add(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId());
        }

        return fieldSections;
    }

    /**
     * Maps a section id to its slot in the response; an unknown id returns null, and
     * buildResponseData would then fail when it writes to it.
     */
    private FormResponseVo getFormResponseVo(Integer sectionId, DistributionUserResponse distUserResponse){
        FormResponseVo formResponseVo = null;
        if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId)) {
            formResponseVo = distUserResponse.getUserResponse();
        }

        if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId)) {
            formResponseVo = distUserResponse.getReviewerResponse();
        }

        if (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(sectionId)){
            formResponseVo = distUserResponse.getReviewerRemarkResponse();
        }

        if (FormQuestionSectionsEnum.HR_ONLY.getId().equals(sectionId)){
            formResponseVo = distUserResponse.getHrResponse();
        }
        return formResponseVo;
    }

    /**
     * HR_AND_MANAGER is answered by the reviewer, just like MANAGER_ONLY; an unknown section
     * returns null.
     */
    private User getResponsibleUser(Integer sectionId){
        User responsibleUser = null;
        if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId)) {
            responsibleUser = distUser.getUser();
        }

        if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId)) {
            responsibleUser = distUser.getReviewer();
        }

        if (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(sectionId)){
            responsibleUser = distUser.getReviewer();
        }

        if (FormQuestionSectionsEnum.HR_ONLY.getId().equals(sectionId)){
            responsibleUser = distUser.getHrUser();
        }
        return responsibleUser;
    }

    /**
     * Clears the slots for sections no tab was tagged with; for example, templates other than the
     * review template keep only the reviewer slot.
     */
    private void resetNotRequiredFormResponseVo(DistributionUserResponse distUserResponse){
        if (!sectionsAvailable.contains(FormQuestionSectionsEnum.ABOUT_ONLY.getId())){
            distUserResponse.setUserResponse(null);
        }

        if (!sectionsAvailable.contains(FormQuestionSectionsEnum.MANAGER_ONLY.getId())){
            distUserResponse.setReviewerResponse(null);
        }

        if (!sectionsAvailable.contains(FormQuestionSectionsEnum.HR_AND_MANAGER.getId())){
            distUserResponse.setReviewerRemarkResponse(null);
        }

        if (!sectionsAvailable.contains(FormQuestionSectionsEnum.HR_ONLY.getId())){
            distUserResponse.setHrResponse(null);
        }
    }

    /**
     * Editable only when the viewer owns the section and the actions made the response editable.
     * In the review template, the about and manager sections also need ABOUT_AND_MANAGER among the
     * action sections. Outside the review template, the manager section belongs to the assigned
     * user instead of the reviewer.
     */
    private boolean isSectionEditable(String loggedInUser, Integer sectionId, DistributionUserResponse distUserResponse){
        boolean isEditable = false;

        if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(sectionId)) {
            isEditable = loggedInUser.equals(distUser.getUser().getAccountId()) && distUserResponse.getIsEditable()
                    && distUserResponse.getSections().contains(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId());
        }

        if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId) && isPerformanceReviewTemplate()) {
            isEditable = loggedInUser.equals(distUser.getReviewer().getAccountId()) && distUserResponse.getIsEditable()
                    && distUserResponse.getSections().contains(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId());
        }

        if (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(sectionId)){
            isEditable = loggedInUser.equals(distUser.getReviewer().getAccountId()) && distUserResponse.getIsEditable();
        }

        if (FormQuestionSectionsEnum.HR_ONLY.getId().equals(sectionId)){
            isEditable = loggedInUser.equals(distUser.getHrUser().getAccountId()) && distUserResponse.getIsEditable();
        }

        if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(sectionId) && !isPerformanceReviewTemplate()){
            isEditable = loggedInUser.equals(distUser.getAssignedToUser().getAccountId()) && distUserResponse.getIsEditable();
        }

        return isEditable;
    }

    /**
     * init must run first since every later step reads its state; status comes before actions
     * because a closed response skips them, and actions come before the loop because
     * isSectionEditable reads the editable flag and section list they set.
     */
    public DistributionUserResponse build(Long companyId) {

        DistributionUserResponse distUserResponse = DistributionUserResponse.createResponse();

        init(companyId);
        setStatusInfo(distUserResponse);
        if (!Boolean.TRUE.equals(distUserResponse.getIsClosed())){
            setActions(distUserResponse, companyId);
        }
        distUserResponse.setTabs(tabs);
        if (response != null){
            distUserResponse.setResponseId(response.getId());
        }

        // Sections are built in tab order; each needs its slot and responsible user to be
        // non-null.
        for (Integer sectionId : sectionsAvailable) {
            boolean isEditable = isSectionEditable(loggedInUser, sectionId, distUserResponse);
            FormResponseVo formResponseVo = getFormResponseVo(sectionId, distUserResponse);
            User responsibleUser = getResponsibleUser(sectionId);
            buildResponseData(companyId, sectionId, isEditable, formResponseVo, responsibleUser);
        }

        resetNotRequiredFormResponseVo(distUserResponse);
        distUserResponse.sortFields();
        // Passes out the live answer map, so later changes to the map show up in the returned
        // response.
        distUserResponse.setResponseAnswersMap(responseAnswersMap);
        return distUserResponse;
    }

    /**
     * Works without build: it creates its own score map and re-reads the form settings, then
     * returns the four section totals, with 0.0 for any section lacking an entry.
     */
    public Map<Integer, Double> getMaxScores() {
        this.maxScoresMap = new HashMap<>();
        setMaxScoresMap();
        Map<Integer, Double> scores = new HashMap<>();
        scores.put(FormQuestionSectionsEnum.ABOUT_ONLY.getId(), getMaxScore(FormQuestionSectionsEnum.ABOUT_ONLY.getId(), 0));
        scores.put(FormQuestionSectionsEnum.MANAGER_ONLY.getId(), getMaxScore(FormQuestionSectionsEnum.MANAGER_ONLY.getId(), 0));
        scores.put(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), getMaxScore(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), 0));
        scores.put(FormQuestionSectionsEnum.HR_ONLY.getId(), getMaxScore(FormQuestionSectionsEnum.HR_ONLY.getId(), 0));
        return scores;
    }

}
