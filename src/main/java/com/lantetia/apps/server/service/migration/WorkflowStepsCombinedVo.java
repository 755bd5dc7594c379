/*
 * Bundles a numeric id with a CurrentStepMapping and a HistoryStepMapping so the pair can be
 * carried and printed as a single value.
 */
package com.lantetia.apps.server.service.migration;

import com.lantetia.apps.server.persistence.entity.esserver.CurrentStepMapping;
import com.lantetia.apps.server.persistence.entity.esserver.HistoryStepMapping;

public class WorkflowStepsCombinedVo {
	long id;
	CurrentStepMapping currentStepMapping;
	HistoryStepMapping historyStepMapping;
	/**
	 * Starts with a newline so that printing a collection of these puts each entry on its own
	 * line.
	 */
	@Override
	public String toString() {
		return "\nWorkflowStepsCombinedVo [id=" + id + ", currentStepMapping=" + currentStepMapping
				+ ", historyStepMapping=" + historyStepMapping + "]";
	}
	
	/**
	 * Stores the references as passed, without checks, so either mapping may be null; the
	 * no-argument constructor leaves both mappings null and the id at 0.
	 */
	public WorkflowStepsCombinedVo(long id, CurrentStepMapping currentStepMapping, HistoryStepMapping historyStepMapping) {
		super();
		this.id = id;
		this.currentStepMapping = currentStepMapping;
		this.historyStepMapping = historyStepMapping;
	}
	public WorkflowStepsCombinedVo() {
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public CurrentStepMapping getCurrentStepMapping() {
		return currentStepMapping;
	}
	public void setCurrentStepMapping(CurrentStepMapping currentStepMapping) {
		this.currentStepMapping = currentStepMapping;
	}
	public HistoryStepMapping getHistoryStepMapping() {
		return historyStepMapping;
	}
	public void setHistoryStepMapping(HistoryStepMapping historyStepMapping) {
		this.historyStepMapping = historyStepMapping;
	}
	
	
}
