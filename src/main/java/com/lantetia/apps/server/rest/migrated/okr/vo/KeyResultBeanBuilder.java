/*
 * Turns key result entities into REST beans for the OKR views. build assembles the full bean: it
 * resolves owner users once through ObjectiveBeanBuilder, delegates the core fields to buildShort,
 * then adds attachments, child actions, Jira date formats, the parent objective and custom fields.
 * buildShort branches on the key result type, then fills the description, the progress with its
 * confidence status, and a grades URL. buildKrGradeBean loads the parent objective's grades and
 * keeps those the objective status allows for this key result. Beyond the injected collaborators
 * the class keeps no state; ObjectiveBeanBuilder and ObjectiveGradeBeanBuilder are looked up
 * through BeanCreator on each call.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.converter.config.AttachmentConverterConfig;
import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultBehaviorEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.server.rest.migrated.common.vo.AttachmentBean;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBeanBuilder;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.atlassian.adf.Document;
import com.atlassian.jira.component.ComponentAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Spring component whose collaborators are injected once through the constructor and held in final
 * fields, so one instance can serve concurrent requests without per-call fields.
 */
@Component
public class KeyResultBeanBuilder {

    private final I18n i18n;

    private final UserBeanBuilder userBeanBuilder;

    private final IssueBeanBuilder issueBeanBuilder;

    private final JiraService jiraService;
    
    private final SettingService settingService;
    
    private final ObjectiveService objectiveService;

    @Inject
    public KeyResultBeanBuilder(I18n i18n, UserBeanBuilder userBeanBuilder, IssueBeanBuilder issueBeanBuilder, JiraService jiraService, SettingService settingService, ObjectiveService objectiveService) {
        this.i18n = i18n;
        this.userBeanBuilder = userBeanBuilder;
        this.issueBeanBuilder = issueBeanBuilder;
        this.jiraService = jiraService;
        this.settingService = settingService;
        this.objectiveService = objectiveService;
    }

    /**
     * One userKeyMap is computed here and reused for buildShort, the parent objective and the
     * custom fields, so owners are resolved in a single lookup rather than once per part.
     */
    public KeyResultBean build(KeyResult kr) {
        // The objective is wrapped with this key result as its only child, so the user lookup
        // below works from this key result rather than all of its siblings.
        ObjectiveVo objVo = ObjectiveVo.populate(kr.getObjective());
        objVo.setChildren(Arrays.asList(new KeyResult[]{kr}));

        ObjectiveBeanBuilder objectiveBeanBuilder = BeanCreator.getBean(ObjectiveBeanBuilder.class);
        Map<String, User> userKeyMap = objectiveBeanBuilder.getJiraUserKeyMap(Arrays.asList(new Objective[]{objVo}), true, false, false);
        KeyResultBean k = buildShort(kr, userKeyMap);
        // Attachments are listed by the "keyresult" entity type and this id; when none exist,
        // setAttachments is never called and the bean keeps its default.
        List<Attachment> attachments = AttachmentHelper.listAttachments(null,"keyresult", kr.getId(),"",new AttachmentConverterConfig());
        if(!attachments.isEmpty()){
            List<AttachmentBean> list = new ArrayList<AttachmentBean>();
            for (Attachment attachment : attachments) {
                AttachmentBean bean = new AttachmentBean(attachment.getId(), attachment.getCreatedBy(),
                        attachment.getCreated(), attachment.getName(), attachment.getContentType(),
                        attachment.getSize().longValue());
                list.add(bean);
            }
            k.setAttachments(list);
        }
        // Actions are likewise set only when there is at least one, because buildKrActions returns
        // an empty list rather than null.
        List<KeyResultBean> krActions = buildKrActions(kr);
        if(!krActions.isEmpty()) {
            k.setActions(krActions);
        }
        // Jira's look-and-feel date patterns go out with the bean so the client formats dates the
        // way the Jira instance does; getDefaultBackedString falls back to Jira's defaults when no
        // value is set.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString(
                "jira.lf.date.complete");

        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString(
                "jira.lf.date.dmy");
        k.setDateTimeFormat(dateTimeFormat);
        k.setDateFormat(dateFormat);
        ObjectiveBean obj =objectiveBeanBuilder.buildShort(kr.getObjective(), false, userKeyMap);
        k.setParentObjective(obj);
        objectiveBeanBuilder.setCustomeFields(null, k, true, userKeyMap, kr.getCustomFields());
        return k;
    }

    /**
     * Child actions are converted in order, with all owners resolved in one batch before the loop;
     * with null or empty children the result is an empty list.
     */
    public List<KeyResultBean> buildKrActions(KeyResult kr) {
        List<KeyResultBean> krActions = new ArrayList<>();
        if(kr.getChildren()!=null && !kr.getChildren().isEmpty()) {
            Map<String,User> userKeyMap = getJiraUserKeyMap(kr.getChildren());
            for(KeyResultAction krAction : kr.getChildren()) {
                KeyResultBean krActionBean = new KeyResultBean();
                krActionBean.setLinkId(krAction.getId());
                // Stays empty for any type other than Jira issue or JQL, so such actions still get
                // a type bean, with a blank label.
                String actionType = "";
                if(krAction.getType().equals(KeyResultActionTypeEnum.JIRA_ISSUES.getType())){
                    actionType =  i18n.getText("objective.key.results.selection3");
                    krActionBean.setIssueId(krAction.getIssueId());
                    IssueBean issueBean = issueBeanBuilder.buildShort(krAction.getIssueId(), krAction.getIsVisible());
                    krActionBean.setIssue(issueBean);
                    UserBean owner = null;
                    if(krAction.getOwner()!=null) {
                        // A key that getJiraUserKeyMap did not resolve gives a null User here,
                        // which is passed on to buildShort as it is.
                        User jiraUserOwner = userKeyMap.get(krAction.getOwner().getKey());
                        owner = userBeanBuilder.buildShort(krAction.getOwner().getKey(), jiraUserOwner);
                    } else {
                        User unassignedUser = userBeanBuilder.getUnassignedUserAvatar();
                        owner = userBeanBuilder.buildShort(null, unassignedUser);
                    }
                    IssueBean issueBeanCurrent = krActionBean.getIssue();
                    // The issue's field map is changed in place so "assignee" holds the owner
                    // bean, then the issue bean is rebuilt from its id, key and those fields.
                    Map<String, Object> fields = krActionBean.getIssue().getFields();
                    fields.put("assignee", owner);
                    IssueBean issueBeanResult = new IssueBean(issueBeanCurrent.getId(), null, issueBeanCurrent.getKey(), fields);
                    krActionBean.setIssue(issueBeanResult);
                } else if(krAction.getType().equals(KeyResultActionTypeEnum.JQL.getType())){
                    actionType =  i18n.getText("objective.key.results.selection4");
                    krActionBean.setTitle(krAction.getTitle());
                    krActionBean.setJql(krAction.getIssueDetails());
                }
                IdNameBean type = new IdNameBean(krAction.getType(), actionType);
                krActionBean.setType(type);
                krActions.add(krActionBean);
            }
        }
        return krActions;
    }

    /**
     * Fills the fields shared by every view of a key result. userKeyMap must map owner keys to
     * Jira users; a missing key yields a null User. To-do and metric key results carry their own
     * title and owner, Jira issue ones take their data from the linked issue, and every other type
     * is handled as a query.
     */
    public KeyResultBean buildShort(KeyResult kr, Map<String, User> userKeyMap) {
        KeyResultBean k = new KeyResultBean();
        UserBean owner = null;
        if (KeyResultsEnum.TO_DO.getSelection().equals(kr.getType()) ||
                KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
            // The display key is the id with a fixed prefix, e.g. id 42 gives "OKR-42".
            k.setKey("OKR-" + kr.getId());
            k.setId(kr.getId());

            k.setTitle(kr.getTitle());
            k.setTotalActions(kr.getChildren() != null ? kr.getChildren().size() : 0);
            if(kr.getOwner() != null) {
                User jiraUserOwner = userKeyMap.get(kr.getOwner().getKey());
                owner = userBeanBuilder.buildShort(kr.getOwner().getKey(), jiraUserOwner);
            }
            k.setOwner(owner);
            // Metric key results need a non-null behavior, since it is unboxed for the id and the
            // label.
            if(KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
                k.setOriginalValue(kr.getOriginalValue());
                k.setCurrentValue(kr.getCurrentValue());
                IdNameBean behavior = new IdNameBean(kr.getBehavior().longValue(), i18n.getText(KeyResultBehaviorEnum.getBehaviorLabel(kr.getBehavior().intValue())));
                k.setBehavior(behavior);
                // Increase/decrease uses a single target, while maintain treats the stored target
                // as the upper bound and minTargetValue as the lower bound of a range.
                if(KeyResultBehaviorEnum.INCREASE_DECREASE.behaviorValue() == kr.getBehavior().intValue()) {
                    k.setTargetValue(kr.getTargetValue());
                } else if(KeyResultBehaviorEnum.MAINTAIN.behaviorValue() == kr.getBehavior().intValue()) {
                    k.setMaxTargetValue(kr.getTargetValue());
                    k.setMinTargetValue(kr.getMinTargetValue());
                }
            }
        } else if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
            k.setIssueId(kr.getIssueId());
            IssueBean issueBean = issueBeanBuilder.buildShort(kr.getIssueId(), kr.getIsVisible());
            k.setIssue(issueBean);
            k.setLinkId(kr.getId());
            if(kr.getOwner()!=null) {
                User jiraUserOwner = userKeyMap.get(kr.getOwner().getKey());
                owner = userBeanBuilder.buildShort(kr.getOwner().getKey(), jiraUserOwner);
            } else {
                User unassignedUser = userBeanBuilder.getUnassignedUserAvatar();
                owner = userBeanBuilder.buildShort(null, unassignedUser);
            }
            IssueBean issueBeanCurrent = k.getIssue();
            Map<String, Object> fields = k.getIssue().getFields();
            fields.put("assignee", owner);
            IssueBean issueBeanResult = new IssueBean(issueBeanCurrent.getId(), null, issueBeanCurrent.getKey(), fields);
            k.setIssue(issueBeanResult);
        } else {
            k.setTitle(kr.getTitle());
            k.setJql(kr.getIssueDetails());
            k.setLinkId(kr.getId());
        }
        IdNameBean type = new IdNameBean(kr.getType().longValue(), i18n.getText(KeyResultsEnum.getTypeLabel(kr.getType())));
        k.setType(type);
        // Descriptions may be stored as Atlassian Document Format JSON; when parsing throws an
        // IOException the raw string is used, so plain-text descriptions pass through unchanged.
        if(kr.getDescription()!=null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                Document document = objectMapper.readValue(kr.getDescription(), Document.class);
                k.setDescription(document.text());
            } catch (IOException e) {
                k.setDescription(kr.getDescription());
            }
        }

        // The confidence score counts as enabled only when the setting exists and its value is
        // exactly "true"; a missing setting means disabled.
        Optional<Setting>  confStatusScore = settingService.findByKey(null, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
        boolean enableScore = confStatusScore.isPresent()?confStatusScore.get().getValue().equals("true"):false;

        List<ConfidenceStatus> confStatusSettings = objectiveService.getConfStatusSettings(null);
        ConfidenceStatus confStatus = null;
        // The first configured confidence status whose type equals the key result's confStatus is
        // used; with no match confStatus stays null.
        Optional<ConfidenceStatus> confStatusOpt = confStatusSettings.stream().filter(cs -> cs.getConfStatusType().equals(kr.getConfStatus())).findFirst();
        if(confStatusOpt.isPresent()){
            confStatus = confStatusOpt.get();
        }
        // Progress is rounded to two decimals with HALF_UP, e.g. 66.666 becomes 66.67.
        double percent = new BigDecimal(kr.getProgress().doubleValue()).setScale(2, RoundingMode.HALF_UP).doubleValue();
        ProgressBean progress = null;
        // A confidence status is reported only while the parent objective is READY or IN_PROGRESS;
        // in all other cases progress carries just the percentage.
        if(confStatus!=null && (ObjectiveStatusEnum.READY.getStatus().equals(kr.getObjective().getStatus()) || ObjectiveStatusEnum.IN_PROGRESS.getStatus().equals(kr.getObjective().getStatus()))){
            IdNameBean confStatusBean = new IdNameBean(confStatus.getId(), confStatus.getName());
            // The score is added only when enabled and non-negative, so a stored score of -1 is
            // shown as absent.
            if(enableScore && kr.getConfScore()!=null && kr.getConfScore()>=0) {
                progress = new ProgressBean(percent, confStatusBean, kr.getConfScore());
            } else {
                progress = new ProgressBean(percent, confStatusBean, null);
            }
        } else {
            progress = new ProgressBean(percent, null, null);
        }
        k.setProgress(progress);

        k.setDueDate(kr.getDueDate());
        k.setWeightage(kr.getWeightage().intValue());
        k.setOrderIndex(kr.getIndexNumber());
        k.setLastPunchedIn(kr.getPunchInTime());

        // The grades endpoint depends on the type: to-do and metric use /getgrades, the others
        // /getgrades-jira-jql, e.g. id 42 gives baseUrl plus ".../okr/keyresult/42/getgrades".
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        if(KeyResultsEnum.TO_DO.getSelection().equals(kr.getType()) ||
                KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
            k.setGradeApiUrl(baseUrl + "/rest/lantetia-upraise/1.0/okr/keyresult/" + kr.getId() + "/getgrades");
        } else {
            k.setGradeApiUrl(baseUrl + "/rest/lantetia-upraise/1.0/okr/keyresult/" + kr.getId() + "/getgrades-jira-jql");
        }
        return k;
    }

    /**
     * Lets the grades loop run over a null list without a separate null check.
     */
    protected static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        return iterable == null ? Collections.<T> emptyList() : iterable;
    }

    /**
     * Changes the passed entities: the objective's grades are replaced by the freshly fetched ones
     * and its children by this key result alone, before the user maps are built from them.
     */
    public KrGradeBean buildKrGradeBean(KeyResult kr, User loggedInUser) {
        Objective obj = kr.getObjective();
        Map<Long, List<ObjectiveGrade>> gradesMap = objectiveService.getGrades(null, Arrays.asList(new Long[]{obj.getId()}), loggedInUser);
        // An objective with no grades gets an empty list, so the loop below simply adds nothing.
        List<ObjectiveGrade> objGrades = gradesMap.getOrDefault(obj.getId(), Collections.emptyList());
        obj.setGrades(objGrades);

        KrGradeBean krGradeBean = new KrGradeBean();
        obj.setChildren(Arrays.asList(new KeyResult[]{kr}));

        ObjectiveBeanBuilder objectiveBeanBuilder = BeanCreator.getBean(ObjectiveBeanBuilder.class);
        Map<String, User> userKeyMap = objectiveBeanBuilder.getJiraUserKeyMap(Arrays.asList(new Objective[]{obj}), true, false, false);
        KeyResultBean krBean = buildShort(kr, userKeyMap);
        krGradeBean.setKeyResult(krBean);

        Long gradingType = obj.getObjectiveCycle().getGradingType();
        String gradingSettings = obj.getObjectiveCycle().getGradingSetting();

        ObjectiveGradeBeanBuilder objectiveGradeBeanBuilder = BeanCreator.getBean(ObjectiveGradeBeanBuilder.class);
        Map<String, User> gradeCreatorKeyMap = objectiveGradeBeanBuilder.getGradeCreatorJiraUserKeyMap(obj.getGrades());

        List<ObjectiveGradeItemBean> items = new ArrayList<>();
        for(ObjectiveGrade grade : emptyIfNull(obj.getGrades())) {
            boolean flag = false;
            // A grade is shown when the objective is closed or carried forward, or when it is
            // ready for grading and the grade was created by the logged-in user; under any other
            // status no grades are returned.
            if(ObjectiveStatusEnum.CLOSED.getStatus().equals(obj.getStatus())
                    || ObjectiveStatusEnum.CARRIED_FORWARD.getStatus().equals(obj.getStatus())
                    || (ObjectiveStatusEnum.READY_FOR_GRADING.getStatus().equals(obj.getStatus())
                    && grade.getCreator().getId().equals(loggedInUser.getId()))) {
                flag = true;
            }
            if(flag) {
                // Only grades tied to this key result and typed as one of the four key result
                // types are kept; grades with no key result are skipped.
                if(grade.getKeyResult()!=null && grade.getKeyResult().getId().equals(kr.getId())
                        && (KeyResultsEnum.TO_DO.getSelection().equals(grade.getOkrType())
                        || KeyResultsEnum.METRIC.getSelection().equals(grade.getOkrType())
                        || KeyResultsEnum.JIRA_ISSUES.getSelection().equals(grade.getOkrType())
                        || KeyResultsEnum.JQL.getSelection().equals(grade.getOkrType()))){
                    ObjectiveGradeItemBean item = setObjectiveGradeBeanData(gradingType, gradingSettings, gradeCreatorKeyMap, grade);
                    items.add(item);
                }
            }
        }
        krGradeBean.setGrades(items);

        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString(
                "jira.lf.date.complete");

        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString(
                "jira.lf.date.dmy");

        krGradeBean.setDateTimeFormat(dateTimeFormat);
        krGradeBean.setDateFormat(dateFormat);
        return krGradeBean;
    }
    
    /**
     * Converts one grade into its display item; a grade without a creator leaves gradesBy null.
     */
    private ObjectiveGradeItemBean setObjectiveGradeBeanData(Long gradingType, String gradingSettings, Map<String, User> gradeCreatorKeyMap, ObjectiveGrade grade){
        ObjectiveGradeItemBean item = new ObjectiveGradeItemBean();
        UserBean creator = null;
        if(grade.getCreator() != null) {
            User jiraUserOwner = gradeCreatorKeyMap.get(grade.getCreator().getKey());
            creator = userBeanBuilder.buildShort(grade.getCreator().getKey(), jiraUserOwner);
        }
        item.setGradesBy(creator);
        
        GradeDetailsBean grades = new GradeDetailsBean();
        grades.setGradedOn(grade.getCreated());

        // Opinion-scale grades are sent as their number as text; every other grading type is
        // turned into a choice name from the cycle's grading settings.
        if(GradingTypeEnum.OPINION_SCALE.getType().equals(gradingType)) {
            grades.setGrade(grade.getGrade().toString());
        } else {
            grades.setGrade(getGrade(grade, gradingSettings));
        }
        // Grade comments get the same ADF parsing as descriptions, with the raw message used when
        // parsing fails.
        if(grade.getMessage()!=null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                Document document = objectMapper.readValue(grade.getMessage(), Document.class);
                grades.setComment(document.text());
            } catch (IOException e) {
                grades.setComment(grade.getMessage());
            }
        }
        item.setGrades(grades);
        return item;
    }

    /**
     * Reads the "choices" array from the grading settings JSON and returns the name of the last
     * choice whose value equals the grade. Values are read with asInt, so a grade of 3.0 matches
     * value 3, while 2.5 matches nothing. Any exception, such as invalid JSON or a missing field,
     * is swallowed and yields the empty string.
     */
    public String getGrade(ObjectiveGrade grade, String gradingSettings)
    {
        String gradeName = "";
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode settings = mapper.readTree(gradingSettings);

            for(JsonNode choice :  settings.get("choices")){
                if(grade.getGrade().doubleValue() == choice.get("value").asInt()){
                    gradeName = choice.get("name").asText();
                }
            }
        }
        catch(Exception e){}
        return gradeName;
    }

    /**
     * Collects the distinct owner keys of Jira-issue actions only, skipping null owners and keys,
     * and resolves them with one getUsers call; with no keys Jira is not called and the map is
     * empty.
     */
    public Map<String, User> getJiraUserKeyMap(List<KeyResultAction> krActions) {
        Map<String, User> userKeyMap = new HashMap<>();
        Set<String> userKeys = new HashSet<>();
        if(krActions != null && !krActions.isEmpty()) {
            Set<String> krActUserKeys = krActions.stream()
                    .filter(krAct -> krAct.getType().equals(KeyResultActionTypeEnum.JIRA_ISSUES.getType()))
                    .filter(krAct -> krAct.getOwner()!=null)
                    .filter(krAct -> krAct.getOwner().getKey()!=null)
                    .map(KeyResultAction::getOwner)
                    .map(User::getKey)
                    .collect(Collectors.toSet());
            userKeys.addAll(krActUserKeys);
        }

        if(!userKeys.isEmpty()) {
            Set<User> users = jiraService.getUsers(null, userKeys);
            userKeyMap = users.stream().map(u -> u).collect(Collectors.toMap(User::getKey, Function.identity()));
        }

        return userKeyMap;
    }
}
