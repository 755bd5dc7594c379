/*
 * Holds the criteria for one feedback query: lists of ids to match or exclude, date bounds, paging
 * offset, flags and the current user. It is assembled through the nested builder, which takes each
 * criterion either as a ready value or as a string that it splits into ids or parses into a date.
 * The builder hands its field values to the private constructor in one step. Most fields are fixed
 * after that. The counting flag, modified dates, offset, manager flags, suggestion flag, indirect
 * reporters and user attributes can still be changed through setters. clone turns an existing
 * filter back into a prefilled builder so a variant can be derived.
 */
package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UserVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FeedbackFilter {

	/**
	 * Pattern for the REST date inputs (restStartDate, restEndDate, modifiedFromDate, modifiedToDate):
	 * day, abbreviated month name, four-digit year, separated by slashes; month names are parsed
	 * in the default locale.
	 */
	public static final String DEFAULT_COMPLETE_DATE_FORMAT = "dd/MMM/yyyy";
	/**
	 * Pattern used by startDate(String), endDate(String) and suggetionCheckDate(String);
	 * "2021-03-05" parses to midnight at the start of that day in the default time zone.
	 */
	public static final String COMPLETE_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * The list fields keep the exact list objects the builder held, not copies, so a getter
	 * returns the same list the caller passed in or the add methods filled.
	 */
	private final List<Long> creatorsIds;
	private final List<Long> receiversIds;
	private final List<Long> tagsIds;
	private final List<Long> labelsIds;
	private final Date startDate;
	private final Date endDate;
	private final UserVo loggedInUser;
	private final List<Long> sharedWithUsers;
	private final List<Long> teamIds;
	private final List<Long> visibilityIds;
	private final List<Long> excludedCreator;
	private final List<Long> excludedReceiver;
	private final Boolean isAdminView;
	private final List<Long> reviewerIds;
	private final Integer feedbackTabType;
	private final List<String> resourceIds;
	private final String resourceType;

	/**
	 * These fields are not final, so the setters below can change them on an already built filter.
	 */
	private boolean isCountRequest;
	private Date modifiedFromDate;
	private Date modifiedToDate;
	private int startAt;
	private boolean isManagerReq;
	private boolean hasManager;
	private boolean isFromFeedbackSuggetion;
	private List<Long> indirectReporters;
	/**
	 * Set only through the builder, and unlike the fields above there is no setter for them.
	 */
	private final Date suggetionCheckDate;
	private final boolean selectRandomUsers;
	/**
	 * Has no builder counterpart and is not copied by clone, so it stays null until
	 * setUserAttributes is called on the built filter.
	 */
	private List<ProfileAttribute> userAttributes;

	/**
	 * Copies every builder field once. The setter calls only assign, so they behave exactly like
	 * the direct assignments around them.
	 */
	private FeedbackFilter(FeedbackFilterBuilder builder) {
		this.creatorsIds = builder.creatorsIds;
		this.receiversIds = builder.receiversIds;
		this.tagsIds = builder.tagsIds;
		this.labelsIds = builder.labelsIds;
		this.startDate = builder.startDate;
		this.endDate = builder.endDate;
		this.loggedInUser = builder.loggedInUser;
		this.sharedWithUsers = builder.sharedWithUsers;
		this.teamIds = builder.teamIds;
		this.visibilityIds = builder.visibilityIds;
		this.excludedCreator = builder.excludedCreator;
		this.excludedReceiver = builder.excludedReceiver;
		this.isAdminView = builder.isAdminView;
		this.reviewerIds = builder.reviewerIds;
		this.feedbackTabType = builder.feedbackTabType;
		this.resourceIds = builder.resourceIds;
		this.resourceType = builder.resourceType;
		this.setCountRequest(builder.isCountRequest);
		this.modifiedFromDate = builder.modifiedFromDate;
		this.modifiedToDate = builder.modifiedToDate;
		this.setStartAt(builder.startAt);
		this.setManagerReq(builder.isManagerReq);
		this.setHasManager(builder.hasManager);
		this.setIsFromFeedbackSuggetion(builder.isFromFeedbackSuggetion);
		this.indirectReporters = builder.indirectReporters;
		this.suggetionCheckDate = builder.suggetionCheckDate;
		this.selectRandomUsers = builder.selectRandomUsers;
	}
	
	/**
	 * Every field starts as null, false or 0 until a method sets it, and each method returns this
	 * for chaining. String overloads parse their input, add methods create their list lazily, and
	 * a later call for the same field replaces the earlier value.
	 */
	public static class FeedbackFilterBuilder {
		private List<Long> creatorsIds;
		private List<Long> receiversIds;
		private List<Long> tagsIds;
		private List<Long> labelsIds;
		private Date startDate;
		private Date endDate;
		private UserVo loggedInUser;
		private List<Long> sharedWithUsers;
		private List<Long> teamIds;
		private List<Long> visibilityIds;
		private List<Long> excludedCreator;
		private List<Long> excludedReceiver;
		private Boolean isAdminView;
		private List<Long> reviewerIds;
		private Integer feedbackTabType;
		private List<String> resourceIds;
		private String resourceType;
		private boolean isCountRequest;
		private Date modifiedFromDate;
		private Date modifiedToDate;
		private int startAt;
		private boolean isManagerReq;
		private boolean hasManager;
		private boolean isFromFeedbackSuggetion;
		private List<Long> indirectReporters;
		private Date suggetionCheckDate;
		private boolean selectRandomUsers;

		public FeedbackFilterBuilder() {
			super();
		}
		
		/**
		 * Each call makes a new filter, but filters built from one builder share its list objects,
		 * so adding ids after one build also changes lists already handed out.
		 */
		public FeedbackFilter build() {
			return new FeedbackFilter(this);
		}
		
		public FeedbackFilterBuilder creatorsIds(List<Long> creatorsIds) {
			this.creatorsIds = creatorsIds;
			return this;	
		}
		
		/**
		 * Blank input (null, empty or whitespace) stores null rather than an empty list; any other
		 * text goes to StringSplitter.splitToLongList, replacing whatever list was there.
		 */
		public FeedbackFilterBuilder creatorsIds(String creatorsIds) {
			this.creatorsIds = StringUtils.isNotBlank(creatorsIds) ? StringSplitter.splitToLongList(creatorsIds) : null;
			return this;
		}
		
		public FeedbackFilterBuilder receiversIds(List<Long> receiversIds) {
			this.receiversIds = receiversIds;
			return this;
		}
		
		public FeedbackFilterBuilder receiversIds(String receiversIds) {
			this.receiversIds = StringUtils.isNotBlank(receiversIds) ? StringSplitter.splitToLongList(receiversIds) : null;
			return this;
		}
		
		/**
		 * Creates an ArrayList on the first call. If a list was supplied earlier through
		 * creatorsIds(List), the id is appended to that caller's list, which must therefore be
		 * modifiable.
		 */
		public FeedbackFilterBuilder addCreatorId(Long creatorId) {
			if (this.creatorsIds == null) {
				this.creatorsIds = new ArrayList<>();
			}
			this.creatorsIds.add(creatorId);
			return this;
		}

		/**
		 * Same lazy-create-then-append rule as addCreatorId; a null id is stored as is.
		 */
		public FeedbackFilterBuilder addReceiverId(Long receiverId) {
			if (this.receiversIds == null) {
				this.receiversIds = new ArrayList<>();
			}
			this.receiversIds.add(receiverId);
			return this;
		}

		public FeedbackFilterBuilder tagsIds(List<Long> tagsIds) {
			this.tagsIds = tagsIds;
			return this;
		}
		
		/**
		 * Blank input gives null; otherwise the ids come from StringSplitter.splitToLongList.
		 */
		public FeedbackFilterBuilder tagsIds(String tagsIds) {
			this.tagsIds = StringUtils.isNotBlank(tagsIds) ? StringSplitter.splitToLongList(tagsIds) : null;
			return this;
		}

		/**
		 * Appends to the current tag list, creating it on first use.
		 */
		public FeedbackFilterBuilder addTagId(Long tagId) {
			if (this.tagsIds == null) {
				this.tagsIds = new ArrayList<>();
			}
			this.tagsIds.add(tagId);
			return this;
		}

		public FeedbackFilterBuilder labelsIds(List<Long> labelsIds) {
			this.labelsIds = labelsIds;
			return this;
		}
		
		/**
		 * Labels have no add method, so they are set only as a whole list or a parsed string.
		 */
		public FeedbackFilterBuilder labelsIds(String labelsIds) {
			this.labelsIds = StringUtils.isNotBlank(labelsIds) ? StringSplitter.splitToLongList(labelsIds) : null;
			return this;
		}

		public FeedbackFilterBuilder startDate(Date startDate) {
			this.startDate = startDate;
			return this;
		}
		
		/**
		 * Plain flag, false unless set.
		 */
		public FeedbackFilterBuilder selectRandomUsers(boolean selectRandomUsers) {
			this.selectRandomUsers = selectRandomUsers;
			return this;
		}

		/**
		 * Parses with COMPLETE_DATE_FORMAT. SimpleDateFormat is lenient by default, so
		 * out-of-range parts roll over: "2021-02-30" becomes 2 March 2021.
		 */
		public FeedbackFilterBuilder startDate(String startDate) {
			Date startDateObj = null;
			if(StringUtils.isNotBlank(startDate)) {
				SimpleDateFormat sdf = new SimpleDateFormat(COMPLETE_DATE_FORMAT);
				try {
					startDateObj = sdf.parse(startDate);
				} catch (ParseException e1) {
					startDateObj = null;
					e1.printStackTrace();
				}
			}
			// Blank and unparsable input both end as null, and either one overwrites a start date
			// set by an earlier call.
			this.startDate = StringUtils.isNotBlank(startDate) ? startDateObj : null;
			return this;
		}
		
		public FeedbackFilterBuilder suggetionCheckDate(Date suggetionCheckDate) {
			this.suggetionCheckDate = suggetionCheckDate;
			return this;
		}

		/**
		 * Same parse, leniency and null-on-failure rules as startDate(String), writing
		 * suggetionCheckDate instead.
		 */
		public FeedbackFilterBuilder suggetionCheckDate(String suggetionCheckDate) {
			Date suggetionCheckDateObj = null;
			if(StringUtils.isNotBlank(suggetionCheckDate)) {
				SimpleDateFormat sdf = new SimpleDateFormat(COMPLETE_DATE_FORMAT);
				try {
					suggetionCheckDateObj = sdf.parse(suggetionCheckDate);
				} catch (ParseException e1) {
					suggetionCheckDateObj = null;
					e1.printStackTrace();
				}
			}
			this.suggetionCheckDate = StringUtils.isNotBlank(suggetionCheckDate) ? suggetionCheckDateObj : null;
			return this;
		}
		
		/**
		 * Writes startDate, the same field as startDate(Date), so whichever of the two is called
		 * last wins.
		 */
		public FeedbackFilterBuilder restStartDate(Date startDate) {
			this.startDate = startDate;
			return this;
		}

		/**
		 * Uses DEFAULT_COMPLETE_DATE_FORMAT instead, so "05/Mar/2021" parses where "2021-03-05"
		 * fails and leaves null.
		 */
		public FeedbackFilterBuilder restStartDate(String startDate) {
			Date startDateObj = null;
			if(StringUtils.isNotBlank(startDate)) {
				SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_COMPLETE_DATE_FORMAT);
				try {
					startDateObj = sdf.parse(startDate);
				} catch (ParseException e1) {
					startDateObj = null;
					e1.printStackTrace();
				}
			}
			// Writes the shared startDate field, so it replaces whatever startDate or
			// restStartDate stored before.
			this.startDate = StringUtils.isNotBlank(startDate) ? startDateObj : null;
			return this;
		}

		public FeedbackFilterBuilder endDate(Date endDate) {
			this.endDate = endDate;
			return this;
		}
		
		/**
		 * The parsed date is midnight at the start of the given day, so "2021-03-05" yields the
		 * first instant of 5 March, not its end.
		 */
		public FeedbackFilterBuilder endDate(String endDate) {
			Date endDateObj = null;
			if(StringUtils.isNotBlank(endDate)) {
				SimpleDateFormat sdf = new SimpleDateFormat(COMPLETE_DATE_FORMAT);
				try {
					endDateObj = sdf.parse(endDate);
				} catch (ParseException e1) {
					endDateObj = null;
					e1.printStackTrace();
				}
			}
			this.endDate = StringUtils.isNotBlank(endDate) ? endDateObj : null;
			return this;
		}

		/**
		 * Writes the same endDate field as endDate(Date); the last call wins.
		 */
		public FeedbackFilterBuilder restEndDate(Date endDate) {
			this.endDate = endDate;
			return this;
		}
		
		/**
		 * Writes endDate; blank or unparsable input gives null without an exception.
		 */
		public FeedbackFilterBuilder restEndDate(String endDate) {
			Date endDateObj = null;
			if(StringUtils.isNotBlank(endDate)) {
				SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_COMPLETE_DATE_FORMAT);
				try {
					endDateObj = sdf.parse(endDate);
				} catch (ParseException e1) {
					endDateObj = null;
					e1.printStackTrace();
				}
			}
			this.endDate = StringUtils.isNotBlank(endDate) ? endDateObj : null;
			return this;
		}
		
		public FeedbackFilterBuilder resourceIds(List<String> resourceIds) {
			this.resourceIds = resourceIds;
			return this;
		}
		
		/**
		 * Uses StringSplitter.splitToList, keeping the resource ids as strings rather than
		 * numbers.
		 */
		public FeedbackFilterBuilder resourceIds(String resourceIds) {
			this.resourceIds = StringUtils.isNotBlank(resourceIds) ? StringSplitter.splitToList(resourceIds) : null;
			return this;
		}

		/**
		 * Stored unchanged, null included.
		 */
		public FeedbackFilterBuilder resourceType(String resourceType) {
			this.resourceType = resourceType;
			return this;
		}
		
		public FeedbackFilterBuilder loggedInUser(UserVo user) {
			this.loggedInUser = user;
			return this;
		}
		
		public FeedbackFilterBuilder sharedWithUsers(List<Long> sharedWithUsers) {
			this.sharedWithUsers = sharedWithUsers;
			return this;
		}

		/**
		 * Blank input gives null; otherwise the ids come from splitToLongList.
		 */
		public FeedbackFilterBuilder sharedWithUsers(String sharedWithUsers) {
			this.sharedWithUsers = StringUtils.isNotBlank(sharedWithUsers) ? StringSplitter.splitToLongList(sharedWithUsers) : null;
			return this;
		}
		
		public FeedbackFilterBuilder teamIds(List<Long> teamIds) {
			this.teamIds = teamIds;
			return this;
		}

		/**
		 * Blank input gives null; otherwise the ids come from splitToLongList.
		 */
		public FeedbackFilterBuilder teamIds(String teamIds) {
			this.teamIds = StringUtils.isNotBlank(teamIds) ? StringSplitter.splitToLongList(teamIds) : null;
			return this;
		}

		public FeedbackFilterBuilder visibilityIds(List<Long> visibilityIds) {
			this.visibilityIds = visibilityIds;
			return this;
		}
		
		/**
		 * Blank input gives null; otherwise the ids come from splitToLongList.
		 */
		public FeedbackFilterBuilder visibilityIds(String visibilityIds) {
			this.visibilityIds = StringUtils.isNotBlank(visibilityIds) ? StringSplitter.splitToLongList(visibilityIds) : null;
			return this;
		}
		
		/**
		 * Appends one id, creating the list on first use; a list supplied earlier must be
		 * modifiable.
		 */
		public FeedbackFilterBuilder addVisibilityIds(Long visibilityId) {
			if(this.visibilityIds == null) {
				this.visibilityIds = new ArrayList<>();
			}
			this.visibilityIds.add(visibilityId);
			return this;
		}

		public FeedbackFilterBuilder excludedCreator(List<Long> excludedCreator) {
			this.excludedCreator = excludedCreator;
			return this;
		}
		
		/**
		 * Blank input gives null; otherwise the ids come from splitToLongList.
		 */
		public FeedbackFilterBuilder excludedCreator(String excludedCreator) {
			this.excludedCreator = StringUtils.isNotBlank(excludedCreator) ? StringSplitter.splitToLongList(excludedCreator) : null;
			return this;
		}

		public FeedbackFilterBuilder excludedReceiver(List<Long> excludedReceiver) {
			this.excludedReceiver = excludedReceiver;
			return this;
		}
		
		/**
		 * Blank input gives null; otherwise the ids come from splitToLongList.
		 */
		public FeedbackFilterBuilder excludedReceiver(String excludedReceiver) {
			this.excludedReceiver = StringUtils.isNotBlank(excludedReceiver) ? StringSplitter.splitToLongList(excludedReceiver) : null;
			return this;
		}

		/**
		 * Boxed, so null, meaning never set, stays distinct from an explicit false.
		 */
		public FeedbackFilterBuilder isAdminView(Boolean isAdminView) {
			this.isAdminView = isAdminView;
			return this;
		}

		public FeedbackFilterBuilder reviewerIds(List<Long> reviewerIds) {
			this.reviewerIds = reviewerIds;
			return this;
		}

		/**
		 * Blank input gives null; otherwise the ids come from splitToLongList.
		 */
		public FeedbackFilterBuilder reviewerIds(String reviewerIds) {
			this.reviewerIds = StringUtils.isNotBlank(reviewerIds) ? StringSplitter.splitToLongList(reviewerIds) : null;
			return this;
		}

		/**
		 * Appends to the excluded creator list, creating it on first use.
		 */
		public FeedbackFilterBuilder addExcludedCreator(Long creator) {
			if(this.excludedCreator == null) {
				this.excludedCreator = new ArrayList<>();
			}
			this.excludedCreator.add(creator);
			return this;
		}

		/**
		 * Appends to the excluded receiver list, creating it on first use.
		 */
		public FeedbackFilterBuilder addExcludedReceiver(Long receiver) {
			if(this.excludedReceiver == null) {
				this.excludedReceiver = new ArrayList<>();
			}
			this.excludedReceiver.add(receiver);
			return this;
		}

		/**
		 * Despite the add prefix, this replaces the single stored tab type; a second call
		 * overwrites the first.
		 */
		public FeedbackFilterBuilder addFeedbackTabType(Integer feedbackTabType) {
			this.feedbackTabType = feedbackTabType;
			return this;
		}
		
		/**
		 * False unless set; carried into the filter and still changeable there through
		 * setCountRequest.
		 */
		public FeedbackFilterBuilder isCountRequest(boolean isCountRequest) {
			this.isCountRequest = isCountRequest;
			return this;
		}

		/**
		 * Uses the same pattern as restStartDate; blank or unparsable input gives null.
		 */
		public FeedbackFilterBuilder modifiedFromDate(String fromModified) {
			Date startDateObj = null;
			if(StringUtils.isNotBlank(fromModified)) {
				SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_COMPLETE_DATE_FORMAT);
				try {
					startDateObj = sdf.parse(fromModified);
				} catch (ParseException e1) {
					startDateObj = null;
					e1.printStackTrace();
				}
			}
			this.modifiedFromDate = StringUtils.isNotBlank(fromModified) ? startDateObj : null;
			return this;
		}

		/**
		 * Same pattern and null rules as modifiedFromDate. Neither modified date has a Date
		 * overload in the builder, but the built filter has Date setters for both.
		 */
		public FeedbackFilterBuilder modifiedToDate(String toModified) {
			Date endDateObj = null;
			if(StringUtils.isNotBlank(toModified)) {
				SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_COMPLETE_DATE_FORMAT);
				try {
					endDateObj = sdf.parse(toModified);
				} catch (ParseException e1) {
					endDateObj = null;
					e1.printStackTrace();
				}
			}
			this.modifiedToDate = StringUtils.isNotBlank(toModified) ? endDateObj : null;
			return this;
		}

		/**
		 * Stored without a range check; 0 when never called.
		 */
		public FeedbackFilterBuilder startAt(int startAt) {
			this.startAt = startAt;
			return this;
		}

		/**
		 * Plain flag, false unless set.
		 */
		public FeedbackFilterBuilder isManagerReq(boolean isManagerReq) {
			this.isManagerReq = isManagerReq;
			return this;
		}

		/**
		 * Plain flag, false unless set.
		 */
		public FeedbackFilterBuilder hasManager(boolean hasManager) {
			this.hasManager = hasManager;
			return this;
		}

		/**
		 * Plain flag, false unless set.
		 */
		public FeedbackFilterBuilder isFromFeedbackSuggetion(boolean isFromFeedbackSuggetion) {
			this.isFromFeedbackSuggetion = isFromFeedbackSuggetion;
			return this;
		}

		/**
		 * Accepts only a ready list; there is no string overload or add method for indirect
		 * reporters.
		 */
		public FeedbackFilterBuilder indirectReporters(List<Long> indirectReporters) {
			this.indirectReporters = indirectReporters;
			return this;
		}
	}
	
	/**
	 * Entry point for a fresh builder with every field empty.
	 */
	public static FeedbackFilterBuilder init() {
		return new FeedbackFilterBuilder();
	}
	
	/**
	 * Copies each builder-backed field by reference, so the returned builder and the original
	 * filter share the same lists and Date objects, and the add methods on the builder append to
	 * lists the original filter still returns.
	 */
	public static FeedbackFilterBuilder clone(FeedbackFilter filter) {
		FeedbackFilterBuilder builder = new FeedbackFilterBuilder();
		builder.creatorsIds = filter.creatorsIds;
		builder.endDate = filter.endDate;
		builder.labelsIds = filter.labelsIds;
		builder.receiversIds = filter.receiversIds;
		builder.startDate = filter.startDate;
		builder.tagsIds = filter.tagsIds;
		builder.loggedInUser = filter.loggedInUser;
		builder.sharedWithUsers = filter.sharedWithUsers;
		builder.teamIds = filter.teamIds;
		builder.visibilityIds = filter.visibilityIds;
		builder.excludedCreator = filter.excludedCreator;
		builder.excludedReceiver = filter.excludedReceiver;
		builder.isAdminView = filter.isAdminView;
		builder.reviewerIds = filter.reviewerIds;
		builder.feedbackTabType = filter.feedbackTabType;
		builder.resourceIds = filter.resourceIds;
		builder.resourceType = filter.resourceType;
		// Reads the current values, so changes made through the filter's setters after build are
		// carried into the clone.
		builder.isCountRequest = filter.isCountRequest;
		builder.modifiedFromDate = filter.modifiedFromDate;
		builder.modifiedToDate = filter.modifiedToDate;
		builder.startAt = filter.startAt;
		builder.isManagerReq = filter.isManagerReq;
		builder.hasManager = filter.hasManager;
		builder.isFromFeedbackSuggetion = filter.isFromFeedbackSuggetion;
		builder.indirectReporters = filter.indirectReporters;
		builder.suggetionCheckDate = filter.suggetionCheckDate;
		builder.selectRandomUsers = filter.selectRandomUsers;
		return builder;
	}
	
	/**
	 * Returns the stored list itself; null when never set or set from a blank string.
	 */
	public List<Long> getCreatorsIds() {
		return this.creatorsIds;
	}


	public List<Long> getReceiversIds() {
		return this.receiversIds;
	}

	public List<Long> getTagsIds() {
		return tagsIds;
	}

	public List<Long> getLabelsIds() {
		return labelsIds;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getSuggetionCheckDate() {
		return suggetionCheckDate;
	}

	/**
	 * Null when never set or when the string form was blank or failed to parse.
	 */
	public Date getEndDate() {
		return endDate;
	}

	public UserVo getLoggedInUser() {
		return loggedInUser;
	}

	public List<Long> getSharedWithUsers() {
		return sharedWithUsers;
	}

	public List<Long> getTeamIds() {
		return teamIds;
	}

	public List<Long> getVisibilityIds() {
		return visibilityIds;
	}

	public List<Long> getExcludedCreator() {
		return excludedCreator;
	}

	public List<Long> getExcludedReceiver() {
		return excludedReceiver;
	}

	/**
	 * May return null when isAdminView was never set on the builder.
	 */
	public Boolean getIsAdminView() {
		return isAdminView;
	}

	public List<Long> getReviewerIds() {
		return reviewerIds;
	}

	public Integer getFeedbackTabType() {
		return feedbackTabType;
	}

	/**
	 * Holds string ids, unlike the other id lists, which hold Long values.
	 */
	public List<String> getResourceIds() {
		return resourceIds;
	}

	public String getResourceType() {
		return resourceType;
	}

	public boolean isCountRequest() {
		return isCountRequest;
	}

	/**
	 * Changes only this filter; a builder already made from it by clone keeps the old value.
	 */
	public void setCountRequest(boolean isCountRequest) {
		this.isCountRequest = isCountRequest;
	}

	public Date getModifiedFromDate() {
		return modifiedFromDate;
	}

	/**
	 * Takes a Date directly, so no pattern or parsing applies on this path.
	 */
	public void setModifiedFromDate(Date modifiedFromDate) {
		this.modifiedFromDate = modifiedFromDate;
	}

	public Date getModifiedToDate() {
		return modifiedToDate;
	}

	public void setModifiedToDate(Date modifiedToDate) {
		this.modifiedToDate = modifiedToDate;
	}

	public int getStartAt() {
		return startAt;
	}

	/**
	 * No range check, so negative values are stored as given.
	 */
	public void setStartAt(int startAt) {
		this.startAt = startAt;
	}

	public boolean isManagerReq() {
		return isManagerReq;
	}

	public void setManagerReq(boolean isManagerReq) {
		this.isManagerReq = isManagerReq;
	}
	/**
	 * False unless the builder set hasManager or setHasManager was called.
	 */
	public boolean isHasManager() {
		return hasManager;
	}

	public void setHasManager(boolean hasManager) {
		this.hasManager = hasManager;
	}


	public boolean isFromFeedbackSuggetion() {
		return isFromFeedbackSuggetion;
	}

	/**
	 * Also used by the constructor to copy the builder's value.
	 */
	public void setIsFromFeedbackSuggetion(boolean isFromFeedbackSuggetion) {
		this.isFromFeedbackSuggetion = isFromFeedbackSuggetion;
	}

	public List<Long> getIndirectReporters() {
		return indirectReporters;
	}

	/**
	 * Replaces the list reference; the builder's list is not affected.
	 */
	public void setIndirectReporters(List<Long> indirectReporters) {
		this.indirectReporters = indirectReporters;
	}

	public List<ProfileAttribute> getUserAttributes() {
		return userAttributes;
	}

	/**
	 * Only way to set userAttributes, since neither the builder nor clone handles them.
	 */
	public void setUserAttributes(List<ProfileAttribute> userAttributes) {
		this.userAttributes = userAttributes;
	}
	/**
	 * Fixed at build time; false unless the builder's selectRandomUsers was called with true.
	 */
	public boolean getSelectRandomUsers() {
		return selectRandomUsers;
	}

}
