/*
 * Copies excluded to-do item entities into value objects, either one at a time or as a list built
 * in input order.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.todo.ToDoExcludedItem;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.vo.todo.ToDoExcludedItemVo;

import java.util.ArrayList;
import java.util.List;

public class ToDoExcludedItemConverter {
	private ToDoExcludedItemConverter() {}

	/**
	 * Converter to ToDoExcludedItemVo
	 * @param todoExcludedItem
	 * @return ToDoExcludedItemVo
	 */
	public static ToDoExcludedItemVo todoExcludedItemEntityToVo(TodoExcludedItemEntity todoExcludedItem) {
		// Null in, null out, so the list method puts a null element in place of any null entity.
		if (todoExcludedItem == null)
			return null;
		
		ToDoExcludedItemVo toDoExcludedItemVo = new ToDoExcludedItemVo();
		// All four fields are copied unconditionally, nulls included.
		toDoExcludedItemVo.setEntityId(todoExcludedItem.getEntityId());
		toDoExcludedItemVo.setId(todoExcludedItem.getID());
		toDoExcludedItemVo.setType(todoExcludedItem.getType());
		toDoExcludedItemVo.setUserId(todoExcludedItem.getUserId());

		return toDoExcludedItemVo;
	}
	
	/**
	 * Converter to ToDoExcludedItem List
	 * 
	 * @param entities
	 * @return List<ToDoExcludedItem>
	 */
	public static 	List<ToDoExcludedItem> todoExcludedItemEntitiesToVos(List<TodoExcludedItemEntity> entities) {
		if(entities == null)
			return new ArrayList<>();
		// Initial capacity uses the same formula as the set builders: 6 entities give max(9, 16) =
		// 16 slots, which only presizes the list and does not limit its size.
		List<ToDoExcludedItem> list = new ArrayList<>(Math.max((int) (entities.size()/.75F) + 1, 16));
		for(TodoExcludedItemEntity todoExcludedItemEntity :entities) {
			list.add(todoExcludedItemEntityToVo(todoExcludedItemEntity));
		}
		return list;
	}
}
