/*
 * Holds how a key result's progress is aggregated: an aggregate function code, a field, a JQL
 * string, and the owning key result and company. Jackson deserializes it as KeyResultProgConfigVo.
 */
package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.objective.KeyResultProgConfigVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;

@JsonDeserialize(as = KeyResultProgConfigVo.class)
public interface KeyResultProgConfig extends Auditable {
    String ENTITY_NAME = "up_obj_kr_prg_cnf";

    String ID  = "id";
    String AGGR_FUNCTION  = "aggr_function";
    String FIELD = "field";
    String JQL = "jql";
    String KEY_RESULT_ID  = "key_result_id";
    String COMPANY_ID  = "company_id";

    Long getId() ;

    void setId(Long id) ;

    Integer getAggrFunction() ;

    void setAggrFunction(Integer aggrFunction) ;

    String getField();

    void setField(String field);

    public String getJql();

    public void setJql(String jql) ;

    KeyResult getKeyResult() ;

    void setKeyResult(KeyResult keyResult);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    /**
     * The selected field map, the KR aggregate function, and the current and previous metric key
     * result lists have no name constants; the old list is kept as a separate value beside the
     * current one.
     */
    Map<String, Object> getSelectedField();

    void setSelectedField(Map<String, Object> field);
    
    Integer getKrAggrFunction();

    void setKrAggrFunction(Integer krAggrFunction) ;

    List<KeyResult> getMetricKrs();

    void setMetricKrs(List<KeyResult> metricKrs);

    List<KeyResult> getOldMetricKrs();

    void setOldMetricKrs(List<KeyResult> oldSelectedMetricKrs);
}
