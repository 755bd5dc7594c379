package com.lantetia.apps.vo;

import java.util.ArrayList;
import java.util.List;

public class TodoSearchResults {

	List todos = new ArrayList();
	boolean showMore;
	int startIndex;
	long lastEntry;

	public TodoSearchResults() {
	}

	/**
	 * Replaces the default list with the given reference and leaves lastEntry at 0.
	 */
	public TodoSearchResults(List todos, boolean showMore, int startIndex) {
		super();
		this.todos = todos;
		this.showMore = showMore;
		this.startIndex = startIndex;
	}

	public List getTodos() {
		return todos;
	}

	public void setTodos(List todos) {
		this.todos = todos;
	}

	public boolean isShowMore() {
		return showMore;
	}

	public void setShowMore(boolean showMore) {
		this.showMore = showMore;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public long getLastEntry() {
		return lastEntry;
	}

	public void setLastEntry(long lastEntry) {
		this.lastEntry = lastEntry;
	}

}
