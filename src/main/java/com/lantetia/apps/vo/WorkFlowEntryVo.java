/*
 * A workflow entry value object holding an id, a workflow name and a state. populate turns any
 * WorkflowEntry into this type.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;

public class WorkFlowEntryVo extends AuditableVo implements WorkflowEntry {

    private static final long serialVersionUID = 8161140699742019288L;

    private Long id;
    private String workflowName;
    private Integer state;

    public WorkFlowEntryVo() {

    }

    public WorkFlowEntryVo(Long id, String workflowName, Integer state) {
        this.id = id;
        this.workflowName = workflowName;
        this.state = state;
    }

    @Override
    public String getCreatedBy() {
        return null;
    }

    @Override
    public void setCreatedBy(String user) {
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getWorkflowName() {
        return workflowName;
    }

    @Override
    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    @Override
    public void setState(Integer state) {
    }

    @Override
    public Integer getState() {
        return null;
    }

    /**
     * Returns the argument itself, not a copy, when it is already a WorkFlowEntryVo. A null entry
     * gives an empty instance. Any other entry has its fields copied through the setters, so it
     * ends up holding what those setters store.
     */
    public static WorkFlowEntryVo populate(WorkflowEntry workflowEntry) {
        WorkFlowEntryVo vo = new WorkFlowEntryVo();
        if (workflowEntry instanceof WorkFlowEntryVo) {
            vo = (WorkFlowEntryVo) workflowEntry;
        } else if (workflowEntry != null) {
            vo.setId(workflowEntry.getId());
            vo.setWorkflowName(workflowEntry.getWorkflowName());
            vo.setState(workflowEntry.getState());
        }
        return vo;
    }
}
