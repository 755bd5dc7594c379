/*
 * Holds one view in memory, implementing View with plain fields plus audit data inherited from
 * AuditableVo. The shared user and team setters copy their input into fresh sets and turn empty
 * input into null, while the owner setter routes its argument through UserVo.populate. JSON output
 * goes through ViewSerializer, so only the fields that serializer writes reach the output.
 */
package com.lantetia.apps.vo.view;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Because serialization is delegated, companyId, columns, defaultSequence, deleted, description
 * and the audit fields are held here but not written to JSON.
 */
@JsonSerialize(using = ViewSerializer.class)
public class ViewVo extends AuditableVo implements View {

	private static final long serialVersionUID = -2734114483170172159L;

	private Long id;
	private Long companyId;
	private User owner;
	private String name;
	private Integer type;
	private Integer defaultSequence;
	private String filters;
	private String columns;
	private Boolean system;
	private Integer sharedWith;

	/**
	 * Both sets stay null until a setter receives a non-empty set; the setters store null rather
	 * than an empty set.
	 */
	private Set<User> sharedUsers;
	private Set<Team> sharedTeams;
	private Boolean deleted;
	private String description;

	public ViewVo() {
	}

	/**
	 * Delegates with a null id, so the view starts without an identifier; sharedUsers,
	 * sharedTeams, deleted, defaultSequence and description stay null.
	 */
	public ViewVo(Long companyId, User owner, String name, Integer type, String filters, String columns, Boolean system,
			Integer sharedWith) {
		this(null, companyId, owner, name, type, filters, columns, system, sharedWith);
	}

	public ViewVo(Long id, Long companyId, User owner, String name, Integer type, String filters, String columns,
			Boolean system, Integer sharedWith) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.owner = owner;
		this.name = name;
		this.type = type;
		this.filters = filters;
		this.columns = columns;
		this.system = system;
		this.sharedWith = sharedWith;
	}

	/**
	 * Unlike the other constructors, this one fills the audit fields through AuditableVo and sets
	 * deleted, but leaves companyId null.
	 */
	public ViewVo(Long id, User owner, String name, Integer type, String filters, String columns, Boolean system,
			Integer sharedWith, Boolean deleted, String createdBy, Date created, String modifiedBy, Date modified) {

		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.owner = owner;
		this.name = name;
		this.type = type;
		this.filters = filters;
		this.columns = columns;
		this.system = system;
		this.sharedWith = sharedWith;
		this.deleted = deleted;
	}

	/**
	 * @return the id
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	@Override
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the companyId
	 */
	@Override
	public Long getCompanyId() {
		return companyId;
	}

	/**
	 * @param companyId the companyId to set
	 */
	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	/**
	 * @return the owner
	 */
	@Override
	public User getOwner() {
		return owner;
	}

	/**
	 * @param owner the owner to set
	 */
	@Override
	public void setOwner(User owner) {
		// The stored owner is whatever UserVo.populate returns for the argument, so getOwner may
		// not hand back the same object that was passed in.
		this.owner = UserVo.populate(owner);
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Integer getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	@Override
	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * @return the filters
	 */
	@Override
	public String getFilters() {
		return filters;
	}

	/**
	 * @param filter the filters to set
	 */
	@Override
	public void setFilters(String filter) {
		this.filters = filter;
	}

	/**
	 * @return the columns
	 */
	@Override
	public String getColumns() {
		return columns;
	}

	/**
	 * @param columns the columns to set
	 */
	@Override
	public void setColumns(String columns) {
		this.columns = columns;
	}

	@Override
	public Integer getSharedWith() {
		return sharedWith;
	}

	@Override
	public void setSharedWith(Integer sharedWith) {
		this.sharedWith = sharedWith;
	}

	@Override
	public Set<User> getSharedUsers() {
		return sharedUsers;
	}

	@Override
	public void setSharedUsers(Set<? extends User> sharedUsers) {
		// Copies the elements into a new HashSet, so later changes to the caller's set do not
		// reach this view, and widens the element type from a User subtype to User; null or empty
		// input stores null. Example: passing an empty set makes getSharedUsers() return null, and
		// ViewSerializer then omits selectedUsers.
		if (sharedUsers != null && !sharedUsers.isEmpty()) {
			this.sharedUsers = new HashSet<User>();
			for (User u : sharedUsers) {
				this.sharedUsers.add(u);
			}
		} else {
			this.sharedUsers = null;
		}
	}

	@Override
	public Set<Team> getSharedTeams() {
		return sharedTeams;
	}

	@Override
	public void setSharedTeams(Set<? extends Team> sharedTeams) {
		// Follows the same copy-or-null rule as setSharedUsers, applied to teams.
		if (sharedTeams != null && !sharedTeams.isEmpty()) {
			this.sharedTeams = new HashSet<Team>();
			for (Team t : sharedTeams) {
				this.sharedTeams.add(t);
			}
		} else {
			this.sharedTeams = null;
		}
	}

	@Override
	public Boolean getSystem() {
		return system;
	}

	/**
	 * @param system true if system, false if user defined
	 */
	@Override
	public void setSystem(Boolean system) {
		this.system = system;
	}

	@Override
	public Boolean getDeleted() {
		return deleted;
	}

	@Override
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public Integer getDefaultSequence() {
		return defaultSequence;
	}

	@Override
	public void setDefaultSequence(Integer defaultSequence) {
		this.defaultSequence = defaultSequence;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;

	}

}
