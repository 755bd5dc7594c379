/*
 * Declares two to-do operations: removing an item keyed by a company and three ids, and searching
 * a company's to-dos with a filter.
 */
package com.lantetia.apps.service.todo;

import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.TodoSearchFilter;
import com.lantetia.apps.vo.TodoSearchResults;

public interface TodoService {

    ServiceResponse<Boolean> removeTodoItem(Long companyId, Long entityId, Long initiativeId, Long targetEntityId);

    TodoSearchResults getTodoList(Long companyId, TodoSearchFilter filter);
}
