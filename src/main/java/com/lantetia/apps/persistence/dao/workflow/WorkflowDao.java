/*
 * Declares persistence calls for workflows: lookups scoped by company id (by name, by id, or all),
 * lookups of an entry and its history steps by entry id, and creation and update of a workflow.
 */
package com.lantetia.apps.persistence.dao.workflow;

import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.lantetia.apps.vo.HistoryStepVo;

import java.util.List;
import java.util.Optional;

/**
 * Data access for form workflows and their entries and history steps.
 */
public interface WorkflowDao<T extends Workflow> {

    /**
     * Both single lookups return an empty Optional when no workflow matches.
     */
    Optional<Workflow> findByName(Long companyId, String name);

    Optional<Workflow> findById(Long companyId, Long id);

    List<Workflow> findAll(Long companyId);

    WorkflowEntry findEntryById(Long workflowEntryId);

    List<HistoryStepVo> getHistorySteps(Long workFlowEntryId);

    Workflow createWorkFlow(Long companyId, String name, String displayName, String descriptor);

    Workflow updateWorkflow(Workflow workflow);
}
