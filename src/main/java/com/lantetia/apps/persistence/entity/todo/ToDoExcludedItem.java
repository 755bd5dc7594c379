package com.lantetia.apps.persistence.entity.todo;

import com.lantetia.apps.vo.todo.ToDoExcludedItemVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = ToDoExcludedItemVo.class)
public interface ToDoExcludedItem {

    String ENTITY_NAME = "up_todo_excl_items";
    String COMPANY_ID = "company_id";
    String TODO_ID = "id";
    String ENTITY_ID = "entity_id";
    /**
     * Constant named ENTITY_TYPE but the column is "type".
     */
    String ENTITY_TYPE = "type";
    String USER_ID = "user_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    void setId(Long id);

    Long getEntityId();

    void setEntityId(Long entityId);

    Long getType();

    void setType(Long type);

    Long getUserId();

    void setUserId(Long userId);
}
