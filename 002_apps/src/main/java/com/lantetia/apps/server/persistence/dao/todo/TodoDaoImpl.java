package com.lantetia.apps.server.persistence.dao.todo;

import com.lantetia.apps.persistence.dao.todo.TodoDao;
import com.lantetia.apps.persistence.entity.todo.ToDoExcludedItem;
import com.lantetia.apps.server.converter.ToDoExcludedItemConverter;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

/**
 * Records items a user has excluded from the to-do list; the company id is accepted but not
 * stored.
 */
@Component
public class TodoDaoImpl implements TodoDao {

    private final ActiveObjects ao;

    @Inject
    public TodoDaoImpl(@ComponentImport ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    /**
     * Removes the item.
     *
     * @param companyId the company id
     * @param userId    the user id
     * @param entityId  the entity id
     * @param entityType the type
     * @return the to do excluded item
     */
    @Override
    public ToDoExcludedItem removeItem(Long companyId, Long userId, Long entityId, Long entityType) {
        // Despite the name, this inserts an exclusion row rather than deleting anything; calling
        // it twice for the same item inserts two rows unless the table forbids it.
        TodoExcludedItemEntity act =
                ao.create(TodoExcludedItemEntity.class, new DBParam("ENTITY_ID", entityId), new DBParam("TYPE", entityType), new DBParam("USER_ID", userId));
        // Writes the row again after create, which already inserted it.
        act.save();
        return ToDoExcludedItemConverter.todoExcludedItemEntityToVo(act);
    }
}
