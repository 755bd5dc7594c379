/*
 * Carries one workflow history step as a plain bean implementing the HistoryStep entity interface,
 * so it can be passed wherever that interface is expected. It links back to its workflow entry
 * through osWfEntry and holds the step, action, caller, status and dates exactly as the caller
 * sets them.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.workflow.HistoryStep;

import java.io.Serializable;
import java.util.Date;

/**
 * A finished step of a workflow entry: which action moved it on, who did it (caller) and when.
 */
public class HistoryStepVo implements HistoryStep, Serializable {

	private static final long serialVersionUID = 6013068432570411330L;

	private Long id;
	private Long stepId;
	private Integer actionId;
	private String caller;
	private String status;
	/**
	 * Both dates are held and returned as the same mutable Date objects, so changing a returned
	 * Date also changes this step.
	 */
	private Date dueDate;
	private Date finishDate;
	private WorkFlowEntryVo osWfEntry;

	public HistoryStepVo() {
		super();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Integer getActionId() {
		return actionId;
	}

	public void setActionId(Integer actionId) {
		this.actionId = actionId;
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public WorkFlowEntryVo getOsWfEntry() {
		return osWfEntry;
	}

	public void setOsWfEntry(WorkFlowEntryVo osWfEntry) {
		this.osWfEntry = osWfEntry;
	}

}
