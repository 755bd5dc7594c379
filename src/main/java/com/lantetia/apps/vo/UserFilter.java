/*
 * Criteria object for user queries, built in a fixed order: init returns a UserFilterBuilder,
 * chained calls fill its fields, and build copies each field reference into a UserFilter. The
 * filter's fields are final, but its lists are the builder's own list objects, not copies. List
 * criteria left unset stay null. loggedInUserId defaults to 0 and selectRandomUsers to false.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.util.StringSplitter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserFilter {
	
	private final List<String> usernames;
	private final List<Long> ids;
	private final List<Long> managerIds;
	private final List<Long> teamIds;
	private final List<Long> roleIds;
	private final List<Integer> statusIds;
	private final List<Long> designationIds;
	private final List<Long> companyIds;
	private final long loggedInUserId;
	private final String searchText;
	private final boolean selectRandomUsers;
	private final List<Long> excludeIds;

	/**
	 * Copies references only. If the same builder later appends through addId or addeExcludeIds to
	 * an existing list, the built filter sees the new elements. If the list was null at build
	 * time, a later append creates a new list that the filter never sees.
	 */
	private UserFilter(UserFilterBuilder builder)	{
		this.usernames = builder.usernames;
		this.ids = builder.ids;
		this.managerIds = builder.managerIds;
		this.teamIds = builder.teamIds;
		this.roleIds = builder.roleIds;
		this.statusIds = builder.statusIds;
		this.designationIds = builder.designationIds;
		this.companyIds = builder.companyIds;
		this.loggedInUserId = builder.loggedInUserId;
		this.searchText = builder.searchText;
		this.selectRandomUsers = builder.selectRandomUsers;
		this.excludeIds = builder.excludeIds;
	}
	
	public static class UserFilterBuilder {
		
		private List<String> usernames;
		private List<Long> ids;
		private List<Long> managerIds;
		private List<Long> teamIds;
		private List<Long> roleIds;
		private List<Integer> statusIds;
		private List<Long> designationIds;
		private List<Long> companyIds;
		private long loggedInUserId;
		private String searchText;
		private boolean selectRandomUsers;
		private List<Long> excludeIds;
		
		public UserFilterBuilder() {
			//Empty constructor
		}
		
		public UserFilterBuilder usernames(List<String> usernames)	{
			this.usernames = usernames;
			return this;
		}
		
		/**
		 * A null, empty or whitespace-only string clears the criterion to null. Otherwise
		 * StringSplitter turns the text into a list. Every String overload in this builder follows
		 * the same rule.
		 */
		public UserFilterBuilder usernames(String usernames)	{
			this.usernames = StringUtils.isNotBlank(usernames) ? StringSplitter.splitToList(usernames) : null;
			return this;
		}
		
		/**
		 * Replaces any earlier value, including ids appended with addId, so call order matters:
		 * ids(list) after addId discards the appended ids.
		 */
		public UserFilterBuilder ids(List<Long> ids)	{
			this.ids = ids;
			return this;
		}
		
		public UserFilterBuilder ids(String ids)	{
			this.ids = StringUtils.isNotBlank(ids) ? StringSplitter.splitToLongList(ids) : null;
			return this;
		}
		
		/**
		 * Appends to whatever list is already held. After ids(List) that is the caller's own list,
		 * which is changed in place.
		 */
		public UserFilterBuilder addId(Long id){
			if(ids == null)	{
				ids = new ArrayList<Long>();
			}
			ids.add(id);
			return this;
		}
		
		/**
		 * The list is created even when userIds is null, so addIds(null) turns a null criterion
		 * into an empty list, which is not the same as leaving it unset.
		 */
		public UserFilterBuilder addIds(List<Long> userIds){
			if(ids == null)	{
				ids = new ArrayList<Long>();
			}
			if(userIds != null)	{
				ids.addAll(userIds);
			}
			return this;
		}
		
		public UserFilterBuilder excludeIds(List<Long> excludeIds)	{
			this.excludeIds = excludeIds;
			return this;
		}
		
		public UserFilterBuilder excludeIds(String excludeIds)	{
			this.excludeIds = StringUtils.isNotBlank(excludeIds) ? StringSplitter.splitToLongList(excludeIds) : null;
			return this;
		}
		
		/**
		 * Same append rule as addId, applied to excludeIds: it creates the list on first use and
		 * otherwise adds into the list already held.
		 */
		public UserFilterBuilder addeExcludeIds(Long excludeUserId){
			if(excludeIds == null)	{
				excludeIds = new ArrayList<Long>();
			}
			excludeIds.add(excludeUserId);
			return this;
		}
		
		/**
		 * As with addIds, a null argument still leaves excludeIds as an empty, non-null list.
		 */
		public UserFilterBuilder addExcludeIds(List<Long> excludeUserIds){
			if(excludeIds == null)	{
				excludeIds = new ArrayList<Long>();
			}
			if(excludeUserIds != null) {
				excludeIds.addAll(excludeUserIds);
			}
			return this;
		}
		
		public UserFilterBuilder managerIds(List<Long> managerIds)	{
			this.managerIds = managerIds;
			return this;
		}
		
		public UserFilterBuilder managerIds(String managerIds)	{
			this.managerIds = StringUtils.isNotBlank(managerIds) ? StringSplitter.splitToLongList(managerIds) : null;
			return this;
		}
				
		public UserFilterBuilder teamIds(List<Long> teamIds)	{
			this.teamIds = teamIds;
			return this;
		}
		
		public UserFilterBuilder teamIds(String teamIds)	{
			this.teamIds = StringUtils.isNotBlank(teamIds) ? StringSplitter.splitToLongList(teamIds) : null;
			return this;
		}
		
		public UserFilterBuilder roleIds(List<Long> roleIds)	{
			this.roleIds = roleIds;
			return this;
		}
		
		public UserFilterBuilder roleIds(String roleIds)	{
			this.roleIds = StringUtils.isNotBlank(roleIds) ? StringSplitter.splitToLongList(roleIds) : null;
			return this;
		}
		
		public UserFilterBuilder statusIds(List<Integer> statusIds)	{
			this.statusIds = statusIds;
			return this;
		}
		
		public UserFilterBuilder statusIds(String statusIds)	{
			this.statusIds = StringUtils.isNotBlank(statusIds) ? StringSplitter.splitToIntegerList(statusIds) : null;
			return this;
		}
		
		public UserFilterBuilder designationIds(List<Long> designationIds)	{
			this.designationIds = designationIds;
			return this;
		}
		
		public UserFilterBuilder designationIds(String designationIds)	{
			this.designationIds = StringUtils.isNotBlank(designationIds) ? StringSplitter.splitToLongList(designationIds) : null;
			return this;
		}
		
		/**
		 * companyIds has only a List overload, with no String form and no append method.
		 */
		public UserFilterBuilder companyIds(List<Long> companyIds)	{
			this.companyIds = companyIds;
			return this;
		}

		public UserFilterBuilder loggedInUserId(long loggedInUserId)	{
			this.loggedInUserId = loggedInUserId;
			return this;
		}
		
		public UserFilterBuilder searchText(String searchText)	{
			this.searchText = searchText;
			return this;
		}
		
		public UserFilterBuilder selectRandomUsers(boolean selectRandomUsers)	{
			this.selectRandomUsers = selectRandomUsers;
			return this;
		}
		
		/**
		 * Build can be called more than once, and every filter built this way shares the builder's
		 * current list objects.
		 */
		public UserFilter build()	{
			return new UserFilter(this);
		}
		
	}
	
	public static UserFilterBuilder init()	{
		return new UserFilterBuilder();
	}

	public List<String> getUsernames() {
		return usernames;
	}

	public List<Long> getIds() {
		return ids;
	}
	
	public List<Long> getExcludeIds() {
		return excludeIds;
	}

	public List<Long> getManagerIds() {
		return managerIds;
	}

	public List<Long> getTeamIds() {
		return teamIds;
	}

	public List<Long> getRoleIds() {
		return roleIds;
	}

	public List<Integer> getStatusIds() {
		return statusIds;
	}

	public List<Long> getDesignationIds() {
		return designationIds;
	}

	public List<Long> getCompanyIds() {
		return companyIds;
	}

	public long getLoggedInUserId() {
		return loggedInUserId;
	}

	public String getSearchText() {
		return searchText;
	}

	public boolean getSelectRandomUsers() {
		return selectRandomUsers;
	}

}
