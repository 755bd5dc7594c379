/*
 * Carries a key result's progress-calculation settings (two aggregation codes, a field name, a
 * query string, the linked key result and a list of metric key results) and implements
 * KeyResultProgConfig, so it can be passed wherever that interface is expected. The static
 * populate builds an instance from any KeyResultProgConfig, copying the scalar settings and, for
 * two calculation modes, putting the key-result aggregation code in place of the plain one.
 * Several fields carry @HistoryAudited with a name, some with logOnDelete set. oldState and
 * oldMetricKrs are only stored and returned here; nothing in this class fills them.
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
    private static final long serialVersionUID = 6969158468016758964L;
    /**
     * Plain string keys; no method of this class reads them.
     */
    public static final String UI_PARAM_AGGR_TYPE = "aggregateType";
    public static final String UI_PARAM_FIELD = "customField";
    public static final String UI_PARAM_JQL = "jql";
    public static final String UI_PARAM_KR_AGGR_TYPE = "metricKrAggregateType";
    public static final String UI_PARAM_METRIC_KRS = "metricKeyResults";
    public static final String UI_PARAM_KR_CONDITION = "condition";

    @HistoryAudited(name = "id") private Long id;
    @HistoryAudited(name = "aggrFunction", logOnDelete = true) private Integer aggrFunction;
    @HistoryAudited(name = "field", logOnDelete = true) private String field;
    @HistoryAudited(name = "jql", logOnDelete = true) private String jql;
    /**
     * Typed as KeyResultVo: the constructor stores the given KeyResultVo as is, while setKeyResult
     * converts any KeyResult through KeyResultVo.populate.
     */
    private KeyResultVo keyResult;
    private Long companyId;
    private Map<String, Object> selectedField;

    @HistoryAudited(name = "krAggrFunction", logOnDelete = true) private Integer krAggrFunction;
    @HistoryAudited(name = "metricKrs") private List<KeyResult> metricKrs;
    private List<KeyResult> oldMetricKrs;
    private Auditable oldState;

    public KeyResultProgConfigVo() {
    }

    public KeyResultProgConfigVo(Long companyId, Long id, Integer aggrFunction, String field, String jql, KeyResultVo keyResult) {
        super();
        this.id = id;
        this.aggrFunction = aggrFunction;
        this.field = field;
        this.jql = jql;
        this.keyResult = keyResult;
        this.companyId = companyId;
    }

    /**
     * A null krProgConfig gives an instance with every field null, not a null result. Only id,
     * aggrFunction, field, jql and companyId are filled; keyResult, selectedField, krAggrFunction
     * and metricKrs stay null. Example: with progressCalMode equal to METRIC_KRS's type and a
     * source holding aggrFunction 1 and krAggrFunction 3, the result has aggrFunction 3.
     */
    public static KeyResultProgConfigVo populate(KeyResultProgConfig krProgConfig, Integer progressCalMode) {
        KeyResultProgConfigVo krProgConfigVo = new KeyResultProgConfigVo();
        if (krProgConfig != null) {
            krProgConfigVo.setId(krProgConfig.getId());
            krProgConfigVo.setAggrFunction(krProgConfig.getAggrFunction());
            krProgConfigVo.setField(krProgConfig.getField());
            krProgConfigVo.setJql(krProgConfig.getJql());
            // In metric and to-do key result modes the key result aggregation is exposed as the aggregation
            if (KrProgCalModeEnum.METRIC_KRS.getType().equals(progressCalMode)
                    || KrProgCalModeEnum.TODO_KRS.getType().equals(progressCalMode)) {
                // Overwrites the value copied a few lines above. The result's own krAggrFunction
                // stays null, and a null progressCalMode never matches, so the plain code is kept.
                krProgConfigVo.setAggrFunction(krProgConfig.getKrAggrFunction());
            }
            krProgConfigVo.setCompanyId(krProgConfig.getCompanyId());
        }
        return krProgConfigVo;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Integer getAggrFunction() {
        return this.aggrFunction;
    }

    @Override
    public void setAggrFunction(Integer aggrFunction) {
        this.aggrFunction = aggrFunction;
    }

    @Override
    public String getField() {
        return this.field;
    }

    @Override
    public void setField(String field) {
        this.field = field;
    }

    @Override
    public String getJql() {
        return this.jql;
    }

    @Override
    public void setJql(String jql) {
        this.jql = jql;
    }

    @Override
    public KeyResultVo getKeyResult() {
        return this.keyResult;
    }

    /**
     * Stores the output of KeyResultVo.populate rather than the argument, so getKeyResult can
     * return a KeyResultVo even when an entity is passed in.
     */
    @Override
    public void setKeyResult(KeyResult keyResult) {
        this.keyResult = KeyResultVo.populate(keyResult);
    }

    @Override
    public Long getCompanyId() {
        return this.companyId;
    }

    @Override
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    @Override
    public Map<String, Object> getSelectedField() {
        return this.selectedField;
    }

    @Override
    public void setSelectedField(Map<String, Object> selectedField) {
        this.selectedField = selectedField;
    }

    public Auditable getOldState() {
        return this.oldState;
    }

    public void setOldState(Auditable oldState) {
        this.oldState = oldState;
    }

    @Override
    public Integer getKrAggrFunction() {
        return this.krAggrFunction;
    }

    @Override
    public void setKrAggrFunction(Integer krAggrFunction) {
        this.krAggrFunction = krAggrFunction;
    }

    @Override
    public List<KeyResult> getMetricKrs() {
        return this.metricKrs;
    }

    @Override
    public void setMetricKrs(List<KeyResult> metricKrs) {
        this.metricKrs = metricKrs;
    }

    @Override
    public List<KeyResult> getOldMetricKrs() {
        return this.oldMetricKrs;
    }

    @Override
    public void setOldMetricKrs(List<KeyResult> oldMetricKrs) {
        this.oldMetricKrs = oldMetricKrs;
    }
}
