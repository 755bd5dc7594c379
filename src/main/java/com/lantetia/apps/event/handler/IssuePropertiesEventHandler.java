/*
 * Keeps a JSON issue property on linked issues in step with the key results and key result actions
 * that contain them, for companies whose OKR issue properties setting is true. Events are handled
 * on a delayed timer thread. The issue ids come from the event, plus ids found through its key
 * results, objectives or cycle, and each distinct id is synced. The job entry point instead pages
 * through every issue id linked to key results, then through those linked to actions. Syncing
 * deletes the property when nothing contains the issue; otherwise it writes the parent objectives,
 * key results, owners and cycles.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCycleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.event.okr.IssuePropertiesEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.IssuePropertiesVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class IssuePropertiesEventHandler {

    private final KeyResultService keyResultService;
    private final SettingService settingService;
    private final JiraService jiraService;

    @Inject
    public IssuePropertiesEventHandler(KeyResultService keyResultService, SettingService settingService,
                                       JiraService jiraService) {
        this.keyResultService = keyResultService;
        this.settingService = settingService;
        this.jiraService = jiraService;
    }

    /**
     * Runs on a new Timer thread after a 2000 ms delay, so the listener returns at once and the
     * update happens off the publishing thread. Each event creates its own Timer, cancelled once
     * its task runs so that its thread ends.
     */
    @EventListener(IssuePropertiesEvent.class)
    public void onIssuePropertiesEvent(IssuePropertiesEvent event) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // The setting is read inside the timer task, so the check reflects its value when
                // the task runs, not when the event was published.
                boolean hasEnabled = hasSettingEnabled(event.getCompanyId());

                if (hasEnabled) {
                    // When the event carries issue ids, that list is the starting point and any
                    // ids found below are appended to it. Otherwise a new empty list is used.
                    List<Long> issueIds = event.getIssueIds() != null ? event.getIssueIds() : new ArrayList<>();
                    // Only one source is consulted, in this order of priority: key result ids,
                    // then objective ids, then a cycle id above zero. An event with both key
                    // result ids and objective ids uses only the key result ids.
                    if (event.getKrIds() != null && !CollectionUtils.isEmpty(event.getKrIds())) {
                        issueIds.addAll(getIssuesByKrIds(event));
                    } else if (event.getObjectiveIds() != null && !CollectionUtils.isEmpty(event.getObjectiveIds())) {
                        issueIds.addAll(getIssuesByObjIds(event.getCompanyId(), event.getObjectiveIds()));
                    } else if (event.getCycleId() != null && event.getCycleId() > 0) {
                        issueIds.addAll(getIssuesByCycleId(event));
                    }
                    // The event's own ids and the ids found can overlap, so duplicates are dropped
                    // here, keeping first-seen order, before any issue is updated.
                    List<Long> issueIdList = issueIds.stream().distinct().collect(Collectors.toList());
                    updateIssueProperties(event, issueIdList);
                }
            }
        }, 2000);
    }

    /**
     * Refreshes properties for every issue the company has linked, in pages of 100, acting as the
     * given user. Nothing runs when the setting is off.
     */
    public void runIssuePropertiesUpdateJob(Long companyId, String loggedInUserAccountId) {
        boolean hasEnabled = hasSettingEnabled(companyId);

        if (hasEnabled) {
            Pageable request = PageRequest.of(0, 100);
            // This event only carries the company id and user account id into
            // updateIssueProperties; its id lists and cycle id stay null.
            IssuePropertiesEvent issuePropertiesEvent = new IssuePropertiesEvent(companyId, loggedInUserAccountId, null, null, null, null);
            Page<Long> krIssueIds;
            // The do-while always fetches the first page, and moves to the next page only while
            // hasNext is true. For example, 250 ids are handled as pages 0, 1 and 2, holding 100,
            // 100 and 50 ids.
            do{
                krIssueIds = keyResultService.findLinkedIssueIdsByObjectiveIds(companyId, null, request);
                if(krIssueIds.hasContent()){
                    updateIssueProperties(issuePropertiesEvent, krIssueIds.getContent());
                }
                if(krIssueIds.hasNext()){
                    request = krIssueIds.nextPageable();
                }
            }while(krIssueIds.hasNext());

            // Action-linked issues are handled after key-result-linked ones. They use their own
            // pageable, which starts again from page 0.
            updateKrActionFromJob(companyId, PageRequest.of(0, 100), issuePropertiesEvent);
        }
    }


    /**
     * Same paging loop as the job, but over issue ids linked to key result actions. The first page
     * is always fetched.
     */
    private void updateKrActionFromJob(Long companyId, Pageable pageable, IssuePropertiesEvent issuePropertiesEvent){
        Page<Long> krActionIssueIds;
        do{
            krActionIssueIds = keyResultService.findLinkedActionIssueIdsByObjectiveIds(companyId, null, pageable);
            if(krActionIssueIds.hasContent()){
                updateIssueProperties(issuePropertiesEvent, krActionIssueIds.getContent());
            }
            if(krActionIssueIds.hasNext()){
                pageable = krActionIssueIds.nextPageable();
            }
        }while(krActionIssueIds.hasNext());
    }

    /**
     * True only when the setting exists and Boolean.parseBoolean accepts its value. That means
     * "true" in any letter case; any other value, or null, gives false.
     */
    private boolean hasSettingEnabled(Long companyId) {
        Optional<Setting> settingOpt = settingService.findByKey(companyId,
                SettingsEnum.OKR_ISSUE_PROPERTIES_ENABLED.getSetting());

        boolean hasEnabled = false;

        if (settingOpt.isPresent() && Boolean.parseBoolean(settingOpt.get().getValue())) {
            hasEnabled = true;
        }
        return hasEnabled;
    }

    /**
     * The two converter configs are built once per call and reused for every issue. Each issue
     * gets both parent lookups before it is synced, and an empty or null list does nothing.
     */
    private void updateIssueProperties(IssuePropertiesEvent event, List<Long> issueIdList) {
        if (CollectionUtils.isNotEmpty(issueIdList)) {
            KeyResultConverterConfig krConverterConfig = getKrConverterConfig();
            KeyResultActionConverterConfig krActionConverterConfig = getKrActionConverterConfig();

            for (Long issueId : issueIdList) {
                List<KeyResult> krParents = keyResultService.getIssueContainedKeyResults(event.getCompanyId(),
                        issueId, krConverterConfig);

                List<KeyResultAction> krActionParents = keyResultService.getIssueContainedKeyResultActions(event.getCompanyId(),
                        issueId, krActionConverterConfig);

                synchIssueProperties(event, issueId, krParents, krActionParents);
            }
        }
    }

    /**
     * The HashSet collapses repeated key result ids before the single bulk call. Only actions of
     * the JIRA_ISSUES type contribute issue ids, a null action list counts as empty, and the
     * combined ids are de-duplicated before returning.
     */
    private List<Long> getIssuesByKrIds(IssuePropertiesEvent event) {
        List<Long> issueIds = new ArrayList<>();
        Set<Long> krIds = new HashSet<>(event.getKrIds());
        Map<Long, List<KeyResultAction>> actionMap = keyResultService.getBulkActions(event.getCompanyId(), krIds);

        for (List<KeyResultAction> actionList : actionMap.values()) {
            List<Long> krActionIssueIds = Optional.ofNullable(actionList).orElse(Collections.emptyList())
                    .stream().filter(a -> KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(a.getType()))
                    .map(KeyResultAction::getIssueId).collect(Collectors.toList())
                    .stream().distinct().collect(Collectors.toList());
            issueIds.addAll(krActionIssueIds);
        }
        return issueIds.stream().distinct().collect(Collectors.toList());
    }

    private List<Long> getIssuesByObjIds(Long companyId, List<Long> objIds) {
        List<Long> issueIds = new ArrayList<>();

        Pageable request = PageRequest.of(0, Integer.MAX_VALUE);
        Page<Long> krIssueIds = keyResultService.findLinkedIssueIdsByObjectiveIds(companyId, objIds, request);
        if (krIssueIds.hasContent()) {
            issueIds.addAll(krIssueIds.getContent());
        }

        Page<Long> krActionIssueIds = keyResultService.findLinkedActionIssueIdsByObjectiveIds(companyId, objIds, request);
        if (krActionIssueIds.hasContent()) {
            issueIds.addAll(krActionIssueIds.getContent());
        }
        return issueIds;
    }

    /**
     * Gathers the key-result-linked ids, then the action-linked ids, for the cycle. Overlaps are
     * left for the caller to remove.
     */
    private List<Long> getIssuesByCycleId(IssuePropertiesEvent event) {
        List<Long> issueIds = new ArrayList<>();

        issueIds.addAll(keyResultService.findLinkedIssueIdsByCycle(event.getCompanyId(), event.getCycleId()));
        issueIds.addAll(keyResultService.findLinkedActionIssueIdsByCycle(event.getCompanyId(), event.getCycleId()));

        return issueIds;
    }

    /**
     * An issue no longer inside any key result or action has its property deleted rather than
     * written with empty fields.
     */
    private void synchIssueProperties(IssuePropertiesEvent event, Long issueId, List<KeyResult> krParents,
                                      List<KeyResultAction> krActionParents) {
        if (CollectionUtils.isEmpty(krParents) && CollectionUtils.isEmpty(krActionParents)) {
            jiraService.deleteIssueProperty(event.getCompanyId(), event.getLoggedInUserAccountId(), issueId);
        } else {
            setUpdateIssueProperties(event, issueId, krParents, krActionParents);
        }
    }

    /**
     * Builds each field by mapping the parent records to text, removing duplicates in first-seen
     * order, and joining with ", ". For example, two key results under objective 3 and one action
     * under key result 7 give parentObjId "OBJ-3", parentKRId "KR-7" and linkType "KR, KRAction".
     */
    private void setUpdateIssueProperties(IssuePropertiesEvent event, Long issueId, List<KeyResult> krParents,
                                          List<KeyResultAction> krActionParents) {
        List<String> linkTypeList = new ArrayList<>();

        List<String> objectiveSrNos = Optional.ofNullable(krParents).orElse(Collections.emptyList()).stream()
                .map(KeyResult::getObjective).map(o -> "OBJ-" + o.getSrNo()).collect(Collectors.toList())
                .stream().distinct().collect(Collectors.toList());

        String parentObjId = String.join(", ", objectiveSrNos);

        // "KR" is added only when at least one parent key result supplied an objective number, so
        // linkType starts with it ahead of "KRAction".
        if (parentObjId.length() > 0) {
            linkTypeList.add("KR");
        }

        List<String> objectiveTitles = Optional.ofNullable(krParents).orElse(Collections.emptyList()).stream()
                .map(KeyResult::getObjective).map(Objective::getTitle).collect(Collectors.toList())
                .stream().distinct().collect(Collectors.toList());

        String parentObjTitle = String.join(", ", objectiveTitles);

        // Reads each objective's owner. getKrConverterConfig is the config that sets an owner
        // config on the objective config.
        List<String> objectiveOwners = Optional.ofNullable(krParents).orElse(Collections.emptyList()).stream()
                .map(KeyResult::getObjective).map(Objective::getOwner).map(User::getDisplayName)
                .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());

        String parentObjOwner = String.join(", ", objectiveOwners);

        List<String> krSrNos = Optional.ofNullable(krActionParents).orElse(Collections.emptyList()).stream()
                .map(KeyResultAction::getKeyResult).map(k -> "KR-" + k.getSrNo()).collect(Collectors.toList())
                .stream().distinct().collect(Collectors.toList());

        String parentKRId = String.join(", ", krSrNos);

        if (parentKRId.length() > 0) {
            linkTypeList.add("KRAction");
        }

        List<String> krTitles = Optional.ofNullable(krActionParents).orElse(Collections.emptyList()).stream()
                .map(KeyResultAction::getKeyResult).map(KeyResult::getTitle).collect(Collectors.toList())
                .stream().distinct().collect(Collectors.toList());

        String parentKRTitle = String.join(", ", krTitles);

        // Key result owners for actions are read through the action's key result.
        // getKrActionConverterConfig sets an owner config on that key result config.
        List<String> krOwners = Optional.ofNullable(krActionParents).orElse(Collections.emptyList()).stream()
                .map(KeyResultAction::getKeyResult).map(KeyResult::getOwner).map(User::getDisplayName).collect(Collectors.toList())
                .stream().distinct().collect(Collectors.toList());

        String parentKROwner = String.join(", ", krOwners);

        // Cycle titles are collected from both sources: through key results to their objectives,
        // and through actions to their key result's objective.
        List<String> krCycles = Optional.ofNullable(krParents).orElse(Collections.emptyList()).stream()
                .map(KeyResult::getObjective).map(Objective::getObjectiveCycle).map(ObjectiveCycle::getTitle)
                .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());

        List<String> actionCycles = Optional.ofNullable(krActionParents).orElse(Collections.emptyList()).stream()
                .map(KeyResultAction::getKeyResult).map(KeyResult::getObjective).map(Objective::getObjectiveCycle).map(ObjectiveCycle::getTitle)
                .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());

        List<String> krActionCycles = new ArrayList<>(krCycles);
        krActionCycles.addAll(actionCycles);

        // The HashSet merges cycle titles that appear in both lists, so a shared cycle is written
        // once. Its iteration order, and so the order of titles in objCycleTitle, is not defined.
        Set<String> bothCommonCycles = new HashSet<>(krActionCycles);

        String linkType = String.join(", ", linkTypeList);

        String objCycleTitle = String.join(", ", bothCommonCycles);

        IssuePropertiesVo issuePropertiesVo = new IssuePropertiesVo(
                linkType,
                parentObjId,
                parentObjTitle,
                parentObjOwner,
                parentKRId,
                parentKRTitle,
                parentKROwner,
                objCycleTitle
        );

        // The value object is serialized to JSON and stored as the issue's property under the
        // company and user from the event.
        jiraService.setIssueProperty(event.getCompanyId(), event.getLoggedInUserAccountId(),
                issueId, CustomObjectMapper.getJson(issuePropertiesVo));
    }

    /**
     * Nests the configs key result → objective → owner and cycle, which covers what
     * setUpdateIssueProperties reads from key result parents.
     */
    private KeyResultConverterConfig getKrConverterConfig() {
        KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
        ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
        objConfig.setOwnerConverterConfig(new UserConverterConfig());
        objConfig.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
        krConverterConfig.setObjectiveConverterConfig(objConfig);
        return krConverterConfig;
    }

    /**
     * Nests the configs action → key result (with owner) → objective (with cycle). No objective
     * owner is configured; for actions, setUpdateIssueProperties reads only the key result's owner
     * and the objective's cycle.
     */
    private KeyResultActionConverterConfig getKrActionConverterConfig(){
        KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
        ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
        objConfig.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
        krConverterConfig.setObjectiveConverterConfig(objConfig);

        KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
        krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        krActionConverterConfig.setKeyResultConverterConfig(krConverterConfig);
        return krActionConverterConfig;
    }
}
