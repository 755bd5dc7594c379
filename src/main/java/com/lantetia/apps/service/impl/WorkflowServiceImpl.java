/*
 * Thin service over WorkflowDao for workflow definitions and their entries. Lookups by name and by
 * id unwrap the DAO's Optional into a plain Workflow, which is null when nothing matches. The
 * other methods return the DAO results directly.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.persistence.dao.workflow.WorkflowDao;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.vo.HistoryStepVo;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class WorkflowServiceImpl implements WorkflowService {
	private final WorkflowDao<Workflow> dao;

    @Inject
    public WorkflowServiceImpl(WorkflowDao<Workflow> dao) {
    		this.dao = dao;
	}

	@Override
    @Transactional
    public Workflow findByName(Long companyId,String name) {
    	Workflow workflow = null;
    	Optional<Workflow> workflowSeOpt = dao.findByName(companyId, name);
    	if (workflowSeOpt.isPresent()) {
    		workflow = workflowSeOpt.get();
    	}
    	return workflow;
    }
    
    @Override
    @Transactional
    public Workflow findById(Long companyId,Long id) {
    	Workflow workflow = null;
    	Optional<Workflow> workflowSeOpt = dao.findById(companyId, id);
    	// Callers such as FormTemplateServiceImpl test this result against null, so an absent
    	// workflow comes back as null and is not thrown.
    	if (workflowSeOpt.isPresent()) {
    		workflow = workflowSeOpt.get();
    	}
    	return workflow;
    }
    
     
    @Override
    @Transactional
    public List<Workflow> findAll(Long companyId) {
    	return dao.findAll(companyId);
    }
    
    @Override
    @Transactional
    public boolean deleteWorkflow(String name) {
    	return false;
    }


    @Override
    @Transactional
	public Workflow updateWorkflow(Workflow workflow) {
		return dao.updateWorkflow(workflow);
	}
    

	@Override
	public WorkflowEntry findEntryById(Long workflowEntryId) {
		return dao.findEntryById(workflowEntryId);
	}

	@Override
	public List<HistoryStepVo> getHistorySteps(Long workFlowEntryId) {
		return dao.getHistorySteps(workFlowEntryId);
	}

    @Override
    public Workflow createWorkFlow(Long companyId, String name, String displayName, String descriptor){
        // Name, display name and descriptor go to the DAO as given, and its Workflow is returned.
        return dao.createWorkFlow(companyId, name, displayName, descriptor);
    }

}
