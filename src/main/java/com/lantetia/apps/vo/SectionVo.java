/*
 * Describes one section of a form template by its Integer id and the keys used to look up its
 * title and description text, not by the text itself.
 */
package com.lantetia.apps.vo;

import java.io.Serializable;

/**
 * A question section of a form template: its id and i18n title and description keys.
 */
public class SectionVo implements Serializable {

	private static final long serialVersionUID = 8485116030679096867L;

	private Integer id;
	private String titleKey;
	private String descKey;

	public SectionVo() {
		super();
	}

	/**
	 * Sets all three values at once; the no-argument constructor leaves them null.
	 */
	public SectionVo(Integer id, String titleKey, String descKey) {
		super();
		this.id = id;
		this.titleKey = titleKey;
		this.descKey = descKey;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitleKey() {
		return titleKey;
	}

	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}

	public String getDescKey() {
		return descKey;
	}

	public void setDescKey(String descKey) {
		this.descKey = descKey;
	}

}
