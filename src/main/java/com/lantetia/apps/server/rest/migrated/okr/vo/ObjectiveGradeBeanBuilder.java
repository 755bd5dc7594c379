/*
 * Turns an objective's grades into the REST bean returned to the client, showing only the grades
 * the current user may see. In build, every grade is visible when the objective is closed or
 * carried forward. When it is ready for grading, only grades created by the logged-in user are
 * visible, and under any other status none are. Objective-level grades become one
 * ObjectiveGradeBean each; key-result grades are first collected by id. A second pass then
 * attaches each of them under the bean whose grader has the same user key. Stored messages are
 * read as ADF JSON and reduced to plain text, or kept raw if they don't parse.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBeanBuilder;
import com.lantetia.apps.service.external.JiraService;
import com.atlassian.adf.Document;
import com.atlassian.jira.component.ComponentAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ObjectiveGradeBeanBuilder {
    private final UserBeanBuilder userBeanBuilder;
    private final KeyResultBeanBuilder krBeanBuilder;
    private final ObjectiveBeanBuilder objBeanBuilder;
    private final JiraService jiraService;

    public ObjectiveGradeBeanBuilder(UserBeanBuilder userBeanBuilder, KeyResultBeanBuilder krBeanBuilder,
                                     ObjectiveBeanBuilder objBeanBuilder, JiraService jiraService) {
        this.userBeanBuilder = userBeanBuilder;
        this.krBeanBuilder = krBeanBuilder;
        this.objBeanBuilder = objBeanBuilder;
        this.jiraService = jiraService;
    }

    /**
     * Lets the for-each loops run over a grade list that may be null; a null input yields an empty
     * immutable list, so the loop body never runs.
     */
    protected static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        return (iterable == null) ? Collections.<T>emptyList() : iterable;
    }

    /**
     * Builds ObjectiveGradeBaseBean using underlying Objective entity
     */
    public ObjectiveGradeBaseBean build(Objective obj, User loggedInUser) {

        // Built from this one objective and used only later, when key-result beans are built in
        // setGradeComments.
        Map<String, User> userKeyMap = objBeanBuilder.getJiraUserKeyMap(Arrays.asList(obj), true, false, false);

        List<ObjectiveGradeBean> objGradeBean = new ArrayList<ObjectiveGradeBean>();
        List<Long> gradesIds = new ArrayList<Long>();
        // Read once from the objective's cycle and passed to every helper, so all grades of one
        // objective are formatted the same way; the cycle must be non-null.
        Long gradingType = obj.getObjectiveCycle().getGradingType();
        String gradingSettings = obj.getObjectiveCycle().getGradingSetting();

        // Looked up once for all grades, including those the visibility check below later skips,
        // so the Jira users are fetched in a single call.
        Map<String, User> gradeCreatorKeyMap = getGradeCreatorJiraUserKeyMap(obj.getGrades());

        for (ObjectiveGrade grade : emptyIfNull(obj.getGrades())) {
            boolean flag = false;
            // Example: status READY_FOR_GRADING, grades by users A and B, logged in as A: only A's
            // grades pass. Under any other status nothing passes and the returned bean has an
            // empty grade list.
            if (ObjectiveStatusEnum.CLOSED.getStatus().equals(obj.getStatus()) || ObjectiveStatusEnum.CARRIED_FORWARD.getStatus().equals(obj.getStatus())) {
                flag = true;
            } else if (ObjectiveStatusEnum.READY_FOR_GRADING.getStatus().equals(obj.getStatus())) {
                if (grade.getCreator().getId().equals(loggedInUser.getId())) {
                    flag = true;
                }
            }

            if (flag) {
                addGradeBean(obj, objGradeBean, gradesIds, gradingType, gradingSettings, gradeCreatorKeyMap, grade);
            }
        }

        // Must run after the loop, because key-result grades are attached to objective-level beans
        // that the loop has already created.
        if (!gradesIds.isEmpty()) {
            setKrBeansForGrade(obj, userKeyMap, objGradeBean, gradingType, gradingSettings, gradesIds);
        }

        // Set date and datetime format string to ObjectiveGradeBaseBean
        ObjectiveGradeBaseBean baseBean = new ObjectiveGradeBaseBean();
        // Both format strings come from Jira's application properties, so the client can render
        // gradedOn values the way the instance is configured.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");

        baseBean.setDateTimeFormat(dateTimeFormat);
        baseBean.setDateFormat(dateFormat);
        baseBean.setGrades(objGradeBean);

        return baseBean;
    }

    /**
     * Updates given ObjectiveGradeBean state with required parameter along with Objective details.
     */
    private void setKrBeansForGrade(Objective obj, Map<String, User> userKeyMap, List<ObjectiveGradeBean> objGradeBean, Long gradingType, String gradingSettings, List<Long> gradesIds) {

        // For each collected id, scans every grade of the objective, so key-result beans are
        // appended in the order their ids were collected.
        for (Long gradeId : gradesIds) {
            for (ObjectiveGrade grade : emptyIfNull(obj.getGrades())) {
                if (grade.getId().equals(gradeId)) {
                    setKrBean(obj, userKeyMap, objGradeBean, gradingType, gradingSettings, grade);
                }
            }
        }
    }

    /**
     * Updates given ObjectiveGradeBean for KeyResult grading scenario.
     */
    private void setKrBean(Objective obj, Map<String, User> userKeyMap, List<ObjectiveGradeBean> objGradeBean, Long gradingType, String gradingSettings, ObjectiveGrade grade) {
        // Matches on the creator's user key, and break stops at the first match. A creator with
        // two objective-level beans gets the key result only under the first. If no bean matches,
        // the grade is not shown at all.
        for (ObjectiveGradeBean bean : objGradeBean) {

            if (bean.getGradedBy().getUser().getKey().equals(grade.getCreator().getKey())) {
                KeyResultBean krBean = new KeyResultBean();
                GradeDetailsBean grades = new GradeDetailsBean();
                grades.setGradedOn(grade.getCreated());
                // The opinion scale shows the raw numeric grade; any other grading type is
                // converted by krBeanBuilder using the cycle's settings string.
                if (GradingTypeEnum.OPINION_SCALE.getType().equals(gradingType)) {
                    grades.setGrade(grade.getGrade().toString());
                } else {
                    grades.setGrade(krBeanBuilder.getGrade(grade, gradingSettings));
                }

                // If the objective has no children list, the bean stays the empty KeyResultBean
                // created above and carries only the grade details.
                List<KeyResult> krs = obj.getChildren();
                if (krs != null) {
                    krBean = setGradeComments(userKeyMap, grade, krBean, grades, krs);
                }
                krBean.setGrades(grades);
                bean.getGradedBy().getKeyResults().add(krBean);
                break;
            }
        }
    }

    /**
     * Updates given ObjectiveGradeBean for KeyResult grading comments.
     */
    private KeyResultBean setGradeComments(Map<String, User> userKeyMap, ObjectiveGrade grade, KeyResultBean krBean, GradeDetailsBean grades, List<KeyResult> krs) {

        // Finds the child key result the grade points to and replaces krBean with its short bean.
        // If none matches, the empty bean passed in is returned unchanged.
        for (KeyResult kr : krs) {
            if (grade.getKeyResult() != null && kr.getId().equals(grade.getKeyResult().getId())) {
                krBean = krBeanBuilder.buildShort(kr, userKeyMap);
                if (grade.getMessage() != null) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        // A message that isn't valid ADF JSON makes Jackson throw an IOException
                        // subtype, so the raw string becomes the comment instead.
                        Document document = objectMapper.readValue(grade.getMessage(), Document.class);
                        grades.setComment(document.text());
                    } catch (IOException e) {
                        grades.setComment(grade.getMessage());
                    }
                }

                break;
            }
        }

        return krBean;
    }

    /**
     * Adds ObjectiveGradeBean for overall Objective grading based on grading type and grading settings;
     * KeyResult level grades are only collected by id.
     */
    private void addGradeBean(Objective obj, List<ObjectiveGradeBean> objGradeBean, List<Long> gradesIds, Long gradingType, String gradingSettings, Map<String, User> gradeCreatorKeyMap, ObjectiveGrade grade) {
        // A grade without a key result is an objective-level grade; only these create a new
        // ObjectiveGradeBean.
        if (grade.getKeyResult() == null) {
            ObjectiveGradeBean item = new ObjectiveGradeBean();
            ObjectiveGradeItemBean bean = new ObjectiveGradeItemBean();
            ObjectiveGradeDetailsBean objectiveGrade = new ObjectiveGradeDetailsBean();

            // With no creator, the item's user stays null.
            UserBean creator = null;
            if (grade.getCreator() != null) {

                // May be null when Jira returned no user for this key; that null is passed on to
                // buildShort.
                User jiraUserOwner = gradeCreatorKeyMap.get(grade.getCreator().getKey());

                creator = userBeanBuilder.buildShort(grade.getCreator().getKey(), jiraUserOwner);
            }
            bean.setUser(creator);

            // Identifies the objective itself, so every objective-level bean of one objective
            // carries the same id and title.
            objectiveGrade.setId(obj.getId());
            objectiveGrade.setName(obj.getTitle());

            GradeDetailsBean grades = new GradeDetailsBean();
            grades.setGradedOn(grade.getCreated());
            if (GradingTypeEnum.OPINION_SCALE.getType().equals(gradingType)) {
                // Objective-level grades go into averageGrade, while key-result grades in
                // setKrBean go into grade.
                grades.setAverageGrade(grade.getGrade().toString());
            } else {
                grades.setAverageGrade(krBeanBuilder.getGrade(grade, gradingSettings));
            }

            if (grade.getMessage() != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    Document document = objectMapper.readValue(grade.getMessage(), Document.class);
                    grades.setRemarks(document.text());
                } catch (IOException e) {
                    grades.setRemarks(grade.getMessage());
                }
            }

            objectiveGrade.setGrades(grades);

            bean.setObjective(objectiveGrade);

            // A mutable list is needed here because setKrBean later appends to it through
            // getKeyResults.
            List<KeyResultBean> krBean = new ArrayList<KeyResultBean>();
            bean.setKeyResults(krBean);

            item.setGradedBy(bean);
            objGradeBean.add(item);
        } else {
            // KR level grading
            gradesIds.add(grade.getId());
        }

    }

    /**
     * Fetches and returns Map of Jira users keyed by the grade creators' keys
     */
    public Map<String, User> getGradeCreatorJiraUserKeyMap(List<ObjectiveGrade> grades) {

        // Stays empty, and jiraService is not called, when there are no grades or no creator has a
        // key.
        Map<String, User> userKeyMap = new HashMap<String, User>();

        Set<String> userKeys = new HashSet<String>();
        if (grades != null && !grades.isEmpty()) {
            // Skips grades whose creator or creator key is null; collecting to a set removes
            // duplicate creators.
            Set<String> krActUserKeys = grades.stream()
                    .filter(grd -> grd.getCreator() != null && grd.getCreator().getKey() != null)
                    .map(ObjectiveGrade::getCreator)
                    .map(User::getKey)
                    .collect(Collectors.toSet());
            userKeys.addAll(krActUserKeys);
        }

        if (!userKeys.isEmpty()) {
            Set<User> users = jiraService.getUsers(null, userKeys);
            // Keyed by each user's own key; Collectors.toMap throws if two returned users share a
            // key.
            userKeyMap = users.stream().map(user -> user).collect(Collectors.toMap(User::getKey, Function.identity()));
        }

        return userKeyMap;
    }

}
