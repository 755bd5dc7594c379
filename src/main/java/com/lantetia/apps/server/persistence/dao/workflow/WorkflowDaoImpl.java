/*
 * Reads and writes workflow definitions, workflow entries and their history steps through
 * ActiveObjects, turning entities into value objects with WorkflowConverter and
 * WorkflowEntryConverter. Workflows are found by name, by id or all at once, created from a name,
 * display name and descriptor, and updated by replacing only the descriptor. History steps for an
 * entry are read straight from their table and copied field by field.
 */
package com.lantetia.apps.server.persistence.dao.workflow;

import com.lantetia.apps.persistence.dao.workflow.WorkflowDao;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.lantetia.apps.server.converter.WorkflowConverter;
import com.lantetia.apps.server.converter.WorkflowEntryConverter;
import com.lantetia.apps.server.persistence.entity.workflow.HistoryStepEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;
import com.lantetia.apps.vo.HistoryStepVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class WorkflowDaoImpl implements WorkflowDao<Workflow> {

    private final ActiveObjects ao;

    @Inject
    public WorkflowDaoImpl(@ComponentImport ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public Optional<Workflow> findByName(Long companyId, String name) {
        // Matches on the NAME column; the trailing space in the clause has no effect on the
        // comparison.
        Query query = Query.select()
                .where("name".toUpperCase() + " = ? ", name);

        WorkflowEntity[] entities = ao.find(WorkflowEntity.class, query);
        Workflow workflow = null;
        // Uses the first row when several share the name, and returns an empty Optional when none
        // does.
        if (entities.length > 0) {
            WorkflowEntity entity = entities[0];
            workflow = WorkflowConverter.workflowEntityToWorkflowVo(entity);
        }
        return Optional.ofNullable(workflow);
    }

    @Override
    public Optional<Workflow> findById(Long companyId, Long id) {
        WorkflowEntity workflowEntity = ao.get(WorkflowEntity.class, id);
        // Optional.ofNullable turns a null from the converter into an empty result rather than an
        // Optional holding null.
        return Optional.ofNullable(WorkflowConverter.workflowEntityToWorkflowVo(workflowEntity));
    }

    @Override
    public List<Workflow> findAll(Long companyId) {

        // Loads every workflow row with no filter.
        WorkflowEntity[] entities = ao.find(WorkflowEntity.class);
        return WorkflowConverter.workflowEntitiesToVo(entities);
    }

    @Override
    public WorkflowEntry findEntryById(Long workflowEntryId) {
        WorkflowEntryEntity workFlowEntry = ao.get(WorkflowEntryEntity.class, workflowEntryId);
        return WorkflowEntryConverter.workflowEntryEntityToWorkflowEntryVo(workFlowEntry);
    }

    @Override
    public List<HistoryStepVo> getHistorySteps(Long workFlowEntryId) {
        Query q = Query.select().where("workflow_entry_id".toUpperCase() + " = ?  ", workFlowEntryId);
        // Gives the order clause " ID DESC", so steps come back highest id first; the result of
        // order is not reassigned, so this relies on order changing q itself.
        q.order(" " + "id".toUpperCase() + " " + Sort.Direction.DESC.toString());

        HistoryStepEntity[] historySteps = ao.find(HistoryStepEntity.class, q);
        List<HistoryStepVo> steps = new ArrayList<>();
        // Each step is copied into a new HistoryStepVo, and its linked entry goes through the same
        // converter that findEntryById uses.
        for (HistoryStepEntity step : historySteps) {
            HistoryStepVo stepVo = new HistoryStepVo();

            stepVo.setActionId(step.getActionId());
            stepVo.setCaller(step.getCaller());
            stepVo.setDueDate(step.getDueDate());
            stepVo.setFinishDate(step.getFinishDate());
            stepVo.setId(step.getId());
            WorkflowEntryEntity workFlowEntry = step.getOsWfEntry();
            stepVo.setOsWfEntry(WorkflowEntryConverter.workflowEntryEntityToWorkflowEntryVo(workFlowEntry));
            stepVo.setStepId(step.getStepId());
            stepVo.setStatus(step.getStatus());
            steps.add(stepVo);
        }

        return steps;
    }

    @Override
    public Workflow createWorkFlow(final Long companyId,
                                   String name,
                                   String displayName,
                                   String descriptor) {
        // The row is inserted with all three columns set in one create call; save then writes the
        // entity before it is converted.
        WorkflowEntity schemeEntity = ao.create(WorkflowEntity.class,
                new DBParam(
                        "name".toUpperCase(),
                        name),
                new DBParam(
                        "display_name".toUpperCase(),
                        displayName
                ),
                new DBParam(
                        "descriptor".toUpperCase(),
                        descriptor
                )
        );
        schemeEntity.save();
        return WorkflowConverter.workflowEntityToWorkflowVo(schemeEntity);
    }

    @Override
    public Workflow updateWorkflow(Workflow workflow) {
        // Only the descriptor is copied from the given workflow, so the stored name and display
        // name stay unchanged; the workflow's id must point to an existing row.
        WorkflowEntity w = ao.get(WorkflowEntity.class, workflow.getId());
        w.setDescriptor(workflow.getDescriptor());
        w.save();
        return WorkflowConverter.workflowEntityToWorkflowVo(w);
    }
}
