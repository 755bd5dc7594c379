package com.lantetia.apps.vo;

import com.lantetia.apps.enums.FormTabEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the form response page and the sections it shows.
 */
public class FormTabVo implements Serializable {

	private static final long serialVersionUID = 2170764631274904525L;

	private Integer id;
	private String label;
	/**
	 * Starts empty, but setSectionIds can replace it with null, which addSectionId then handles.
	 */
	private List<Integer> sectionIds = new ArrayList<>();

	public FormTabVo() {
		super();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<Integer> getSectionIds() {
		return sectionIds;
	}

	public void setSectionIds(List<Integer> sectionIds) {
		this.sectionIds = sectionIds;
	}

	public void addSectionId(Integer sectionId) {
		// Recreates the list after setSectionIds(null), so adding never throws.
		if (sectionIds == null) {
			sectionIds = new ArrayList<>();
		}
		sectionIds.add(sectionId);
	}

	/**
	 * The tab of the given kind, labelled with its i18n key, with no sections yet.
	 */
	public static FormTabVo populate(FormTabEnum tab) {
		// A null tab throws NullPointerException.
		FormTabVo vo = new FormTabVo();
		vo.setId(tab.getId());
		vo.setLabel(tab.getLabelKey());
		return vo;
	}

}
