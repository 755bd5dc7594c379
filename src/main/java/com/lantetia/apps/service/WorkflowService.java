package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.lantetia.apps.vo.HistoryStepVo;

import java.util.List;

/**
 * Workflow service.
 * 
 *
 */
public interface WorkflowService {

    /**
     * Create workflow.
     * 
     * @param companyId
     *            Long the Company id.
     * @param name
     *            String the Workflow Name.
     * @param description
     *            String the description.
     * @param type
     *            String the type.
     * @return Workflow a Workflow instance.
     */
    Workflow createWorkFlow(Long companyId, String name, String description, String type);

    /**
     * Get workflow by name.
     * 
     * @param companyId
     *            Long the Company id.
     * @param name
     *            String the Workflow Name.
     * @return Workflow a Workflow instance.
     */
    Workflow findByName(Long companyId, String name);

    /**
     * Get workflow by id.
     * 
     * @param companyId
     *            Long the Company id.
     * @param id
     *            Long the Workflow Id.
     * @return Workflow a Workflow instance.
     */
    Workflow findById(Long companyId, Long id);

    /**
     * Get all workflows.
     * 
     * @param companyId
     *            Long the Company id.
     * @return List<Workflow> a Workflow instances.
     */
    List<Workflow> findAll(Long companyId);

    /**
     * Delete workflow by its name.
     * 
     * @param name
     *            String the Workflow Name to delete
     * @return boolean reveal if the delete was successful.
     */
    boolean deleteWorkflow(String name);

    /**
     * Update workflow.
     * 
     * @param workFlow
     *            Workflow the Workflow
     * @return Workflow the updated Workflow
     */
    Workflow updateWorkflow(Workflow workFlow);

    /**
     * Find a workflow entry by id.
     * 
     * @param entryId
     *            Long the entryId
     * @return WorkflowEntry
     */
    WorkflowEntry findEntryById(Long entryId);

    /**
     * Return a List of History Steps.
     * 
     * @param entryId
     *            Long the Workflow Entry Id.
     * @return List<HistoryStepVo> the list of HistoryStepVo.
     */
    List<HistoryStepVo> getHistorySteps(Long entryId);
}
