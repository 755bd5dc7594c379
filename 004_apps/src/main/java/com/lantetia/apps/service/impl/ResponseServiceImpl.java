/*
 * Serves the response side of distributed review forms: saving answers with computed section and
 * group scores, running workflow actions, deciding who may view a response and which tabs they
 * get, managing response shares, and building report statistics. Writes go through
 * addOrUpdateResponse, which fills section scores from the form's fields and weightages before the
 * DAO stores the response. Workflow actions (executeActions, updateResponseShares) load the
 * distribution user, form and stored response, pass them to the workflow engine as named inputs,
 * then reload what the caller sees. Reads combine access checks with tab selection in
 * getFormResponse and populateFormResponse. Reports build per-section FormResponseVo objects whose
 * field statistics are merged across answer groups or distributions.
 */
package com.lantetia.apps.service.impl;

import static com.lantetia.apps.enums.FormQuestionSectionsEnum.ABOUT_AND_MANAGER;
import static com.lantetia.apps.enums.FormQuestionSectionsEnum.ABOUT_ONLY;
import static com.lantetia.apps.enums.FormQuestionSectionsEnum.HR_AND_MANAGER;
import static com.lantetia.apps.enums.FormQuestionSectionsEnum.HR_ONLY;
import static com.lantetia.apps.enums.FormQuestionSectionsEnum.MANAGER_ONLY;
import static com.lantetia.apps.enums.FormTabEnum.HR_USER_TAB;
import static com.lantetia.apps.enums.FormTabEnum.REVIEWER_REMARKS_TAB;
import static com.lantetia.apps.enums.FormTabEnum.REVIEWER_TAB;
import static com.lantetia.apps.enums.FormTabEnum.TEAM_MEMBER_TAB;
import static com.lantetia.apps.persistence.entity.form.FieldTypeEnum.IMPORT_OBJECTIVES;
import static java.lang.Boolean.FALSE;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.GroupScoreConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.converter.config.ResponseConverterConfig;
import com.lantetia.apps.converter.config.ResponseShareConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.SectionScoreConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.DistUserResponseTypeEnum;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.form.FormNotificationEvent;
import com.lantetia.apps.event.form.FormReminderEvent;
import com.lantetia.apps.persistence.dao.form.FieldDao;
import com.lantetia.apps.persistence.dao.form.FormDao;
import com.lantetia.apps.persistence.dao.response.ResponseDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.response.SectionScore;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.FormHelper;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.ReportData;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.impl.response.ResponseBuilder;
import com.lantetia.apps.service.scheduler.job.BaseExport;
import com.lantetia.apps.service.workflow.UpraiseWorkflow;
import com.lantetia.apps.service.workflow.function.form.FormMailActionEnum;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.DistributionUserResponse;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.FieldStats;
import com.lantetia.apps.vo.FieldVo;
import com.lantetia.apps.vo.FormHistoryVo;
import com.lantetia.apps.vo.FormResponseVo;
import com.lantetia.apps.vo.FormTabVo;
import com.lantetia.apps.vo.FormVo;
import com.lantetia.apps.vo.GroupScoreVo;
import com.lantetia.apps.vo.GroupVo;
import com.lantetia.apps.vo.ResponseAnswerVo;
import com.lantetia.apps.vo.ResponseShareVo;
import com.lantetia.apps.vo.ResponseVo;
import com.lantetia.apps.vo.SectionScoreVo;
import com.lantetia.apps.vo.ShareActionVo;
import com.lantetia.apps.vo.TabVo;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.databind.JsonNode;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component implementing ResponseService. Apart from the injected collaborators it keeps no
 * state, so all intermediate maps and lists live only for the length of one call.
 */
@Component
public class ResponseServiceImpl implements ResponseService {

    /**
     * Logs workflow failures, group settings that cannot be parsed, and event-publishing failures
     * that are swallowed instead of thrown.
     */
    private static final Logger logger = LoggerFactory.getLogger(ResponseServiceImpl.class);
    private final DistributionUserService                     distributionUserService;
    private final ResponseDao<Response>                       responseDao;
    private final DistributionService                         distributionService;
    private final FormDao<Form>                               formDao;
    private final FieldDao<Field>                             fieldDao;
    private final FormService                                 formService;
    private final UserService                                 userService;
    private final WorkflowService                             workflowService;
    private final RoleService                                 roleService;
    private final EventPublisherService                       eventPublisher;
    private final I18n                                        i18n;
    private final FileStoreService                            fileStore;
    private final RouteHelper                                 routeHelper;
    /**
     * Message key used in three cases: the form is missing, the distribution user is missing, and
     * populateFormResponse finds no tabs.
     */
    private static final String                               FORM_NOT_FOUND_MSG         = "com.lantetia.apps.service.form.form.not.exists";

    /**
     * Constructor injection of every collaborator. The i18n parameter is stored in the i18n field,
     * and fileStore and routeHelper are only handed on to BaseExport in the two export methods.
     */
    @Inject
    public ResponseServiceImpl(DistributionUserService distributionUserService, DistributionService distributionService,
                               ResponseDao<Response> responseDao, UserService userService, FormDao<Form> formDao, FormService formService, FieldDao<Field> fieldDao,
                               EventPublisherService eventPublisher, I18n il8n, WorkflowService workflowService, RoleService roleService,
                               FileStoreService fileStore, RouteHelper routeHelper) {
        this.distributionService = distributionService;
        this.distributionUserService = distributionUserService;
        this.responseDao = responseDao;
        this.userService = userService;
        this.formDao = formDao;
        this.formService = formService;
        this.fieldDao = fieldDao;
        this.eventPublisher = eventPublisher;
        this.workflowService = workflowService;
        this.roleService = roleService;
        this.i18n = il8n;
        this.fileStore = fileStore;
        this.routeHelper = routeHelper;
    }

    /**
     * Persists the shares only when the response and its id are both non-null; a null response or
     * unsaved response is returned as given with no DAO call. With setUpdatedResponse TRUE the
     * response is reloaded with share users converted; FALSE or null returns the caller's object
     * unchanged.
     */
    @Override
    @Transactional
    public Response updateResponseSharing(Long companyId, Response response, Boolean setUpdatedResponse) {
        Response updatedResponse = response;
        if (response != null && response.getId() != null) {
            responseDao.updateResponseSharing(companyId, response.getResponseShares(), response.getId());
            if (Boolean.TRUE.equals(setUpdatedResponse)) {
                ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();

                responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
                updatedResponse = responseDao.getFormResponse(companyId, response.getId(), null, null, responseShareConverterConfig,
                            new ResponseConverterConfig());
            }
        }
        return updatedResponse;
    }

    /**
     * Null input returns null. Otherwise scores are computed first, so the section scores are
     * already on the entity when it is stored. A non-null id updates and a null id creates.
     */
    @Override
    @Transactional
    public Response addOrUpdateResponse(Long companyId, Response response) {
        Response res = null;
        if (response != null) {
            setSectionScore(response);
            if (response.getId() != null) {
                res = responseDao.updateResponse(companyId, response);

            } else {
                res = responseDao.createResponse(companyId, response);
            }
        }

        return res;
    }

    /**
     * Builds the key used by all score maps, e.g. section 2 and group 3 give "2-3". A null group
     * gives "2-NO_GROUP_FIELDS_KEY", the per-section bucket for fields that are not under a
     * scorable group.
     */
    private String getGroupKey(Integer sectionNumber, Integer groupNumber) {

        if (groupNumber == null) {
            return sectionNumber + "-" + "NO_GROUP_FIELDS_KEY";

        }
        return sectionNumber + "-" + groupNumber;
    }

    /**
     * The trailing dash makes the prefix test exact: section 1 matches "1-3" but not "12-3".
     */
    private boolean isKeyIsForSection(String sectionGroupKey, Integer sectionId) {
        return sectionGroupKey.startsWith(sectionId + "-");
    }

    /**
     * Maps each scorable GROUP field in the given sections to its weightage. A group in the
     * combined ABOUT_AND_MANAGER section is stored under both the ABOUT_ONLY and MANAGER_ONLY
     * keys, because setGroupScoreAndWeightages splits combined fields the same way. Non-scorable
     * groups get no entry, so their member fields fall into the section's no-group bucket. If two
     * groups yield the same key, the later one overwrites.
     */
    private HashMap<String, Double> getGroupWeightageMap(Response response, ArrayList<Integer> sectionIds) {
        HashMap<String, Double> groupWeightage = new HashMap<>();
        List<Field> groupFields = response.getForm().getFields().stream()
                    .filter(fld -> (sectionIds.contains(fld.getSection()) && fld.getType().equals(FieldTypeEnum.GROUP.getType())))
                            .collect(Collectors.toList());

        for (Field field : groupFields) {
            if (field.isScorable()) {
                if (field.getSection().equals(ABOUT_AND_MANAGER.getId())) {
                    String sectionGroupKey = getGroupKey(ABOUT_ONLY.getId(), field.getGroupNumber());
                    groupWeightage.put(sectionGroupKey, field.getWeightage());
                    sectionGroupKey = getGroupKey(MANAGER_ONLY.getId(), field.getGroupNumber());
                    groupWeightage.put(sectionGroupKey, field.getWeightage());
                } else {
                    String sectionGroupKey = getGroupKey(field.getSection(), field.getGroupNumber());
                    groupWeightage.put(sectionGroupKey, field.getWeightage());
                }
            }
        }
        return groupWeightage;
    }

    /**
     * Requires the form with its fields, and each answer's field with a non-null section. If the
     * answer list is null, sectionIds stays empty, the field filter below selects nothing, and the
     * response ends up with an empty section score list.
     */
    private void setSectionScore(Response response) {
        HashMap<String, Double> groupFieldsScoreSum = new HashMap<>();
        HashMap<String, Double> groupFieldsWeightageSum = new HashMap<>();
        // The list may hold duplicates, one per answer. calculateAndSetSectionScore then adds one
        // SectionScore per distinct section.
        ArrayList<Integer> sectionIds = new ArrayList<>();
        if (response.getResponseAnswers() != null) {
            for (ResponseAnswer resAnswer : response.getResponseAnswers()) {
                Integer fieldSectionId = resAnswer.getField().getSection();
                sectionIds.add(fieldSectionId);
                // An answer in either single section also brings in ABOUT_AND_MANAGER, so fields
                // shared by both parts count toward both scores.
                if (fieldSectionId.equals(ABOUT_ONLY.getId()) || fieldSectionId.equals(MANAGER_ONLY.getId())) {
                    sectionIds.add(ABOUT_AND_MANAGER.getId());
                }
            }
        }

        HashMap<String, Double> groupWeightage = getGroupWeightageMap(response, sectionIds);

        // Keeps only scorable, non-group, non-objective fields whose section was answered. Group
        // fields contribute weightage through groupWeightage, not through this list.
        List<Field> fields = response.getForm().getFields().stream()
                    .filter(fld -> (sectionIds.contains(fld.getSection()) && !fld.getType().equals(FieldTypeEnum.GROUP.getType())
                                && !(fld.getType().equals(FieldTypeEnum.IMPORT_OBJECTIVES.getType())) && fld.isScorable())).collect(Collectors.toList());

        // Accumulates per-key weightage sums and weighted value sums into the two maps. The maps
        // are shared by all fields and read afterwards by calculateAndSetSectionScore.
        for (Field field : fields) {
            setGroupScoreAndWeightages(response, groupFieldsScoreSum, groupFieldsWeightageSum, groupWeightage, field);
        }

        calculateAndSetSectionScore(response, groupFieldsScoreSum, groupFieldsWeightageSum, groupWeightage, sectionIds);
    }

    /**
     * Computes one SectionScore for each distinct section. Fields with no group form the base
     * sums. Each scorable group adds weight times its own weighted average. Example: an ungrouped
     * field has weight 2 and value 4, giving 8 over 2. A group has weight 3 and two weight-1
     * fields answering 5 and 3, so its score is 8/2 = 4. The section score is (8 + 3*4)/(2+3) =
     * 4.0.
     */
    private void calculateAndSetSectionScore(Response response, HashMap<String, Double> groupFieldsScoreSum,
                HashMap<String, Double> groupFieldsWeightageSum, HashMap<String, Double> groupWeightage, ArrayList<Integer> sectionIds) {

        ArrayList<SectionScore> sectionScores = new ArrayList<>();
        for (Integer sectionId : sectionIds.stream().distinct().collect(Collectors.toList())) {
            // ABOUT_AND_MANAGER gets no score of its own, because its fields were already split
            // into ABOUT_ONLY and MANAGER_ONLY.
            if (!(sectionId.equals(ABOUT_AND_MANAGER.getId()))) {
                ArrayList<GroupScore> groupScoreVos = new ArrayList<>();
                String noGroupSecKey = getGroupKey(sectionId, null);
                // These start as the raw sums of ungrouped fields, weighted by field weightage, so
                // ungrouped fields compete with whole groups on the same footing.
                double groupScoreSum = groupFieldsScoreSum.get(noGroupSecKey) == null ? 0D : groupFieldsScoreSum.get(noGroupSecKey);
                double groupWeightSum = groupFieldsWeightageSum.get(noGroupSecKey) == null ? 0D
                            : groupFieldsWeightageSum.get(noGroupSecKey);
                for (String secGroupKey : groupWeightage.keySet()) {
                    if (isKeyIsForSection(secGroupKey, sectionId)) {
                        // Group average is the weighted value sum divided by the weightage sum. A
                        // group with neither sum gives 0/0 = NaN, which becomes 0 below.
                        double groupScore = (groupFieldsScoreSum.get(secGroupKey) == null ? 0D : groupFieldsScoreSum.get(secGroupKey))
                                    / (groupFieldsWeightageSum.get(secGroupKey) == null ? 0D : groupFieldsWeightageSum.get(secGroupKey));

                        double groupWeight = groupWeightage.get(secGroupKey);
                        if (Double.isNaN(groupScore)) {
                            groupScore = 0D;
                        }
                        if (Double.isNaN(groupWeight)) {
                            groupWeight = 0D;
                        }
                        GroupScoreVo groupScoreVo = new GroupScoreVo();
                        // The group id is the text after the dash. Keys here come only from
                        // groupWeightage, so they are expected to hold a numeric group number.
                        Integer gId = Integer.parseInt(secGroupKey.split("-")[1]);
                        groupScoreVo.setGroupId(gId);
                        // Rounds to two decimals, e.g. 3.456 becomes 346 after Math.round, then
                        // 3.46.
                        groupScoreVo.setScore(Math.round(groupScore * 100.0) / 100.0);
                        groupScoreVos.add(groupScoreVo);
                        groupScoreSum += (groupWeight * groupScore);
                        groupWeightSum += groupWeight;
                    }
                }
                // A section with no weightage at all gives NaN and is stored as 0.
                double sectionScore = groupScoreSum / groupWeightSum;
                if (Double.isNaN(sectionScore)) {
                    sectionScore = 0D;
                }
                SectionScoreVo sectionScoreVo = new SectionScoreVo();
                sectionScoreVo.setScore(Math.round(sectionScore * 100.0) / 100.0);
                sectionScoreVo.setSectionId(sectionId);
                sectionScoreVo.setGroupScores(groupScoreVos);
                sectionScores.add(sectionScoreVo);
            }
        }
        // Replaces any section scores already on the response, so repeated saves recompute instead
        // of appending.
        response.setSectionScores(sectionScores);
    }

    /**
     * Routes one field into its score bucket(s). A combined-section field goes to both ABOUT_ONLY
     * and MANAGER_ONLY. Within each section, the field uses its group key when that group is a
     * registered scorable group, and the section's no-group key otherwise.
     */
    private void setGroupScoreAndWeightages(Response response, HashMap<String, Double> groupFieldsScoreSum,
                HashMap<String, Double> groupFieldsWeightageSum, HashMap<String, Double> groupWeightage, Field field) {
        ArrayList<Integer> fieldSectionIds = new ArrayList<>();
        if (field.getSection().equals(ABOUT_AND_MANAGER.getId())) {
            fieldSectionIds.add(ABOUT_ONLY.getId());
            fieldSectionIds.add(MANAGER_ONLY.getId());
        } else {
            fieldSectionIds.add(field.getSection());
        }
        ArrayList<String> sectionGroupKeys = new ArrayList<>();
        for (Integer sectionId : fieldSectionIds) {
            String secGroupKey = getGroupKey(sectionId, field.getGroupNumber());
            if (!groupWeightage.containsKey(secGroupKey)) {
                sectionGroupKeys.add(getGroupKey(sectionId, null));
            } else {
                sectionGroupKeys.add(secGroupKey);
            }
        }
        // Weightage is unboxed, so a scorable field needs a non-null weightage.
        double weightage = field.getWeightage();
        if (!field.getType().equals(FieldTypeEnum.IMPORT_OBJECTIVES.getType())) {
            for (String sectionGroupKey : sectionGroupKeys) {
                double fieldWeightageSum = groupFieldsWeightageSum.get(sectionGroupKey) == null ? 0D
                            : groupFieldsWeightageSum.get(sectionGroupKey);
                // Weightage is added whether or not the field was answered, so unanswered fields
                // pull the average down. With two weight-1 fields and only one answered with 4,
                // the group scores 4/2 = 2.
                fieldWeightageSum += weightage;
                groupFieldsWeightageSum.put(sectionGroupKey, fieldWeightageSum);
                // The answer list is non-null here, because fields only reach this method when
                // sectionIds was built from answers.
                List<ResponseAnswer> responseAnswers = response.getResponseAnswers();
                Stream<ResponseAnswer> resAnsStream = responseAnswers.stream()
                            .filter(answer -> (field.getId().equals(answer.getField().getId())));
                // Objective-backed fields share a field id across objectives, so the objective id
                // must also match to pick the right answer.
                if (field.getObjectiveId() != null) {
                    resAnsStream = resAnsStream.filter(ans -> (field.getObjectiveId().equals(ans.getField().getObjectiveId())));
                }
                Optional<ResponseAnswer> answerOptional = resAnsStream.findFirst();
                if (answerOptional.isPresent()) {
                    ResponseAnswer answer = answerOptional.get();
                    double fieldValue = NumberUtils.toDouble(answer.getValue());
                    double groupFieldScoreSum = groupFieldsScoreSum.get(sectionGroupKey) == null ? 0D
                                : groupFieldsScoreSum.get(sectionGroupKey);
                    groupFieldScoreSum += (fieldValue * weightage);
                    groupFieldsScoreSum.put(sectionGroupKey, groupFieldScoreSum);
                }

            }
        }
    }

    /**
     * Thin transactional delegate that stores a single share through the DAO.
     */
    @Override
    @Transactional
    public void addResponseShare(Long companyId, ResponseShare responseShare) {
        responseDao.addResponseShare(companyId, responseShare);
    }

    /**
     * Runs a workflow action on a distribution user's response. Nothing happens, and an empty
     * ServiceResponse is returned, unless the VO carries a distribution user with a positive id.
     * getLoggedInUser must be non-null, since its account id is read unconditionally.
     */
    @Override
    @Transactional
    public ServiceResponse<DistributionUserResponse> executeActions(Long companyId, ResponseVo responseVo) {

        ServiceResponse<DistributionUserResponse> res = ServiceResponse.createInstance();
        Form form = null;
        if (responseVo != null && responseVo.getDistributionUser() != null && responseVo.getDistributionUser().getId() > 0) {
            // The form is loaded with fields, labels, template, workflow and user converted,
            // because the workflow inputs and populateFormResponse read them.
            FormConverterConfig formConConfig = new FormConverterConfig(new FieldConverterConfig(), new LabelConverterConfig(),
                        new FormTemplateConverterConfig(), new WorkflowConverterConfig(), new UserConverterConfig());

            form = distributionUserService.findFormByDistUserId(companyId, responseVo.getDistributionUser().getId(), formConConfig);
            // The form is passed to formDao.detachForm before doActionWithDistribution adds
            // objective fields to it and hands it to the workflow.
            formDao.detachForm(companyId, form);

            Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId,
                        responseVo.getDistributionUser().getId(), getDistUserConverterConfig());
            User userOpt = userService.findByAccountId(companyId, responseVo.getLoggedInUser().getAccountId(),
                        new UserConverterConfig());
            // If the distribution user cannot be found, the empty result from the top of the
            // method is returned.
            if (distUserOpt.isPresent()) {
                res = doActionWithDistribution(companyId, responseVo, res, form, distUserOpt.get(), userOpt);
            }
        }
        return res;
    }

    /**
     * Prepares workflow inputs from the stored response and distribution, then runs the requested
     * action. On success the ServiceResponse is rebuilt from scratch by populateFormResponse.
     * Without a workflow entry id or action id, the incoming res is returned untouched.
     */
    private ServiceResponse<DistributionUserResponse> doActionWithDistribution(Long companyId, ResponseVo responseVo,
                ServiceResponse<DistributionUserResponse> res, Form form, DistributionUser distributionUser, User userOpt) {
        // Objective fields are added before the form is set on the VO and the distribution, so the
        // workflow sees the complete field list.
        FormHelper.addObjectiveFields(companyId, distributionUser.getId(), form, false);
        responseVo.setForm(form);

        ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();

        responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
        responseShareConverterConfig.setResponseConverterConfig(new ResponseConverterConfig());

        Response response = responseDao.getResponse(companyId, distributionUser.getId(), null, null, responseShareConverterConfig,
                    new ResponseConverterConfig());

        Distribution distribution = distributionService.findByDistUserId(companyId, distributionUser.getId(),
                    new DistributionConverterConfig());
        distribution.setForm(form);
        // The stored response's id is copied into the VO, so the submitted data is tied to the
        // existing response row instead of carrying no id.
        if (response != null) {
            responseVo.setId(response.getId());
        }
        // Answers are stamped with responder and stored ids only when the logged-in user was
        // found.
        if (userOpt != null) {
            setResponseByAndResAnsIds(companyId, responseVo, userOpt, response);
        }

        // When the request sends no shares, the stored shares are kept. An explicit list, even an
        // empty one, replaces them.
        if (responseVo.getResponseShares() == null && response != null && response.getResponseShares() != null) {
            responseVo.setResponseShares(response.getResponseShares());

        }
        Long workflowId = distributionUser.getWorkflowEntryId();
        if (workflowId != null && responseVo.getActionId() != null) {
            Workflow workflow = new UpraiseWorkflow(responseVo.getLoggedInUser().getAccountId(), companyId);
            // These named entries are the only data the workflow action receives from this method;
            // validate is always TRUE here.
            final Map<String, Object> inputs = new HashMap<>();
            inputs.put("distributionUser", distributionUser);
            inputs.put("response", responseVo);
            inputs.put("form", form);
            inputs.put("companyId", companyId);
            inputs.put("loggedInUser", userOpt);
            inputs.put("validate", Boolean.TRUE);
            inputs.put("distribution", distribution);
            try {
                workflow.doAction(workflowId, responseVo.getActionId(), inputs);
                // On success the result is reloaded as a full form response for the logged-in
                // account, or for an empty account id when the user was not found.
                res = populateFormResponse(companyId, responseVo.getDistributionUser().getId(),
                            (userOpt != null) ? userOpt.getAccountId() : "", form);
            } catch (InvalidInputException e) {
                logger.error("error in executeActions", e);
                res.addErrors(e.getErrors());
            } catch (WorkflowException e) {
                logger.error("error in executeActions", e);
                res.addErrorMessage(e.getMessage());
            }

        }
        return res;
    }

    /**
     * Sets responseBy on each submitted answer to the logged-in user. It also gives an answer the
     * id of this user's stored answer to the same field, so the answer refers to that stored row.
     * A stored answer whose field has no objective matches any submitted objective. If several
     * stored answers match, findAny picks one.
     */
    private void setResponseByAndResAnsIds(Long companyId, ResponseVo responseVo, User user, Response response) {
        List<ResponseAnswer> dbResAns = new ArrayList<>();
        if (response != null) {
            ResponseAnswerConverterConfig resAnsCofig = new ResponseAnswerConverterConfig();
            resAnsCofig.setFieldConverterConfig(new FieldConverterConfig());
            resAnsCofig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
            // Only this user's stored answers are loaded, so other responders' answers never lend
            // their ids.
            dbResAns = responseDao.getResponseAnswersByUser(companyId, response.getId(), user.getId(), resAnsCofig);
        }
        if (responseVo.getResponseAnswers() != null) {
            List<ResponseAnswer> responseAnswers = responseVo.getResponseAnswers();
            for (ResponseAnswer answer : responseAnswers) {
                answer.setResponseBy(user.getId());
                if (!CollectionUtils.isEmpty(dbResAns)) {
                    ResponseAnswer resAns = dbResAns.stream()
                                .filter(ans -> ans.getField().getId().equals(answer.getField().getId())
                                    && ans.getResponseBy().equals(user.getId())
                                    && (ans.getField().getObjectiveId() == null
                                    || ans.getField().getObjectiveId().equals(answer.getField().getObjectiveId())))
                                    .findAny().orElse(null);
                    if (resAns != null) {
                        answer.setId(resAns.getId());
                    }
                }
            }
        }
    }

    /**
     * Assembles the converter config used by findById in executeActions. It covers the form and
     * its template, the distribution, the reviewer and the reviewer's manager, the user, HR user,
     * assigned-to user and workflow entry id.
     */
    private DistributionUserConverterConfig getDistUserConverterConfig() {
        DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
        FormConverterConfig formConverterConfig = new FormConverterConfig();
        formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
        distUserConverterConfig.setFormConverterConfig(formConverterConfig);
        distUserConverterConfig.setDistributionConverterConfig(new DistributionConverterConfig());

        UserConverterConfig reviwerConvConfig = new UserConverterConfig();
        reviwerConvConfig.setManagerConverterConfig(new UserConverterConfig());
        distUserConverterConfig.setReviewerConverterConfig(reviwerConvConfig);
        distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
        distUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
        distUserConverterConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
        distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
        return distUserConverterConfig;
    }

    /**
     * Access-checked read of a distribution user's form response for the given account. The user
     * must exist, since the result is dereferenced throughout. Failures come back as error
     * messages instead of exceptions.
     */
    @Override
    @Transactional
    public ServiceResponse<DistributionUserResponse> getFormResponse(Long companyId, Long distUserId, String loggedInUser) {
        ServiceResponse<DistributionUserResponse> serviceResponse = new ServiceResponse<>();

        // Roles with their permission modules and options are converted, because the
        // FormPermission checks below read them.
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
        PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
        permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
        permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
        roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
        userConverterConfig.setRoleConverterConfig(roleConverterConfig);
        User user = userService.findByAccountId(companyId, loggedInUser, userConverterConfig);

        FormConverterConfig formConverterConfig = new FormConverterConfig();
        formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
        formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
        Form form = distributionUserService.findFormByDistUserId(companyId, distUserId, formConverterConfig);

        if (form == null) {
            serviceResponse.addErrorMessage(i18n.getText(FORM_NOT_FOUND_MSG));
            return serviceResponse;
        }

        DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
        distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
        distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
        distUserConverterConfig.setDistributionConverterConfig(new DistributionConverterConfig());
        Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, distUserConverterConfig);

        DistributionUser distributionUser = distUserOpt.isPresent() ? distUserOpt.get() : null;

        if (distributionUser == null) {
            serviceResponse.addErrorMessage(i18n.getText(FORM_NOT_FOUND_MSG));
            return serviceResponse;
        }

        // The form is detached after both lookups succeed, and before populateFormResponse adds
        // objective fields to it.
        formDao.detachForm(companyId, form);
        boolean isManagerInDistUser = false;
        boolean isTeamMember = false;
        // For 360-degree templates, being a manager within this distribution user's review grants
        // access on its own.
        if (FormTemplateType.REVIEW_360_DEGREE.getInternalName().equals(form.getFormTemplate().getInternalName())) {
            isManagerInDistUser = distributionService.isUserManagerInDistributionUser(companyId, distributionUser.getDistribution().getId(),
                        user.getId(), distributionUser.getUser().getId());

        }
        Long workflowId = distributionUser.getWorkflowEntryId();
        if (workflowId != null && workflowId > 0) {
            WorkflowEntry workFlowEntry = workflowService.findEntryById(workflowId);
            // For confidential reviews, the reviewed user is refused unless the workflow entry's
            // name is the named shared-user workflow. An existing workflow entry is required when
            // the id is positive.
            if (FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName().equals(form.getFormTemplate().getInternalName())
                        && !"assign_to_upraise_admin_shared_user".equals(workFlowEntry.getWorkflowName())) {
                isTeamMember = distributionUser.getUser().getId().equals(user.getId());
            }
        }
        if (isTeamMember) {
            serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.service.response.not.access"));
            return serviceResponse;
        }
        Distribution distribution = distUserOpt.get().getDistribution();
        // Access is refused when the viewer has no direct access and is not a 360 manager, and one
        // of two holds. Either they lack view-response permission on this distribution, or the
        // distribution user is reopened and they lack both the any-distribution view permission
        // and authorship of the distribution. && binds tighter than ||, which groups the last
        // three conditions together.
        if (!Boolean.TRUE.equals(distributionUserService.hasAccess(companyId, distUserId, user.getId())) && !Boolean.TRUE.equals(isManagerInDistUser)
                    && (!FormPermission.hasViewDistributionResponsePermission(user, distribution)
                    || (distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()))
                    && !FormPermission.hasViewDistributionResponsePermissionForAny(user)
                    && !user.getAccountId().equals(distribution.getCreatedBy()))) {
            serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.service.response.not.access"));
        } else {
            serviceResponse = populateFormResponse(companyId, distUserId, loggedInUser, form);
        }
        return serviceResponse;
    }

    /**
     * Builds the full DistributionUserResponse: tabs for the viewer, the stored response with
     * answers, scores and shares, the form with objective fields, and the distribution user VO
     * with history logs. A missing distribution user makes the tabs null, which returns the
     * form-not-found error before the response is loaded.
     */
    private ServiceResponse<DistributionUserResponse> populateFormResponse(Long companyId, Long distUserId,
                String loggedInUser, Form form) {
        ServiceResponse<DistributionUserResponse> serviceResponse = new ServiceResponse<>();

        DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
        FormConverterConfig distUserFormConverterConfig = new FormConverterConfig();
        distUserFormConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
        distUserConverterConfig.setFormConverterConfig(distUserFormConverterConfig);
        distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
        distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
        distUserConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
        distUserConverterConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
        distUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
        DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
        FormConverterConfig formConverterConfig = new FormConverterConfig();
        formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
        distConverterConfig.setFormConverterConfig(formConverterConfig);
        distUserConverterConfig.setDistributionConverterConfig(distConverterConfig);
        Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, distUserConverterConfig);
        // Tabs are computed before anything else is loaded, because a null tab list signals the
        // distribution user is missing.
        TabVo tabVo = getTabsByDistUserId(companyId, loggedInUser, distUserOpt);
        if (tabVo.getTabs() == null) {
            serviceResponse.addErrorMessage(i18n.getText(FORM_NOT_FOUND_MSG));
            return serviceResponse;
        }
        ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();

        responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
        ResponseAnswerConverterConfig responseAnswerConverterConfig = new ResponseAnswerConverterConfig();
        responseAnswerConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
        responseAnswerConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
        SectionScoreConverterConfig sectionScoreConverterConfig = new SectionScoreConverterConfig();
        sectionScoreConverterConfig.setGroupScoreConverterConfig(new GroupScoreConverterConfig());
        Response response = responseDao.getResponse(companyId, distUserId, responseAnswerConverterConfig, sectionScoreConverterConfig,
                    responseShareConverterConfig, new ResponseConverterConfig());

        if (distUserOpt.isPresent()) {

            DistributionUser distUser = distUserOpt.get();

            // Objective fields are added to the caller's form object, which callers have already
            // passed to formDao.detachForm.
            FormHelper.addObjectiveFields(companyId, distUserId, form, false);

            ResponseBuilder responseBuilder = new ResponseBuilder(loggedInUser, form, distUser, response, tabVo);
            DistributionUserResponse distResponse = responseBuilder.build(companyId);
            DistributionUserVo distributionUser = getDistributionUser(companyId, distUser, loggedInUser);

            // The history logs receive the VO's reviewer-anonymity flag, which is computed inside
            // getDistributionUser.
            List<FormHistoryVo> formHistoryLogs = formService.getHistoryActivityLogs(companyId, distUser, loggedInUser,
                        distributionUser.isReviewerAnonymous());
            distributionUser.setFormHistoryLogs(formHistoryLogs);
            distResponse.setDistributionUser(distributionUser);
            serviceResponse.setInstance(distResponse);
        } else {
            serviceResponse.addError("todo", "to be decided");
        }
        return serviceResponse;

    }

    /**
     * Returns comments for a 360 distribution as a page. A missing distribution or missing view
     * permission gives an empty page with zero total instead of an error. filterBy must be
     * non-null.
     */
    @Override
    @Transactional
    public Page<ResponseAnswer> get360ReportComments(Long companyId, User loggedInUser, Long distId,
                List<Long> usersIds, Integer filterBy, Long fieldId, PageRequest pageable) {
        DistributionConverterConfig converterConfig = new DistributionConverterConfig();
        Optional<Distribution> distributionOpt = distributionService.findById(companyId, distId, false, converterConfig);
        if (!distributionOpt.isPresent()) {
            List<ResponseAnswer> results = new ArrayList<>();
            return new PageImpl<>(results, pageable, 0);
        }
        Distribution dist = distributionOpt.get();
        if (!FormPermission.hasViewDistributionPermission(loggedInUser, dist)) {
            List<ResponseAnswer> results = new ArrayList<>();
            return new PageImpl<>(results, pageable, 0);
        }
        List<Long> responderTypes = new ArrayList<>();
        // Both branches request all four responder types. filterBy 4 lists them as self, manager,
        // peer, direct report; any other value lists them as self, manager, direct report, peer.
        // filterBy is also passed on to the DAO.
        if (filterBy.equals(4)) {
            List<Long> otherTypes = new ArrayList<>();
            otherTypes.add(DistUserResponseTypeEnum.MANAGER.getType());
            otherTypes.add(DistUserResponseTypeEnum.PEER.getType());
            otherTypes.add(DistUserResponseTypeEnum.DIRECT_REPORT.getType());
            responderTypes.add(DistUserResponseTypeEnum.SELF.getType());
            responderTypes.addAll(otherTypes);
        } else {
            List<Long> userType = new ArrayList<>();
            List<Long> managerType = new ArrayList<>();
            List<Long> directReportType = new ArrayList<>();
            List<Long> peersType = new ArrayList<>();
            userType.add(DistUserResponseTypeEnum.SELF.getType());
            managerType.add(DistUserResponseTypeEnum.MANAGER.getType());
            directReportType.add(DistUserResponseTypeEnum.DIRECT_REPORT.getType());
            peersType.add(DistUserResponseTypeEnum.PEER.getType());
            responderTypes.addAll(userType);
            responderTypes.addAll(managerType);
            responderTypes.addAll(directReportType);
            responderTypes.addAll(peersType);
        }

        return responseDao.get360ReportComments(companyId, distId, usersIds, filterBy, responderTypes, fieldId, pageable);
    }

    /**
     * Decides which tabs the viewer sees for one distribution user. When the distribution user is
     * absent, a TabVo with null tabs is returned. Tabs are added in order: team member or
     * reviewer, then reviewer remarks, then HR. The logged-in user must exist.
     */
    private TabVo getTabsByDistUserId(Long companyId, String loggedInUserAccountId, Optional<DistributionUser> distUserOpt) {
        TabVo tabVo = new TabVo();
        User loggedInUser = userService.findByAccountId(companyId, loggedInUserAccountId, getUserConverterConfig());

        if (distUserOpt.isPresent()) {
            final ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();

            responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
            Response response = responseDao.getResponse(companyId, distUserOpt.get().getId(), null, null,
                        responseShareConverterConfig, new ResponseConverterConfig());
            Long loggedInUserId = loggedInUser.getId();
            // A null response or null share list counts as not shared. Otherwise the viewer counts
            // as shared if any share's user id equals theirs.
            boolean isResponseShared = Optional.ofNullable(response).map(Response::getResponseShares).orElse(Collections.emptyList()).stream()
                        .map(ResponseShare::getUser).map(User::getId).anyMatch(id -> id.equals(loggedInUserId));
            Distribution dist = distUserOpt.get().getDistribution();
            List<FormTabVo> tabs = new ArrayList<>();
            DistributionUser distUser = distUserOpt.get();
            boolean isHrAdmin = distUser.getHrUser() != null && loggedInUser.getId().equals(distUser.getHrUser().getId());
            // A non-normal user viewing their own review, who is not also its HR user, is replaced
            // by a UserVo copy. The copy holds only the company roles named "USER", so the checks
            // below see that role set instead of their own.
            if (loggedInUser.getId().equals(distUser.getUser().getId()) && !isHrAdmin
                        && !loggedInUser.isNormalUser()) {
                UserVo userVo = UserVo.populate(loggedInUser);
                List<Role> roles = roleService.findAll(companyId);
                Set<Role> userRoleSet = roles.stream().filter(role -> "USER".equals(role.getName())).collect(Collectors.toSet());
                userVo.setRoles(userRoleSet);
                loggedInUser = userVo;

            }
            // Each tab flag is true when the distribution's form has at least one field in the
            // given section.
            List<Field> fields = fieldDao.getFieldsByFormIdAndSection(companyId, dist.getForm().getId(),
                        FormQuestionSectionsEnum.HR_AND_MANAGER.getId().longValue());
            boolean reviewerRemarksTab = fields.stream()
                        .anyMatch(field -> FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(field.getSection()));

            List<Field> hrFields = fieldDao.getFieldsByFormIdAndSection(companyId, dist.getForm().getId(),
                        FormQuestionSectionsEnum.HR_ONLY.getId().longValue());
            boolean hrTab = hrFields.stream().anyMatch(field -> FormQuestionSectionsEnum.HR_ONLY.getId().equals(field.getSection()));

            // Account ids of the HR user, assigned-to user, reviewed user and reviewer. The
            // reviewer must be non-null. Being in this set grants the team member or reviewer tab.
            Set<String> allowedUsers = new HashSet<>();
            Boolean isManagerInDistUser = false;
            if (FormTemplateType.REVIEW_360_DEGREE.getInternalName().equals(dist.getForm().getFormTemplate().getInternalName())) {
                isManagerInDistUser = distributionService.isUserManagerInDistributionUser(companyId, distUser.getDistribution().getId(),
                            loggedInUser.getId(), distUser.getUser().getId());

            }
            if (distUser.getHrUser() != null) {
                allowedUsers.add(distUser.getHrUser().getAccountId());
            }
            if (distUser.getAssignedToUser() != null) {
                allowedUsers.add(distUser.getAssignedToUser().getAccountId());
            }
            allowedUsers.add(distUser.getUser().getAccountId());
            allowedUsers.add(distUser.getReviewer().getAccountId());

            boolean isSelfAndMangerTemplate = FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName()
                        .equals(dist.getForm().getFormTemplate().getInternalName());

            addTeamMemberTab(isSelfAndMangerTemplate, loggedInUser, allowedUsers, dist, isResponseShared, tabs);

            FormTabVo reviewerTab = addReviewerTab(isSelfAndMangerTemplate, loggedInUser, dist, distUser, isResponseShared, allowedUsers,
                        isManagerInDistUser);
            if (reviewerTab != null) {
                tabs.add(reviewerTab);
            }
            // The reviewed user and assigned-to user are removed before the remarks tab check, so
            // set membership leaves only the HR user and reviewer. Because the set holds each
            // account id once, an HR user or reviewer who shares an account id with a removed
            // person loses membership too.
            allowedUsers.remove(distUser.getUser().getAccountId());
            if (distUser.getAssignedToUser() != null) {
                allowedUsers.remove(distUser.getAssignedToUser().getAccountId());
            }

            addReviewerRemarksTab(reviewerRemarksTab, loggedInUser, dist, distUser, isResponseShared, allowedUsers, tabs);

            addHrUserTab(hrTab, loggedInUser, dist, distUser, tabs);

            tabVo.setTabs(tabs);
            tabVo.setDistributionName(dist.getTitle());
        }
        return tabVo;
    }

    /**
     * Only for self-and-manager templates. Admins, involved users, holders of view-response
     * permission and share recipients get the team member tab.
     */
    private void addTeamMemberTab(boolean isSelfAndMangerTemplate, User loggedInUser, Set<String> allowedUsers, Distribution dist,
                boolean isResponseShared, List<FormTabVo> tabs) {
        if (isSelfAndMangerTemplate && (loggedInUser.isAdmin() || allowedUsers.contains(loggedInUser.getAccountId())
                    || FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist) || isResponseShared)) {
            tabs.add(FormTabVo.populate(TEAM_MEMBER_TAB));
        }
    }

    /**
     * Only for templates other than self-and-manager, and returns the tab instead of adding it.
     * View-response permission counts only when the viewer is not the reviewed user. Involvement,
     * admin rights, a 360 manager role or a share grant it without that restriction.
     */
    private FormTabVo addReviewerTab(boolean isSelfAndMangerTemplate, User loggedInUser, Distribution dist, DistributionUser distUser,
                boolean isResponseShared, Set<String> allowedUsers, Boolean isManagerInDistUser) {

        if (!isSelfAndMangerTemplate && (loggedInUser.isAdmin() || allowedUsers.contains(loggedInUser.getAccountId()) || isManagerInDistUser
                    || isResponseShared || (FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist)
                    && !distUser.getUser().getAccountId().equals(loggedInUser.getAccountId())))) {
            return FormTabVo.populate(REVIEWER_TAB);
        }
        return null;
    }

    /**
     * Same user, role and permission conversion as in getFormResponse, so FormPermission checks
     * have permission modules and options available.
     */
    private UserConverterConfig getUserConverterConfig() {
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
        PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
        permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
        permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
        roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
        userConverterConfig.setRoleConverterConfig(roleConverterConfig);
        return userConverterConfig;
    }

    /**
     * Requires reviewer-remarks fields and some right to view. It is never shown to the reviewed
     * user, whatever their permissions or shares.
     */
    private void addReviewerRemarksTab(boolean reviewerRemarksTab, User loggedInUser, Distribution dist, DistributionUser distUser,
                boolean isResponseShared, Set<String> allowedUsers, List<FormTabVo> tabs) {
        if (reviewerRemarksTab && (loggedInUser.isAdmin() || allowedUsers.contains(loggedInUser.getAccountId()) || isResponseShared
                    || FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist))
                    && !distUser.getUser().getAccountId().equals(loggedInUser.getAccountId())) {
            tabs.add(FormTabVo.populate(REVIEWER_REMARKS_TAB));
        }
    }

    /**
     * Requires HR-only fields. Shown to admins, to view-response permission holders other than the
     * reviewed user, and to the distribution user's HR user.
     */
    private void addHrUserTab(boolean hrTab, User loggedInUser, Distribution dist, DistributionUser distUser, List<FormTabVo> tabs) {
        if (hrTab
                    && (loggedInUser.isAdmin() || (FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist)
                    && !distUser.getUser().getAccountId().equals(loggedInUser.getAccountId())) || (distUser.getHrUser() != null
                    && loggedInUser.getAccountId().equals(distUser.getHrUser().getAccountId())))) {
            tabs.add(FormTabVo.populate(HR_USER_TAB));
        }
    }

    /**
     * Transactional delegate that looks up one answer by response, field and responder.
     */
    @Override
    @Transactional
    public ResponseAnswer findResponseAnswer(Long companyId, Long responseId, Long fieldId, Long userId) {
        return responseDao.findResponseAnswer(companyId, responseId, fieldId, userId);
    }

    /**
     * Converts the distribution user to a VO for the viewer. The distribution, anonymity, form,
     * shares and period texts are filled in only for admins, users with access, or managers within
     * this review. Otherwise the bare converted VO is returned. Here the user is loaded with roles
     * but without permission details.
     */
    private DistributionUserVo getDistributionUser(Long companyId, DistributionUser distributionUser, String loggedInUser) {

        UserConverterConfig userConverterConfig = new UserConverterConfig();
        RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
        userConverterConfig.setRoleConverterConfig(roleConverterConfig);
        User userOpt = userService.findByAccountId(companyId, loggedInUser, userConverterConfig);
        boolean isManagerInDistUser = false;
        if (distributionUser != null && userOpt != null) {
            isManagerInDistUser = distributionService.isUserManagerInDistributionUser(companyId, distributionUser.getDistribution().getId(),
                        userOpt.getId(), distributionUser.getUser().getId());

        }
        DistributionUserVo distUser = DistributionUserVo.populate(distributionUser);
        if (userOpt != null && (userOpt.isAdmin() || distributionUserService.hasAccess(companyId, distUser.getId(), userOpt.getId())
                    || isManagerInDistUser)) {
            DistributionVo distribution = DistributionVo.populate(distUser.getDistribution());
            distUser.setDistribution(distribution);
            UserVo user = UserVo.populate(userOpt);
            setDistUserData(companyId, user, distribution, distUser);

            // The review period reads "start to end", with the localized "to" text, only when both
            // dates exist. Otherwise it is the localized not-available text. The process period
            // always uses start and end dates, which must therefore be present.
            if (distribution.getReviewPeriodStart() != null && distribution.getReviewPeriodEnd() != null) {
                distribution.setReviewPeriod(
                            DateFormatter.formatDate(distribution.getReviewPeriodStart(), FALSE) + " " + i18n.getText("com.lantetia.apps.core.service.to.text")
                                        + " " + DateFormatter.formatDate(distribution.getReviewPeriodEnd(), FALSE));
            } else {
                distribution.setReviewPeriod(i18n.getText("com.lantetia.apps.core.service.na.text"));
            }
            distribution.setProcessPeriod(DateFormatter.formatDate(distribution.getStartDate(), FALSE) + " "
                        + i18n.getText("com.lantetia.apps.core.service.to.text") + " " + DateFormatter.formatDate(distribution.getEndDate(), FALSE));
        }
        return distUser;
    }

    /**
     * Sets anonymity flags, converts the form once and shares that same FormVo between the
     * distribution user and the distribution. It hides the reviewer and assigned-to user behind
     * their anonymous forms unless the viewer is that person, and lists the response's share
     * recipients.
     */
    private void setDistUserData(Long companyId, UserVo user, DistributionVo distribution, DistributionUserVo distUser) {
        boolean isUserManager = distributionService.isUserManagerInDistribution(companyId, distribution.getId(), user.getId());
        distUser.setIsReviewerAnonymous(isUserManager, user, distribution, distribution.getIs360Template());
        distUser.setIsReviewerTypeAnonymous(isUserManager, user, distribution, distribution.getIs360Template());
        FormVo form = FormVo.populate(distUser.getForm());
        distUser.setForm(form);
        distribution.setForm(form);
        // Anonymity is checked after both flags are set, because it decides whether reviewer
        // identities are replaced.
        if (distUser.isReviewerAnonymous()) {
            if (!user.getAccountId().equals(distUser.getReviewer().getAccountId())) {
                distUser.setReviewer(distUser.getReviewer().getAnonymous());
            }
            if (distUser.getAssignedToUser() != null && !user.getAccountId().equals(distUser.getAssignedToUser().getAccountId())) {
                distUser.setAssignedToUser(distUser.getAssignedToUser().getAnonymous());
            }
        }
        ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();

        responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
        Response response = responseDao.getResponse(companyId, distUser.getId(), null, null, responseShareConverterConfig,
                    new ResponseConverterConfig());
        // Recipients pass through a HashSet, so duplicates that User's equality treats as equal
        // are dropped, and list order is not preserved. A missing response gives an empty list.
        Set<User> shareUsers = new HashSet<>();
        if (response != null) {
            List<ResponseShare> responseShares = response.getResponseShares();
            if (responseShares != null) {
                for (ResponseShare responseShare : responseShares) {
                    shareUsers.add(responseShare.getUser());
                }
            }
        }
        distUser.setResponseShares(new ArrayList<>(shareUsers));
    }

    /**
     * Publishes a form notification event for the given mail action. Every exception, including a
     * null user when reading its id, is logged and swallowed, so callers never see a publishing
     * failure.
     */
    @Override
    public void sendFormNotificationMail(DistributionUser distributionUser, Distribution distribution, String loggedInUser,
                Long companyId, User user, FormMailActionEnum mailActionEnum) {
        try {
            FormNotificationEvent formNotificationEvent = new FormNotificationEvent(distributionUser, distribution, mailActionEnum,
                        user.getId(), EventEnum.FORM_NOTIFICATION.getId(), loggedInUser, companyId);
            eventPublisher.publishEvent(formNotificationEvent);
        } catch (Exception e) {
            logger.error("Exception while sending job. nothing should happen", e);
        }
    }

    /**
     * Runs an export of the whole distribution only for users with view-response permission on it.
     * A new BaseExport is built per call from this service's collaborators. The result is TRUE
     * once export returns, and an error message when permission is lacking.
     */
    @Override
    @Transactional
    public ServiceResponse<Boolean> exportDistribution(Distribution dist, User user, Long companyId, String path) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();

        boolean hasViewResponsePermission = FormPermission.hasViewDistributionResponsePermission(user, dist);
        if (!hasViewResponsePermission) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.view.dist.response.permission.error"));
        } else {
            BaseExport export = new BaseExport(i18n, responseDao, formDao, eventPublisher, fileStore, routeHelper, distributionService,
                        distributionUserService);
            export.export(companyId, dist, user, path);
            response.setInstance(true);
        }
        return response;
    }

    /**
     * Same permission rule and export path as exportDistribution, limited to one distribution
     * user. The permission is checked against the passed distribution, not one looked up from
     * distUser.
     */
    @Override
    @Transactional
    public ServiceResponse<Boolean> exportDistributionUser(DistributionUser distUser, User user, Long companyId, Distribution dist,
                String path) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();

        boolean hasViewResponsePermission = FormPermission.hasViewDistributionResponsePermission(user, dist);
        if (!hasViewResponsePermission) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.view.dist.response.permission.error"));
        } else {
            BaseExport export = new BaseExport(i18n, responseDao, formDao, eventPublisher, fileStore, routeHelper, distributionService,
                        distributionUserService);
            export.export(companyId, distUser, user, dist, path);
            response.setInstance(true);
        }
        return response;
    }

    /**
     * Replaces a response's share list through a workflow action and returns the resulting
     * recipients. If no response exists for the distribution user, an empty ServiceResponse is
     * returned. The workflow runs only when the distribution user has a workflow entry and the
     * request has an action id.
     */
    @Override
    @Transactional
    public ServiceResponse<ShareActionVo> updateResponseShares(Long companyId, ShareActionVo shareActionVo, UserVo userVo) {
        ServiceResponse<ShareActionVo> res = ServiceResponse.createInstance();
        ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
        responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
        ResponseConverterConfig responseConverterConfig = new ResponseConverterConfig();
        FormConverterConfig formConverterConfig = new FormConverterConfig();
        formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
        formConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
        responseConverterConfig.setFormConverterConfig(formConverterConfig);
        DistributionUserConverterConfig distributionUserConverterConfig = new DistributionUserConverterConfig();
        distributionUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
        UserConverterConfig reviewerConverterConfig = new UserConverterConfig();
        reviewerConverterConfig.setManagerConverterConfig(new UserConverterConfig());
        distributionUserConverterConfig.setReviewerConverterConfig(reviewerConverterConfig);
        distributionUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
        distributionUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
        distributionUserConverterConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
        distributionUserConverterConfig.setDistributionConverterConfig(new DistributionConverterConfig());
        responseConverterConfig.setDistributionUserConverterConfig(distributionUserConverterConfig);

        // The response is loaded with its form, including template and workflow, and its
        // distribution user with reviewer, manager, user, HR user, assigned-to user and
        // distribution. populateResponseShares and the workflow inputs read all of these.
        Response response = responseDao.getResponse(companyId, shareActionVo.getDistUserId(), null, null, responseShareConverterConfig,
                    responseConverterConfig);
        if (response != null) {
            DistributionUser distributionUser = response.getDistributionUser();
            ResponseVo responseVo = populateResponseShares(shareActionVo, userVo, response);
            Optional<User> userOpt = userService.findById(userVo.getCompanyId(), userVo.getId(), new UserConverterConfig());

            Distribution distribution = distributionService.findByDistUserId(companyId, distributionUser.getId(),
                        new DistributionConverterConfig());
            Form form = null;
            // The form is attached only when a distribution with a positive id is found. Otherwise
            // the workflow receives a null form.
            if (distribution != null && distribution.getId() > 0) {
                form = response.getForm();
                distributionUser.setForm(form);
                distribution.setForm(form);
            }

            Long workflowId = distributionUser.getWorkflowEntryId();
            if (workflowId != null && shareActionVo.getActionId() != null) {
                Workflow workflow = new UpraiseWorkflow(userVo.getAccountId(), userVo.getCompanyId());
                final Map<String, Object> inputs = new HashMap<>();
                inputs.put("distributionUser", distributionUser);
                inputs.put("distribution", distribution);
                inputs.put("response", responseVo);
                inputs.put("form", form);
                inputs.put("companyId", userVo.getCompanyId());
                // A viewer id that no longer resolves passes a null loggedInUser into the workflow
                // instead of failing here.
                inputs.put("loggedInUser", (userOpt.isPresent()) ? userOpt.get() : null);
                inputs.put("validate", Boolean.TRUE);
                doUpdateResponseSharesAction(workflow, workflowId, shareActionVo, companyId, inputs, responseVo, res);

            }
        }
        return res;
    }

    /**
     * Runs the share action and, on success, reports the recipients as re-read from the DAO, not
     * the requested list. The action id is narrowed to int for doAction. Input errors keep their
     * field detail; other workflow errors keep only the message.
     */
    private void doUpdateResponseSharesAction(Workflow workflow, Long workflowId, ShareActionVo shareActionVo, Long companyId,
                Map<String, Object> inputs, ResponseVo responseVo, ServiceResponse<ShareActionVo> res) {
        try {
            workflow.doAction(workflowId, shareActionVo.getActionId().intValue(), inputs);
            List<User> sharedUsers = responseDao.findAllSharedUsers(companyId, responseVo.getId());
            List<UserVo> sharedVoUsers = new ArrayList<>();
            sharedUsers.stream().forEach(x -> sharedVoUsers.add(UserVo.populate(x)));
            shareActionVo.setUsers(sharedVoUsers);
            res.setInstance(shareActionVo);
        } catch (InvalidInputException e) {
            res.addErrors(e.getErrors());
        } catch (WorkflowException e) {
            e.printStackTrace();
            res.addErrorMessage(e.getMessage());
        }
    }

    /**
     * Builds the new share list. Existing shares survive only for the reviewer, the reviewed user
     * and the HR user; every other previous share is dropped unless requested again. Requested
     * users are added and null entries skipped. Example: existing {reviewer 10, other 20} and
     * request [30] give ids {10, 30}. Implicit users are kept only if they were already shared,
     * never added automatically.
     */
    private ResponseVo populateResponseShares(ShareActionVo shareActionVo, UserVo userVo, Response response) {
        DistributionUser distributionUser = response.getDistributionUser();
        Set<Long> implicitUsers = new HashSet<>();
        implicitUsers.add(distributionUser.getReviewer().getId());
        implicitUsers.add(distributionUser.getUser().getId());
        if (distributionUser.getHrUser() != null) {
            implicitUsers.add(distributionUser.getHrUser().getId());
        }
        Set<Long> updatedResponseShare = new HashSet<>();
        if (response.getResponseShares() != null) {
            for (ResponseShare responseShare : response.getResponseShares()) {
                if (implicitUsers.contains(responseShare.getUser().getId())) {
                    updatedResponseShare.add(responseShare.getUser().getId());
                }
            }
        }
        List<UserVo> shareUsers = shareActionVo.getUsers() != null ? shareActionVo.getUsers() : new ArrayList<>();
        shareUsers.stream().filter(x -> x != null).forEach(shareUser -> updatedResponseShare.add(shareUser.getId()));
        // An empty id set skips the user lookup. Each found user becomes one ResponseShareVo bound
        // to the stored response.
        List<User> users = (!updatedResponseShare.isEmpty())
                    ? userService.findByIds(userVo.getCompanyId(), new ArrayList<>(updatedResponseShare))
                    : new ArrayList<>();
        List<ResponseShare> responseShares = new ArrayList<>();
        for (User user : users) {
            ResponseShareVo responseShareVo = new ResponseShareVo();
            responseShareVo.setResponse(response);
            responseShareVo.setUser(user);
            responseShares.add(responseShareVo);
        }
        ResponseVo responseVo = new ResponseVo();
        responseVo.setId(response.getId());
        responseVo.setResponseShares(responseShares);
        return responseVo;
    }

    /**
     * Overload of findResponseAnswer that also matches the objective, for objective-backed fields
     * that share a field id.
     */
    @Override
    @Transactional
    public ResponseAnswer findResponseAnswer(Long companyId, Long responseId, Long fieldId, Long objectiveId, Long userId) {
        return responseDao.findResponseAnswer(companyId, responseId, fieldId, objectiveId, userId);
    }

    /**
     * Publishes a reminder event. Unlike sendFormNotificationMail, failures here propagate to the
     * caller.
     */
    @Override
    public void sendFormReminder(DistributionUser distributionUser, Distribution distribution, Long companyId, User user) {
        FormReminderEvent formReminderEvent = new FormReminderEvent(distributionUser, distribution, user.getId(),
                    EventEnum.FORM_REMINDER.getId(), companyId);
        eventPublisher.publishEvent(formReminderEvent);
    }

    /**
     * Transactional delegate that loads a response by its own id, with the caller choosing which
     * related data each config converts.
     */
    @Override
    @Transactional
    public Response getFormResponse(Long companyId, Long responseId, ResponseAnswerConverterConfig responseAnswerConverterConfig,
                SectionScoreConverterConfig sectionScoreConverterConfig, ResponseShareConverterConfig responseShareConverterConfig,
                ResponseConverterConfig responseConverterConfig) {
        return responseDao.getFormResponse(companyId, responseId, responseAnswerConverterConfig, sectionScoreConverterConfig,
                    responseShareConverterConfig, responseConverterConfig);
    }

    /**
     * Builds one ReportData across distributions by merging field statistics. Missing
     * distributions are skipped silently. The first distribution without view-response permission
     * adds an error, stops the loop and withholds any data merged so far. An empty id list yields
     * a null instance with no error.
     */
    @Override
    @Transactional
    public ServiceResponse<ReportData> generateDistributionReportsData(Long companyId, User loggedInUser, List<Long> distIds,
                List<Long> userIds, Integer filterBy) {
        ServiceResponse<ReportData> serviceResponse = ServiceResponse.createInstance();
        ReportData reportData = null;
        for (Long distId : distIds) {
            Optional<Distribution> dist = distributionService.findById(companyId, distId, false, new DistributionConverterConfig());
            if (!dist.isPresent()) {
                continue;
            }
            if (!FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist.get())) {
                serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.core.permission.error"));
                break;
            }
            // The first report becomes the base, and each later report's field statistics are
            // merged by field id.
            ReportData report = getReportData(companyId, distId, userIds, filterBy);
            reportData = mergeReportData(reportData, report);

        }
        if (!serviceResponse.hasAnyErrors()) {
            serviceResponse.setInstance(reportData);
        }
        return serviceResponse;
    }

    /**
     * Returns paged field comments across only those distributions that exist and that the user
     * may view. The rest are dropped silently, so the DAO may receive an empty id list.
     */
    @Override
    @Transactional
    public Page<ResponseAnswer> getReportFieldComments(Long companyId, User loggedInUser, List<Long> distIds, List<Long> userIds,
                Integer searchBy, Integer viewFor, Long fieldId, Pageable pageable) {
        List<Long> ids = new ArrayList<>();
        for (Long id : distIds) {
            DistributionConverterConfig converterConfig = new DistributionConverterConfig();
            Optional<Distribution> dist = distributionService.findById(companyId, id, false, converterConfig);
            if (dist.isPresent() && (FormPermission.hasViewDistributionPermission(loggedInUser, dist.get()))) {
                ids.add(id);
            }
        }

        return responseDao.getResponseAnsComments(companyId, ids, userIds, searchBy, viewFor, fieldId, pageable);

    }

    /**
     * Builds 360 report data. Unlike generateDistributionReportsData, a missing distribution is an
     * error, and any error stops the loop and withholds the result. Each permitted distribution
     * replaces reportData instead of merging, so the instance holds the last one processed. An
     * empty id list returns an empty ReportData.
     */
    @Override
    @Transactional
    public ServiceResponse<ReportData> generateForm360ReportsData(Long companyId, User loggedInUser, List<Long> distIds,
                List<Long> userIds, Integer filterBy) {
        ReportData reportData = new ReportData();
        ServiceResponse<ReportData> serviceResponse = ServiceResponse.createInstance();

        for (Long distId : distIds) {
            Optional<Distribution> dist = distributionService.findById(companyId, distId, false, new DistributionConverterConfig());
            if (dist.isPresent()) {
                if (FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist.get())) {
                    reportData = get360ReportData(companyId, distId, userIds, filterBy);
                } else {
                    serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.core.permission.error"));
                }
            } else {
                serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.dist.not.found"));
            }
            if (serviceResponse.hasAnyErrors()) {
                break;
            }
        }
        if (!serviceResponse.hasAnyErrors()) {
            serviceResponse.setInstance(reportData);
        }
        return serviceResponse;
    }

    /**
     * Merges report2 into report1 section by section. A null report1 simply adopts report2, which
     * is how the first distribution seeds the result.
     */
    private ReportData mergeReportData(ReportData report1, ReportData report2) {
        if (report1 == null) {
            report1 = report2;
        } else {
            mergeForResponseVo(report1.getUserFormResponseVo(), report2.getUserFormResponseVo());
            mergeForResponseVo(report1.getReviewerFormResponseVo(), report2.getReviewerFormResponseVo());
            mergeForResponseVo(report1.getHrUserFormResponseVo(), report2.getHrUserFormResponseVo());
            mergeForResponseVo(report1.getReviewerRemarks(), report2.getReviewerRemarks());
            mergeForResponseVo(report1.getUserReviewerResponseVo(), report2.getUserReviewerResponseVo());

        }
        return report1;
    }

    /**
     * Pairs fields by id. For each field of the second VO that also appears in the first,
     * mergeField is called with the second VO's field first. Fields present on only one side are
     * untouched, and a null VO on either side skips the merge.
     */
    private FormResponseVo mergeForResponseVo(FormResponseVo responseVo1, FormResponseVo responseVo2) {
        Map<Long, Field> userFieldMap = new HashMap<>();
        if (responseVo1 != null && responseVo2 != null) {
            for (GroupVo groupVo : responseVo1.getGroups()) {
                // Fields in report groups are FieldVo instances created by getFormResponseVo,
                // which makes the casts below hold.
                for (com.lantetia.apps.persistence.entity.form.Field field : groupVo.getFields()) {
                    userFieldMap.put(field.getId(), field);
                }
            }

            for (GroupVo groupVo : responseVo2.getGroups()) {
                for (com.lantetia.apps.persistence.entity.form.Field field : groupVo.getFields()) {
                    Field field2 = userFieldMap.get(field.getId());
                    if (field2 != null) {
                        mergeField((FieldVo) field, (FieldVo) field2);
                    }
                }
            }
        }
        return responseVo1;
    }

    /**
     * Merges the second field's statistics into the first's via FieldStats.merge. Nothing happens
     * when either side has no statistics.
     */
    private void mergeField(FieldVo field, FieldVo field2) {
        if (field.getFieldStats() != null && field2.getFieldStats() != null) {
            field.getFieldStats().merge(field2.getFieldStats());
        }
    }

    /**
     * Builds five per-section report views for one distribution. Objective fields are excluded.
     * User, reviewer and HR answers are fetched once and reused: reviewer answers feed both the
     * reviewer-only and reviewer-remarks views, and the combined section gets user and reviewer
     * answers side by side. A section without fields yields a null view.
     */
    private ReportData getReportData(Long companyId, Long distId, List<Long> userIds, Integer filterBy) {
        ReportData reportData = new ReportData();
        reportData.setDistributionId(distId);
        List<Field> fields = fieldDao.getFieldsByDistId(companyId, distId);
        fields = fields.stream()
                    .filter(field -> !(FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals((field.getType()))))
                    .collect(Collectors.toList());

        List<? extends ResponseAnswer> userAnswers = responseDao.getUserResponseAnswers(companyId, distId, userIds, filterBy);
        List<? extends ResponseAnswer> reviewerAnswers = responseDao.getReviewerResponseAnswers(companyId, distId, userIds, filterBy);
        List<? extends ResponseAnswer> hrUserAnswers = responseDao.getHrResponseAnswers(companyId, distId, userIds, filterBy);
        FormResponseVo generateUserReportData = generateUserOnlyReportData(fields, userAnswers);
        reportData.setUserFormResponseVo(generateUserReportData);
        FormResponseVo generateReviewerReportData = generateReviewerOnlyReportData(fields, reviewerAnswers);
        reportData.setReviewerFormResponseVo(generateReviewerReportData);
        FormResponseVo generateReviewerRemarksData = generateReviewerRemarksData(fields, reviewerAnswers);
        reportData.setReviewerRemarks(generateReviewerRemarksData);
        FormResponseVo generateUserAndReviewerReportData = generateUserAndReviewerReportData(fields, userAnswers, reviewerAnswers);
        reportData.setUserReviewerResponseVo(generateUserAndReviewerReportData);
        FormResponseVo generateHrUserReportData = generateHrUserReportData(fields, hrUserAnswers);
        reportData.setHrUserFormResponseVo(generateHrUserReportData);
        return reportData;
    }

    /**
     * Builds 360 report data on the self-respondent view. With filterBy 4, all other respondents
     * together fill the reviewer statistics. With any other value, managers, direct reports and
     * peers fill separate statistic slots. filterBy must be non-null.
     */
    private ReportData get360ReportData(Long companyId, Long distId, List<Long> userIds, Integer filterBy) {
        ReportData reportData = new ReportData();
        List<Field> fields = fieldDao.getFieldsByDistId(companyId, distId);
        fields = fields.stream()
                    .filter(field -> !(IMPORT_OBJECTIVES.getType().equals((field.getType()))))
                    .collect(Collectors.toList());
        if (filterBy.equals(4)) {
            List<Long> responderTypes = new ArrayList<>();
            List<Long> otherTypes = new ArrayList<>();
            otherTypes.add(DistUserResponseTypeEnum.MANAGER.getType());
            otherTypes.add(DistUserResponseTypeEnum.PEER.getType());
            otherTypes.add(DistUserResponseTypeEnum.DIRECT_REPORT.getType());
            responderTypes.add(DistUserResponseTypeEnum.SELF.getType());
            // Self and others are fetched separately, so each builds its own statistics over the
            // same field list before being joined.
            List<? extends ResponseAnswer> userAnswers = responseDao.getReviewer360Answers(companyId, distId, userIds,
                        filterBy, responderTypes);
            List<? extends ResponseAnswer> reviewerAnswers = responseDao.getReviewer360Answers(companyId, distId, userIds,
                        filterBy, otherTypes);
            FormResponseVo userReportData = getFormResponseVo(fields, userAnswers);
            FormResponseVo reviewerReportData = getFormResponseVo(fields, reviewerAnswers);
            // The other side's user-level statistics and answers become the reviewer statistics
            // and answers on the self side; b is never changed.
            final Merge selfVsOthers = (a, b) -> {
                a.setReviewerStats(b.getUserStats());
                a.setReviewerAnswers(b.getUserAnswers());
                return a;
            };
            merge(userReportData, reviewerReportData, selfVsOthers);
            reportData.setUserFormResponseVo(userReportData);
        } else {
            List<Long> userType = new ArrayList<>();
            List<Long> managerType = new ArrayList<>();
            List<Long> directReportType = new ArrayList<>();
            List<Long> peersType = new ArrayList<>();
            userType.add(DistUserResponseTypeEnum.SELF.getType());
            managerType.add(DistUserResponseTypeEnum.MANAGER.getType());
            directReportType.add(DistUserResponseTypeEnum.DIRECT_REPORT.getType());
            peersType.add(DistUserResponseTypeEnum.PEER.getType());
            List<? extends ResponseAnswer> userAnswers = responseDao.getReviewer360Answers(companyId, distId, userIds, filterBy, userType);
            List<? extends ResponseAnswer> reviewerAnswers = responseDao.getReviewer360Answers(companyId, distId, userIds, filterBy, managerType);
            List<? extends ResponseAnswer> directReportsAnswers = responseDao.getReviewer360Answers(companyId, distId, userIds, filterBy,
                        directReportType);
            List<? extends ResponseAnswer> peersAnswers = responseDao.getReviewer360Answers(companyId, distId, userIds, filterBy, peersType);

            // Each answer group gets its own FormResponseVo built from the same fields. That keeps
            // field ids aligned, so merge can pair them.
            FormResponseVo userReportData = getFormResponseVo(fields, userAnswers);
            FormResponseVo reviewerReportData = getFormResponseVo(fields, reviewerAnswers);

            final Merge teamMemberReviewer = (a, b) -> {
                a.setReviewerStats(b.getUserStats());
                a.setReviewerAnswers(b.getUserAnswers());
                return a;
            };
            merge(userReportData, reviewerReportData, teamMemberReviewer);

            FormResponseVo directReportData = getFormResponseVo(fields, directReportsAnswers);
            // Same join as above, but into the direct-report slots.
            final Merge userVsDirectReports = (a, b) -> {
                a.setDirectReportStats(b.getUserStats());
                a.setDirectReportAnswers(b.getUserAnswers());
                return a;
            };
            merge(userReportData, directReportData, userVsDirectReports);

            FormResponseVo peersReportData = getFormResponseVo(fields, peersAnswers);
            // Same join again, into the peer slots, leaving userReportData carrying all four
            // respondent types.
            final Merge userVsPeers = (a, b) -> {
                a.setPeersStats(b.getUserStats());
                a.setPeersAnswers(b.getUserAnswers());
                return a;
            };
            merge(userReportData, peersReportData, userVsPeers);
            reportData.setUserFormResponseVo(userReportData);
        }
        return reportData;
    }

    /**
     * Builds the combined-section view from user answers, then copies the reviewer side's
     * statistics and answers into its reviewer slots. Both views use the same fields, so both are
     * null together when the section has none.
     */
    private FormResponseVo generateUserAndReviewerReportData(List<Field> fields, List<? extends ResponseAnswer> userAnswers,
                List<? extends ResponseAnswer> reviewerAnswers) {
        List<com.lantetia.apps.persistence.entity.form.Field> userFields = fields.stream()
                    .filter(field -> ABOUT_AND_MANAGER.getId().equals(field.getSection())).collect(Collectors.toList());
        FormResponseVo userFormResponseVo = getFormResponseVo(userFields, userAnswers);
        FormResponseVo reviewerFormResponseVo = getFormResponseVo(userFields, reviewerAnswers);
        final Merge reviewerMerge = (a, b) -> {
            a.setReviewerStats(b.getUserStats());
            a.setReviewerAnswers(b.getUserAnswers());
            return a;
        };
        merge(userFormResponseVo, reviewerFormResponseVo, reviewerMerge);
        return userFormResponseVo;

    }

    /**
     * ABOUT_ONLY fields with user answers; null when the form has no such fields.
     */
    private FormResponseVo generateUserOnlyReportData(List<Field> fields, List<? extends ResponseAnswer> answers) {
        List<com.lantetia.apps.persistence.entity.form.Field> userFields = fields.stream()
                    .filter(field -> ABOUT_ONLY.getId().equals(field.getSection())).collect(Collectors.toList());
        FormResponseVo userFormResponseVo = getFormResponseVo(userFields, answers);
        return userFormResponseVo;

    }

    /**
     * MANAGER_ONLY fields with reviewer answers; null when the form has no such fields.
     */
    private FormResponseVo generateReviewerOnlyReportData(List<Field> fields, List<? extends ResponseAnswer> answers) {
        List<com.lantetia.apps.persistence.entity.form.Field> reviewerFields = fields.stream()
                    .filter(field -> MANAGER_ONLY.getId().equals(field.getSection())).collect(Collectors.toList());
        FormResponseVo reviewerFormResponseVo = getFormResponseVo(reviewerFields, answers);
        return reviewerFormResponseVo;

    }

    /**
     * HR_AND_MANAGER fields, fed with reviewer answers by getReportData; null when the form has no
     * such fields.
     */
    private FormResponseVo generateReviewerRemarksData(List<Field> fields, List<? extends ResponseAnswer> answers) {
        List<com.lantetia.apps.persistence.entity.form.Field> reviewerFields = fields.stream()
                    .filter(field -> HR_AND_MANAGER.getId().equals(field.getSection())).collect(Collectors.toList());
        FormResponseVo reviewerFormResponseVo = getFormResponseVo(reviewerFields, answers);
        return reviewerFormResponseVo;
    }

    /**
     * HR_ONLY fields with HR user answers; null when the form has no such fields.
     */
    private FormResponseVo generateHrUserReportData(List<Field> fields, List<? extends ResponseAnswer> answers) {
        List<com.lantetia.apps.persistence.entity.form.Field> reviewerFields = fields.stream()
                    .filter(field -> HR_ONLY.getId().equals(field.getSection())).collect(Collectors.toList());
        FormResponseVo hrUserFormResponseVo = getFormResponseVo(reviewerFields, answers);
        return hrUserFormResponseVo;
    }

    /**
     * Turns fields and answers into grouped FieldVo clones carrying their answers and computed
     * statistics. An empty field list returns null, which merge and mergeForResponseVo treat as
     * nothing to do.
     */
    private FormResponseVo getFormResponseVo(List<Field> fields, List<? extends ResponseAnswer> answers) {
        if (fields.isEmpty()) {
            return null;
        }
        List<FieldVo> userFields = new ArrayList<>();
        FormResponseVo formResponseVo = FormResponseVo.createFormResponse();

        Map<String, GroupVo> groups = new HashMap<>();
        Map<Long, FieldVo> fieldsVo = new HashMap<>();
        for (Field field : fields) {
            // Groups are keyed by group number then section, e.g. group 2 in section 1 gives
            // "2~1", and a field with no group gives "null~1". The group field and its member
            // fields must yield the same key to share a GroupVo.
            String key = field.getGroupNumber() + "~" + field.getSection();
            populateFieldAndGroupData(userFields, groups, fieldsVo, field, key);
        }
        if (answers != null) {
            for (ResponseAnswer answer : answers) {
                ResponseAnswerVo answerVo = ResponseAnswerVo.populate(answer);
                // Answers are matched to clones by field id. Answers for fields outside this list
                // are ignored, and the answer's field reference is cleared once attached.
                FieldVo fieldVo = fieldsVo.get(answerVo.getField().getId());
                if (fieldVo != null) {
                    answerVo.setField(null);
                    setAnswerForYesNoField(fieldVo, answerVo);
                    fieldVo.addReportAnswer(answerVo);
                }
            }
        }
        // Statistics are computed only after every answer is attached, since FieldStats is built
        // from the full answer list.
        for (FieldVo fieldVo : userFields) {
            if (fieldVo != null) {
                fieldVo.setFieldStats(new FieldStats(fieldVo, fieldVo.getReportAnswers()));
            }
        }
        // Groups come out of a HashMap in no set order; sortfields runs after them to impose
        // order.
        formResponseVo.setGroups(new ArrayList<>(groups.values()));
        formResponseVo.sortfields();
        return formResponseVo;
    }

    /**
     * Inverts YesNo answers for reports: "1" becomes "0", and any other value, null included,
     * becomes "1". Other field types are unchanged.
     */
    private void setAnswerForYesNoField(FieldVo fieldVo, ResponseAnswerVo answerVo) {
        if ("YesNo".equals(fieldVo.getType())) {
            answerVo.setValue(((answerVo.getValue() != null) && ("1".equals(answerVo.getValue()))) ? "0" : "1");
        }

    }

    /**
     * Member fields are cloned, indexed by id and added to their group, creating it if needed.
     * Each member sets the group's section and sequence, so the last field processed decides them.
     * Group fields supply the group's title, description, weightage, number and scorability from
     * their settings JSON. A parse or read failure is logged, and the group may remain in the map
     * without those values.
     */
    private void populateFieldAndGroupData(List<FieldVo> userFields, Map<String, GroupVo> groups, Map<Long, FieldVo> fieldsVo, Field field,
                String key) {
        if (!FieldTypeEnum.GROUP.getType().equals(field.getType())) {
            FieldVo cloneField = FieldVo.cloneField(field);
            fieldsVo.put(cloneField.getId(), cloneField);
            userFields.add(cloneField);
            GroupVo groupVo = groups.get(key);
            if (groupVo == null) {
                groupVo = new GroupVo();
                groupVo.setKey(key);
            }
            groupVo.setSectionNumber(field.getSection());
            groupVo.setSequence(field.getSequence().intValue());
            groupVo.addField(cloneField);
            groups.put(key, groupVo);
        } else {
            JsonNode node;
            try {
                node = CustomObjectMapper.getMapper().readTree(field.getSettings());
                GroupVo groupVo = groups.get(key);
                if (groupVo == null) {
                    groupVo = new GroupVo();
                    groupVo.setKey(key);
                    groupVo.setFields(new ArrayList<>());
                    // The group is stored before its settings are read, so it survives a failure
                    // in setGroupData.
                    groups.put(key, groupVo);
                }
                setGroupData(field, node, groupVo);
            } catch (Exception e) {
                logger.error("error in populateFieldAndGroupData", e);
            }

        }

    }

    /**
     * Reads the "en" settings object. Missing text or description gives "", missing weightage or
     * groupId gives 0, and a missing score flag gives false. A missing "en" object throws, which
     * populateFieldAndGroupData catches.
     */
    private void setGroupData(Field field, JsonNode node, GroupVo groupVo) {
        String sectionText = node.get("en").get("text") != null ? node.get("en").get("text").asText() : "";
        groupVo.setTitleKey(sectionText);

        String sectionDesc = node.get("en").get("description") != null ? node.get("en").get("description").asText() : "";
        groupVo.setDescKey(sectionDesc);
        groupVo.setWeightage(node.get("en").get("weightage") != null ? node.get("en").get("weightage").asInt() : 0);
        groupVo.setGroupNumber(node.get("en").get("groupId") != null ? node.get("en").get("groupId").asInt() : 0);
        groupVo.setScorable(node.get("en").get("score") != null && node.get("en").get("score").asBoolean());
        groupVo.setSequence(field.getSequence().intValue());
        groupVo.setSectionNumber(field.getSection());
    }

    /**
     * Pairs fields of the two views by id and applies the given merge to their statistics, user
     * side first. A null first view leaves nothing to merge into, because the new VO is local
     * only. The second view must be non-null whenever the first is, which holds when both come
     * from the same field list.
     */
    private void merge(FormResponseVo userResponseVo, FormResponseVo reviewerResponseVo,
                final Merge merge) {
        if (userResponseVo == null) {
            userResponseVo = new FormResponseVo();
        } else {
            Map<Long, FieldVo> userFieldMap = new HashMap<>();
            Map<String, GroupVo> userGroupMap = new HashMap<>();
            for (GroupVo groupVo : userResponseVo.getGroups()) {
                userGroupMap.put(groupVo.getKey(), groupVo);
                // Groups created from a group field alone may have an empty field list; those are
                // skipped.
                if (!CollectionUtils.isEmpty(groupVo.getFields())) {
                    for (com.lantetia.apps.persistence.entity.form.Field fieldVo : groupVo.getFields()) {
                        userFieldMap.put(fieldVo.getId(), (FieldVo) fieldVo);
                    }
                }
            }

            for (GroupVo groupVo : reviewerResponseVo.getGroups()) {
                if (!CollectionUtils.isEmpty(groupVo.getFields())) {
                    for (com.lantetia.apps.persistence.entity.form.Field field : groupVo.getFields()) {
                        FieldVo fieldVo = userFieldMap.get(field.getId());
                        if (fieldVo != null) {
                            FieldVo rfieldVo = (FieldVo) field;

                            FieldStats fieldStats = fieldVo.getFieldStats();
                            FieldStats fieldStats2 = rfieldVo.getFieldStats();
                            merge.merge(fieldStats, fieldStats2);
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<ResponseAnswer> getResponseAnswers(Long companyId, Long responseId,
                final ResponseAnswerConverterConfig responseAnswerConverterConfig) {
        return responseDao.getResponseAnswers(companyId, responseId, responseAnswerConverterConfig);
    }

    /**
     * Delegate returning what the DAO reports as duplicate answers for the company.
     */
    @Override
    public List<ResponseAnswer> getDuplicateResponseAnswers(Long companyId) {
        return responseDao.getDuplicateResponseAnswers(companyId);
    }

    /**
     * Delegate that filters answers by response, responder, field and objective together.
     */
    @Override
    public List<ResponseAnswer> findResponseAnswers(Long companyId, Long responseId, Long responseBy, Long fieldId, Long objectiveId,
    final ResponseAnswerConverterConfig responseAnswerConverterConfig) {
        return responseDao.findResponseAnswers(companyId, responseId, responseBy, fieldId, objectiveId, responseAnswerConverterConfig);
    }

    /**
     * Transactional delegate that deletes a single answer by id.
     */
    @Override
    @Transactional
    public void deleteAnswerById(Long companyId, Long id) {
        responseDao.deleteAnswerById(companyId, id);
    }
}
