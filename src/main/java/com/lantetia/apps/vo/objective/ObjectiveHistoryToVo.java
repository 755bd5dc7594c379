/*
 * Carries one history record as a plain object that satisfies the ObjectiveHistory interface. It
 * does not extend AuditableVo and converts nothing it is given. The revision, objective, key
 * result and custom field are stored as whatever implementations the caller passes. Only
 * setHistoryRevision tells Jackson which concrete class to build.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.vo.history.HistoryRevisionVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Value-object form of ObjectiveHistory: one recorded change (action and JSON value) of an
 * objective, key result or custom field value, within a history revision.
 */
public class ObjectiveHistoryToVo implements ObjectiveHistory {

	private Long id;

	private Long companyId;

	/**
	 * Interface-typed. It holds either the HistoryRevisionVo from the constructor or whatever
	 * setHistoryRevision received.
	 */
	private HistoryRevision historyRevision;

	private Objective objective;

	private KeyResult keyResult;

	private CustomField customField;

	private String value;

	private String action;

	private Long type;

	public ObjectiveHistoryToVo() {
		super();
	}

	/**
	 * The parameters are VO types, but they are stored in interface-typed fields. companyId and
	 * customField are not parameters and stay null until set, so a custom-field history record
	 * needs a setCustomField call after construction.
	 */
	public ObjectiveHistoryToVo(Long id, HistoryRevisionVo historyRevision, ObjectiveVo objective, KeyResultVo keyResult,
			String value, String action, Long type) {
		super();
		this.id = id;
		this.historyRevision = historyRevision;
		this.objective = objective;
		this.keyResult = keyResult;
		this.value = value;
		this.action = action;
		this.type = type;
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
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public HistoryRevision getHistoryRevision() {
		return historyRevision;
	}

	/**
	 * HistoryRevision is an interface, so Jackson needs a concrete class to build. This annotation
	 * makes it create a HistoryRevisionVo. The objective, key result and custom field setters
	 * carry no such hint.
	 */
	@Override
	@JsonDeserialize(as = HistoryRevisionVo.class)
	public void setHistoryRevision(HistoryRevision historyRevision) {
		this.historyRevision = historyRevision;
	}

	@Override
	public Objective getObjective() {
		return objective;
	}

	@Override
	public void setObjective(Objective objective) {
		this.objective = objective;
	}

	@Override
	public KeyResult getKeyResult() {
		return keyResult;
	}

	@Override
	public void setKeyResult(KeyResult keyResult) {
		this.keyResult = keyResult;
	}

	@Override
	public CustomField getCustomField() {
		return customField;
	}

	@Override
	public void setCustomField(CustomField customField) {
		this.customField = customField;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getAction() {
		return action;
	}

	@Override
	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public Long getType() {
		return type;
	}

	@Override
	public void setType(Long type) {
		this.type = type;
	}
}
