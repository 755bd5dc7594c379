package com.lantetia.apps.vo.directory;

import java.io.Serializable;

/**
 * A column chosen for a user segment (stored as JSON with the view): attribute id, name and type
 * (0 for a default attribute), and whether the mapped-by side of the attribute is shown.
 */
public class SegmentColumns implements Serializable {

	private static final long serialVersionUID = 4208334684136877119L;

	private Long id;
	private String name;
	private Integer type;
	/**
	 * No default here, unlike SelectedAttributesVo where it starts as FALSE; a column read without
	 * it holds null.
	 */
	private Boolean isMappedBy;

	public SegmentColumns() {
		super();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Boolean getIsMappedBy() {
		return isMappedBy;
	}

	public void setIsMappedBy(Boolean isMappedBy) {
		this.isMappedBy = isMappedBy;
	}

}
