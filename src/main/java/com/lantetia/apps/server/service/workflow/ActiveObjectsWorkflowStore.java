/*
 * Implements the OSWorkflow WorkflowStore SPI on ActiveObjects. An entry row holds the workflow
 * name, the state and an initialized flag. The engine creates an entry, adds current steps with
 * links to their previous steps, marks steps finished, and moves them to history, which copies the
 * row and its links and then deletes the current ones. Property sets live only in memory, and both
 * query methods always throw, so entries are reached only by id.
 */
package com.lantetia.apps.server.service.workflow;

import com.lantetia.apps.server.persistence.entity.workflow.CurrentStepEntity;
import com.lantetia.apps.server.persistence.entity.workflow.CurrentStepPrevEntity;
import com.lantetia.apps.server.persistence.entity.workflow.HistoryStepEntity;
import com.lantetia.apps.server.persistence.entity.workflow.HistoryStepPrevEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.query.WorkflowQuery;
import com.opensymphony.workflow.spi.SimpleStep;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

/**
 * The workflow engine's store over the plug-in's tables: entries in up_wf_entry, current and
 * finished steps in up_curr_step and up_hist_step, and the links to previous steps in
 * up_curr_step_prev and up_hist_step_prev. A step keeps its id when it moves to history.
 */
@Component
public class ActiveObjectsWorkflowStore implements WorkflowStore {

    /**
     * Column in both step tables that holds the owning entry; it is used when writing rows and in
     * the where clauses of both finders.
     */
    private static final String ENTRY_ID = "WORKFLOW_ENTRY_ID";

    private final ActiveObjects ao;

    @Inject
    public ActiveObjectsWorkflowStore(@ComponentImport final ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Reads no configuration; everything the store needs comes from the injected ActiveObjects.
     */
    @Override
    public void init(Map props) {
    }

    @Override
    public void setEntryState(long entryId, int state) throws StoreException {
        // Throws StoreException for an unknown id, so a state change never creates an entry.
        WorkflowEntryEntity entity = getEntry(entryId);
        entity.setState(state);
        entity.save();
    }

    @Override
    public PropertySet getPropertySet(long entryId) {
        // The workflow functions keep nothing in the property set, so a fresh one per call does.
        MemoryPropertySet ps = new MemoryPropertySet();
        // init(null, null) readies the set without configuration. The store keeps no reference to
        // it, so values put in it last only as long as the caller holds the object.
        ps.init(null, null);
        return ps;
    }

    @Override
    public WorkflowEntry createEntry(String workflowName) {
        // A new entry starts in the CREATED state. INITIALIZED is not written, so toEntry reads it
        // as false until something sets it.
        WorkflowEntryEntity entity = ao.create(WorkflowEntryEntity.class,
                new DBParam("WORKFLOW_NAME", workflowName),
                new DBParam("STATE", WorkflowEntry.CREATED),
                new DBParam("CREATED", new Date()));
        return toEntry(entity);
    }

    @Override
    public WorkflowEntry findEntry(long entryId) throws StoreException {
        return toEntry(getEntry(entryId));
    }

    @Override
    public Step createCurrentStep(long entryId, int stepId, String owner, Date startDate, Date dueDate, String status,
                                  long[] previousIds) {
        // STEP_ID is the descriptor's step number widened to long, and the generated row id
        // becomes the Step's id. ACTION_ID starts at 0, and FINISH_DATE and CALLER stay unset
        // until markFinished.
        CurrentStepEntity entity = ao.create(CurrentStepEntity.class,
                new DBParam(ENTRY_ID, entryId),
                new DBParam("STEP_ID", (long) stepId),
                new DBParam("ACTION_ID", 0),
                new DBParam("OWNER", owner),
                new DBParam("START_DATE", timestamp(startDate)),
                new DBParam("DUE_DATE", timestamp(dueDate)),
                new DBParam("STATUS", status));
        // A null previousIds counts as none, and the same empty array goes into the returned Step,
        // so callers never receive null there.
        long[] previous = previousIds == null ? new long[0] : previousIds;
        for (long previousId : previous) {
            // Writes one link row for each previous step, keyed by the id of the new current row.
            ao.create(CurrentStepPrevEntity.class, new DBParam("STEP_ID", entity.getId()),
                    new DBParam("PREV_STEP_ID", previousId));
        }
        // Built from the arguments rather than read back, with action 0 and no finish date or
        // caller, which matches the row just stored.
        return new SimpleStep(entity.getId(), entryId, stepId, 0, owner, startDate, dueDate, null, status, previous, null);
    }

    @Override
    public List findCurrentSteps(long entryId) {
        List<Step> steps = new ArrayList<>();
        // Ordered by id, so steps come back in the order they were created.
        for (CurrentStepEntity e : ao.find(CurrentStepEntity.class, Query.select().where(ENTRY_ID + " = ?", entryId).order("ID ASC"))) {
            // Each step costs one more query to load its previous-step ids.
            steps.add(new SimpleStep(e.getId(), entryId, e.getStepId().intValue(), e.getActionId(), e.getOwner(),
                    e.getStartDate(), e.getDueDate(), e.getFinishDate(), e.getStatus(),
                    previousIds(CurrentStepPrevEntity.class, e.getId()), e.getCaller()));
        }
        return steps;
    }

    @Override
    public List findHistorySteps(long entryId) {
        // Most recently finished first, as the engine reads the history.
        List<Step> steps = new ArrayList<>();
        // ID DESC breaks ties between steps finished at the same instant, newest row first.
        for (HistoryStepEntity e : ao.find(HistoryStepEntity.class, Query.select().where(ENTRY_ID + " = ?", entryId).order("FINISH_DATE DESC, ID DESC"))) {
            steps.add(new SimpleStep(e.getId(), entryId, e.getStepId().intValue(), e.getActionId(), e.getOwner(),
                    e.getStartDate(), e.getDueDate(), e.getFinishDate(), e.getStatus(),
                    previousIds(HistoryStepPrevEntity.class, e.getId()), e.getCaller()));
        }
        return steps;
    }

    @Override
    public Step markFinished(Step step, int actionId, Date finishDate, String status, String caller) {
        // The step must still have a current row; that row is updated in place and stays in the
        // current table until moveToHistory.
        CurrentStepEntity entity = ao.get(CurrentStepEntity.class, step.getId());
        entity.setActionId(actionId);
        entity.setFinishDate(timestamp(finishDate));
        entity.setStatus(status);
        entity.setCaller(caller);
        entity.save();
        // Returns a new Step that copies the unchanged fields from the argument; the argument
        // itself is not modified.
        return new SimpleStep(step.getId(), step.getEntryId(), step.getStepId(), actionId, step.getOwner(),
                step.getStartDate(), step.getDueDate(), finishDate, status, step.getPreviousStepIds(), caller);
    }

    @Override
    public void moveToHistory(Step step) {
        // The current step's id is passed explicitly, so previous-step ids already recorded on
        // later steps still resolve after the move.
        ao.create(HistoryStepEntity.class,
                new DBParam("ID", step.getId()),
                new DBParam(ENTRY_ID, step.getEntryId()),
                new DBParam("STEP_ID", (long) step.getStepId()),
                new DBParam("ACTION_ID", step.getActionId()),
                new DBParam("OWNER", step.getOwner()),
                new DBParam("START_DATE", timestamp(step.getStartDate())),
                new DBParam("DUE_DATE", timestamp(step.getDueDate())),
                new DBParam("FINISH_DATE", timestamp(step.getFinishDate())),
                new DBParam("STATUS", step.getStatus()),
                new DBParam("CALLER", step.getCaller()));
        // Each link is copied to the history link table and then deleted, and all of this happens
        // before the current row itself is removed.
        for (CurrentStepPrevEntity prev : ao.find(CurrentStepPrevEntity.class, Query.select().where("STEP_ID = ?", step.getId()))) {
            ao.create(HistoryStepPrevEntity.class, new DBParam("STEP_ID", step.getId()),
                    new DBParam("PREV_STEP_ID", prev.getPriviousStepId()));
            ao.delete(prev);
        }
        // The current row is deleted last, after its links; the null check skips the delete when
        // no current row with this id exists.
        CurrentStepEntity current = ao.get(CurrentStepEntity.class, step.getId());
        if (current != null) {
            ao.delete(current);
        }
    }

    @Override
    public List query(WorkflowQuery query) throws StoreException {
        // Both query forms end in StoreException, whatever query they are given.
        throw new StoreException("Workflow queries are not supported");
    }

    @Override
    public List query(WorkflowExpressionQuery query) throws StoreException {
        throw new StoreException("Workflow queries are not supported");
    }

    private WorkflowEntryEntity getEntry(long entryId) throws StoreException {
        // Shared by setEntryState and findEntry, so both report an unknown id with the same
        // StoreException.
        WorkflowEntryEntity entity = ao.get(WorkflowEntryEntity.class, entryId);
        if (entity == null) {
            throw new StoreException("Unknown workflow entry " + entryId);
        }
        return entity;
    }

    private static WorkflowEntry toEntry(WorkflowEntryEntity entity) {
        // A null state column reads as CREATED.
        int state = entity.getState() == null ? WorkflowEntry.CREATED : entity.getState();
        SimpleWorkflowEntry entry = new SimpleWorkflowEntry(entity.getId(), entity.getWorkflowName(), state);
        // The flag is stored as a number: null and 0 read as false, and any other value reads as
        // true.
        entry.setInitialized(entity.getInitiaized() != null && entity.getInitiaized() != 0);
        return entry;
    }

    /**
     * The link table is chosen by the class token, and any type other than CurrentStepPrevEntity
     * reads the history links. Example: a step with link rows for 3 and 5 yields [3, 5], in the
     * order the finder returns them.
     */
    private long[] previousIds(Class<?> prevType, long stepId) {
        List<Long> ids = new ArrayList<>();
        if (prevType == CurrentStepPrevEntity.class) {
            for (CurrentStepPrevEntity p : ao.find(CurrentStepPrevEntity.class, Query.select().where("STEP_ID = ?", stepId))) {
                ids.add(p.getPriviousStepId());
            }
        } else {
            for (HistoryStepPrevEntity p : ao.find(HistoryStepPrevEntity.class, Query.select().where("STEP_ID = ?", stepId))) {
                ids.add(p.getPriviousStepId());
            }
        }
        return ids.stream().mapToLong(Long::longValue).toArray();
    }

    private static Timestamp timestamp(Date date) {
        // Keeps null dates null, so optional columns such as DUE_DATE and FINISH_DATE stay empty.
        return date == null ? null : new Timestamp(date.getTime());
    }
}
