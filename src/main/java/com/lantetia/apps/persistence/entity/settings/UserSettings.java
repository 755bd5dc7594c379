/*
 * A per-user settings record holding a company id, the owning User, a string value and a numeric
 * type, with constants naming its entity and columns.
 */
package com.lantetia.apps.persistence.entity.settings;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.UserSettingsVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson cannot instantiate an interface, so JSON read as this type is built as a UserSettingsVo.
 */
@JsonDeserialize(as = UserSettingsVo.class)
public interface UserSettings extends Auditable {

    String ENTITY_NAME = "up_user_settings";
    String ID = "id";
    String COMPANY_ID = "company_id";
    String USER_ID = "user_id";
    String VALUE = "value";
    String TYPE = "type";

    Long getId();

    void setId(Long id);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    User getUser();

    void setUser(User user);

    String getValue();

    void setValue(String value);

    Long getType();

    void setType(Long type);
}
