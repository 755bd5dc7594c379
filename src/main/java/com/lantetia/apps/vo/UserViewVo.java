/*
 * Describes one saved user directory view (segment): its filters and optional sub-filters, the
 * columns to show, sharing permissions, owner, and the per-viewer flags editable, shared and
 * system. The flags are boxed with no defaults, so they stay null until the code that builds the
 * view sets them. usersMap is ignored by Jackson in both directions.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.directory.SegmentColumns;
import com.lantetia.apps.vo.sharing.PermissionVo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A user segment (a saved view of the user directory): its filters, columns and sharing, and for
 * the logged-in user whether it is editable (own, not system) or shared with them. usersMap holds
 * the users the filters name, for the pickers.
 */
public class UserViewVo implements Serializable {

	private static final long serialVersionUID = 8569043362543427144L;

	/**
	 * Ignored by Jackson on the field and on both accessors, so the map is neither written to nor
	 * read from JSON.
	 */
	@JsonIgnore
	private Map<Long, User> usersMap;

	private Long id;
	private Long companyId;
	private String name;
	/**
	 * filters and subFilters are two separate UserFilterVo objects; nothing here merges them.
	 */
	private UserFilterVo filters;
	private UserFilterVo subFilters;
	/**
	 * Kept as the given list, not copied, so the caller's later changes show up here.
	 */
	private List<SegmentColumns> columns;
	private PermissionVo permissions;
	/**
	 * The owner object and ownerId are stored separately; setting one does not update the other.
	 */
	private User owner;
	private Boolean editable;
	private Boolean shared;
	private Boolean system;
	private Long ownerId;
	private Integer type;
	private Boolean setLastVisited;

	public UserViewVo() {
		super();
	}

	/**
	 * Does not take subFilters or setLastVisited; those stay null unless they are set afterwards.
	 */
	public UserViewVo(Long id, Long companyId, String name, UserFilterVo filters, List<SegmentColumns> columns,
			PermissionVo permissions, User owner, Boolean editable, Boolean shared, Boolean system, Long ownerId,
			Integer type) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.name = name;
		this.filters = filters;
		this.columns = columns;
		this.permissions = permissions;
		this.owner = owner;
		this.editable = editable;
		this.shared = shared;
		this.system = system;
		this.ownerId = ownerId;
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UserFilterVo getFilters() {
		return filters;
	}

	public void setFilters(UserFilterVo filters) {
		this.filters = filters;
	}

	public UserFilterVo getSubFilters() {
		return subFilters;
	}

	public void setSubFilters(UserFilterVo subFilters) {
		this.subFilters = subFilters;
	}

	public List<SegmentColumns> getColumns() {
		return columns;
	}

	public void setColumns(List<SegmentColumns> columns) {
		this.columns = columns;
	}

	public PermissionVo getPermissions() {
		return permissions;
	}

	public void setPermissions(PermissionVo permissions) {
		this.permissions = permissions;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public Boolean getEditable() {
		return editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	public Boolean getShared() {
		return shared;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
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
	 * Returns a boxed Boolean, so the result is null when nothing set it.
	 */
	public Boolean isSetLastVisited() {
		return setLastVisited;
	}

	public void setSetLastVisited(Boolean setLastVisited) {
		this.setLastVisited = setLastVisited;
	}

	@JsonIgnore
	public Map<Long, User> getUsersMap() {
		return usersMap;
	}

	@JsonIgnore
	public void setUsersMap(Map<Long, User> usersMap) {
		this.usersMap = usersMap;
	}

}
