package com.lantetia.apps.server.service.migration;

import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionReminderEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserObjectivesEntity;
import com.lantetia.apps.server.persistence.entity.esserver.CurrentStepMapping;
import com.lantetia.apps.server.persistence.entity.esserver.CurrentStepPrevMapping;
import com.lantetia.apps.server.persistence.entity.esserver.DistributionMapping;
import com.lantetia.apps.server.persistence.entity.esserver.DistributionReminderMapping;
import com.lantetia.apps.server.persistence.entity.esserver.DistributionUserMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FieldMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FormLabelMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FormMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FormTemplateMapping;
import com.lantetia.apps.server.persistence.entity.esserver.GroupScoreMapping;
import com.lantetia.apps.server.persistence.entity.esserver.HistoryStepMapping;
import com.lantetia.apps.server.persistence.entity.esserver.HistoryStepPrevMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ImportedObjectivesMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ResponseAnswerMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ResponseMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ResponseShareMapping;
import com.lantetia.apps.server.persistence.entity.esserver.SectionScoreMapping;
import com.lantetia.apps.server.persistence.entity.esserver.WorkflowEntryMapping;
import com.lantetia.apps.server.persistence.entity.esserver.WorkflowMapping;
import com.lantetia.apps.server.persistence.entity.form.FieldEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.form.FormLabelEntity;
import com.lantetia.apps.server.persistence.entity.form.FormTemplateEntity;
import com.lantetia.apps.server.persistence.entity.response.GroupScoreEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseAnswerEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseShareEntity;
import com.lantetia.apps.server.persistence.entity.response.SectionScoreEntity;
import com.lantetia.apps.server.persistence.entity.workflow.CurrentStepEntity;
import com.lantetia.apps.server.persistence.entity.workflow.CurrentStepPrevEntity;
import com.lantetia.apps.server.persistence.entity.workflow.HistoryStepEntity;
import com.lantetia.apps.server.persistence.entity.workflow.HistoryStepPrevEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;
import com.lantetia.apps.server.utils.MigrationUtil;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.vo.DistributionUserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

//purpose of this class is support migration of forms specific stuff
@Component
public class FormMigrationService {
    private final PKMappingService pKMappingService;
    private final MigrationLogService migrationLogService;
    protected final JiraService jiraService;
    protected final CommonMigrationService commonMigrationService;

    // distribution user status values
    int aboutShared = 7;
    int reviewerSaveDraft = 8;
    int reviewerShared = 9;
    int aboutSignedOff = 10;
    int reviewerSignOff = 11;
    int reopen = 4;
    int complete = 3;
    int teamMemberSaveDraft = 6;
    String singleLineText = "SingleLineText";


    public FormMigrationService(final PKMappingService pKMappingService, final JiraService jiraService,
                                final MigrationLogService migrationLogService,
                                final CommonMigrationService commonMigrationService) {
        this.pKMappingService = pKMappingService;
        this.jiraService = jiraService;
        this.migrationLogService = migrationLogService;
        this.commonMigrationService = commonMigrationService;
    }

    /**
     * Maps every existing form template to the old template row with the same internal name, under
     * mapping key 41. Later form migration reads key 41 back, so this must run before
     * migrateForms.
     */
    public void migrateFormTemplates(final ActiveObjects ao) {
        migrationLogService.log("### Migrating form templates");
        final FormTemplateEntity[] mappings = ao.find(FormTemplateEntity.class);

        if (Objects.nonNull(mappings)) {
            for (FormTemplateEntity mapping : mappings) {
                FormTemplateMapping[] properties = ao.find(FormTemplateMapping.class,
                        Query.select().where("INTERNAL_NAME = ?", mapping.getInternalName()));
                long newTemplateId = mapping.getId();
                // If no old row matches, the old id falls back to the new id, so a lookup with
                // that value still resolves to the template itself.
                long oldTemplateId = newTemplateId;
                if (Objects.nonNull(properties) && properties.length > 0) {
                    // Only the first match is used when several old rows share an internal name.
                    // The others get no key-41 mapping.
                    FormTemplateMapping property = properties[0];
                    oldTemplateId = property.getID();
                }
                try {
                    // Any failure is logged and rethrown, which stops the loop. Templates already
                    // mapped before the failure keep their mapping rows.
                    pKMappingService.create(PKMappingService.ENTITY_FORM_TEMPLATE, oldTemplateId, newTemplateId, ao);
                } catch (Exception e) {
                    migrationLogService.log(
                            String.format("### form templates migration failed, the data is: " + "\noldTemplateId: %s newTemplateId: %s", oldTemplateId,
                                    newTemplateId));
                    throw e;
                }
            }
        }
    }

    /**
     * Maps each existing workflow to every old workflow row with the same name, under key 42.
     * Forms and distributions resolve their workflow through this key, so this must run first.
     */
    public void migrateWorkflow(final ActiveObjects ao) {
        migrationLogService.log("### Migrating form workflows");
        final WorkflowEntity[] mappings = ao.find(WorkflowEntity.class);

        if (Objects.nonNull(mappings)) {
            for (WorkflowEntity mapping : mappings) {
                WorkflowMapping[] properties = ao.find(WorkflowMapping.class,
                        Query.select().where("NAME = ?", mapping.getName()));
                long newWorkflowId = mapping.getId();
                List<Long> oldWorkflowIds = new ArrayList<>();
                // With no matching old row, a single mapping from old id 0 to the new workflow is
                // written.
                oldWorkflowIds.add(0L);

                if (Objects.nonNull(properties) && properties.length > 0) {
                    // Once matches exist, the placeholder 0 is dropped so only real old ids are
                    // mapped.
                    oldWorkflowIds.clear();
                    if (properties.length > 1) {
                        migrationLogService.log(String.format("### Duplicate entries found for this workflow: %s", mapping.getName()));
                    } else {
                        migrationLogService.log(String.format("### Mapping workflow %s", mapping.getName()));
                    }
                    // Duplicate names map many old ids to one new workflow. For example, old ids 5
                    // and 9 named the same both resolve to the same new id.
                    for (WorkflowMapping p : properties) {
                        oldWorkflowIds.add(p.getID());
                    }
                }
                try {
                    for (Long oldId : oldWorkflowIds) {
                        pKMappingService.create(PKMappingService.ENTITY_FORM_WORKFLOW, oldId, newWorkflowId, ao);
                    }
                } catch (Exception e) {
                    migrationLogService.log(
                            String.format("### workflow migration failed, the data is: " + "\noldWorkflowId: %s newWorkflowId: %s",
                                    StringUtils.join(oldWorkflowIds, ','), newWorkflowId));
                    throw e;
                }
            }
        }
    }

    /**
     * Copies every old workflow entry and records old-to-new ids under key 43. Steps and
     * distribution users resolve their entry through this key, so this must run before them.
     */
    public void migrateWorkflowEntries(final ActiveObjects ao) {
        migrationLogService.log("### Migrating workflow entries");
        // A rethrown exception inside the stream callback ends the whole stream. Entries copied
        // before it stay, with their mappings.
        ao.stream(WorkflowEntryMapping.class, oldEntry -> {
            try {
                WorkflowEntryEntity entry = ao.create(WorkflowEntryEntity.class,
                        new DBParam("workflow_name".toUpperCase(), oldEntry.getName()),
                        new DBParam("initialized".toUpperCase(), oldEntry.getInitialized()),
                        new DBParam("state".toUpperCase(), oldEntry.getState()),
                        new DBParam("created".toUpperCase(), oldEntry.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldEntry.getCreatedBy()),
                        new DBParam("modified".toUpperCase(), oldEntry.getModified()),
                        new DBParam("modified_by".toUpperCase(), oldEntry.getModifiedBy()));
                pKMappingService.create(PKMappingService.ENTITY_FORM_WORKFLOW_ENTRY, oldEntry.getID(), entry.getId(), ao);

            } catch (Exception e) {
                migrationLogService.log(String.format("### workflow entries migration failed, the data is: " + "\nnme: %s, initialized: %s, state: %s, " +
                                "create: %s, created by: %s ", oldEntry.getName(), oldEntry.getInitialized(), oldEntry.getState(),
                        oldEntry.getCreated(), oldEntry.getCreatedBy()));
                throw e;
            }
        });
    }

    /**
     * this method will get all rows from current_step and history_step table with order by id ascending
     *
     * @return list of current_step and history_step
     */
    private ArrayList<WorkflowStepsCombinedVo> getCombinedSortedStepsList(final ActiveObjects ao) {
        ArrayList<WorkflowStepsCombinedVo> allSteps = new ArrayList<>();
        String querySelect = MigrationUtil.getColumns(MigrationUtil.CurrentStepMappingColumns.class);
        migrationLogService.log("### Add all currentsteps to list");
        // The history step stream reuses the current-step column list, so both tables are read
        // with the same columns.
        ao.stream(CurrentStepMapping.class, Query.select(querySelect), oldEntry -> {
            WorkflowStepsCombinedVo workflowStepsCombinedVo = new WorkflowStepsCombinedVo(oldEntry.getID(), oldEntry, null);
            allSteps.add(workflowStepsCombinedVo);
        });

        migrationLogService.log("### Add all historysteps to list");
        ao.stream(HistoryStepMapping.class, Query.select(querySelect), oldEntry -> {
            WorkflowStepsCombinedVo workflowStepsCombinedVo = new WorkflowStepsCombinedVo(oldEntry.getID(), null, oldEntry);
            allSteps.add(workflowStepsCombinedVo);
        });
        migrationLogService.log("### sort all steps");
        // Sorting by old id interleaves the two tables. New current-step rows are then created in
        // old-id order. For example, current 3, history 4 and current 7 are created in that order.
        Collections.sort(allSteps, Comparator.comparing(WorkflowStepsCombinedVo::getId));
        return allSteps;
    }

    /**
     * this method will add all records from current_step and history_step to current_step table
     */
    private void addEntriesInCurrentSteps(ActiveObjects ao, ArrayList<WorkflowStepsCombinedVo> allSteps) {
        for (WorkflowStepsCombinedVo workflowStepsCombinedVo : allSteps) {
            Long workflowEntryId = null;
            CurrentStepMapping currentStepMapping = workflowStepsCombinedVo.getCurrentStepMapping();
            HistoryStepMapping historyStepMapping = workflowStepsCombinedVo.getHistoryStepMapping();

            // Every field is read from whichever side is non-null. The Vo never has both sides
            // null, because it is built with exactly one.
            long id = currentStepMapping == null ? historyStepMapping.getID() : currentStepMapping.getID();
            WorkflowEntryMapping workflowEntryMapping = currentStepMapping == null ? historyStepMapping.getWorkflowEntry() :
                    currentStepMapping.getWorkflowEntry();
            long stepId = 0L;
            // A null step id surfaces as an exception on the primitive getter. It is logged and
            // stored as 0 instead of failing the row.
            try {
                stepId = currentStepMapping == null ? historyStepMapping.getStepId() : currentStepMapping.getStepId();
            } catch (Exception e) {
                migrationLogService.log(String.format("### found null for step id, inserting 0 for id: %s", id));
            }
            int actionId = 0;
            try {
                // The action id is treated the same way: a null becomes 0.
                actionId = currentStepMapping == null ? historyStepMapping.getActionId() : currentStepMapping.getActionId();
            } catch (Exception e) {
                migrationLogService.log(String.format("### found null for action id, inserting 0 for id: %s", id));
            }
            String owner = currentStepMapping == null ? historyStepMapping.getOwner() : currentStepMapping.getOwner();
            Timestamp startDate = currentStepMapping == null ? historyStepMapping.getStartDate() : currentStepMapping.getStartDate();
            Timestamp dueDate = currentStepMapping == null ? historyStepMapping.getDueDate() : currentStepMapping.getDueDate();
            Timestamp finishDate = currentStepMapping == null ? historyStepMapping.getFinishDate() : currentStepMapping.getFinishDate();
            String caller = currentStepMapping == null ? historyStepMapping.getCaller() : currentStepMapping.getCaller();
            String status = currentStepMapping == null ? historyStepMapping.getStatus() : currentStepMapping.getStatus();

            // A step without a workflow entry is still inserted, with a null entry id.
            if (workflowEntryMapping != null) {
                workflowEntryId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_WORKFLOW_ENTRY, workflowEntryMapping.getID(), ao);
            }
            createCurrentStep(ao, workflowEntryId, currentStepMapping, stepId, owner, startDate, dueDate, finishDate, actionId, caller,
                    status, id);
        }
    }

    /**
     * this method will add the records in current_step table
     */
    private void createCurrentStep(ActiveObjects ao, Long workflowEntryId, CurrentStepMapping currentStepMapping, long stepId,
                                   String owner, Timestamp startDate, Timestamp dueDate, Timestamp finishDate, int actionId, String caller,
                                   String status, long id) {
        try {
            CurrentStepEntity entry = ao.create(CurrentStepEntity.class,
                    new DBParam("workflow_entry_id".toUpperCase(), workflowEntryId),
                    new DBParam("step_id".toUpperCase(), stepId),
                    new DBParam("owner".toUpperCase(), owner),
                    new DBParam("start_date".toUpperCase(), startDate),
                    new DBParam("status".toUpperCase(), status),
                    new DBParam("action_id".toUpperCase(), actionId),
                    new DBParam("due_date".toUpperCase(), dueDate),
                    new DBParam("finish_date".toUpperCase(), finishDate),
                    new DBParam("caller".toUpperCase(), caller));
            // A null currentStepMapping means the row came from history_step, so it is recorded
            // under key 51. deleteHistoryStepsFromCurrentSteps and migrateHistorySteps both depend
            // on this split.
            if (currentStepMapping == null){
                pKMappingService.create(PKMappingService.ENTITY_FORM_HISTORY_STEPS, id, entry.getId(), ao);
            }else {
                pKMappingService.create(PKMappingService.ENTITY_FORM_CURRENT_STEPS, id, entry.getId(), ao);
            }
        } catch (Exception e) {
            String entryFromTable = currentStepMapping == null ? "historyStepMapping" : "currentStepMapping";
            migrationLogService.log(String.format("### workflow current steps migration failed, entry is from '%s' the data is: \nid: %s, workflow_entry_id: %s, step_id: %s, " +
                            "owner: %s, start_date: %s, status: %s, " +
                            "action_id: %s, due_date: %s, finish_date: %s, caller: %s ", entryFromTable, id, workflowEntryId,
                    stepId, owner, startDate, status, actionId, dueDate, finishDate, caller));
            throw e;
        }
    }

    /**
     * this method will add the data of current_step and history_step table to current_step table and then removes the history_step
     * rows from current_step table again
     */
    public void migrateCurrentStepsAndMapPreviousStepIds(final ActiveObjects ao) {
        migrationLogService.log("### Migrating workflow current and previous steps combined");
        ArrayList<WorkflowStepsCombinedVo> allSteps = getCombinedSortedStepsList(ao);
        migrationLogService.log("### add all steps in current steps first");
        addEntriesInCurrentSteps(ao, allSteps);
        migrationLogService.log("### delete history steps from current steps");
        deleteHistoryStepsFromCurrentSteps(ao, allSteps);
    }

    /**
     * this method will delete the all the data of history_step table from current_step table and log the new id's and old id's of the data which get deleted
     */
    private void deleteHistoryStepsFromCurrentSteps(ActiveObjects ao, ArrayList<WorkflowStepsCombinedVo> allSteps) {
        for (WorkflowStepsCombinedVo workflowStepsCombinedVo : allSteps) {
            if (workflowStepsCombinedVo.getHistoryStepMapping() != null) {
                migrationLogService.log("### delete history steps from current steps");
                long newId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_HISTORY_STEPS,
                        workflowStepsCombinedVo.getHistoryStepMapping().getID(), ao);
                migrationLogService.log(String.format("### Deleting history step from current step table where old id: %s and new id: %s",
                        workflowStepsCombinedVo.getHistoryStepMapping().getID(), newId));
                // The row is loaded by its new id before deletion, so a missing key-51 mapping
                // breaks here.
                CurrentStepEntity entry = ao.get(CurrentStepEntity.class, newId);
                ao.delete(entry);
            }
        }
    }

    /**
     * Copies history steps with an explicit ID equal to the key-51 id reserved earlier. Without
     * migrateCurrentStepsAndMapPreviousStepIds having run, there is no id to reuse.
     */
    public void migrateHistorySteps(final ActiveObjects ao) {
        migrationLogService.log("### Migrating workflow history steps");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.CurrentStepMappingColumns.class);
        ao.stream(HistoryStepMapping.class, Query.select(querySelect), oldEntry -> {
            Long workflowEntryId = null;
            if (oldEntry.getWorkflowEntry() != null) {
                workflowEntryId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_WORKFLOW_ENTRY, oldEntry.getWorkflowEntry().getID(),
                        ao);
            }
            // Reusing the reserved id keeps previous-step links consistent.
            // migrateHistoryStepsPrevious maps history ids through key 51 to exactly these ids.
            Long newId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_HISTORY_STEPS, oldEntry.getID(), ao);
            long stepId = 0L;
            try {
                stepId = oldEntry.getStepId();
            } catch (Exception e) {
                migrationLogService.log(String.format("### found null for step id, inserting 0 for id: %s", oldEntry.getID()));
            }
            int actionId = 0;
            try {
                actionId = oldEntry.getActionId();
            } catch (Exception e) {
                migrationLogService.log(String.format("### found null for action id, inserting 0 for id: %s", oldEntry.getID()));
            }
            try {
                ao.create(HistoryStepEntity.class,
                        new DBParam("id".toUpperCase(), newId),
                        new DBParam("workflow_entry_id".toUpperCase(), workflowEntryId),
                        new DBParam("step_id".toUpperCase(), stepId),
                        new DBParam("owner".toUpperCase(), oldEntry.getOwner()),
                        new DBParam("start_date".toUpperCase(), oldEntry.getStartDate()),
                        new DBParam("status".toUpperCase(), oldEntry.getStatus()),
                        new DBParam("action_id".toUpperCase(), actionId),
                        new DBParam("due_date".toUpperCase(), oldEntry.getDueDate()),
                        new DBParam("finish_date".toUpperCase(), oldEntry.getFinishDate()),
                        new DBParam("caller".toUpperCase(), oldEntry.getCaller()));
            } catch (Exception e) {
                migrationLogService.log(String.format("### history steps migration failed, the data is: " + "\nid: %s, workflow_entry_id: %s, step_id: " +
                                "%s, owner: %s, start_date: %s, status: %s, " + "action_id: %s, due_date: %s, finish_date: %s, caller: %s ", oldEntry.getID(),
                        workflowEntryId, oldEntry.getStepId(), oldEntry.getOwner(), oldEntry.getStartDate(), oldEntry.getStatus(), oldEntry.getActionId(),
                        oldEntry.getDueDate(), oldEntry.getFinishDate(), oldEntry.getCaller()));

                throw e;
            }
        });
    }

    /**
     * Rebuilds current-step previous links. The step id resolves through key 50, because it is a
     * current step, and the previous step id through key 51, because it is a history step.
     */
    public void migrateCurrentStepsPrevious(final ActiveObjects ao) {
        migrationLogService.log("### Migrating workflow current step previous step mapping");

        ao.stream(CurrentStepPrevMapping.class, oldEntry -> {

            Long currentStepId = oldEntry.getStepId();
            Long prevStepId = oldEntry.getPrevStepId();
            if (currentStepId != null) {
                currentStepId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_CURRENT_STEPS, currentStepId, ao);
            }
            if (prevStepId != null) {
                prevStepId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_HISTORY_STEPS, prevStepId, ao);
            }
            try {
                migrationLogService.log(String.format("### Current step previous step mapping, (prev_step_id, step_id ) = " +
                        "(%s, %s) and (new prev_step_id, new step_id) = (%s, %s)", oldEntry.getPrevStepId(), oldEntry.getStepId(), prevStepId,
                        currentStepId));
                // Links with either side unresolved are logged and skipped rather than inserted
                // half-empty.
                if (currentStepId != null && prevStepId != null) {
                    ao.create(CurrentStepPrevEntity.class,
                            new DBParam("step_id".toUpperCase(), currentStepId),
                            new DBParam("prev_step_id".toUpperCase(), prevStepId));
                } else {
                    migrationLogService.log(String.format("### We are skipping current step previous migration for the old id: %s due to the data is: " +
                                    "\nold_step_id: %s, old_prev_step_id: %s, new_step_id: %s, new_prev_step_id: %s",
                            oldEntry.getID(), oldEntry.getStepId(), oldEntry.getPrevStepId(), currentStepId, prevStepId));
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### current step previous step mapping failed, the data is: " + "\nstep_id: %s, prev_step_id: %s", oldEntry.getStepId(),
                        oldEntry.getPrevStepId()));
                throw e;
            }
        });
    }

    /**
     * Both ends of a history link are history steps, so both resolve through key 51.
     */
    public void migrateHistoryStepsPrevious(final ActiveObjects ao) {
        migrationLogService.log("### Migrating workflow history step previous step mapping");

        ao.stream(HistoryStepPrevMapping.class, oldEntry -> {
            Long currentStepId = oldEntry.getStepId();
            Long prevStepId = oldEntry.getPrevStepId();
            if (currentStepId != null) {
                currentStepId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_HISTORY_STEPS, currentStepId, ao);
            }
            if (prevStepId != null) {
                prevStepId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_HISTORY_STEPS, prevStepId, ao);
            }
            try {
                migrationLogService.log(String.format("### History step previous step mapping, (prev_step_id, step_id ) = " +
                        "(%s, %s) and (new prev_step_id, new step_id) = (%s, %s)", oldEntry.getPrevStepId(), oldEntry.getStepId(), prevStepId,
                        currentStepId));
                if (prevStepId != null && currentStepId != null) {
                    ao.create(HistoryStepPrevEntity.class,
                            new DBParam("step_id".toUpperCase(), currentStepId),
                            new DBParam("prev_step_id".toUpperCase(), prevStepId));
                } else {
                    migrationLogService.log(String.format("### We are skipping previous steps migration for the old id: %s due to the data is: " +
                                    "\nold_step_id: %s, old_prev_step_id: %s, new_step_id: %s, new_prev_step_id: %s",
                            oldEntry.getID(), oldEntry.getStepId(), oldEntry.getPrevStepId(), currentStepId, prevStepId));
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### previous steps mapping failed, the data is: " + "\nstep_id: %s, prev_step_id: %s", oldEntry.getStepId(),
                        oldEntry.getPrevStepId()));
                throw e;
            }
        });
    }

    /**
     * Copies forms and records them under key 44. It needs keys 42 (workflows), 41 (templates) and
     * 2 (users) to already exist.
     */
    public void migrateForms(final ActiveObjects ao) {
        migrationLogService.log("### Migrating Forms");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.FormMappingColumns.class);

        ao.stream(FormMapping.class, Query.select(querySelect), oldEntry -> {
            Long workflowId = null;
            Long formTemplateId = null;
            Long modifiedByUserId = null;

            if (oldEntry.getWorkflow() != null) {
                workflowId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_WORKFLOW, oldEntry.getWorkflow().getID(), ao);
            }
            if (oldEntry.getFormTemplate() != null) {
                formTemplateId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_TEMPLATE, oldEntry.getFormTemplate().getID(), ao);
            }
            if (oldEntry.getModifiedByUser() != null){
                modifiedByUserId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldEntry.getModifiedByUser().getID(), ao);
            }
            try {
                String formName = oldEntry.getName();
                // A blank or null name is replaced with "Migrated form " plus the old id, for
                // example "Migrated form 12".
                if (!StringUtils.isNotBlank(formName)) {
                    formName = "Migrated form " + oldEntry.getID();
                }
                // Names over 255 characters are cut to their first 254. A 300-character name
                // becomes 254 characters.
                if (formName != null && formName.length() > 255) {
                    formName = formName.substring(0, (255 - 1));
                }
                // Blank settings get a fixed default settings JSON. Non-blank settings are copied
                // unchanged.
                String settings = StringUtils.isNotBlank(oldEntry.getSettings()) ? oldEntry.getSettings() : "{\"en\":{\"name\":\"Migrated form\",\"description\":\"Description goes here\",\"otherSettings\":{\"INCLUDE_OBJECTIVES\":{\"show\":false,\"label\":\"Include Objectives\",\"value\":true},\"SHOW_FEEDBACK_TAB\":{\"show\":true,\"label\":\"Show Feedback Tab\",\"value\":true},\"SHOW_ISSUES_TAB\":{\"show\":true,\"label\":\"Show Issues Tab\",\"value\":true},\"SHOW_NOTES_TAB\":{\"show\":false,\"label\":\"Show Notes Tab\",\"value\":true},\"impObjMaxScore\":5,\"impObjGroupId\":1,\"scores\":[{\"section\":2,\"score\":0.0,\"weightage\":10.0,\"groupScores\":[{\"group\":1,\"score\":0.0,\"weightage\":0.0,\"groupWeightage\":5.0},{\"group\":2,\"score\":0.0,\"weightage\":0.0,\"groupWeightage\":5.0}]},{\"section\":3,\"score\":0.0,\"weightage\":10.0,\"groupScores\":[{\"group\":1,\"score\":0.0,\"weightage\":0.0,\"groupWeightage\":5.0},{\"group\":2,\"score\":0.0,\"weightage\":0.0,\"groupWeightage\":5.0}]}]},\"classes\":[\"leftAlign\"],\"heading\":\"h1\",\"styles\":{\"fontFamily\":\"-apple-system, BlinkMacSystemFont, Segoe UI, Roboto, Oxygen, Ubuntu, Fira Sans, Droid Sans, Helvetica Neue, sans-serif\",\"fontSize\":\"16\",\"fontStyles\":[1,0,0]}},\"styles\":{\"color\":\"rgb(0, 0, 0)\",\"backgroundColor\":\"rgba(0, 0, 0, 0)\"}}";

                // A form is created only with a resolved, positive workflow id. Otherwise the
                // thrown exception is caught below, logged a second time with the generic message,
                // and rethrown, which ends the stream.
                if (workflowId != null && workflowId > 0L) {
                    FormEntity entry = ao.create(FormEntity.class,
                            new DBParam("name".toUpperCase(), formName),
                            new DBParam("description".toUpperCase(), oldEntry.getDescription()),
                            new DBParam("status".toUpperCase(), (long)oldEntry.getStatus()),
                            new DBParam("archive_message".toUpperCase(), oldEntry.getArchiveMessage()),
                            new DBParam("settings".toUpperCase(), settings),
                            new DBParam("is_deleted".toUpperCase(), oldEntry.getIsDeleted()),
                            new DBParam("workflow_id".toUpperCase(), workflowId),
                            new DBParam("form_template_id".toUpperCase(), formTemplateId),
                            new DBParam("modified_by_id".toUpperCase(), modifiedByUserId),
                            new DBParam("created".toUpperCase(), oldEntry.getCreated()),
                            new DBParam("created_by".toUpperCase(), oldEntry.getCreatedBy()),
                            new DBParam("modified".toUpperCase(), oldEntry.getModified()),
                            new DBParam("modified_by".toUpperCase(), oldEntry.getModifiedBy()));
                    pKMappingService.create(PKMappingService.ENTITY_FORM, oldEntry.getID(), entry.getId(), ao);
                } else {
                    logFormMigrationFailedLog(oldEntry, workflowId, formTemplateId, modifiedByUserId,
                            "### create form migration failed because of workflow id is null so we skipped that, the data is: ");
                    throw new NullPointerException();
                }
            } catch (Exception e) {
                logFormMigrationFailedLog(oldEntry, workflowId, formTemplateId, modifiedByUserId,
                        "### create form migration failed, the data is: ");
                throw e;
            }
        });
    }

    /**
     * The prefix passed in distinguishes the skipped-workflow case from other failures. The rest
     * of the line is the same for both.
     */
    private void logFormMigrationFailedLog(FormMapping oldEntry, Long workflowId, Long formTemplateId, Long modifiedByUserId,
                                           String CREATE_FORM_FAILED_ERROR) {
        migrationLogService.log(String.format(CREATE_FORM_FAILED_ERROR + "\noldId: %s, name: %s, description: %s," +
                        "status: %s, archive_msg: %s, settings: %s, is_deleted: %s, workflow_id: %s," +
                        "form_template_id: %s, modified_by_id: %s, created: %s, created_by: %s ",
                oldEntry.getID(), oldEntry.getName(), oldEntry.getDescription(), oldEntry.getStatus(), oldEntry.getArchiveMessage(),
                oldEntry.getSettings(), oldEntry.getIsDeleted(), workflowId, formTemplateId, modifiedByUserId, oldEntry.getCreated(),
                oldEntry.getCreatedBy()));
    }

    /**
     * Copies form fields under key 45. Every old field must have a form, because getForm() is
     * dereferenced without a null check.
     */
    public void migrateFormFields(final ActiveObjects ao) {
        migrationLogService.log("### Migrating form fields");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.FieldMappingColumns.class);

        ao.stream(FieldMapping.class, Query.select(querySelect), oldEntry -> {
            Long formId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM, oldEntry.getForm().getID(), ao);
            String fieldName = oldEntry.getName();
            if (fieldName != null && fieldName.length() > 255) {
                fieldName = fieldName.substring(0, (255 - 1));
            }
            String settings = oldEntry.getSettings();
            String type = oldEntry.getType();

            // With blank settings and a known type, the type's default settings are used. With
            // blank settings and a blank type, the field becomes a single-line text field with
            // single-line defaults.
            if (!StringUtils.isNotBlank(settings)) {
                if (StringUtils.isNotBlank(type)) {
                    settings = getDefaultFieldSettingsForType(settings, type);
                } else {
                    settings = "{\"en\":{\"label\":\"Single Line Text 1\",\"value\":\"\",\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"groupId\":0},\"_persistable\":true,\"required\":true,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
                    type = singleLineText;
                }
            }
            // A blank type with non-blank settings is also forced to single-line text. The
            // settings are left as they are.
            if (!StringUtils.isNotBlank(type)) {
                type = singleLineText;
            }
            try {
                FieldEntity entry = ao.create(FieldEntity.class,
                        new DBParam("name".toUpperCase(), fieldName),
                        new DBParam("field_settings".toUpperCase(), settings),
                        new DBParam("sequence_no".toUpperCase(), (long) oldEntry.getSequenceNo()),
                        new DBParam("form_id".toUpperCase(), formId),
                        new DBParam("field_type".toUpperCase(), type),
                        new DBParam("section".toUpperCase(), oldEntry.getSection()));

                pKMappingService.create(PKMappingService.ENTITY_FORM_FIELD, oldEntry.getID(), entry.getId(), ao);
            } catch (Exception e) {
                migrationLogService.log(String.format("### form field migration failed, the data is: " + "\nname: %s, field_settings: %s," +
                                "sequence_no: %s, form_id: %s, field_type: %s, section: %s",
                        fieldName, oldEntry.getSettings(), oldEntry.getSequenceNo(), formId, oldEntry.getType(),
                        oldEntry.getSection()));
                throw e;
            }
        });
    }

    /**
     * Type matching ignores case. An unrecognised type returns the settings argument unchanged,
     * which is blank here.
     */
    private String getDefaultFieldSettingsForType(String settings, String type) {
        if (type.equalsIgnoreCase(singleLineText)) {
            settings = "{\"en\":{\"label\":\"Single Line Text 1\",\"value\":\"\",\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"groupId\":0},\"_persistable\":true,\"required\":true,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        } else if (type.equalsIgnoreCase("SectionStart")) {
            settings = "{\"en\":{\"text\":\"Objectives\",\"description\":\"\",\"classes\":[\"leftAlign\",\"topAlign\"],\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"score\":true,\"weightage\":5,\"groupId\":1},\"styles\":{\"color\":\"default\",\"backgroundColor\":\"default\"}}";
        } else if (type.equalsIgnoreCase("ImportObjectives")) {
            settings = "{\"en\":{\"label\":\"Import Objectives\",\"value\":\"\",\"start\":0,\"end\":5,\"min\":3,\"max\":11,\"current\":5,\"choices\":[{\"id\":0,\"name\":\"Not likely\",\"checked\":false},{\"id\":1,\"name\":\"Extremely likely\",\"checked\":false}],\"list\":[{\"id\":0},{\"id\":1},{\"id\":2},{\"id\":3},{\"id\":4}],\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"score\":true,\"groupId\":1},\"_persistable\":true,\"required\":true,\"addCommentBox\":true,\"startScaleOne\":false,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        } else if (type.equalsIgnoreCase("ParagraphText")) {
            settings = "{\"en\":{\"label\":\"Paragraph Text 1\",\"value\":\"\",\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"groupId\":3},\"_persistable\":true,\"required\":true,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        } else if (type.equalsIgnoreCase("MultipleChoice")) {
            settings = "{\"en\":{\"label\":\"Multiple Choice 1\",\"value\":\"\",\"choices\":[{\"id\":1,\"name\":\"Choice 1\",\"checked\":false},{\"id\":2,\"name\":\"Choice 2\",\"checked\":false},{\"id\":3,\"name\":\"Choice 3\",\"checked\":false}],\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"score\":true,\"weightage\":5,\"groupId\":3},\"_persistable\":true,\"required\":true,\"addCommentBox\":true,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        } else if (type.equalsIgnoreCase("Date")) {
            settings = "{\"en\":{\"label\":\"Date 1\",\"value\":\"\",\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"groupId\":3},\"_persistable\":true,\"required\":true,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        } else if (type.equalsIgnoreCase("CheckBox")) {
            settings = "{\"en\":{\"label\":\"Check Box 1\",\"value\":\"\",\"choices\":[{\"id\":0,\"name\":\"Choice 1\",\"checked\":false},{\"id\":1,\"name\":\"Choice 2\",\"checked\":false},{\"id\":2,\"name\":\"Choice 3\",\"checked\":false}],\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"groupId\":3},\"_persistable\":true,\"required\":true,\"addCommentBox\":true,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        } else if (type.equalsIgnoreCase("StarRatings")) {
            settings = "{\"en\":{\"label\":\"Star Ratings 1\",\"value\":\"\",\"min\":0,\"max\":5,\"choices\":[{\"id\":1,\"name\":\"Consistently below expectations\",\"checked\":false,\"value\":1},{\"id\":2,\"name\":\"Below expectations\",\"checked\":false,\"value\":2},{\"id\":3,\"name\":\"Meets expectations\",\"checked\":false,\"value\":3},{\"id\":4,\"name\":\"Exceeds expectations\",\"checked\":false,\"value\":4},{\"id\":5,\"name\":\"Consistently exceeds expectations\",\"checked\":false,\"value\":5}],\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"score\":true,\"weightage\":5,\"groupId\":3},\"_persistable\":true,\"required\":true,\"addCommentBox\":true,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        } else if (type.equalsIgnoreCase("DropDown")) {
            settings = "{\"en\":{\"label\":\"Dropdown 1\",\"value\":\"\",\"choices\":[{\"id\":1,\"name\":\"Menu 1\",\"checked\":false},{\"id\":2,\"name\":\"Menu 2\",\"checked\":false},{\"id\":3,\"name\":\"Menu 3\",\"checked\":false}],\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"score\":true,\"weightage\":5,\"groupId\":3},\"_persistable\":true,\"required\":true,\"addCommentBox\":true,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        } else if (type.equalsIgnoreCase("YesNo")) {
            settings = "{\"en\":{\"label\":\"Yes / No 1\",\"value\":\"\",\"choice\":[{\"id\":0,\"name\":\"Yes\",\"checked\":false},{\"id\":1,\"name\":\"No\",\"checked\":false}],\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"groupId\":3},\"_persistable\":true,\"required\":true,\"addCommentBox\":true,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        } else if (type.equalsIgnoreCase("OpinionScale")) {
            settings = "{\"en\":{\"label\":\"Opinion Scale 1\",\"value\":\"\",\"start\":0,\"end\":5,\"min\":3,\"max\":11,\"current\":5,\"choices\":[{\"id\":0,\"name\":\"Not likely\",\"checked\":false},{\"id\":1,\"name\":\"Extremely likely\",\"checked\":false}],\"list\":[{\"id\":0},{\"id\":1},{\"id\":2},{\"id\":3},{\"id\":4}],\"description\":\"\",\"styles\":{\"fontFamily\":\"default\",\"fontSize\":\"default\",\"fontStyles\":[0,0,0]},\"score\":true,\"weightage\":5,\"groupId\":3},\"_persistable\":true,\"required\":true,\"addCommentBox\":true,\"startScaleOne\":false,\"restriction\":\"no\",\"styles\":{\"label\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"value\":{\"color\":\"default\",\"backgroundColor\":\"default\"},\"description\":{\"color\":\"777777\",\"backgroundColor\":\"default\"}}}";
        }
        return settings;
    }

    /**
     * A form label is created only when both the form (key 44) and the label (key 4) resolve.
     * Otherwise the row is logged and skipped.
     */
    public void migrateFormLabels(final ActiveObjects ao) {
        migrationLogService.log("### Migrating form labels");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.FormLabelMappingColumns.class);

        ao.stream(FormLabelMapping.class, Query.select(querySelect), oldEntry -> {
            Long formId = oldEntry.getForm() == null ? null : pKMappingService.getNewId(PKMappingService.ENTITY_FORM, oldEntry.getForm().getID(), ao);
            Long labelId = oldEntry.getLabel() == null ? null : pKMappingService.getNewId(PKMappingService.ENTITY_LABEL, (long) oldEntry.getLabel().getID(), ao);
            try {
                if (formId != null && labelId != null) {
                    ao.create(FormLabelEntity.class,
                            new DBParam("form_id".toUpperCase(), formId),
                            new DBParam("label_id".toUpperCase(), labelId)
                    );
                } else {
                    migrationLogService.log(String.format("### We are skipping form labels migration for the old id: %s due to the data is: " +
                                    "\noldFormId: %s \noldLabelId: %s \nnewFormId: %s \nnewLabelId: %s",
                            oldEntry.getID(), oldEntry.getForm() == null ? null : oldEntry.getForm().getID(),
                            oldEntry.getLabel() == null ? null : oldEntry.getLabel().getID(), formId, labelId));
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### Form labels migration failed, the data is: " + "\nid: %s \nformId: %s \nlabelId: %s",
                        oldEntry.getID(), formId, labelId));
                throw e;
            }
        });
    }

    /**
     * Copies distributions under key 46. Every old row must have a form.
     */
    public void migrateDistribution(final ActiveObjects ao) {
        migrationLogService.log("### Migrating distribution");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.DistributionMappingColumns.class);

        ao.stream(DistributionMapping.class, Query.select(querySelect), oldEntry -> {
            Long formId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM, oldEntry.getForm().getID(), ao);
            Long workflowId = null;
            if (oldEntry.getWorkflow() != null) {
                workflowId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_WORKFLOW, oldEntry.getWorkflow().getID(), ao);
            }
            Date endDate = oldEntry.getEndDate();
            // A missing end date is set to one day before the migration run. For example, a run at
            // 10:00 on a given day stores 10:00 the previous day.
            if (endDate == null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -1);
                endDate = cal.getTime();
            }
            try {
                DistributionEntity entry = ao.create(DistributionEntity.class,
                        new DBParam("form_id".toUpperCase(), formId),
                        new DBParam("title".toUpperCase(), oldEntry.getTitle()),
                        new DBParam("description".toUpperCase(), oldEntry.getDescription()),
                        new DBParam("workflow_id".toUpperCase(), workflowId),
                        new DBParam("start_date".toUpperCase(), oldEntry.getStartDate()),
                        new DBParam("end_date".toUpperCase(), endDate),
                        new DBParam("review_period_start".toUpperCase(), oldEntry.getReviewPeriodStart()),
                        new DBParam("review_period_end".toUpperCase(), oldEntry.getReviewPeriodEnd()),
                        new DBParam("status".toUpperCase(), (long)oldEntry.getStatus()),
                        new DBParam("auto_close".toUpperCase(), oldEntry.getAutoClose()),
                        new DBParam("anonymity".toUpperCase(), oldEntry.getAnonymitySetting()),
                        new DBParam("open_till".toUpperCase(), oldEntry.getOpenTill()),
                        new DBParam("schedule_date".toUpperCase(), oldEntry.getScheduled()),
                        new DBParam("reason_for_archival".toUpperCase(), oldEntry.getArchiveMessage()),
                        new DBParam("is_deleted".toUpperCase(), oldEntry.getIsDeleted()),
                        new DBParam("created".toUpperCase(), oldEntry.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldEntry.getCreatedBy()),
                        new DBParam("modified".toUpperCase(), oldEntry.getModified()),
                        new DBParam("modified_by".toUpperCase(), oldEntry.getModifiedBy()));
                pKMappingService.create(PKMappingService.ENTITY_FORM_DISTRIBUTION, oldEntry.getID(), entry.getId(), ao);
            } catch (Exception e) {
                migrationLogService.log(String.format("### distribution migration failed, the data is: " + "\nform_id: %s, title: %s, description: %s, " +
                                "workflow_id: %s, start_date: %s, end_date: %s, " + "review_period_start:%s, review_period_end:%s, " +
                                "status:%s, auto_close:%s, anonymity:%s, " + "open_till:%s, schedule_date:%s, reason_for_archival: %s, is_deleted: %s, " +
                                "created:%s, created_by: %s",
                        formId, oldEntry.getTitle(), oldEntry.getDescription(), workflowId,
                        oldEntry.getStartDate(), oldEntry.getEndDate(), oldEntry.getReviewPeriodStart(), oldEntry.getReviewPeriodEnd(),
                        oldEntry.getStatus(), oldEntry.getAutoClose(), oldEntry.getAnonymitySetting(),
                        oldEntry.getOpenTill(), oldEntry.getScheduled(), oldEntry.getArchiveMessage(), oldEntry.getIsDeleted(), oldEntry.getCreated(),
                        oldEntry.getCreatedBy()));
                throw e;
            }
        });
    }

    /**
     * Copies distribution users under key 47. This needs keys 46, 2, 43 and 44 to be populated
     * first.
     */
    public void migrateDistributionUser(final ActiveObjects ao) {
        migrationLogService.log("### Migrating distribution users");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.DistributionUserMappingColumns.class);

        ao.stream(DistributionUserMapping.class, Query.select(querySelect), oldEntry -> {
            Long distributionId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_DISTRIBUTION, oldEntry.getDistribution().getID(), ao);
            Long assignedToUserId = null;
            if (oldEntry.getAssignedTo() != null) {
                assignedToUserId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldEntry.getAssignedTo().getID(), ao);
            }
            Long hrUserId = null;
            if (oldEntry.getHr() != null) {
                hrUserId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldEntry.getHr().getID(), ao);
            }
            Long reviewerId = null;
            if (oldEntry.getReviewer() != null) {
                reviewerId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldEntry.getReviewer().getID(), ao);
            }
            Long userId = null;
            if (oldEntry.getUser() != null) {
                userId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldEntry.getUser().getID(), ao);
            }
            Long workflowEntryId = null;
            if (oldEntry.getWorkflowEntry() != null) {
                workflowEntryId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_WORKFLOW_ENTRY, oldEntry.getWorkflowEntry().getID(), ao);
            }
            Long formId = null;
            if (oldEntry.getForm() != null){
                formId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM, oldEntry.getForm().getID(), ao);
            }else{
                DistributionEntity dist = ao.get(DistributionEntity.class, distributionId);
                formId = dist.getForm().getId();
            }
            // The responder type is computed before the null-form check. getResponderType handles
            // a null form id by returning the default.
            Long responderType = getResponderType(ao, oldEntry, formId);

            try {
                if (formId != null){
                    DistributionUserEntity entry = ao.create(DistributionUserEntity.class,
                            new DBParam("distribution_id".toUpperCase(), distributionId),
                            new DBParam("form_id".toUpperCase(), formId),
                            new DBParam("workflow_entry_id".toUpperCase(), workflowEntryId),
                            new DBParam("status".toUpperCase(), oldEntry.getStatus()),
                            new DBParam("about_user_status".toUpperCase(), oldEntry.getAboutUserStatus()),
                            new DBParam("assigned_to_id".toUpperCase(), assignedToUserId),
                            new DBParam("is_deleted".toUpperCase(), oldEntry.isDeleted()),
                            new DBParam("open_till".toUpperCase(), oldEntry.getFormOpenTill()),
                            new DBParam("hr_response_by_id".toUpperCase(), hrUserId),
                            new DBParam("is_closed".toUpperCase(), oldEntry.getIsClosed()),
                            new DBParam("responder_type".toUpperCase(), responderType),
                            new DBParam("reviewer_email".toUpperCase(), oldEntry.getReviewerEmail()),
                            new DBParam("reviewer_id".toUpperCase(), reviewerId),
                            new DBParam("reviewer_status".toUpperCase(), oldEntry.getReviewerStatus()),
                            new DBParam("share_with_about".toUpperCase(), oldEntry.getShareWithAbout()),
                            new DBParam("user_id".toUpperCase(), userId),
                            new DBParam("created".toUpperCase(), oldEntry.getCreated()),
                            new DBParam("created_by".toUpperCase(), oldEntry.getCreatedBy()),
                            new DBParam("modified".toUpperCase(), oldEntry.getModified()),
                            new DBParam("modified_by".toUpperCase(), oldEntry.getModifiedBy()));
                    pKMappingService.create(PKMappingService.ENTITY_FORM_DISTRIBUTION_USER, oldEntry.getID(), entry.getId(), ao);
                }else{
                    migrationLogService.log(String.format("### We are skipping distribution user migration for the old id: %s due to the data is: " +
                                    "\nold_form_id: %s, new_form_id: %s",
                            oldEntry.getID(), oldEntry.getForm() != null ? oldEntry.getForm().getID() : null, formId));
                }

            } catch (Exception e) {
                migrationLogService.log(String.format("### distribution users migration failed, the data is: " + "\ndistribution_id: %s, form_id: %s, " +
                                "workflow_entry_id: %s, status: %s, about_user_status: %s, " +
                                "assign_to_id: %s, is_deleted:%s, open_till:%s, " +
                                "hr_response_by_id:%s, is_closed:%s, responder_type:%s, " +
                                "reviewer_email:%s, reviewer_id:%s, reviewer_status: %s, share_with_about: %s, user_id:%s, " +
                                "created:%s, created_by: %s",
                        distributionId, formId, workflowEntryId, oldEntry.getStatus(), oldEntry.getAboutUserStatus(),
                        assignedToUserId, oldEntry.isDeleted(), oldEntry.getFormOpenTill(), hrUserId,
                        oldEntry.getIsClosed(), responderType, oldEntry.getReviewerEmail(), reviewerId, oldEntry.getReviewerStatus(), oldEntry.getShareWithAbout(), userId,
                        oldEntry.getCreated(), oldEntry.getCreatedBy()));

                throw e;
            }
        });
    }

    /**
     * The old responder type is kept only for forms whose workflow is the 360-review workflow.
     * Every other case gets the default type.
     */
    private Long getResponderType(ActiveObjects ao, DistributionUserMapping oldEntry, Long formId) {
        Long responderType = DistributionUserVo.responderTypeDefault;
        if (formId != null) {
            FormEntity form = ao.get(FormEntity.class, formId);
            if (form != null && form.getWorkflow() != null && form.getWorkflow().getName()
                    .equalsIgnoreCase(WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey())) {
                responderType = (long) oldEntry.getResponderType();
            }
        }
        return responderType;
    }

    /**
     * Copies responses under key 48. A missing form or distribution user is stored as null, not
     * skipped.
     */
    public void migrateResponse(final ActiveObjects ao) {
        migrationLogService.log("### Migrating responses");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.ResponseMappingColumns.class);

        ao.stream(ResponseMapping.class, Query.select(querySelect), oldEntry -> {
            Long formId = null;
            if (oldEntry.getForm() != null) {
                formId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM, oldEntry.getForm().getID(), ao);
            }
            Long distUserId = null;
            if (oldEntry.getDistributionUser() != null) {
                distUserId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_DISTRIBUTION_USER, oldEntry.getDistributionUser().getID(), ao);
            }
            try {
                ResponseEntity entry = ao.create(ResponseEntity.class,
                            new DBParam("status".toUpperCase(), oldEntry.getStatus()),
                            new DBParam("form_id".toUpperCase(), formId),
                            new DBParam("distribution_user_id".toUpperCase(), distUserId),
                            new DBParam("created".toUpperCase(), oldEntry.getCreated()),
                            new DBParam("created_by".toUpperCase(), oldEntry.getCreatedBy()),
                            new DBParam("modified".toUpperCase(), oldEntry.getModified()),
                            new DBParam("modified_by".toUpperCase(), oldEntry.getModifiedBy()));
                pKMappingService.create(PKMappingService.ENTITY_FORM_RESPONSE, oldEntry.getID(), entry.getId(), ao);
            } catch (Exception e) {
                migrationLogService.log(String.format("### responses migration failed, the data is: " + "\nstatus: %s, form_id: %s, " +
                                "distribution_user_id: %s, created:%s, created_by: %s",
                        oldEntry.getStatus(), formId, distUserId, oldEntry.getCreated(), oldEntry.getCreatedBy()));

                throw e;
            }
        });
    }

    public void migrateDistributionReminder(final ActiveObjects ao) {
        migrationLogService.log("### Migrating distribution reminders");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.DistributionReminderMappingColumns.class);

        // Every old reminder must have a distribution. Reminders whose distribution did not
        // resolve are skipped.
        ao.stream(DistributionReminderMapping.class, Query.select(querySelect), oldEntry -> {
            Long distId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_DISTRIBUTION, oldEntry.getDistribution().getID(), ao);
            try {
                if (distId != null){
                    ao.create(DistributionReminderEntity.class,
                            new DBParam("reminder_date".toUpperCase(), oldEntry.getReminderDate()),
                            new DBParam("reminder_sent".toUpperCase(), oldEntry.getReminderSent()),
                            new DBParam("distribution_id".toUpperCase(), distId));
                }else{
                    migrationLogService.log(String.format("### We are skipping distribution reminder migration for the old id: %s due to the data is: " +
                                    "\nold_distribution_id: %s, new_distribution_id: %s",
                            oldEntry.getID(), oldEntry.getDistribution().getID(), distId));
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### reminder migration failed, the data is: " + "\nreminder_date: %s, reminder_sent: %s, " +
                                "distribution_id: %s",
                        oldEntry.getReminderDate(), oldEntry.getReminderSent(), distId));

                throw e;
            }
        });
    }

    /**
     * Section scores are recorded under key 49, which group score migration resolves.
     */
    public void migrateSectionScore(final ActiveObjects ao) {
        migrationLogService.log("### Migrating section scores");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.SectionScoreMappingColumns.class);

        ao.stream(SectionScoreMapping.class, Query.select(querySelect), oldEntry -> {
            Long responseId = null;
            if (oldEntry.getResponse() != null) {
                responseId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_RESPONSE, oldEntry.getResponse().getID(), ao);
            }
            try {
                SectionScoreEntity entry = ao.create(SectionScoreEntity.class,
                        new DBParam("score".toUpperCase(), oldEntry.getScore()),
                        new DBParam("sectionid".toUpperCase(), oldEntry.getSectionId()),
                        new DBParam("response_id".toUpperCase(), responseId));
                pKMappingService.create(PKMappingService.ENTITY_FORM_SECTION_SCORE, (long) oldEntry.getID(), entry.getId(), ao);
            } catch (Exception e) {
                migrationLogService.log(String.format("### section score migration failed, the data is: " + "\nscore: %s, section_id: %s, " +
                                "response_id: %s",
                        oldEntry.getScore(), oldEntry.getSectionId(), responseId));

                throw e;
            }
        });
    }

    public void migrateGroupScore(final ActiveObjects ao) {
        migrationLogService.log("### Migrating group scores");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.GroupScoreMappingColumns.class);

        ao.stream(GroupScoreMapping.class, Query.select(querySelect), oldEntry -> {
            // A group score without a section score passes null as the old id. The row is then
            // skipped if no new id comes back.
            Long sectionScoreId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_SECTION_SCORE, oldEntry.getSectionScore() != null ?
                    (long) oldEntry.getSectionScore().getID(): null,  ao);
            try {
                if (sectionScoreId != null){
                    ao.create(GroupScoreEntity.class,
                            new DBParam("score".toUpperCase(), oldEntry.getScore()),
                            new DBParam("groupid".toUpperCase(), oldEntry.getGroupId()),
                            new DBParam("section_score_id".toUpperCase(), sectionScoreId));
                }else{
                    migrationLogService.log(String.format("### We are skipping group score migration for the old id: %s due to the data is: " +
                                    "\nold_section_score_id: %s, new_section_score_id: %s",
                            oldEntry.getID(), oldEntry.getSectionScore() != null ? oldEntry.getSectionScore().getID(): null, sectionScoreId));
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### group score migration failed, the data is: " + "\nscore: %s, group_id: %s, " +
                                "section_score_id: %s",
                        oldEntry.getScore(), oldEntry.getGroupId(), sectionScoreId));

                throw e;
            }
        });
    }

    /**
     * A share is created only when both the response and the user resolve.
     */
    public void migrateResponseShare(final ActiveObjects ao) {
        migrationLogService.log("### Migrating group scores");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.ResponseShareMappingColumns.class);

        ao.stream(ResponseShareMapping.class, Query.select(querySelect), oldEntry -> {
            Long responseId = null;
            if (oldEntry.getResponse() != null) {
                responseId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_RESPONSE, oldEntry.getResponse().getID(), ao);
            }
            Long userId = null;
            if (oldEntry.getUser() != null) {
                userId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldEntry.getUser().getID(), ao);
            }
            try {
                if (responseId != null && userId != null){
                    ao.create(ResponseShareEntity.class,
                            new DBParam("response_id".toUpperCase(), responseId),
                            new DBParam("user_id".toUpperCase(), userId));
                }else{
                    migrationLogService.log(String.format("### We are skipping response share migration for the old id: %s due to the data is: " +
                                    "\nold_response_id: %s, old_user_id: %s" +
                                    "\nnew_response_id: %s, new_user_id: %s",
                            oldEntry.getID(), oldEntry.getResponse() != null ? oldEntry.getResponse().getID(): null,
                            oldEntry.getUser() != null ? (long) oldEntry.getUser().getID(): null,
                            responseId, userId));
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### response share migration failed, the data is: " + "\nresponse_id: %s, user_id: %s",
                        responseId, userId));

                throw e;
            }
        });
    }

    /**
     * Objectives resolve through key 23 and distribution users through key 47. Every old row must
     * reference a distribution user.
     */
    public void migrateDistributionUserObjectives(final ActiveObjects ao) {
        migrationLogService.log("### Migrating distribution user objectives");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.ImportedObjectivesMappingColumns.class);

        ao.stream(ImportedObjectivesMapping.class, Query.select(querySelect), oldEntry -> {
            Long objectiveId = pKMappingService.getNewId(PKMappingService.ENTITY_OBJECTIVE, (long)oldEntry.getObjectiveId(), ao);
            Long distUserId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_DISTRIBUTION_USER, oldEntry.getDistributionUser().getID(), ao);
            try {
                ao.create(DistributionUserObjectivesEntity.class,
                        new DBParam("objective_id".toUpperCase(), objectiveId),
                        new DBParam("dist_user_id".toUpperCase(), distUserId),
                        new DBParam("weightage".toUpperCase(), oldEntry.getWeightage()),
                        new DBParam("created".toUpperCase(), oldEntry.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldEntry.getCreatedBy()),
                        new DBParam("modified".toUpperCase(), oldEntry.getModified()),
                        new DBParam("modified_by".toUpperCase(), oldEntry.getModifiedBy()));
            } catch (Exception e) {
                migrationLogService.log(String.format("### distribution user objective migration failed, the data is: " + "\nobj_id: %s, dist_user_id: %s, " +
                                "weightage:%s, created:%s, created_by:%s",
                        objectiveId, distUserId, oldEntry.getWeightage(), oldEntry.getCreated(), oldEntry.getCreatedBy()));

                throw e;
            }
        });
    }

    /**
     * This must run after fields (key 45), responses (key 48), users (key 2) and objectives (key
     * 23) are migrated.
     */
    public void migrateResponseAnswers(final ActiveObjects ao) {
        migrationLogService.log("### Migrating response answers");

        String FIELD_TYPE_DATE = "Date";
        String querySelect = MigrationUtil.getColumns(MigrationUtil.ResponseAnswerMappingColumns.class);

        ao.stream(ResponseAnswerMapping.class, Query.select(querySelect), oldEntry -> {
            Long objectiveId = null;
            if (oldEntry.getImportedObjective() != null) {
                // The objective id is read from the old imported-objective row, not from the link
                // itself, before mapping through key 23.
                ImportedObjectivesMapping mapping = ao.get(ImportedObjectivesMapping.class, oldEntry.getImportedObjective().getID());
                objectiveId = pKMappingService.getNewId(PKMappingService.ENTITY_OBJECTIVE, (long)mapping.getObjectiveId(), ao);
            }
            Long fieldId = null;
            String fieldValue = oldEntry.getValue();
            if (oldEntry.getField() != null) {
                fieldId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_FIELD, oldEntry.getField().getID(), ao);
                // Date field values are converted to 'yyyy-MM-dd', reading them with the date format from the field settings
                if (FIELD_TYPE_DATE.equals(oldEntry.getField().getType()) && fieldValue != null && !"".equals(fieldValue)) {
                    String dateFormat = getFormDateFormatInSettings(oldEntry.getField().getSettings());
                    migrationLogService.log(String.format("### date format is %s for date %s", dateFormat, oldEntry.getValue()));
                    String originalDateFormat = "dd/MM/yyyy";
                    if (dateFormat.equalsIgnoreCase("mm/dd/yy")) {
                        originalDateFormat = "MM/dd/yyyy";
                    }
                    DateFormat originalFormat = new SimpleDateFormat(originalDateFormat);
                    DateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date date = originalFormat.parse(oldEntry.getValue());
                        fieldValue = targetFormat.format(date);
                        migrationLogService.log(String.format("### converted date %s to %s", oldEntry.getValue(), fieldValue));
                    } catch (ParseException e) {
                        migrationLogService.log(String.format("### error while converting date %s ", oldEntry.getValue()));
                    }

                }
            }
            Long responseByUser = null;
            if (oldEntry.getResponseBy() != null) {
                responseByUser = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldEntry.getResponseBy().getID(),
                        ao);
            }
            Long responseId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_RESPONSE, oldEntry.getResponse().getID(), ao);
            // The old comment is passed through commonMigrationService before storing.
            String comment = commonMigrationService.getComment(oldEntry.getComment(), ao);
            try {
                if (responseId != null){
                    ao.create(ResponseAnswerEntity.class,
                            new DBParam("comment".toUpperCase(), comment),
                            new DBParam("field_id".toUpperCase(), fieldId),
                            new DBParam("objective_id".toUpperCase(), objectiveId),
                            new DBParam("response_by".toUpperCase(), responseByUser),
                            new DBParam("response_id".toUpperCase(), responseId),
                            new DBParam("value".toUpperCase(), fieldValue),
                            new DBParam("is_draft".toUpperCase(), oldEntry.getIsDraft() == null ? Boolean.FALSE : oldEntry.getIsDraft()));
                }else{
                    migrationLogService.log(String.format("### We are skipping response answer migration for the old id: %s due to the data is: " +
                                    "\nold_response_id:%s, new_response_id:%s",
                            oldEntry.getID(), oldEntry.getResponse().getID(), responseId));
                }

            } catch (Exception e) {
                migrationLogService.log(String.format("### response answer migration failed, the data is: " + "\ncomment: %s, field_id: %s, " +
                                "objective_id:%s, response_by:%s, response_id:%s, value:%s, is_draft:%s",
                        comment, fieldId, objectiveId, responseByUser, responseId, fieldValue, oldEntry.getIsDraft()));

                throw e;
            }
        });
    }


    // adding data to response_share for HR, reviewer and user of the distribution users
    public void addResponseShareMappingForHRUser(final ActiveObjects ao) {
        String workflowName = "performance_review_self_first";
        migrationLogService.log("### Adding response share mapping for all users");
        String querySelect = String.join(", ",
                "id".toUpperCase(),
                "hr_response_by_id".toUpperCase(),
                "reviewer_id".toUpperCase(),
                "user_id".toUpperCase(),
                "status".toUpperCase(),
                "distribution_id".toUpperCase());
        // Status 6 is included only so that draft flags can be updated. Responses in that state
        // are not shared.
        ao.stream(DistributionUserEntity.class, Query.select(querySelect).where("status".toUpperCase()
        + " IN (?, ?, ?, ?, ?, ?, ?, ?)", aboutShared, reviewerShared, aboutSignedOff, reviewerSaveDraft, reviewerSignOff, reopen, complete, teamMemberSaveDraft), distributionUser -> {
            DistributionEntity distribution = ao.get(DistributionEntity.class, distributionUser.getDistribution().getId());
            migrationLogService.log("### Distribution new id is: " + distributionUser.getDistribution().getId());
            // Only distributions on the "performance_review_self_first" workflow are processed.
            if (distribution != null && distribution.getWorkflow() != null && StringUtils.isNotBlank(distribution.getWorkflow().getName()) &&
                    distribution.getWorkflow().getName().equals(workflowName)) {
                ResponseEntity[] response = ao.find(ResponseEntity.class, Query.select().where("distribution_user_id".toUpperCase() +
                        " = ?", distributionUser.getId()));

                if (response != null) {
                    for (ResponseEntity responseEntity : response) {
                        // responses in team member save draft state are not shared
                        if (!distributionUser.getStatus().equals(teamMemberSaveDraft)) {
                            addShareWithHrUser(distributionUser, responseEntity, ao);
                            addShareWithReviewer(distributionUser, responseEntity, ao);
                            addShareWithUser(distributionUser, responseEntity, ao);
                        }
                        // isDraft update
                        // we are updating record if status is in TM save draft state or R save draft state
                        updateIsDraftForResponseAnswers(distributionUser, responseEntity, ao);
                    }
                }
            }
        });
    }

    /**
     * Marks answers as drafts when the distribution user is saved as a draft. Status 6 marks the
     * team member's answers and status 8 marks the reviewer's answers.
     */
    private void updateIsDraftForResponseAnswers(DistributionUserEntity distributionUser, ResponseEntity responseEntity, ActiveObjects ao){
        if (distributionUser.getStatus().equals(teamMemberSaveDraft)){
            updateSaveDraftForTeamMemberOrReviewer(distributionUser.getUser().getId(), responseEntity.getId(), ao);
        }
        if (distributionUser.getStatus().equals(reviewerSaveDraft)){
            updateSaveDraftForTeamMemberOrReviewer(distributionUser.getReviewer().getId(), responseEntity.getId(), ao);
        }
    }

    private void updateSaveDraftForTeamMemberOrReviewer(long responseByUserId, long responseId, ActiveObjects ao) {
        ResponseAnswerEntity[] properties = ao.find(ResponseAnswerEntity.class, Query.select().where("RESPONSE_ID"
                + " = ? AND " + "RESPONSE_BY" + " = ?", responseId, responseByUserId));
        if (properties != null && properties.length > 0){
            for (ResponseAnswerEntity responseAnswerEntity : properties) {
                // Only rows not already drafts are saved, so reruns write nothing new.
                if (!responseAnswerEntity.getIsDraft()){
                    responseAnswerEntity.setIsDraft(true);
                    responseAnswerEntity.save();
                }
            }
        }
    }

    private void addShareWithUser(DistributionUserEntity distributionUser, ResponseEntity responseEntity,
                                  ActiveObjects ao) {
        // The user sees the response only from the reviewer-shared stage onward: statuses 9, 10,
        // 11 and 3.
        if ((distributionUser.getStatus().equals(reviewerShared) || distributionUser.getStatus().equals(aboutSignedOff) || distributionUser.getStatus().equals(reviewerSignOff) || distributionUser.getStatus().equals(complete))
                && !isResponseShareExists(responseEntity.getId(), distributionUser.getUser().getId(), ao)) {
            try {
                ao.create(ResponseShareEntity.class,
                        new DBParam("response_id".toUpperCase(), responseEntity.getId()),
                        new DBParam("user_id".toUpperCase(), distributionUser.getUser().getId()));

            } catch (Exception e) {
                migrationLogService.log(String.format("### shared with user migration failed, the data is: " + "\nresponse_id: %s, user_id: %s",
                        responseEntity.getId(), distributionUser.getUser().getId()));
                throw e;
            }
        }
    }

    private void addShareWithReviewer(DistributionUserEntity distributionUser, ResponseEntity responseEntity,
                                      ActiveObjects ao) {
        // The reviewer sees it from status 7 onward: statuses 7, 8, 9, 10, 11 and 3.
        if ((distributionUser.getStatus().equals(aboutShared) || distributionUser.getStatus().equals(reviewerSaveDraft) || distributionUser.getStatus().equals(reviewerShared) || distributionUser.getStatus().equals(aboutSignedOff) || distributionUser.getStatus().equals(reviewerSignOff) || distributionUser.getStatus().equals(complete))
                && !isResponseShareExists(responseEntity.getId(), distributionUser.getReviewer().getId(), ao)) {
            try {
                ao.create(ResponseShareEntity.class,
                        new DBParam("response_id".toUpperCase(), responseEntity.getId()),
                        new DBParam("user_id".toUpperCase(), distributionUser.getReviewer().getId()));

            } catch (Exception e) {
                migrationLogService.log(String.format("### shared with reviewer migration failed, the data is: " + "\nresponse_id: %s, user_id: %s",
                        responseEntity.getId(), distributionUser.getReviewer().getId()));
                throw e;
            }
        }
    }

    private void addShareWithHrUser(DistributionUserEntity distributionUser, ResponseEntity responseEntity, ActiveObjects ao) {
        // The HR user receives a share for every processed status. The caller has already excluded
        // status 6.
        if (!isResponseShareExists(responseEntity.getId(), distributionUser.getHrUser().getId(), ao)) {
            try {
                ao.create(ResponseShareEntity.class,
                        new DBParam("response_id".toUpperCase(), responseEntity.getId()),
                        new DBParam("user_id".toUpperCase(), distributionUser.getHrUser().getId()));
            } catch (Exception e) {
                migrationLogService.log(String.format("### shared with hr migration failed, the data is: " + "\nresponse_id: %s, user_id: %s",
                        responseEntity.getId(), distributionUser.getHrUser().getId()));
                throw e;
            }
        }
    }

    /**
     * Existing response/user pairs are checked first, so running the share additions again never
     * duplicates a row.
     */
    private boolean isResponseShareExists(long responseId, long userId, ActiveObjects ao) {
        ResponseShareEntity[] properties = ao.find(ResponseShareEntity.class, Query.select().where("RESPONSE_ID"
                + " = ? AND " + "USER_ID" + " = ?", responseId, userId));
        return properties != null && properties.length > 0;
    }

    private String getFormDateFormatInSettings(String jsonString) {
        // The default "dd/mm/yy" applies when the settings are null, unparseable, have no "en"
        // object, or lack a "dateFormat" key. The missing-key case throws and is caught below.
        String dateFormat = "dd/mm/yy";
        try {
            if (jsonString != null) {
                JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
                if (jsonObject != null) {
                    // key may be assumed as 'en'
                    JsonElement valueElement = jsonObject.get("en");
                    if (valueElement != null && valueElement.isJsonObject()) {
                        dateFormat = valueElement.getAsJsonObject().get("dateFormat").getAsString();
                    }
                }
            }
        } catch (Exception e) {
            migrationLogService.log("error", e);
        }
        return dateFormat;
    }
}
