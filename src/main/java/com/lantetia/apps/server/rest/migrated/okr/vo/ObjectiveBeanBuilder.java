/*
 * Turns Objective entities into ObjectiveBean response objects for the REST layer, in a full form
 * for one objective and a short form for lists and linked objectives. Every public path first
 * gathers the user keys it will need through getJiraUserKeyMap. It fetches those users in one
 * batch and passes the resulting key-to-user map down, so owners, creators, sharers and
 * user-picker fields resolve without further lookups. build calls buildShort and then adds
 * attachments, the grading link, alignments, sharing, move history, clone and carry-forward links,
 * date formats and custom fields. buildSearchResults applies buildShort to each objective in a
 * page.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.converter.config.AttachmentConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.server.rest.migrated.common.vo.AttachmentBean;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.common.vo.OwnerBean;
import com.lantetia.apps.server.rest.migrated.common.vo.SearchResultsBean;
import com.lantetia.apps.server.rest.migrated.common.vo.SharingBean;
import com.lantetia.apps.server.rest.migrated.common.vo.UpRaiseOwnerInfoBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBeanBuilder;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBeanBuilder;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UnitService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.atlassian.adf.Document;
import com.atlassian.jira.component.ComponentAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

/**
 * Holds no mutable state of its own beyond the injected collaborators; each call builds fresh
 * beans.
 */
@Component
public class ObjectiveBeanBuilder {

    private final I18n i18n;
    private final UserBeanBuilder userBeanBuilder;
    /**
     * Batch source of User objects for the key map; it is called at most once per
     * getJiraUserKeyMap call, and not at all when no keys were collected.
     */
    private final JiraService jiraService;
    /**
     * Builds the short key result beans that buildShort attaches when asked to include key
     * results.
     */
    private final KeyResultBeanBuilder krBeanBuilder;
    private final TeamBeanBuilder teamBeanBuilder;
    private final ObjectiveService objectiveService;
    /**
     * Read by buildShort on every objective it builds, to decide whether confidence scores are
     * shown.
     */
    private final SettingService settingService;
    private final UserService userService;
    private final TeamService teamService;
    /**
     * Queried by company and unit id to get the unit name shown on an objective.
     */
    private final UnitService unitService;

    /**
     * All ten collaborators come in through the constructor so the fields can stay final.
     */
    @Inject
    public ObjectiveBeanBuilder(I18n i18n, UserBeanBuilder userBeanBuilder, JiraService jiraService, KeyResultBeanBuilder krBeanBuilder, TeamBeanBuilder teamBeanBuilder,
                                ObjectiveService objectiveService, SettingService settingService, UserService userService, TeamService teamService, UnitService unitService) {
        this.i18n = i18n;
        this.userBeanBuilder = userBeanBuilder;
        this.jiraService = jiraService;
        this.krBeanBuilder = krBeanBuilder;
        this.teamBeanBuilder = teamBeanBuilder;
        this.objectiveService = objectiveService;
        this.settingService = settingService;
        this.userService = userService;
        this.teamService = teamService;
        this.unitService = unitService;
    }

    /**
     * Lets callers loop over a possibly null collection; a null yields an empty list, so the loop
     * body never runs.
     */
    protected static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        return iterable == null ? Collections.<T>emptyList() : iterable;
    }

    /**
     * Builds the full bean for one objective. The user map is built with all three flags on, so
     * key result owners, alignment owners and shared users are fetched up front. buildShort must
     * run first because the later setters fill fields on the bean it returns. loggedInUser drives
     * the grading link and the view checks on related objectives.
     */
    public ObjectiveBean build(Objective obj, User loggedInUser) {
        Map<String, User> userKeyMap = getJiraUserKeyMap(Arrays.asList(obj), true, true, true);
        ObjectiveBean o = buildShort(obj, true, userKeyMap);

        setAttachments(o, obj);
        setGradingUrl(o, obj, loggedInUser);
        setAlignments(o, obj, userKeyMap);
        setSharing(o, obj, userKeyMap);

        o.setLastPunchedIn(obj.getPunchInTime());
        o.setCreated(obj.getCreated());
        o.setModified(obj.getModified());

        setCreator(o, obj, userKeyMap);
        setModifiedBy(o, obj, userKeyMap);

        // Move history entries hold a JSON document whose value array lists field changes; each
        // entry contributes at most one moved link.
        List<ObjectiveHistory> moveHistoryLinks = objectiveService.getMoveHistoryLinks(null, obj.getId());
        if (moveHistoryLinks != null && !moveHistoryLinks.isEmpty()) {
            List<ObjectiveLinkBean> links = new ArrayList<>();
            for (ObjectiveHistory link : moveHistoryLinks) {
                // The stored value must parse to a JSON object for the cast to succeed; only an
                // array under its value key is scanned for cycle changes.
                JsonParser jsonParser = new JsonParser();
                com.google.gson.JsonObject json = (com.google.gson.JsonObject) jsonParser.parse(link.getValue());
                JsonElement values = json.get("value");
                if (values.isJsonArray()) {
                    setMovedLinks(link, values, links);
                }
            }
            // The moved links field stays unset rather than empty when no entry held a cycle
            // change.
            if (!links.isEmpty()) {
                o.setMovedLinks(links);
            }
        }

        // Ids of all cloned and carried-forward objectives are fetched in one findByIds call;
        // repeated ids in the list collapse because the result is a map keyed by id.
        List<Long> objRelIds = getObjRelIds(obj);
        List<Objective> objRelations = new ArrayList<>();

        ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
        objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        Map<Long, Objective> objIdMap = objectiveService.findByIds(objRelIds, objConverterConfig);
        objRelations.addAll(objIdMap.values());

        // Related objectives are shown in short form without key results, alignments or sharing,
        // so with all flags off only their owners, creators, modifiers and custom-field users are
        // fetched here.
        Map<String, User> relUserKeyMap = getJiraUserKeyMap(objRelations, false, false, false);

        // Each of the four link lists keeps only objectives the logged-in user may view, checked
        // through OkrPermission against the objectives in objIdMap.
        setCloneFromLinks(o, obj, objIdMap, loggedInUser, relUserKeyMap);
        setCloneToLinks(o, obj, objIdMap, loggedInUser, relUserKeyMap);
        setCarryForwardFromLinks(o, obj, objIdMap, loggedInUser, relUserKeyMap);
        setCarryForwardToLinks(o, obj, objIdMap, loggedInUser, relUserKeyMap);

        // Date patterns are read from the Jira application properties and returned alongside the
        // bean.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");

        o.setDateTimeFormat(dateTimeFormat);
        o.setDateFormat(dateFormat);

        // Custom fields are added last and go on the objective bean, so the key result argument is
        // null and isKr is false.
        setCustomeFields(o, null, false, userKeyMap, obj.getCustomFields());
        return o;
    }

    /**
     * Converts custom fields into beans and attaches them to the objective bean or, when isKr is
     * true, to the key result bean; the bean for the side not chosen may be null. The value is
     * copied into the bean field that matches the numeric type. A type outside the seven handled
     * ones still yields a bean with id, name and type only. Null or empty input leaves both beans
     * untouched.
     */
    public void setCustomeFields(ObjectiveBean o, KeyResultBean k, boolean isKr, Map<String, User> userKeyMap, List<CustomField> customFields) {
        if (CollectionUtils.isNotEmpty(customFields)) {
            List<CustomFieldBean> customFieldBeans = new ArrayList<>();
            for (CustomField customField : customFields) {
                CustomFieldBean customFieldBean = new CustomFieldBean();
                customFieldBean.setId(customField.getId());
                customFieldBean.setName(customField.getName());
                // The type label is an i18n text whose key ends in the numeric type, so a field of
                // type 3 reads the text under the key ending in types.3.
                customFieldBean.setType(i18n.getText("com.lantetia.apps.okrs.custom.field.types." + customField.getType()));

                // Both text types share setTextData, which parses only the multi-line kind as a
                // rich document.
                if (CustomFieldTypeEnum.SINGLE_LINE_TEXT.value() == customField.getType() || CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == customField.getType()) {
                    setTextData(customField, customFieldBean);
                } else if (CustomFieldTypeEnum.DATE_PICKER.value() == customField.getType()) {
                    customFieldBean.setDateValue(customField.getDateValue());
                } else if (CustomFieldTypeEnum.NUMBER.value() == customField.getType()) {
                    customFieldBean.setNumberValue(customField.getNumberValue());
                } else if (CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customField.getType()) {
                    setSingleSelectList(customField, customFieldBean);
                } else if (CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customField.getType()) {
                    setMultiSelectList(customField, customFieldBean);
                } else if (CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == customField.getType()) {
                    // User picker values resolve through userKeyMap, so their keys must have been
                    // collected by setCustomFieldUserKey when the map was built.
                    setSingleSelectUserList(customField, customFieldBean, userKeyMap);
                } else if (CustomFieldTypeEnum.MULTI_USER_PICKER.value() == customField.getType()) {
                    setMultiSelectUserList(customField, customFieldBean, userKeyMap);
                }

                customFieldBeans.add(customFieldBean);
            }

            setCustomFields(o, k, isKr, customFieldBeans);
        }
    }

    /**
     * Sets the list only when non-empty; with non-empty input from setCustomeFields this always
     * holds, since one bean is made per field.
     */
    private void setCustomFields(ObjectiveBean o, KeyResultBean k, boolean isKr, List<CustomFieldBean> customFieldBeans) {
        if (!customFieldBeans.isEmpty()) {
            if (isKr) {
                k.setCustomFields(customFieldBeans);
            } else {
                o.setCustomFields(customFieldBeans);
            }
        }
    }

    /**
     * Multi-line text is read as an ADF document serialized to JSON, and its plain text is taken
     * with document.text(). If Jackson cannot read the value as a Document, the raw stored string
     * is used instead, so non-JSON values still show. Single-line text and a null multi-line value
     * are copied as they are.
     */
    private void setTextData(CustomField customField, CustomFieldBean customFieldBean) {
        if (CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == customField.getType() && customField.getFieldValue() != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            Document document;
            try {
                document = objectMapper.readValue(customField.getFieldValue(), Document.class);
                customFieldBean.setTextValue(document.text());
            } catch (IOException e) {
                customFieldBean.setTextValue(customField.getFieldValue());
            }
        } else {
            customFieldBean.setTextValue(customField.getFieldValue());
        }
    }

    /**
     * Only the first option is used for a single user picker. If its user is missing from
     * userKeyMap, null is passed to UserBeanBuilder together with the key.
     */
    private void setSingleSelectUserList(CustomField customField, CustomFieldBean customFieldBean, Map<String, User> userKeyMap) {
        if (CollectionUtils.isNotEmpty(customField.getFieldOptions()) && !customField.getFieldOptions().isEmpty()) {
            User jiraUser = userKeyMap.get(customField.getFieldOptions().get(0).getUserKey());
            UserBean jiraInfo = userBeanBuilder.buildShort(customField.getFieldOptions().get(0).getUserKey(), jiraUser);
            customFieldBean.setUserValue(jiraInfo);
        }
    }

    /**
     * Builds one user bean per option in stored order, including options whose user was not found
     * in userKeyMap.
     */
    private void setMultiSelectUserList(CustomField customField, CustomFieldBean customFieldBean, Map<String, User> userKeyMap) {
        if (CollectionUtils.isNotEmpty(customField.getFieldOptions())) {
            List<UserBean> options = new ArrayList<>();
            for (CustomFieldOption customFieldOption : customField.getFieldOptions()) {
                User jiraUser = userKeyMap.get(customFieldOption.getUserKey());
                UserBean jiraInfo = userBeanBuilder.buildShort(customFieldOption.getUserKey(), jiraUser);
                options.add(jiraInfo);
            }
            if (!options.isEmpty()) {
                customFieldBean.setUserValues(options);
            }
        }
    }

    /**
     * A single select shows only its first stored option, as an id and name pair.
     */
    private void setSingleSelectList(CustomField customField, CustomFieldBean customFieldBean) {
        if (CollectionUtils.isNotEmpty(customField.getFieldOptions())) {
            IdNameBean option = new IdNameBean(customField.getFieldOptions().get(0).getId(), customField.getFieldOptions().get(0).getName());
            customFieldBean.setOption(option);
        }
    }

    /**
     * Every stored option is copied as an id and name pair, keeping the stored order.
     */
    private void setMultiSelectList(CustomField customField, CustomFieldBean customFieldBean) {
        if (CollectionUtils.isNotEmpty(customField.getFieldOptions())) {
            List<IdNameBean> options = new ArrayList<>();
            for (CustomFieldOption customFieldOption : customField.getFieldOptions()) {
                IdNameBean option = new IdNameBean(customFieldOption.getId(), customFieldOption.getName());
                options.add(option);
            }
            if (!options.isEmpty()) {
                customFieldBean.setOptions(options);
            }
        }
    }

    // Only the first objective cycle change of a history entry is turned into a moved link
    private void setMovedLinks(ObjectiveHistory link, JsonElement values, List<ObjectiveLinkBean> links) {
        // Array elements that are not JSON objects are skipped. The link takes its id from the
        // history entry and its date from the history revision, with the old cycle as source and
        // the new cycle as linked object.
        for (JsonElement ele : values.getAsJsonArray()) {
            if (!ele.isJsonObject()) continue;
            JsonObject jsonObj = ele.getAsJsonObject();
            // Each change object is expected to carry a field string; a match on objectiveCycle
            // ends the scan through the break below.
            if (jsonObj.get("field").getAsString().equals("objectiveCycle")) {
                ObjectiveLinkBean bean = new ObjectiveLinkBean();
                bean.setCreated(link.getHistoryRevision().getCreated());
                bean.setId(link.getId());
                setSourceObject(jsonObj, bean);
                setLinkedObject(jsonObj, bean);
                links.add(bean);
                break;
            }
        }
    }

    /**
     * Fills the source side from the old cycle as an id and name pair; when old is JSON null the
     * source stays unset.
     */
    private void setSourceObject(JsonObject jsonObj, ObjectiveLinkBean bean) {
        if (jsonObj.get("old").isJsonObject() && !jsonObj.get("old").isJsonNull()) {
            IdNameBean oldCycle = new IdNameBean(jsonObj.get("old").getAsJsonObject().get("id").getAsLong(),
                    jsonObj.get("old").getAsJsonObject().get("name").getAsString());
            bean.setSourceObject(oldCycle);
        }
    }

    /**
     * Same as setSourceObject but for the new cycle; a JSON null leaves the linked object unset.
     */
    private void setLinkedObject(JsonObject jsonObj, ObjectiveLinkBean bean) {
        if (jsonObj.get("new").isJsonObject() && !jsonObj.get("new").isJsonNull()) {
            IdNameBean newCycle = new IdNameBean(jsonObj.get("new").getAsJsonObject().get("id").getAsLong(),
                    jsonObj.get("new").getAsJsonObject().get("name").getAsString());
            bean.setLinkedObject(newCycle);
        }
    }

    /**
     * Collects related objective ids in a fixed order: clone sources, clone targets, carry-forward
     * sources, carry-forward targets. From-relations contribute sourceId and to-relations
     * contribute linkId, which is how the four link setters later read objIdMap.
     */
    private List<Long> getObjRelIds(Objective obj) {
        List<Long> objRelIds = new ArrayList<>();
        if (obj.getClonedFrom() != null && !obj.getClonedFrom().isEmpty()) {
            for (ObjectiveRelation relation : obj.getClonedFrom()) {
                objRelIds.add(relation.getSourceId());
            }
        }

        if (obj.getClonedTo() != null && !obj.getClonedTo().isEmpty()) {
            for (ObjectiveRelation relation : obj.getClonedTo()) {
                objRelIds.add(relation.getLinkId());
            }
        }

        setCarryForwardFrom(obj, objRelIds);
        setCarryForwardToIds(obj, objRelIds);

        return objRelIds;
    }

    /**
     * Adds each carry-forward-from relation's source id; a null or empty list adds nothing.
     */
    private void setCarryForwardFrom(Objective obj, List<Long> objRelIds) {
        if (obj.getCarryForwardFrom() != null && !obj.getCarryForwardFrom().isEmpty()) {
            for (ObjectiveRelation relation : obj.getCarryForwardFrom()) {
                objRelIds.add(relation.getSourceId());
            }
        }
    }

    /**
     * Adds each carry-forward-to relation's link id, the other end of the relation; a null or
     * empty list adds nothing.
     */
    private void setCarryForwardToIds(Objective obj, List<Long> objRelIds) {
        if (obj.getCarryForwardTo() != null && !obj.getCarryForwardTo().isEmpty()) {
            for (ObjectiveRelation relation : obj.getCarryForwardTo()) {
                objRelIds.add(relation.getLinkId());
            }
        }
    }

    /**
     * Builds one link per cloned-from relation whose source objective the user may view, using the
     * relation's own id and creation time and the source in short form without key results. The
     * list is set only when at least one link passes the check.
     */
    private void setCloneFromLinks(ObjectiveBean o, Objective obj, Map<Long, Objective> objIdMap, User loggedInUser, Map<String, User> relUserKeyMap) {
        if (obj.getClonedFrom() != null && !obj.getClonedFrom().isEmpty()) {
            List<ObjectiveLinkBean> links = new ArrayList<>();
            for (ObjectiveRelation relation : obj.getClonedFrom()) {
                Objective sourceObj = objIdMap.get(relation.getSourceId());
                if (OkrPermission.hasViewObjectiveAccess(sourceObj, loggedInUser, userService, teamService)) {
                    ObjectiveLinkBean bean = new ObjectiveLinkBean();
                    bean.setCreated(relation.getCreated());
                    bean.setId(relation.getId());
                    bean.setSourceObject(buildShort(sourceObj, false, relUserKeyMap));
                    links.add(bean);
                }
            }
            if (!links.isEmpty()) {
                o.setCloneFromLinks(links);
            }
        }
    }

    /**
     * Mirror of setCloneFromLinks for clone targets: the objective is looked up by linkId and
     * placed on the linked side of the bean.
     */
    private void setCloneToLinks(ObjectiveBean o, Objective obj, Map<Long, Objective> objIdMap, User loggedInUser, Map<String, User> relUserKeyMap) {
        if (obj.getClonedTo() != null && !obj.getClonedTo().isEmpty()) {
            List<ObjectiveLinkBean> links = new ArrayList<>();
            for (ObjectiveRelation relation : obj.getClonedTo()) {
                Objective linkedObj = objIdMap.get(relation.getLinkId());
                if (OkrPermission.hasViewObjectiveAccess(linkedObj, loggedInUser, userService, teamService)) {
                    ObjectiveLinkBean bean = new ObjectiveLinkBean();
                    bean.setCreated(relation.getCreated());
                    bean.setId(relation.getId());
                    bean.setLinkedObject(buildShort(linkedObj, false, relUserKeyMap));
                    links.add(bean);
                }
            }
            if (!links.isEmpty()) {
                o.setCloneToLinks(links);
            }
        }
    }

    /**
     * Same pattern for carry-forward sources, looked up by sourceId and shown on the source side.
     */
    private void setCarryForwardFromLinks(ObjectiveBean o, Objective obj, Map<Long, Objective> objIdMap, User loggedInUser, Map<String, User> relUserKeyMap) {
        if (obj.getCarryForwardFrom() != null && !obj.getCarryForwardFrom().isEmpty()) {
            List<ObjectiveLinkBean> links = new ArrayList<>();
            for (ObjectiveRelation relation : obj.getCarryForwardFrom()) {
                Objective sourceObj = objIdMap.get(relation.getSourceId());
                if (OkrPermission.hasViewObjectiveAccess(sourceObj, loggedInUser, userService, teamService)) {
                    ObjectiveLinkBean bean = new ObjectiveLinkBean();
                    bean.setCreated(relation.getCreated());
                    bean.setId(relation.getId());
                    bean.setSourceObject(buildShort(sourceObj, false, relUserKeyMap));
                    links.add(bean);
                }
            }
            if (!links.isEmpty()) {
                o.setCarryForwardFromLinks(links);
            }
        }
    }

    /**
     * Same pattern for carry-forward targets, looked up by linkId and shown on the linked side.
     */
    private void setCarryForwardToLinks(ObjectiveBean o, Objective obj, Map<Long, Objective> objIdMap, User loggedInUser, Map<String, User> relUserKeyMap) {
        if (obj.getCarryForwardTo() != null && !obj.getCarryForwardTo().isEmpty()) {
            List<ObjectiveLinkBean> links = new ArrayList<>();
            for (ObjectiveRelation relation : obj.getCarryForwardTo()) {
                Objective linkedObj = objIdMap.get(relation.getLinkId());
                if (OkrPermission.hasViewObjectiveAccess(linkedObj, loggedInUser, userService, teamService)) {
                    ObjectiveLinkBean bean = new ObjectiveLinkBean();
                    bean.setCreated(relation.getCreated());
                    bean.setId(relation.getId());
                    bean.setLinkedObject(buildShort(linkedObj, false, relUserKeyMap));
                    links.add(bean);
                }
            }
            if (!links.isEmpty()) {
                o.setCarryForwardToLinks(links);
            }
        }
    }

    /**
     * Leaves modifiedBy unset when the key is null or its user was not returned by the batch
     * lookup.
     */
    private void setModifiedBy(ObjectiveBean o, Objective obj, Map<String, User> userKeyMap) {
        User jiraModifiedByUser = userKeyMap.get(obj.getModifiedBy());
        if (jiraModifiedByUser != null) {
            UserBean modifiedBy = userBeanBuilder.buildShort(obj.getModifiedBy(), jiraModifiedByUser);
            o.setModifiedBy(modifiedBy);
        }
    }

    /**
     * Same rule as setModifiedBy for the creator: no bean unless the user resolved.
     */
    private void setCreator(ObjectiveBean o, Objective obj, Map<String, User> userKeyMap) {
        User jiraCreatorUser = userKeyMap.get(obj.getCreatedBy());
        if (jiraCreatorUser != null) {
            UserBean creator = userBeanBuilder.buildShort(obj.getCreatedBy(), jiraCreatorUser);
            o.setCreator(creator);
        }
    }

    /**
     * Maps the visibility id to a localized sharing type. Only SELECT_USERS lists teams and users;
     * ALL_USERS gets its label with no lists, and any other value gets an empty type string. The
     * sharing bean is set on the objective in every case.
     */
    private void setSharing(ObjectiveBean o, Objective obj, Map<String, User> userKeyMap) {
        SharingBean sharings = new SharingBean();
        String shareWith = "";
        if (SharedWithOptsEnum.SELECT_USERS.getId().equals(obj.getVisibility())) {
            shareWith = i18n.getText("com.lantetia.apps.okr.objective.shared.with.selected.teams.users");
            if (CollectionUtils.isNotEmpty(obj.getSharedTeams())) {
                List<TeamBean> teams = new ArrayList<>();
                // Teams come straight from the entity and need no user lookup.
                for (Team t : obj.getSharedTeams()) {
                    TeamBean bean = teamBeanBuilder.buildShort(t);
                    teams.add(bean);
                }
                sharings.setTeams(teams);
            }

            setSharingUsers(obj, userKeyMap, sharings);
        } else if (SharedWithOptsEnum.ALL_USERS.getId().equals(obj.getVisibility())) {
            shareWith = i18n.getText("com.lantetia.apps.okr.objective.shared.with.all.users");
        }
        sharings.setType(shareWith);
        o.setVisibility(sharings);
    }

    /**
     * Shared users not present in userKeyMap are dropped, and an empty list is still set when the
     * objective had shared users but none resolved. The map holds these keys only when it was
     * built with userSharing true, as build does.
     */
    private void setSharingUsers(Objective obj, Map<String, User> userKeyMap, SharingBean sharings) {
        if (CollectionUtils.isNotEmpty(obj.getSharedUsers())) {
            List<UserBean> users = new ArrayList<>();
            for (User u : obj.getSharedUsers()) {
                User jiraUser = userKeyMap.get(u.getKey());
                if (jiraUser != null) {
                    UserBean bean = userBeanBuilder.buildShort(jiraUser.getKey(), jiraUser);
                    users.add(bean);
                }
            }
            sharings.setUsers(users);
        }
    }

    /**
     * Collects objectives that feed into this one, keeping links whose linked objective exists and
     * is flagged visible; a null visibility flag counts as hidden. Each link carries its weightage
     * through intValue, so any fraction is dropped. The alignments bean is set even when both
     * lists are empty.
     */
    private void setAlignments(ObjectiveBean o, Objective obj, Map<String, User> userKeyMap) {
        AlignmentsBean alignmentsBean = new AlignmentsBean();
        if (obj.getReceiveContributionFrom() != null && !obj.getReceiveContributionFrom().isEmpty()) {
            List<ObjectiveLinkBean> alignments = new ArrayList<>();
            for (ObjectiveLink link : obj.getReceiveContributionFrom()) {
                if (link.getLinkObjective() != null) {
                    Objective linkedObj = link.getLinkObjective();
                    if (Boolean.TRUE.equals(linkedObj.getIsVisible())) {
                        ObjectiveLinkBean bean = new ObjectiveLinkBean();
                        bean.setCreated(link.getCreated());
                        bean.setId(link.getId());
                        // Owners of these objectives are in userKeyMap because build asks
                        // getJiraUserKeyMap to include alignments.
                        bean.setLinkedObject(buildShort(linkedObj, false, userKeyMap));
                        bean.setWeightage(link.getWeightage().intValue());
                        alignments.add(bean);
                    }
                }

            }

            if (!alignments.isEmpty()) {
                alignmentsBean.setReceivesContributionFrom(alignments);
            }
        }

        setContributesTo(obj, userKeyMap, alignmentsBean);
        o.setAlignments(alignmentsBean);
    }

    /**
     * Mirror of the receiving side for objectives this one contributes to: it reads each link's
     * source objective and places it on the source side of the bean, with the same visibility and
     * weightage handling.
     */
    private void setContributesTo(Objective obj, Map<String, User> userKeyMap, AlignmentsBean alignmentsBean) {
        if (CollectionUtils.isNotEmpty(obj.getContributesToList())) {
            List<ObjectiveLinkBean> alignments = new ArrayList<>();
            for (ObjectiveLink link : obj.getContributesToList()) {
                if (link.getSourceObjective() != null) {
                    Objective linkedObj = link.getSourceObjective();
                    if (Boolean.TRUE.equals(linkedObj.getIsVisible())) {
                        ObjectiveLinkBean bean = new ObjectiveLinkBean();
                        bean.setCreated(link.getCreated());
                        bean.setId(link.getId());
                        bean.setSourceObject(buildShort(linkedObj, false, userKeyMap));
                        bean.setWeightage(link.getWeightage().intValue());
                        alignments.add(bean);
                    }
                }
            }

            if (!alignments.isEmpty()) {
                alignmentsBean.setContributesTo(alignments);
            }
        }
    }

    /**
     * Sets the grades endpoint URL when the objective has at least one grade and either its status
     * is closed or carried forward, or it is ready for grading and one of the grades was created
     * by the logged-in user. With no grades the loop never runs, so even a closed objective gets
     * no URL. A ready-for-grading objective whose grades all come from other users also gets none.
     */
    private void setGradingUrl(ObjectiveBean o, Objective obj, User loggedInUser) {
        boolean isgrading = false;
        for (ObjectiveGrade grade : emptyIfNull(obj.getGrades())) {
            if (obj.getStatus().equals(ObjectiveStatusEnum.CLOSED.getStatus()) || obj.getStatus().equals(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus())
                    || ((obj.getStatus().equals(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus()) && grade.getCreator().getKey().equals(loggedInUser.getKey())))) {
                isgrading = true;
                break;
            }
        }

        if (isgrading) {
            // The URL starts from the Jira base URL; objective 42 gives a path ending in
            // /okr/objective/42/getgrades.
            String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
            o.setGraddingApiUrl(baseUrl + "/rest/lantetia-upraise/1.0/okr/objective/" + obj.getId() + "/getgrades");
        }
    }

    /**
     * Lists the attachments stored for this objective and copies id, creator, creation time, name,
     * content type and size into beans; no list is set when there are none. The result of
     * listAttachments is used without a null check.
     */
    private void setAttachments(ObjectiveBean o, Objective obj) {
        List<Attachment> attachments = AttachmentHelper.listAttachments(null, "objective", obj.getId(),
                "",
                new AttachmentConverterConfig());

        if (!attachments.isEmpty()) {
            List<AttachmentBean> list = new ArrayList<>();
            for (Attachment attachment : attachments) {
                AttachmentBean bean = new AttachmentBean(attachment.getId(), attachment.getCreatedBy(), attachment.getCreated(),
                        attachment.getName(), attachment.getContentType(), attachment.getSize().longValue());
                list.add(bean);
            }
            o.setAttachments(list);
        }
    }

    /**
     * Builds the compact bean used on its own in search results and, with setKeyResults false, for
     * every related and aligned objective. The owner and objective cycle are read without null
     * checks, so they must be present. The setting and the confidence status list are queried on
     * each call, so building many short beans repeats those reads.
     */
    public ObjectiveBean buildShort(Objective obj, boolean setKeyResults, Map<String, User> userKeyMap) {
        ObjectiveBean o = new ObjectiveBean();
        o.setId(obj.getId());
        // The display key is the id with an OBJ- prefix; id 42 gives OBJ-42.
        o.setKey("OBJ-" + obj.getId());
        o.setTitle(obj.getTitle());
        setDescriptionAndUnit(obj, o);
        IdNameBean status = new IdNameBean(obj.getStatus(), i18n.getText(ObjectiveStatusEnum.getLabelKey(obj.getStatus())));
        o.setStatus(status);

        IdNameBean cycle = new IdNameBean(obj.getObjectiveCycle().getId(), obj.getObjectiveCycle().getTitle());
        o.setObjectiveCycle(cycle);

        // The level label depends on the objective type and on the team's label; an objective with
        // no team passes null.
        String objLevel = Common.getObjLevelDisplayName(null, obj.getType(), Optional.ofNullable(obj.getTeam()).map(Team::getLabel).orElse(null));

        IdNameBean level = new IdNameBean(obj.getType(), objLevel);
        o.setLevel(level);

        // If the owner's user is missing from userKeyMap, null goes to UserBeanBuilder together
        // with the key.
        User jiraUserOwner = userKeyMap.get(obj.getOwner().getKey());
        UserBean ownerJiraInfo = userBeanBuilder.buildShort(obj.getOwner().getKey(), jiraUserOwner);
        OwnerBean ownerBean = new OwnerBean();
        ownerBean.setJiraInfo(ownerJiraInfo);
        // Designation and team memberships come from the owner entity, not from the batch lookup;
        // the team list is set even when empty.
        UpRaiseOwnerInfoBean upOwnerBean = new UpRaiseOwnerInfoBean();
        User ownerDetails = obj.getOwner();
        if (ownerDetails.getDesignation() != null) {
            IdNameBean designation = new IdNameBean(ownerDetails.getDesignation().getId(), ownerDetails.getDesignation().getName());
            upOwnerBean.setOwnerDesignation(designation);
        }

        List<IdNameBean> ownerTeams = new ArrayList<>();
        if (ownerDetails.getTeams() != null) {

            for (Team t: ownerDetails.getTeams()) {
                IdNameBean team = new IdNameBean(t.getId(), t.getName());
                ownerTeams.add(team);
            }
        }

        upOwnerBean.setOwnerTeams(ownerTeams);
        ownerBean.setUpRaiseInfo(upOwnerBean);
        o.setOwner(ownerBean);

        o.setStartDate(obj.getStartDate());
        o.setDueDate(obj.getDueDate());

        // Scores are enabled only when the setting exists and its value is exactly the string
        // true; a missing setting counts as off.
        Optional<Setting> confStatusScore = settingService.findByKey(null, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
        boolean enableScore = confStatusScore.isPresent() ? confStatusScore.get().getValue().equals("true") : Boolean.FALSE;
        List<ConfidenceStatus> confStatusSettings = objectiveService.getConfStatusSettings(null);
        ConfidenceStatus confStatus = null;
        // The first configured confidence status whose type equals the objective's confStatus is
        // used; no match leaves confStatus null, so no status is shown.
        Optional<ConfidenceStatus> confStatusOpt = confStatusSettings.stream().filter(cs -> cs.getConfStatusType().equals(obj.getConfStatus())).findFirst();

        if (confStatusOpt.isPresent()) {
            confStatus = confStatusOpt.get();
        }

        ProgressBean progress = getProgress(obj, enableScore, confStatus);
        o.setProgress(progress);

        // Labels are copied only when present, so the field stays unset rather than empty.
        if (obj.getLabels() != null && !obj.getLabels().isEmpty()) {
            List<IdNameBean> labels = new ArrayList<>();
            for (Label l : obj.getLabels()) {
                IdNameBean lb = new IdNameBean(l.getId(), l.getName());
                labels.add(lb);
            }
            o.setLabels(labels);
        }

        // Key results are added only when the flag is true, and their owners resolve through the
        // same user map.
        setKeyResults(setKeyResults, obj, o, userKeyMap);

        // Only team-type objectives carry a team bean.
        if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(obj.getType())) {
            TeamBean teamBean = teamBeanBuilder.buildShort(obj.getTeam());
            o.setTeam(teamBean);
        }

        o.setIsArchived(obj.getIsArchived());
        return o;
    }

    /**
     * Builds short beans for the objective's children in stored order; the field is left unset
     * when there are none or when the flag is false.
     */
    private void setKeyResults(boolean setKeyResults, Objective obj, ObjectiveBean o, Map<String, User> userKeyMap) {
        if (setKeyResults) {
            List<KeyResultBean> krBeans = new ArrayList<>();
            List<KeyResult> krs = obj.getChildren();
            if (krs != null) {
                for (KeyResult kr : krs) {
                    KeyResultBean krb = krBeanBuilder.buildShort(kr, userKeyMap);
                    krBeans.add(krb);
                }
            }

            if (!krBeans.isEmpty()) {
                o.setKeyResults(krBeans);
            }
        }
    }

    /**
     * Progress is rounded to two decimals half up, so 66.665 becomes 66.67 and 12.5 stays 12.5. A
     * confidence status is attached only when one matched and the objective is READY or
     * IN_PROGRESS. The score is added only when scores are enabled and the score is zero or more.
     * Any other status gets the percentage alone.
     */
    private ProgressBean getProgress(Objective obj, boolean enableScore, ConfidenceStatus confStatus) {
        ProgressBean progress = null;
        BigDecimal bdProgress = BigDecimal.valueOf(obj.getProgress());
        double percent = bdProgress.setScale(2, RoundingMode.HALF_UP).doubleValue();

        if (confStatus != null
                && (ObjectiveStatusEnum.READY.getStatus().equals(obj.getStatus()) ||
                ObjectiveStatusEnum.IN_PROGRESS.getStatus().equals(obj.getStatus()))) {
            IdNameBean confStatusBean = new IdNameBean(confStatus.getId(), confStatus.getName());

            if (enableScore && obj.getConfScore() != null && obj.getConfScore() >= 0) {
                progress = new ProgressBean(percent, confStatusBean, obj.getConfScore());
            } else {
                progress = new ProgressBean(percent, confStatusBean, null);
            }
        } else {
            progress = new ProgressBean(percent, null, null);
        }
        return progress;
    }

    private void setDescriptionAndUnit(Objective obj, ObjectiveBean o) {
        if (obj.getDescription() != null) {
            // Description is stored as an ADF document; fall back to the raw value if it cannot be parsed
            ObjectMapper objectMapper = new ObjectMapper();
            Document document;
            try {
                document = objectMapper.readValue(obj.getDescription(), Document.class);
                o.setDescription(document.text());
            } catch (IOException e) {
                o.setDescription(obj.getDescription());
            }
        }

        // The unit name is read from UnitService by company and unit id; if the unit is not found,
        // the unit stays unset.
        if (obj.getUnit() != null) {
            Optional<Unit> unitOpt = unitService.findById(obj.getCompanyId(), obj.getUnit().getId());
            if (unitOpt.isPresent()) {
                IdNameBean unit = new IdNameBean(obj.getUnit().getId(), unitOpt.get().getName());
                o.setUnit(unit);
            }
        }
    }

    /**
     * Wraps one page of search results, and a null response gives an empty result with zeros.
     * startAt takes the Spring page index, not an item offset, so page 2 of size 20 reports 2.
     * total is the element count narrowed to int. Users are fetched once for all objectives on the
     * page, key result owners included, and each objective is built in short form with its key
     * results.
     */
    public SearchResultsBean<ObjectiveBean> buildSearchResults(SearchResponseVo response) {
        if (response == null) {
            return new SearchResultsBean<>(0, 0, 0, new ArrayList<>());
        }

        Page<Objective> objPage = response.getPage();
        int startAt = objPage.getNumber();
        int maxResults = objPage.getSize();
        Long totalEle = objPage.getTotalElements();
        int total = totalEle.intValue();

        List<Objective> objectives = objPage.getContent();

        Map<String, User> userKeyMap = getJiraUserKeyMap(objectives, true, false, false);

        List<ObjectiveBean> objectiveResults = new ArrayList<>();
        for (Objective obj : objectives) {
            ObjectiveBean o = buildShort(obj, true, userKeyMap);
            objectiveResults.add(o);
        }

        SearchResultsBean<ObjectiveBean> beanResults = new SearchResultsBean<>(startAt, maxResults, total, objectiveResults);

        // Same two date pattern keys as build reads.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");

        beanResults.setDateTimeFormat(dateTimeFormat);
        beanResults.setDateFormat(dateFormat);

        return beanResults;
    }

    /**
     * Collects every user key the bean builders will look up and fetches them in one JiraService
     * call, returning a map from key to user. Owner, creator, modifier and custom-field user keys
     * are gathered on every call. Key result owners with their custom fields, alignment owners,
     * and shared users are added only when the matching flag is true. No keys means no call and an
     * empty map.
     */
    public Map<String, User> getJiraUserKeyMap(List<Objective> objectives, boolean keyResult, boolean alignments, boolean userSharing) {
        Map<String, User> userKeyMap = new HashMap<>();

        // Objectives without an owner or owner key are skipped when seeding the set.
        Set<String> userKeys = objectives.stream()
                .filter(obj -> obj.getOwner() != null && obj.getOwner().getKey() != null)
                .map(Objective::getOwner)
                .map(User::getKey)
                .collect(Collectors.toSet());

        for (Objective obj : objectives) {
            setObjCreatedModifiedByKey(obj, userKeys);
            setKeyresultOwnerKey(obj, userKeys, keyResult);

            if (alignments) {
                // The two alignment streams take the owner of the linked objective on one side and
                // of the source objective on the other, matching what setAlignments and
                // setContributesTo build.
                if (obj.getReceiveContributionFrom() != null && !obj.getReceiveContributionFrom().isEmpty()) {
                    Set<String> krUserKeys = obj.getReceiveContributionFrom().stream()
                            .filter(align -> align.getLinkObjective() != null)
                            .map(ObjectiveLink::getLinkObjective)
                            .map(Objective::getOwner)
                            .map(User::getKey)
                            .collect(Collectors.toSet());

                    userKeys.addAll(krUserKeys);
                }

                if (obj.getContributesToList() != null && !obj.getContributesToList().isEmpty()) {
                    Set<String> krUserKeys = obj.getContributesToList().stream()
                            .filter(align -> align.getSourceObjective() != null)
                            .map(ObjectiveLink::getSourceObjective)
                            .map(Objective::getOwner)
                            .map(User::getKey)
                            .collect(Collectors.toSet());

                    userKeys.addAll(krUserKeys);
                }
            }

            setSharedUserKey(obj, userKeys, userSharing);
            setCustomFieldUserKey(userKeys, obj.getCustomFields());
        }

        // Keys the lookup does not return are absent from the map, and the builders then get null
        // for them.
        if (!userKeys.isEmpty()) {
            Set<User> users = jiraService.getUsers(null, userKeys);
            userKeyMap = users.stream().map(user -> user).collect(Collectors.toMap(User::getKey, Function.identity()));
        }
        return userKeyMap;
    }

    /**
     * The keys go into a Set, so a user who is owner, creator and modifier is requested once.
     */
    private void setObjCreatedModifiedByKey(Objective obj, Set<String> userKeys) {
        if (obj.getCreatedBy() != null) {
            userKeys.add(obj.getCreatedBy());
        }

        if (obj.getModifiedBy() != null) {
            userKeys.add(obj.getModifiedBy());
        }
    }

    /**
     * Adds key result owner keys and the user-picker keys in each key result's custom fields, so
     * KeyResultBeanBuilder finds them in the same map.
     */
    private void setKeyresultOwnerKey(Objective obj, Set<String> userKeys, boolean keyResult) {
        if (keyResult && CollectionUtils.isNotEmpty(obj.getChildren())) {
            Set<String> krUserKeys = obj.getChildren().stream()
                    .filter(kr -> kr.getOwner() != null && kr.getOwner().getKey() != null)
                    .map(KeyResult::getOwner)
                    .map(User::getKey)
                    .collect(Collectors.toSet());
            userKeys.addAll(krUserKeys);

            for (KeyResult kr : obj.getChildren()) {
                setCustomFieldUserKey(userKeys, kr.getCustomFields());
            }
        }
    }

    /**
     * Shared user keys are needed only when the sharing section is built, so build passes true and
     * the other callers pass false.
     */
    private void setSharedUserKey(Objective obj, Set<String> userKeys, boolean userSharing) {
        if (userSharing && CollectionUtils.isNotEmpty(obj.getSharedUsers())) {
            Set<String> krUserKeys = obj.getSharedUsers().stream()
                    .map(User::getKey)
                    .collect(Collectors.toSet());
            userKeys.addAll(krUserKeys);
        }
    }

    /**
     * Only single and multi user picker fields contribute, one key per stored option.
     */
    private void setCustomFieldUserKey(Set<String> userKeys, List<CustomField> customFields) {
        if (CollectionUtils.isNotEmpty(customFields)) {
            for (CustomField customField : customFields) {
                if ((CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == customField.getType() || CustomFieldTypeEnum.MULTI_USER_PICKER.value() == customField.getType()) && CollectionUtils.isNotEmpty(customField.getFieldOptions()) && !customField.getFieldOptions().isEmpty()) {
                    for (CustomFieldOption customFieldOption : customField.getFieldOptions()) {
                        userKeys.add(customFieldOption.getUserKey());
                    }
                }
            }
        }
    }
}
