/*
 * Gives each of three to-do states a message key and a background colour, and looks a state up by
 * its constant name.
 */
package com.lantetia.apps.enums;

public enum TodoStatusEnum {
	PENDING("com.lantetia.apps.okr.kr.todo.pending", "#ccc"),
	IN_PROGRESS("com.lantetia.apps.okr.kr.todo.inprogress", "#0052CC"),
	COMPLETED("com.lantetia.apps.okr.kr.todo.completed", "#14892c");
	
	private String i18nKey;
	private String backgroundColor;
	
	TodoStatusEnum(String i18nKey, String backgroundColor){
		this.i18nKey = i18nKey;
		this.backgroundColor = backgroundColor;
	}

	public String getI18nKey() {
		return i18nKey;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}
	
	/**
	 * Returns null instead of throwing. valueOf rejects an unknown name such as "DONE", and also a
	 * null name; both exceptions are caught here.
	 */
	public static TodoStatusEnum getByName(String name) {
	    try {
	      return TodoStatusEnum.valueOf(name);
	    } catch (Exception e) {
	      return null;
	    }
	  }
}
