package com.lantetia.apps.service.gadgets;

import com.lantetia.apps.vo.TodoSearchFilter;
import com.lantetia.apps.vo.TodoSearchResults;

public interface GadgetsService {

	TodoSearchResults getTodoData(TodoSearchFilter searchFilter, Integer page, TodoSearchResults searchResults);
	
	public Long getTodoType();
}
