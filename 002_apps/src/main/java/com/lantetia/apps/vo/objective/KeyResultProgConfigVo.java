/*
 * Holds how a key result's progress is calculated, as a value object implementing
 * KeyResultProgConfig. It carries an aggregate function, a field, a jql string, a second aggregate
 * function for key-result based modes, and lists of metric key results with their previous values.
 * populate copies from any KeyResultProgConfig and chooses which aggregate function ends up in
 * aggrFunction from the calculation mode passed in. The public constants are string keys that this
 * class declares but never reads.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.vo.AuditableVo;

import java.util.List;
import java.util.Map;

public class KeyResultProgConfigVo extends AuditableVo implements KeyResultProgConfig {
	
	/**
	 * Generated Serial UUID
	 */
	private static final long serialVersionUID = 6969158468016758964L;
	
	public static final String UI_PARAM_AGGR_TYPE = "aggregateType";
	
	public static final String UI_PARAM_FIELD = "customField";
	
	public static final String UI_PARAM_JQL = "jql";
	
	public static final String UI_PARAM_KR_AGGR_TYPE = "metricKrAggregateType";
	
	public static final String UI_PARAM_METRIC_KRS = "metricKeyResults";
	
	public static final String UI_PARAM_KR_CONDITION = "condition";
	
	@HistoryAudited(name="id")
	private Long 				id;
	
	@HistoryAudited(name="aggrFunction", logOnDelete = true)
	private Integer 			aggrFunction;
	
	@HistoryAudited(name="field", logOnDelete = true)
	private String 				field;
	
	@HistoryAudited(name="jql", logOnDelete = true)
	private String 				jql;
	
	private KeyResultVo 		keyResult;
	
	private Long 				companyId;
	
	/**
	 * Kept as the map object passed to setSelectedField; no copy is made, so changes the caller
	 * makes later show through.
	 */
	private Map<String, Object> selectedField;
	
	@HistoryAudited(name="krAggrFunction", logOnDelete = true)
	private Integer				krAggrFunction;
	
	/**
	 * metricKrs is tagged for history, while oldMetricKrs is untagged and set separately through
	 * setOldMetricKrs.
	 */
	@HistoryAudited(name="metricKrs")
	private List<KeyResult> 	metricKrs;
	
	private List<KeyResult> 	oldMetricKrs;
	
	private Auditable			oldState;
	
	public KeyResultProgConfigVo() {}

	/**
	 * keyResult is stored as given, unlike setKeyResult, which converts.
	 */
	public KeyResultProgConfigVo(Long companyId, Long id, Integer aggrFunction, String field, String jql, KeyResultVo keyResult) {
		super();
		this.id 			= id;
		this.aggrFunction	= aggrFunction;
		this.field 			= field;
		this.jql 			= jql;
		this.keyResult 		= keyResult;
		this.companyId 		= companyId;
	}

	public static KeyResultProgConfigVo populate(KeyResultProgConfig krProgConfig, Integer progressCalMode) {
		KeyResultProgConfigVo krProgConfigVo = new KeyResultProgConfigVo();
		if(krProgConfig != null){
			krProgConfigVo.setId(krProgConfig.getId());
			krProgConfigVo.setAggrFunction(krProgConfig.getAggrFunction());
			krProgConfigVo.setField(krProgConfig.getField());
			krProgConfigVo.setJql(krProgConfig.getJql());
			// The comparison is called on the enum's type value, not on progressCalMode, so a null
			// mode does not throw here and matches neither mode.
			if(KrProgCalModeEnum.METRIC_KRS.getType().equals(progressCalMode)
					|| KrProgCalModeEnum.TODO_KRS.getType().equals(progressCalMode)) {
				krProgConfigVo.setAggrFunction(krProgConfig.getKrAggrFunction());
			}
			
			krProgConfigVo.setCompanyId(krProgConfig.getCompanyId());
		}
		return krProgConfigVo;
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
	public Integer getAggrFunction() {
		return aggrFunction;
	}

	@Override
	public void setAggrFunction(Integer aggrFunction) {
		this.aggrFunction = aggrFunction;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public void setField(String field) {
		this.field = field;
	}

	@Override
	public String getJql() {
		return jql;
	}

	@Override
	public void setJql(String jql) {
		this.jql = jql;
	}

	@Override
	public KeyResultVo getKeyResult() {
		return keyResult;
	}

	@Override
	public void setKeyResult(KeyResult keyResult) {
		this.keyResult = KeyResultVo.populate(keyResult);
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
	public Map<String, Object> getSelectedField() {
		return selectedField;
	}

	@Override
	public void setSelectedField(Map<String, Object> selectedField) {
		this.selectedField = selectedField;
	}

	@Override
	public Auditable getOldState() {
		return oldState;
	}

	@Override
	public void setOldState(Auditable oldState) {
		this.oldState = oldState;
	}

	@Override
	public Integer getKrAggrFunction() {
		return krAggrFunction;
	}

	@Override
	public void setKrAggrFunction(Integer krAggrFunction) {
		this.krAggrFunction = krAggrFunction;
	}

	@Override
	public List<KeyResult> getMetricKrs() {
		return metricKrs;
	}

	@Override
	public void setMetricKrs(List<KeyResult> metricKrs) {
		this.metricKrs = metricKrs;
	}

	@Override
	public List<KeyResult> getOldMetricKrs() {
		return oldMetricKrs;
	}

	@Override
	public void setOldMetricKrs(List<KeyResult> oldMetricKrs) {
		this.oldMetricKrs = oldMetricKrs;
	}
	
}
