/*
 * Describes a saved tab filter as a view record: id, name, filters, columns, flags and owner. The
 * type is fixed to TABS_VIEW_TYPE and the shared-with option starts at its default. Neither
 * constructor touches type or sharedWith, so only their setters change them. Unknown JSON
 * properties are ignored during binding.
 */
package com.lantetia.apps.vo.tabs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A user's saved tab filter, stored as a view of the tabs type (6) shared with its owner only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TabsViewVo {

	/**
	 * View type of tab filter views.
	 */
	public static final int TABS_VIEW_TYPE = 6;

	private Long id;
	private String name;
	private TabsViewFilterVo filters;
	private List<String> columns;
	private Boolean editable;
	/**
	 * Boxed flags, so editable and system are null rather than false when not given.
	 */
	private Boolean system;
	private Long ownerId;
	/**
	 * This initializer runs for every constructor, so each new instance starts as a tabs view even
	 * when built from JSON that has no type.
	 */
	private Integer type = TABS_VIEW_TYPE;
	private Integer sharedWith = 2;

	public TabsViewVo() {
		super();
	}

	public TabsViewVo(Long id, String name, TabsViewFilterVo filters, List<String> columns, Boolean editable,
			Boolean system, Long ownerId) {
		super();
		this.id = id;
		this.name = name;
		this.filters = filters;
		this.columns = columns;
		this.editable = editable;
		this.system = system;
		this.ownerId = ownerId;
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

	public TabsViewFilterVo getFilters() {
		return filters;
	}

	public void setFilters(TabsViewFilterVo filters) {
		this.filters = filters;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public Boolean getEditable() {
		return editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	public Boolean getSystem() {
		return system;
	}

	public void setSystem(Boolean system) {
		this.system = system;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Shared-with option of the view; 2 (owner only) unless set.
	 */
	public Integer getSharedWith() {
		return sharedWith;
	}

	public void setSharedWith(Integer sharedWith) {
		this.sharedWith = sharedWith;
	}
}
