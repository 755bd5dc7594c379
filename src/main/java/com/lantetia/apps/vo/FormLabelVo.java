/*
 * Pairs a form template id with the labels to set on it, as a plain serializable bean.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.vo.directory.LabelVo;

import java.io.Serializable;
import java.util.List;

/**
 * The categories (labels) to set on a form template.
 */
public class FormLabelVo implements Serializable {

	private static final long serialVersionUID = 5023716262954191574L;

	private Long id;
	/**
	 * Starts as null, not an empty list, so callers must check before iterating.
	 */
	private List<LabelVo> labels;

	public FormLabelVo() {
		super();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<LabelVo> getLabels() {
		return labels;
	}

	public void setLabels(List<LabelVo> labels) {
		this.labels = labels;
	}

}
