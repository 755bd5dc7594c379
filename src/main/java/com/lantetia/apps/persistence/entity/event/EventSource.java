/*
 * Defines an event source record: its constants name the up_event_src table and its columns, and
 * its accessors read and write the id, company, name, i18n key and component id.
 */
package com.lantetia.apps.persistence.entity.event;

import com.lantetia.apps.vo.EventSourceVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson builds an EventSourceVo whenever JSON is read into this interface type.
 */
@JsonDeserialize(as = EventSourceVo.class)
public interface EventSource {

    String ENTITY_NAME = "up_event_src";

    String ID = "id";

    String COMPANY_ID = "company_id";

    String NAME = "name";

    String I18N_KEY = "i18n_key";

    String COMPONENT_ID = "component_id";

    Long getId();

    void setId(Long id);

    Long getCompanyId();

    void setCompanyId(Long company_id);

    String getName();

    void setName(String name);

    String getI18nKey();

    void setI18nKey(String i18n_key);

    String getComponentId();

    void setComponentId(String component_id);
}
