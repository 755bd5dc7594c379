/*
 * Carries one dashboard between JSON and the rest of the program as plain getters and setters: its
 * identity (id, company, owner), display text, an integer type, a system flag and the sharing
 * permissions. Jackson fills it through the setters and skips any JSON property the class has no
 * member for, so extra fields sent by a client don't make reading it fail.
 */
package com.lantetia.apps.vo.dashboard;

import com.lantetia.apps.vo.sharing.PermissionVo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A dashboard as the UI sees it; it is stored as a view of the dashboard type. Permissions start
 * as an empty PermissionVo, never null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DashboardVo {

	private Long id;
	private Long companyId;
	private Long ownerId;
	private String name;
	private String description;
	private Integer type;
	private Boolean system;
	/**
	 * Created with the object so that a new dashboard, or one read from JSON without a permissions
	 * property, still has an object to read. setPermissions can replace it.
	 */
	private PermissionVo permissions = new PermissionVo();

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

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Boolean getSystem() {
		return system;
	}

	public void setSystem(Boolean system) {
		this.system = system;
	}

	public PermissionVo getPermissions() {
		return permissions;
	}

	public void setPermissions(PermissionVo permissions) {
		this.permissions = permissions;
	}
}
