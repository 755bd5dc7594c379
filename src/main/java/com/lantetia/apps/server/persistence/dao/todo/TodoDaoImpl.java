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

@Component
public class TodoDaoImpl implements TodoDao {
    private final ActiveObjects ao;

    @Inject
    public TodoDaoImpl(@ComponentImport final ActiveObjects ao) {
        // checkNotNull makes construction fail with a NullPointerException when no ActiveObjects
        // is injected.
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public ToDoExcludedItem removeItem(Long companyId, Long userId, Long id, Long type) {
        // insert to database
        TodoExcludedItemEntity act = ao.create(TodoExcludedItemEntity.class, new DBParam[] { new DBParam("ENTITY_ID", id),new DBParam("TYPE", type), new DBParam("USER_ID", userId) });
        act.save();

        // The returned value reflects the row just created, including its generated id.
        return ToDoExcludedItemConverter.todoExcludedItemEntityToVo(act);
    }

}
