/*
 * A key/value setting scoped to a company, with constants naming its entity and columns. The id
 * has a getter but no setter, unlike the company, key and value.
 */
package com.lantetia.apps.persistence.entity.settings;

import com.lantetia.apps.persistence.entity.Auditable;

public interface Setting extends Auditable {

    String ENTITY_NAME = "up_settings";
    String COMPANY_ID = "company_id";
    String ID = "id";
    String KEY = "key";
    String VALUE = "value";

    Long getId();

    Long getCompanyId();

    public void setCompanyId(Long companyId);

    String getKey();

    void setKey(String key);

    String getValue();

    void setValue(String value);
}
