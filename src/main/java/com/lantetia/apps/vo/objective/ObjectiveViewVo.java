package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.sharing.PermissionVo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Null fields are left out of the JSON, so unset flags and filters are absent rather than sent as
 * null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectiveViewVo {

	private Long id;

	private Long companyId;

	private String name;

	private ObjectiveFilterVo filters;

	private List<String> columns;

	private PermissionVo permissions;

	private User owner;

	private Boolean editable;

	private Boolean shared;

	private Boolean system;

	private Long ownerId;
	
	private Integer type;

	private ObjectiveFilterVo subFilters;

	/**
	 * Null means no start offset was given.
	 */
	private Integer startFrom = null;

	private Boolean setLastVisited;
	
	/**
	 * A primitive boolean, so it is always written to JSON (false by default), unlike the Boolean
	 * flags that disappear when null.
	 */
	private boolean excludeArchived;
	
	private boolean isProfileOkr;
	
	public static final String NAME = "name";
	
	private Boolean isTeamObjectiveView;

	/**
	 * Constructor
	 */
	public ObjectiveViewVo() {}

	/**
	 * Constructor for view table
	 *
	 * @param id
	 *            the id
	 * @param name
	 *            the view name
	 * @param filters
	 *            the filters
	 * @param columns
	 *            the columns
	 * @param permissions
	 *            the permissions
	 * @param editable
	 *            the editable (read, write)
	 * @param system
	 *            the system view flag
	 * @param ownerId
	 *            the owner id
	 * @param shared
	 *            the shared flag
	 * @param owner
	 *            the owner object
	 */
	public ObjectiveViewVo(Long id, String name, ObjectiveFilterVo filters, List<String> columns, PermissionVo permissions, Boolean editable, Boolean system,
			Long ownerId, Boolean shared, User owner) {
		this.id = id;
		this.name = name;
		this.filters = filters;
		this.columns = columns;
		this.permissions = permissions;
		this.editable = editable;
		this.system = system;
		this.ownerId = ownerId;
		this.shared = shared;
		this.owner = owner;
	}

	/**
	 * Constructor for view table without id, owner and sharing details
	 *
	 * @param name
	 *            the view name
	 * @param filters
	 *            the filters
	 * @param system
	 *            the system view flag
	 */
	public ObjectiveViewVo(String name, ObjectiveFilterVo filters, List<String> columns, PermissionVo permission, Boolean system) {
		// id, owner, ownerId, shared and editable stay null here.
		this.name = name;
		this.filters = filters;
		this.columns = columns;
		this.permissions = permission;
		this.system = system;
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

	public Boolean getShared() {
		return shared;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public ObjectiveFilterVo getFilters() {
		return filters;
	}

	public void setFilters(ObjectiveFilterVo filters) {
		this.filters = filters;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public PermissionVo getPermissions() {
		return permissions;
	}

	public void setPermissions(PermissionVo permissions) {
		this.permissions = permissions;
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

	public ObjectiveFilterVo getSubFilters() {
		return subFilters;
	}

	public void setSubFilters(ObjectiveFilterVo subFilters) {
		this.subFilters = subFilters;
	}

	public Boolean getIsTeamObjectiveView() {
		return isTeamObjectiveView;
	}

	public void setIsTeamObjectiveView(final Boolean isTeamObjectiveView) {
		this.isTeamObjectiveView = isTeamObjectiveView;
	}

	/**
	 * Check if selected columns are part of Grade column
	 */
	public boolean isGradeSelected() {
		// Any one of the grade-related column keys counts as the grade group being selected; a
		// null or empty column list gives false.
		return CollectionUtils.isNotEmpty(getColumns())
				&& (getColumns().contains("grades") || getColumns().contains("gradesRemark")
						|| getColumns().contains("gradedOn") || getColumns().contains("gradedBy")
						|| getColumns().contains("gradeModifiedOn") || getColumns().contains("gradeModifiedBy"));
	}


	/**
	 * Check if selected columns are part of Comment column
	 */
	public boolean isLatestCommentSelected() {
		return CollectionUtils.isNotEmpty(getColumns()) && getColumns().contains("latestComment");
	}

	/**
	 * True if any column contributing-to id, title or weight is chosen; null or empty gives false.
	 */
	public boolean isContributesToSelected() {
		return CollectionUtils.isNotEmpty(getColumns())
				&& (getColumns().contains("contributingToId") || getColumns().contains("contributingToTitle") || getColumns().contains("weight"));
	}

	/**
	 * Check if selected columns are part of Custom Field column
	 */
	public boolean isCustomFieldsSelected() {
		// Matches on the list's string form, so any column whose key contains "custom_" anywhere
		// counts, for example ["title", "custom_12"].
		return CollectionUtils.isNotEmpty(getColumns()) && getColumns().toString().contains("custom_");
	}

	/**
	 * @return the startFrom
	 */
	public Integer getStartFrom() {
		return startFrom;
	}

	/**
	 * @param startFrom
	 *            the startFrom to set
	 */
	public void setStartFrom(Integer startFrom) {
		this.startFrom = startFrom;
	}

	/**
	 * Returns a Boolean despite the is prefix, so it can be null and unboxing it without a check
	 * throws.
	 */
	public Boolean isSetLastVisited() {
		return setLastVisited;
	}

	public void setSetLastVisited(Boolean setLastVisited) {
		this.setLastVisited = setLastVisited;
	}

	public boolean isExcludeArchived() {
		return excludeArchived;
	}

	public void setExcludeArchived(boolean excludeArchived) {
		this.excludeArchived = excludeArchived;
	}

	/**
	 * Named getIs rather than is, so the bean property is "isProfileOkr".
	 */
	public boolean getIsProfileOkr() {
		return isProfileOkr;
	}

	public void setIsProfileOkr(boolean isProfileOkr) {
		this.isProfileOkr = isProfileOkr;
	}

}
