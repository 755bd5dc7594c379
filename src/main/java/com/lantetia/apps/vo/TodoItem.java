package com.lantetia.apps.vo;

import java.io.Serializable;

/**
 * One entry of a to-do list: the kind of item (a SearchEntityEnum type) and the item itself.
 */
public class TodoItem<T> implements Serializable {

	private static final long serialVersionUID = 2409028536637267658L;

	private Long type;
	private T item;

	public TodoItem() {
		super();
	}

	/**
	 * type holds a SearchEntityEnum value as a Long; nothing here checks that it matches the class
	 * of item.
	 */
	public TodoItem(Long type, T item) {
		super();
		this.type = type;
		this.item = item;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public T getItem() {
		return item;
	}

	public void setItem(T item) {
		this.item = item;
	}

}
