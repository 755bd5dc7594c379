/*
 * Carries one workflow action between layers as a plain serializable bean: ids, names, i18n keys,
 * flags and section ids. It computes nothing, and each getter returns exactly what its setter or
 * constructor stored.
 */
package com.lantetia.apps.vo;

import java.io.Serializable;

/**
 * A workflow action the user can take on a form response, with its labels and the sections it
 * applies to.
 */
public class ActionVo implements Serializable {

	/**
	 * Changing this value stops previously serialized instances from deserializing into this
	 * class.
	 */
	private static final long serialVersionUID = 4461797583856336655L;

	private int id;
	private String key;
	private String name;
	private String view;
	private String label;
	private String descKey;
	private String titleKey;
	/**
	 * isPost and isClose are boxed, so null is a third state apart from false; unboxing them
	 * without a null check throws NullPointerException.
	 */
	private Boolean isPost;
	private Boolean isClose;
	/**
	 * draft is primitive, so an action that never had it set reads as false.
	 */
	private boolean draft;
	/**
	 * The array is kept by reference: the getter returns the same array the setter received, so
	 * changes to it by the caller show through.
	 */
	private Integer[] sections;

	public ActionVo() {
		super();
	}

	/**
	 * Fills seven fields only. key and isClose stay null, draft stays false and sections stays
	 * null until their setters run.
	 */
	public ActionVo(int id, String name, String view, String label, String descKey, String titleKey, Boolean isPost) {
		super();
		this.id = id;
		this.name = name;
		this.view = view;
		this.label = label;
		this.descKey = descKey;
		this.titleKey = titleKey;
		this.isPost = isPost;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescKey() {
		return descKey;
	}

	public void setDescKey(String descKey) {
		this.descKey = descKey;
	}

	public String getTitleKey() {
		return titleKey;
	}

	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}

	public Boolean getIsPost() {
		return isPost;
	}

	public void setIsPost(Boolean isPost) {
		this.isPost = isPost;
	}

	public Boolean getIsClose() {
		return isClose;
	}

	public void setIsClose(Boolean isClose) {
		this.isClose = isClose;
	}

	public boolean isDraft() {
		return draft;
	}

	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	public Integer[] getSections() {
		return sections;
	}

	public void setSections(Integer[] sections) {
		this.sections = sections;
	}

}
