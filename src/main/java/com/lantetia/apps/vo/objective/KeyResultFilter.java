/*
 * Describes criteria for selecting key results. Owners, types, objectives, a date range and a
 * search string are fixed when a KeyResultFilterBuilder builds the filter. Levels, team-type
 * levels, teams, units, statuses and the checkUnit, checkTeamTypeLevels and excludeArchived
 * options are set on the filter afterwards through setters. For each id list the builder offers a
 * List overload and a String overload, whose text is split by StringSplitter. The date setters
 * parse yyyy-MM-dd text. clone starts a new builder from an existing filter's builder-held values,
 * so a variant can be built.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.util.StringSplitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class KeyResultFilter {

	/**
	 * These six are final and come only from the builder. The lists are stored by reference, not
	 * copied.
	 */
	private final List<Long> ownerIds;
	private final Date fromDate;
	private final Date toDate;
	private final List<Long> types;
	private final List<Long> objectiveIds;
	private final String searchBy;
	private List<Integer> levels;
	private List<Long> teamTypeObjLevels;
	private List<Long> teams;
	private Boolean checkTeamTypeLevels;
	private List<Long> units;
	private List<Integer> statuses;
	/**
	 * Primitive flags default to false, unlike checkTeamTypeLevels, whose unset state reads as
	 * true.
	 */
	private boolean checkUnit;
	private boolean excludeArchived;

	private KeyResultFilter(KeyResultFilterBuilder builder) {
		this.ownerIds = builder.ownerIds;
		this.fromDate = builder.fromDate;
		this.toDate = builder.toDate;
		this.types = builder.types;
		this.objectiveIds = builder.objectiveIds;
		this.searchBy = builder.searchBy;
	}

	public static KeyResultFilterBuilder init() {
		return new KeyResultFilterBuilder();
	}

	/**
	 * Copies only the six builder-held fields. Levels, team-type levels, teams, units, statuses
	 * and the flags are not carried over and must be set again on the new filter. The lists are
	 * shared, so addOwnerId, addObjectiveId or addType on the returned builder also change the
	 * original filter's non-null lists.
	 */
	public static KeyResultFilterBuilder clone(KeyResultFilter filter) {
		KeyResultFilterBuilder builder = new KeyResultFilterBuilder();

		builder.ownerIds = filter.ownerIds;
		builder.fromDate = filter.fromDate;
		builder.toDate = filter.toDate;
		builder.types = filter.types;
		builder.objectiveIds = filter.objectiveIds;
		builder.searchBy = filter.searchBy;

		return builder;
	}

	public List<Long> getOwnerIds() {
		return ownerIds;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public List<Long> getTypes() {
		return types;
	}

	public List<Long> getObjectiveIds() {
		return objectiveIds;
	}

	public String getSearchBy() {
		return searchBy;
	}

	public List<Integer> getLevels() {
		return levels;
	}

	public void setLevels(List<Integer> levels) {
		this.levels = levels;
	}

	public List<Long> getTeamTypeObjLevels() {
		return teamTypeObjLevels;
	}

	public void setTeamTypeObjLevels(List<Long> teamTypeObjLevels) {
		this.teamTypeObjLevels = teamTypeObjLevels;
	}

	public List<Long> getTeams() {
		return teams;
	}

	public void setTeams(List<Long> teams) {
		this.teams = teams;
	}

	/**
	 * A null setting counts as true, so team-type levels are checked unless setCheckTeamTypeLevels
	 * was given FALSE.
	 */
	public boolean getCheckTeamTypeLevels() {
		return this.checkTeamTypeLevels == null || this.checkTeamTypeLevels == true;
	}

	public void setCheckTeamTypeLevels(Boolean checkTeamTypeLevels) {
		this.checkTeamTypeLevels = checkTeamTypeLevels;
	}

	public List<Long> getUnits() {
		return units;
	}
	
	public boolean isCheckUnit(){
		return this.checkUnit;
	}

	public void setUnits(List<Long> units) {
		this.units = units;
	}
	public List<Integer> getStatuses() {
		return statuses;
	}

	public void setStatuses(List<Integer> statuses) {
		this.statuses = statuses;
	}

	public void setCheckUnit(boolean checkUnit) {
		this.checkUnit = checkUnit;
	}

	public boolean isExcludeArchived() {
		return excludeArchived;
	}

	public void setExcludeArchived(boolean excludeArchived) {
		this.excludeArchived = excludeArchived;
	}

	/**
	 * It has the implicit public constructor, so new KeyResultFilterBuilder() works as well as
	 * init().
	 */
	public static class KeyResultFilterBuilder {
		private List<Long> ownerIds;
		private Date fromDate;
		private Date toDate;
		private List<Long> types;
		private List<Long> objectiveIds;
		private String searchBy;

		public KeyResultFilter build() {
			return new KeyResultFilter(this);
		}

		public KeyResultFilterBuilder ownerIds(List<Long> ownerIds) {
			this.ownerIds = ownerIds;
			return this;
		}

		/**
		 * A blank or null string gives null, meaning no ids were supplied, rather than an empty
		 * list. Anything else goes to StringSplitter.splitToLongList, whose parsing rules decide
		 * the result.
		 */
		public KeyResultFilterBuilder ownerIds(String ownerIds) {
			this.ownerIds = StringUtils.isNotBlank(ownerIds) ? (StringSplitter.splitToLongList(ownerIds)) : null;
			return this;
		}

		/**
		 * Creates an ArrayList on first use. If a list was supplied through ownerIds(List), the id
		 * is appended to that caller's list, and an unmodifiable list makes add throw
		 * UnsupportedOperationException.
		 */
		public KeyResultFilterBuilder addOwnerId(Long ownerId) {
			if (this.ownerIds == null) {
				this.ownerIds = new ArrayList<Long>();
			}

			this.ownerIds.add(ownerId);
			return this;
		}

		public KeyResultFilterBuilder objectiveIds(List<Long> objectiveIds) {
			this.objectiveIds = objectiveIds;
			return this;
		}

		public KeyResultFilterBuilder objectiveIds(String objectiveIds) {
			this.objectiveIds = StringUtils.isNotBlank(objectiveIds) ? (StringSplitter.splitToLongList(objectiveIds))
					: null;
			return this;
		}

		public KeyResultFilterBuilder addObjectiveId(Long objectiveId) {
			if (this.objectiveIds == null) {
				this.objectiveIds = new ArrayList<Long>();
			}

			this.objectiveIds.add(objectiveId);
			return this;
		}

		public KeyResultFilterBuilder types(List<Long> types) {
			this.types = types;
			return this;
		}

		public KeyResultFilterBuilder types(String types) {
			this.types = StringUtils.isNotBlank(types) ? (StringSplitter.splitToLongList(types)) : null;
			return this;
		}

		public KeyResultFilterBuilder addType(Long type) {
			if (this.types == null) {
				this.types = new ArrayList<Long>();
			}

			this.types.add(type);
			return this;
		}

		public KeyResultFilterBuilder fromDate(Date fromDate) {
			this.fromDate = fromDate;
			return this;
		}

		/**
		 * Blank input gives null. Other text is parsed as yyyy-MM-dd in the default time zone,
		 * giving midnight of that day. Parsing is lenient and reads only the leading date, so
		 * trailing text is ignored. Text that cannot be parsed also yields null, without any error
		 * reaching the caller. A new SimpleDateFormat per call keeps that non-thread-safe
		 * formatter unshared.
		 */
		public KeyResultFilterBuilder fromDate(String fromDate) {

			Date fromDateObj = null;
			if (StringUtils.isNotBlank(fromDate)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {

					fromDateObj = sdf.parse(fromDate);
				} catch (ParseException e1) {

					fromDateObj = null;
				}
			}

			this.fromDate = StringUtils.isNotBlank(fromDate) ? fromDateObj : null;
			return this;
		}

		public KeyResultFilterBuilder toDate(Date toDate) {
			this.toDate = toDate;
			return this;
		}

		/**
		 * Follows the same rules as fromDate(String): blank or unparseable text gives null, and
		 * valid text gives midnight local time of that day.
		 */
		public KeyResultFilterBuilder toDate(String toDate) {
			Date toDateObj = null;
			if (StringUtils.isNotBlank(toDate)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {

					toDateObj = sdf.parse(toDate);
				} catch (ParseException e1) {

					toDateObj = null;
				}
			}

			this.toDate = StringUtils.isNotBlank(toDate) ? toDateObj : null;

			return this;
		}

		/**
		 * Stored as given. Blank strings are not turned into null here, unlike in the String id
		 * and date setters.
		 */
		public KeyResultFilterBuilder searchBy(String searchBy) {
			this.searchBy = searchBy;
			return this;
		}
	}
}
