/*
 * Holds one objective as a value object that implements the Objective interface and carries
 * Jackson and @HistoryAudited annotations on its fields. Instances come from the constructors,
 * from the builder reached through init(), or from populate and populateLink, which copy an
 * Objective field by field and wrap the owner, team, cycle, labels and shared users and teams in
 * their Vo forms. Setters that take the owner, team, cycle, contributesTo or the created and
 * modified users convert the argument to its Vo type on the way in, while the set setters keep the
 * given set after a cast. The display date getters format the stored dates again on every call
 * through DateFormatter. Equality and hashing combine the superclass result with companyId, id and
 * title.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.persistence.entity.objective.history.transformer.DateTransformer;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.watcher.WatcherVo;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObjectiveVo extends AuditableVo implements Objective {

	private static final long serialVersionUID = 1L;	
	
	/**
	 * Public string constants for callers to use as keys; code elsewhere may match on these exact
	 * values, so changing one means changing every place that compares against it.
	 */
	public static final String UI_PARAM_TITLE = "title";
	public static final String UI_PARAM_OWNER = "owner";
	public static final String UI_PARAM_START_DATE = "startDate";
	public static final String UI_PARAM_DUE_DATE = "dueDate";
	public static final String UI_PARAM_TEAM = "team";	
	public static final String UI_PARAM_WEIGHTAGE = "weightage";
	public static final String UI_PARAM_CONTRIBUTES_TO = "contributeTo";
	public static final String UI_PARAM_OBJ_LEVEL = "level";
	public static final String UI_PARAM_CYCLE = "cycle";
	public static final String UI_PARAM_CONF_STATUS= "confStatus";
	public static final String UI_PARAM_CONF_STATUS_SCORE = "confStatusScore";
	public static final String UI_PARAM_LABEL = "label";
	public static final String UI_PARAM_VISIBILITY = "visibility";
	public static final String UI_PARAM_VISIBLE_USERS = "visibleUsers";
	public static final String UI_PARAM_VISIBLE_TEAMS = "visibleTeams";
	public static final String UI_PARAM_UNIT = "unit";
	
	/**
	 * String values for three objective actions; compare against these constants rather than
	 * literals so the spelling, including the hyphen in carried-forward, is defined in one place.
	 */
	public static final String OBJ_ACTION_CLONED = "clone";
	public static final String OBJ_ACTION_MOVED = "move";
	public static final String OBJ_ACTION_CARRIED_FORWARD = "carried-forward";
	
	@HistoryAudited(name="id", logOnDelete=true)
    private Long id;
	/**
	 * companyId and srNo carry no audit annotation; srNo is assigned only by setSrNo, populate or
	 * populateLink, because neither the constructors nor the builder set it.
	 */
	private Long companyId;	
	private Long srNo;	
	@HistoryAudited(name="title", logOnDelete=true)
    private String title;
	@HistoryAudited(name="description")
    private String description;
	@HistoryAudited(name="status")
    private Long status;
	@HistoryAudited(name="isDeleted")
    private Boolean isDeleted;
	@HistoryAudited(name="owner")
    private UserVo owner;
	@HistoryAudited(name="objectiveCycle")
    @JsonDeserialize(as = ObjectiveCycleVo.class)
    private ObjectiveCycle objectiveCycle;
	@HistoryAudited(name="visibility")
	private Long visibility;
	@HistoryAudited(name="progress")
	private Double progress;
	@HistoryAudited(name="type")
	private Long type;
	/**
	 * punchInTime has no audit annotation, unlike the dates below; getDisplayPunchInDate formats
	 * it with formatCompleteDate.
	 */
	private Date punchInTime;
	@HistoryAudited(name="team")
	private TeamVo team; 
	/**
	 * Start and due dates are audited with ignoreDateTime and DateTransformer, and Jackson writes
	 * and reads them as day-only year-month-day strings, so any time of day is not carried through
	 * JSON.
	 */
	@HistoryAudited(name="startDate", ignoreDateTime = true, transformer=DateTransformer.class)
	@JsonFormat(pattern="yyyy-MM-dd")
	private Date startDate;
	@HistoryAudited(name="dueDate", ignoreDateTime = true, transformer=DateTransformer.class)
	@JsonFormat(pattern="yyyy-MM-dd")
	private Date dueDate;
	/**
	 * These three sets start null; addLabel, addSharedUser and addSharedTeam each create a HashSet
	 * on first use.
	 */
	@HistoryAudited(name="labels")
	private Set<LabelVo> labels;
	@HistoryAudited(name="sharedUsers")
	private Set<UserVo> sharedUsers;
	@HistoryAudited(name="sharedTeams")
	private Set<TeamVo> sharedTeams;

	@HistoryAudited(name="confStatus")
	private Integer confStatus;
	@HistoryAudited(name="confScore")
	private Double confScore;
	
	/**
	 * The field is declared as the Objective interface, so Jackson builds an ObjectiveVo for it;
	 * setContributesTo always stores a fresh ObjectiveVo made by populate, even when the argument
	 * is null.
	 */
	@JsonDeserialize(as = ObjectiveVo.class)
    private Objective contributesTo;
	private Long weightage;
	/**
	 * This default of false, TRUE for isObjective and false for isMeWatching hold for every new
	 * instance, including the empty one that populate returns for a null source.
	 */
	private Boolean hasComments = false;
	private List<ObjectiveVo> alignments;
	private List<KeyResult> keyResults;
	private Boolean isVisible;
	
	/**
	 * Package-private, unlike the other fields, so classes in this package can reach it without
	 * the getter.
	 */
	List<ObjectiveLink> contributesToList; 
	
	/**
	 * The pretty* values are only what a caller sets through their setters; the display* getters
	 * build their text from the matching Date on each call.
	 */
	private String prettyPunchInDate;
	private String prettyGradedOnDate;
	private String prettyUpdatedDate;
	private String prettyCreatedDate;
	private String displayGradedOnDate;
	private Date gradedOnDate;
	private String displayPunchInDate;
	private String displayUpdatedDate;
	private String displayCreatedDate;
	/**
	 * Held as UserVo; the setters accept any User and convert it with UserVo.populate.
	 */
	private UserVo  modifiedByUser;
	private UserVo createdByUser;
	private String displayDueDate;
	private String prettyDueDate;
	private String displayStartDate;
	
	@JsonIgnore
	private String okrConcat;
	
	/**
	 * The relation lists are set and returned whole by their accessors; neither populate nor
	 * populateLink fills them.
	 */
	private List<ObjectiveRelation> carryForwardTo;
	
	private List<ObjectiveRelation> carryForwardFrom;
	
	private List<ObjectiveRelation> clonedTo;
	
	private List<ObjectiveRelation> clonedFrom;
	private List<ObjectiveLink> receiveContributionFrom;
	private Boolean isObjective = Boolean.TRUE;
	private List<ObjectiveGrade> grades;
	private List<KeyResult> children;
	private String url;
	/**
	 * Holds any Auditable a caller supplies and returns it as is.
	 */
	private Auditable oldState;

	private Long alignmentType;

	/**
	 * Primitive booleans, so they default to false and cannot be null, unlike the Boolean flags
	 * above.
	 */
	private boolean isAddAlignment;
	private boolean canManualPunchIn;
	private List<ObjectiveComment> latestComment;
	private UIAction action;
	private Set<WatcherVo> watcher; 
	private Boolean isMeWatching = false;
	private List<Objective> sourceList;
	private Unit unit;	
	/**
	 * Filled by populateLink from the source's linkId; populate does not copy it.
	 */
	private Long linkId;
	
	@HistoryAudited(name="isArchived")
	private Boolean isArchived;
	
	private List<CustomField> customFields;


	private List<OkrCustomField> okrCustomFields;
	
	public Long getAlignmentType() {
		return alignmentType;
	}

	public void setAlignmentType(Long alignmentType) {
		this.alignmentType = alignmentType;
	}

	/**
	 * No-argument constructor used by populate and populateLink, leaving every field at its
	 * declared default.
	 */
	public ObjectiveVo() {
		super();		
	}

	/**
	 * Sets only id and companyId; together with title and the superclass state, these are the
	 * values equals and hashCode compare.
	 */
	public ObjectiveVo(Long id, Long companyId) {
		super();
		this.id = id;
		this.companyId = companyId;		
	}

	/**
	 * Takes an ObjectiveCycleVo and stores it directly, without the populate step that
	 * setObjectiveCycle applies; isArchived stays null and no audit values reach the superclass.
	 */
	public ObjectiveVo(Long id, Long companyId, String title, String description, Long status, 
			Boolean isDeleted, UserVo owner, ObjectiveCycleVo objectiveCycle, 
			Long visibility, Double progress, Long type, Date punchInTime, 
			TeamVo team, Date startDate, Date dueDate, Integer confStatus,
            Double confScore) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.title = title;
		this.description = description;
		this.status = status;
		this.isDeleted = isDeleted;
		this.owner = owner;
		this.objectiveCycle = objectiveCycle;
		this.visibility = visibility;
		this.progress = progress;
		this.type = type;
		this.punchInTime = punchInTime;
		this.team = team;
		this.startDate = startDate;
		this.dueDate = dueDate;		
		this.confStatus = confStatus;
		this.confScore = confScore;
	}
	
	/**
	 * Passes createdBy, created, modifiedBy and modified to the superclass constructor, so
	 * getDisplayCreatedDate and getDisplayUpdatedDate read them; companyId is not a parameter here
	 * and stays null.
	 */
	public ObjectiveVo(Long id, String title, String description, Long status,
			Boolean isDeleted, UserVo owner,
			ObjectiveCycleVo objectiveCycle, Long visibility, 
			Double progress, Long type, Date punchInTime, TeamVo team,
			Date startDate, Date dueDate, Integer confStatus, Double confScore, Boolean isArchived, 
			String createdBy, Date created, String modifiedBy, Date modified) {
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.title = title;
		this.description = description;
		this.status = status;
		this.isDeleted = isDeleted;
		this.owner = owner;
		this.objectiveCycle = objectiveCycle;
		this.visibility = visibility;
		this.progress = progress;
		this.type = type;
		this.punchInTime = punchInTime;
		this.team = team;
		this.startDate = startDate;
		this.dueDate = dueDate;
		this.confStatus = confStatus;
		this.confScore = confScore;		
		this.isArchived = isArchived;
	}
	    
	/**
	 * Copies the builder's values into the new instance; the sets are assigned by reference, so a
	 * set handed to the builder is shared by every ObjectiveVo built from it. The builder has no
	 * srNo, weightage or audit values, so those stay at their defaults.
	 */
	private ObjectiveVo(ObjectiveVoBuilder builder) {
	 id = builder.id;
	 companyId = builder.companyId;
	 title = builder.title;
	 description = builder.description;
	 status = builder.status;
	 isDeleted = builder.isDeleted;
	 owner = builder.owner;
	 objectiveCycle = builder.objectiveCycle;
	 visibility = builder.visibility;
	 punchInTime = builder.punchInTime;
	 progress = builder.progress;
	 type = builder.type;
	
	 team = builder.team;
	 startDate = builder.startDate;
	 dueDate = builder.dueDate;
	 labels = builder.labels;
	 sharedUsers = builder.sharedUsers;
	 sharedTeams = builder.sharedTeams;
	 confStatus = builder.confStatus;
	 confScore = builder.confScore;
	 isArchived = builder.isArchived;
	 
	}
	
	    /**
	     * Fluent builder: each setter stores one value and returns the same builder, so calls can
	     * be chained, and any value left unset is null in the result.
	     */
	    public static class ObjectiveVoBuilder {

	    	private Long id;
	    	private Long companyId;
	    	private String title;
	    	private String description;
	    	private Long status;
	    	private Boolean isDeleted;
	    	private UserVo owner;
	    	private ObjectiveCycleVo objectiveCycle;
	        private Long visibility;
	        private Double progress;
	        private Long type;
	        private Date punchInTime;
	        private TeamVo team;
	        private Date startDate;
	        private Date dueDate;
	        private Set<LabelVo> labels;
	        private Set<UserVo> sharedUsers;
	        private Set<TeamVo> sharedTeams;
	        private Integer confStatus;
	        private Double confScore;

	        private Boolean isArchived;

	        /**
	         * Private, so init() is the only way to obtain a builder.
	         */
	        private ObjectiveVoBuilder() {
	        }
	        
	        public ObjectiveVoBuilder id(Long id) {
	        	this.id = id;
	        	return this;
	        }

	        public ObjectiveVoBuilder companyId(Long companyId) {
	        	this.companyId = companyId;
	        	return this;
	        }
	        
	        public ObjectiveVoBuilder title(String title) {
	        	this.title = title;
	        	return this;
	        }

	        public ObjectiveVoBuilder description(String description) {
	        	this.description = description;
	        	return this;
	        }

	        public ObjectiveVoBuilder status(Long status) {
	        	this.status = status;
	        	return this;
	        }

	        public ObjectiveVoBuilder isDeleted(Boolean isDeleted) {
	        	this.isDeleted = isDeleted;
	        	return this;
	        }

	        public ObjectiveVoBuilder owner(UserVo owner) {
	        	this.owner = owner;
	        	return this;
	        }

	        /**
	         * Accepts only ObjectiveCycleVo, so the built instance holds the given Vo without the
	         * wrapping that setObjectiveCycle applies.
	         */
	        public ObjectiveVoBuilder objectiveCycle(ObjectiveCycleVo objectiveCycle) {
	        	this.objectiveCycle = objectiveCycle;
	        	return this;
	        }

	        public ObjectiveVoBuilder visibility(Long visibility) {
	        	this.visibility = visibility;
	        	return this;
	        }


	        public ObjectiveVoBuilder progress(Double progress) {
	        	this.progress = progress;
	        	return this;
	        }

	        public ObjectiveVoBuilder type(Long type) {
	        	this.type = type;
	        	return this;
	        }


	        public ObjectiveVoBuilder punchInTime(Date punchInTime) {
	        	this.punchInTime = punchInTime;
	        	return this;
	        }

	        public ObjectiveVoBuilder team(TeamVo team) {
	        	this.team = team;
	        	return this;
	        }

	        public ObjectiveVoBuilder startDate(Date startDate) {
	        	this.startDate = startDate;
	        	return this;
	        }

	        public ObjectiveVoBuilder dueDate(Date dueDate) {
	        	this.dueDate = dueDate;
	        	return this;
	        }

	        public ObjectiveVoBuilder labels(Set<LabelVo> labels) {
	        	this.labels = labels;
	        	return this;
	        }

	        public ObjectiveVoBuilder sharedUsers(Set<UserVo> sharedUsers) {
	        	this.sharedUsers = sharedUsers;
	        	return this;
	        }

	        public ObjectiveVoBuilder sharedTeams(Set<TeamVo> sharedTeams) {
	        	this.sharedTeams = sharedTeams;
	        	return this;
	        }

	        public ObjectiveVoBuilder confStatus(Integer confStatus) {
	        	this.confStatus = confStatus;
	        	return this;
	        }
	        
	        public ObjectiveVoBuilder confScore(Double confScore) {
	        	this.confScore = confScore;
	        	return this;
	        }
	        
	        public ObjectiveVoBuilder isArchived(Boolean isArchived) {
	        	this.isArchived = isArchived;
	        	return this;
	        }
	        
	        /**
	         * Each call makes a separate ObjectiveVo from the current builder state, so one
	         * builder can produce several instances that share its sets.
	         */
	        public ObjectiveVo build() {
	        	return new ObjectiveVo(this);
	        }
	    }
	    
	    /**
	     * Entry point for the builder; for example,
	     * ObjectiveVo.init().id(5L).title("Plan").build() yields an instance with only id and
	     * title set, plus the field defaults.
	     */
	    public static ObjectiveVoBuilder init() {
			return new ObjectiveVoBuilder();
		}
	    
	@Override
	public Long getId() {
		return id;
	}
	
	@Override
	public void setSrNo(Long srNo) {
		this.srNo = srNo;
	}
	
	@Override
	public Long getSrNo() {
		return srNo;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}
	
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public Long getStatus() {
		return status;
	}
	
	public void setStatus(Long status) {
		this.status = status;
	}
	
	@Override
	public Boolean getIsDeleted() {
		return isDeleted;
	}
	
	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	
	@Override
	public UserVo getOwner() {
		return owner;
	}
	
	/**
	 * Returns whatever was stored: a populated ObjectiveCycleVo when it came through
	 * setObjectiveCycle, or the given ObjectiveCycleVo itself when it came from a constructor or
	 * the builder.
	 */
	@Override
	public ObjectiveCycle getObjectiveCycle() {
		return objectiveCycle;
	}

	@Override
	public Long getVisibility() {
		return visibility;
	}
	
	public void setVisibility(Long visibility) {
		this.visibility = visibility;
	}
	
	@Override
	public Double getProgress() {
		return progress;
	}
	
	public void setProgress(Double progress) {
		this.progress = progress;
	}
	
	@Override
	public Long getType() {
		return type;
	}
	
	public void setType(Long type) {
		this.type = type;
	}
	
	@Override
	public Date getPunchInTime() {
		return punchInTime;
	}
	
	public void setPunchInTime(Date punchInTime) {
		this.punchInTime = punchInTime;
	}
	
	@Override
	public TeamVo getTeam() {
		return team;
	}
	
	@Override
	public Date getStartDate() {
		return startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	@Override
	public Date getDueDate() {
		return dueDate;
	}
	
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	
	@Override
	public Set<LabelVo> getLabels() {
		return labels;
	}

	/**
	 * Keeps the caller's set itself after an unchecked cast to Set<LabelVo>; no copy is made and
	 * the elements are not converted, whereas populate wraps each label with LabelVo.populate.
	 */
	@Override
	public void setLabels(Set<? extends Label> labels) {
		this.labels = (Set<LabelVo>) labels;
	}	
	
	/**
	 * Creates the set on first use; because it is a HashSet, adding a label equal to one already
	 * present leaves the set unchanged.
	 */
	public void addLabel(LabelVo label) {
		if (this.labels == null) {
			this.labels = new HashSet<LabelVo>();
		}
		this.labels.add(label);
	}
	

		@Override
		public Set<UserVo> getSharedUsers() {
			return sharedUsers;
		}

		/**
		 * Works like setLabels: the set is kept by reference after a cast, and its members are not
		 * converted.
		 */
		@Override
		public void setSharedUsers(Set<? extends User> sharedUsers) {
			this.sharedUsers = (Set<UserVo>) sharedUsers;
			
		}

		/**
		 * The argument must be a UserVo at run time because it is cast before being added, and any
		 * other User implementation makes the cast throw ClassCastException; populate meets this
		 * rule by passing UserVo.populate results.
		 */
		@Override
		public void addSharedUser(User sharedUser) {
			if (this.sharedUsers == null) {
				this.sharedUsers = new HashSet<UserVo>();
			}
			this.sharedUsers.add((UserVo) sharedUser);
		}

		@Override
		public Set<TeamVo> getSharedTeams() {
			return sharedTeams;
		}

		@Override
		public void setSharedTeams(Set<? extends Team> sharedTeams) {
			this.sharedTeams = (Set<TeamVo>) sharedTeams;
		}

		/**
		 * Follows the same rule as addSharedUser: the Team must be a TeamVo, and the set is
		 * created when first needed.
		 */
		@Override
		public void addSharedTeam(Team sharedTeam) {
			if (this.sharedTeams == null) {
				this.sharedTeams = new HashSet<TeamVo>();
			}
			this.sharedTeams.add((TeamVo) sharedTeam);
		}
		
		@Override
		public Integer getConfStatus() {
			return confStatus;
		}

		@Override
		public void setConfStatus(Integer confStatus) {
			this.confStatus = confStatus;
		}
		
		@Override
		public Double getConfScore() {
			return confScore;
		}

		@Override
		public void setConfScore(Double confScore) {
			this.confScore = confScore;
		}
		
		@Override
		public Objective getContributesTo() {
			return contributesTo;
		}

		@Override
		public Long getWeightage() {
			return weightage;
		}

		@Override
		public void setWeightage(Long weightage) {
			this.weightage = weightage;
		}

		@Override
		public Boolean getHasComments() {
			return hasComments;
		}

		@Override
		public void setHasComments(Boolean hasComments) {
			this.hasComments = hasComments;
		}

		 public List<ObjectiveVo> getAlignments() {
		     return alignments;
		 }

		 public void setAlignments(List<ObjectiveVo> alignments) {
		     this.alignments = alignments;
		 }

		@Override
		public List<KeyResult> getKeyResults() {
			return keyResults;
		}

		@Override
		public void setKeyResults(List<KeyResult> keyResults) {
			this.keyResults = keyResults;
		}
		
		@Override
		public Boolean getIsVisible() {
			return isVisible;
		}

		@Override
		public void setIsVisible(Boolean isVisible) {
			this.isVisible = isVisible;
		}
		
		/**
		 * Builds a new ObjectiveVo from any Objective; for null it returns an empty instance
		 * carrying only the field defaults, not null. Scalars are copied directly, owner, cycle
		 * and team are converted only when present, and each label, shared user and shared team is
		 * converted and added one at a time into fresh HashSets. It does not copy weightage,
		 * contributesTo, key results, alignments, linkId or the relation lists.
		 */
		public static ObjectiveVo populate(Objective objective) {
			ObjectiveVo objectiveVo = new ObjectiveVo();
			if (objective != null) {
				objectiveVo.setId(objective.getId());
				objectiveVo.setSrNo(objective.getSrNo());
				objectiveVo.setCompanyId(objective.getCompanyId());
				objectiveVo.setTitle(objective.getTitle());
				objectiveVo.setDescription(objective.getDescription());
				objectiveVo.setStatus(objective.getStatus());
				objectiveVo.setIsDeleted(objective.getIsDeleted());
				// Owner, cycle and team go through their Vo populate methods only when the source
				// value is non-null; a null one stays null.
				if(objective.getOwner() != null) {
					objectiveVo.setOwner(UserVo.populate(objective.getOwner()));
				}
				if(objective.getObjectiveCycle() != null) {
					objectiveVo.setObjectiveCycle(ObjectiveCycleVo.populate(objective.getObjectiveCycle()));
				}
				objectiveVo.setVisibility(objective.getVisibility());
				objectiveVo.setProgress(objective.getProgress());
				objectiveVo.setPunchInTime(objective.getPunchInTime());
				objectiveVo.setType(objective.getType());
				if(objective.getTeam() != null) {
					objectiveVo.setTeam(TeamVo.populate(objective.getTeam()));
				}
				objectiveVo.setStartDate(objective.getStartDate());
				objectiveVo.setDueDate(objective.getDueDate());
				// Adding through addLabel gives the copy its own set instead of sharing the
				// source's set; shared users and teams below follow the same pattern.
				if (objective.getLabels() != null) {
					for (Label label: objective.getLabels()) {
						objectiveVo.addLabel(LabelVo.populate(label));
					}
				}
				if (objective.getSharedUsers() != null) {
					for (User user: objective.getSharedUsers()) {
						objectiveVo.addSharedUser(UserVo.populate(user));
					}
				}
				if (objective.getSharedTeams() != null) {
					for (Team team: objective.getSharedTeams()) {
						objectiveVo.addSharedTeam(TeamVo.populate(team));
					}
				}
				
				// The audit fields are copied so that the display date getters reflect the source.
				objectiveVo.setCreatedBy(objective.getCreatedBy());
				objectiveVo.setCreated(objective.getCreated());
				objectiveVo.setModifiedBy(objective.getModifiedBy());
				objectiveVo.setModified(objective.getModified());
				objectiveVo.setCreatedByUser(objective.getCreatedByUser());
				objectiveVo.setModifiedByUser(objective.getModifiedByUser());
				// confStatus, confScore, unit, isVisible and isArchived are copied as is; unit
				// keeps the source's own Unit object.
				objectiveVo.setConfStatus(objective.getConfStatus());
				objectiveVo.setConfScore(objective.getConfScore());
				objectiveVo.setUnit(objective.getUnit());
				objectiveVo.setIsVisible(objective.getIsVisible());
				objectiveVo.setIsArchived(objective.getIsArchived());
			}
			return objectiveVo;
		}
		
		 /**
		  * Accepts any User and stores the UserVo made by UserVo.populate, which is why getOwner
		  * can return the UserVo type.
		  */
		 public void setOwner(User owner) {
	    		 this.owner = UserVo.populate(owner);
	    	 }
	    	 
	    	 /**
	    	  * Converts any Team to a TeamVo in the same way, matching the TeamVo type returned by
	    	  * getTeam.
	    	  */
	    	 public void setTeam(Team team) {
	    		 this.team = TeamVo.populate(team);
	    	 }

			public List<KeyResult> getChildren() {
				return children;
			}

			public void setChildren(List<KeyResult> children) {
				this.children = children;
			}

			public List<ObjectiveGrade> getGrades() {
				return grades;
			}

			public void setGrades(List<ObjectiveGrade> grades) {
				this.grades = grades;
			}

			public Boolean getIsObjective() {
				return isObjective;
			}

			public void setIsObjective(Boolean isObjective) {
				this.isObjective = isObjective;
			}

			public List<ObjectiveLink> getContributesToList() {
				return contributesToList;
			}

			public void setContributesToList(List<ObjectiveLink> contributesToList) {
				this.contributesToList = contributesToList;
			}

			public List<ObjectiveLink> getReceiveContributionFrom() {
				return receiveContributionFrom;
			}

			public void setReceiveContributionFrom(List<ObjectiveLink> receiveContributionFrom) {
				this.receiveContributionFrom = receiveContributionFrom;
			}

			public List<ObjectiveRelation> getClonedFrom() {
				return clonedFrom;
			}

			public void setClonedFrom(List<ObjectiveRelation> clonedFrom) {
				this.clonedFrom = clonedFrom;
			}

		public List<ObjectiveRelation> getClonedTo() {
			return clonedTo;
		}

		public void setClonedTo(List<ObjectiveRelation> clonedTo) {
			this.clonedTo = clonedTo;
		}

			public List<ObjectiveRelation> getCarryForwardFrom() {
				return carryForwardFrom;
			}

			public void setCarryForwardFrom(List<ObjectiveRelation> carryForwardFrom) {
				this.carryForwardFrom = carryForwardFrom;
			}

			public List<ObjectiveRelation> getCarryForwardTo() {
				return carryForwardTo;
			}

			public void setCarryForwardTo(List<ObjectiveRelation> carryForwardTo) {
				this.carryForwardTo = carryForwardTo;
			}

	    	 /**
	    	  * Computed from startDate on every call through DateFormatter.formatDate, so the text
	    	  * follows later changes to the start date.
	    	  */
	    	 public String getDisplayStartDate() {
					return DateFormatter.formatDate(getStartDate(), false);
				}

			public void setDisplayStartDate(String displayStartDate) {
				this.displayStartDate = displayStartDate;
			}



	    	 /**
	    	  * Derived from dueDate on each call with the same formatDate flag as the start date.
	    	  */
	    	 public String getDisplayDueDate() {
					return DateFormatter.formatDate(getDueDate(), false);
				}

				public void setDisplayDueDate(String displayDueDate) {
					this.displayDueDate = displayDueDate;
				}
				
				 /**
				  * Unlike getDisplayDueDate, returns only what setPrettyDueDate stored.
				  */
				 public String getPrettyDueDate() {
		    	    return prettyDueDate;
		    	}
		    	
		    	public void setPrettyDueDate(String prettyDueDate) {
		    	    this.prettyDueDate = prettyDueDate;
		    	}

				/**
				 * Answers through itsUserAccess with the given user.
				 */
				@Override
				public boolean hasUserAccess(User user) {
					return itsUserAccess(user);
				}

				public User getCreatedByUser() {
		    	    return createdByUser;
		    	}

		    	/**
		    	 * Stores the UserVo produced by UserVo.populate; the getter returns it typed as
		    	 * User.
		    	 */
		    	public void setCreatedByUser(User createdByUser) {
		    	    this.createdByUser = UserVo.populate(createdByUser);
		    	}
		    	
		    	public User getModifiedByUser() {
		    	    return modifiedByUser;
		    	}

		    	public void setModifiedByUser(User modifiedByUser) {
		    	    this.modifiedByUser = UserVo.populate(modifiedByUser);
		    	}
		    	
		    	/**
		    	 * Formats the superclass created timestamp with formatCompleteDate each call,
		    	 * while the start and due date getters use formatDate instead.
		    	 */
		    	public String getDisplayCreatedDate() {
					return DateFormatter.formatCompleteDate(getCreated());
				}

		    	public void setDisplayCreatedDate(String displayCreatedDate) {
					this.displayCreatedDate = displayCreatedDate;
				}
		    	
		    	/**
		    	 * Formats the superclass modified timestamp the same way as the created date.
		    	 */
		    	public String getDisplayUpdatedDate() {
					return DateFormatter.formatCompleteDate(getModified());
				}

				public void setDisplayUpdatedDate(String displayUpdatedDate) {
					this.displayUpdatedDate = displayUpdatedDate;
				}
				
				/**
				 * Formats punchInTime with formatCompleteDate on each call.
				 */
				public String getDisplayPunchInDate() {
					return DateFormatter.formatCompleteDate(getPunchInTime());
				}

				public void setDisplayPunchInDate(String displayPunchInDate) {
					this.displayPunchInDate = displayPunchInDate;
				}
				
				public Date getGradedOnDate() {
				    return gradedOnDate;
				}

				public void setGradedOnDate(Date gradedOnDate) {
				    this.gradedOnDate = gradedOnDate;
				}
				
				/**
				 * Formats gradedOnDate, which is set only through setGradedOnDate, on each call.
				 */
				public String getDisplayGradedOnDate() {
					return DateFormatter.formatCompleteDate(getGradedOnDate());
				}

				public void setDisplayGradedOnDate(String displayGradedOnDate) {
					this.displayGradedOnDate = displayGradedOnDate;
				}
				
				public String getPrettyCreatedDate() {
					return prettyCreatedDate;
				}

				public void setPrettyCreatedDate(String prettyCreatedDate) {
					this.prettyCreatedDate = prettyCreatedDate;
				}

				public String getPrettyUpdatedDate() {
					return prettyUpdatedDate;
				}

				public void setPrettyUpdatedDate(String prettyUpdatedDate) {
					this.prettyUpdatedDate = prettyUpdatedDate;
				}

				public String getPrettyGradedOnDate() {
					return prettyGradedOnDate;
				}

				public void setPrettyGradedOnDate(String prettyGradedOnDate) {
					this.prettyGradedOnDate = prettyGradedOnDate;
				}

				public String getPrettyPunchInDate() {
					return prettyPunchInDate;
				}

				public void setPrettyPunchInDate(String prettyPunchInDate) {
					this.prettyPunchInDate = prettyPunchInDate;
				}

		    	/**
		    	 * Always stores a new ObjectiveVo built by populate, so the target is a separate
		    	 * copy; a null argument yields an empty ObjectiveVo rather than null, and the copy
		    	 * does not carry the source's own contributesTo.
		    	 */
		    	@Override
		    	public void setContributesTo(Objective objective) {
		    		this.contributesTo = ObjectiveVo.populate(objective);
		    	}

				/**
				 * Wraps the cycle with ObjectiveCycleVo.populate, so the value stored through this
				 * setter is always the populated Vo form.
				 */
				@Override
				public void setObjectiveCycle(ObjectiveCycle objectiveCycle) {
					this.objectiveCycle = ObjectiveCycleVo.populate(objectiveCycle);
				}

		public Auditable getOldState() {
			return oldState;
		}

		public void setOldState(Auditable oldState) {
			this.oldState = oldState;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public void setUrl(String url) {
			this.url = url;
		}
		
		/**
		 * The getter for the primitive field is named getIsAddAlignment, so bean-based tools see
		 * the property as isAddAlignment.
		 */
		public boolean getIsAddAlignment() {
			return isAddAlignment;
		}

		public void setIsAddAlignment(boolean isAddAlignment) {
			this.isAddAlignment = isAddAlignment;
		}
		
		public boolean getCanManualPunchIn() {
			return canManualPunchIn;
		}

		@Override
		public void setCanManualPunchIn(boolean canManualPunchIn) {
			this.canManualPunchIn = canManualPunchIn;
		}
		
		@Override
		public List<ObjectiveComment> getLatestComment() {
			return latestComment;
		}

		@Override
		public void setLatestComment(List<ObjectiveComment> comment) {
			this.latestComment = comment;
		}
		
		/**
		 * Folds the superclass hash with companyId, id and title using the multiplier 31, counting
		 * null as 0. For a superclass hash h, companyId 5, id 7 and a null title, the result is
		 * ((h*31+5)*31+7)*31. It reads the same three fields that equals compares.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((companyId == null) ? 0 : companyId.hashCode());
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			return result;
		}

		/**
		 * The superclass check must pass first, then the exact class must match, so an instance of
		 * a subclass is never equal to a plain ObjectiveVo; after that, companyId, id and title
		 * must each be null on both sides or equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			ObjectiveVo other = (ObjectiveVo) obj;
			if (companyId == null) {
				if (other.companyId != null)
					return false;
			} else if (!companyId.equals(other.companyId))
				return false;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			if (title == null) {
				if (other.title != null)
					return false;
			} else if (!title.equals(other.title))
				return false;
			return true;
		}
		
		
		public UIAction getAction() {
			return action;
		}

		public void setAction(UIAction action) {
			this.action = action;
		}

		@Override
		public Set<? extends Watcher> getWatcher() {
			return watcher;
		}

		/**
		 * Keeps the caller's set by reference after a cast to Set<WatcherVo>, with no conversion
		 * of its members.
		 */
		@Override
		public void setWatcher(Set<? extends Watcher> watcher) {
			this.watcher = (Set<WatcherVo>) watcher;
		}
		

		public Boolean getIsMeWatching() {
			return isMeWatching;
		}

		public void setIsMeWatching(Boolean meWatching) {
			isMeWatching = meWatching;
		}
		
		/**
		 * Returns the list given to setSourceList itself, without copying it.
		 */
		@Override
		public List<Objective> getSourceList() {
			return this.sourceList;
		}

		@Override
		public void setSourceList(List<Objective> objs) {
			this.sourceList = objs;
		}
		
		@Override
		public String getOkrConcat() {
			return okrConcat;
		}

		public void setOkrConcat(String okrConcat) {
			this.okrConcat = okrConcat;
		}

		/**
		 * Stored and returned as given, with no conversion to a Vo type.
		 */
		@Override
		public Unit getUnit() {
			return unit;
		}

		@Override
		public void setUnit(Unit unit) {
			this.unit = unit;
			
		}
		
		@Override
		public Long getLinkId() {
			return linkId;
		}

		@Override
		public void setLinkId(Long linkId) {
			this.linkId = linkId;
		}
		
		@Override
		public Boolean getIsArchived() {
			return this.isArchived;
		}


		@Override
		public void setIsArchived(Boolean isArchived) {
			this.isArchived = isArchived;
			
		}
		
		/**
		 * Copies only id, srNo, title, owner, type, team, weightage and linkId, converting the
		 * owner and team only when they are present. Unlike populate, it copies weightage and
		 * linkId but leaves companyId, the dates and the audit fields unset; a null input still
		 * yields an empty instance.
		 */
		public static ObjectiveVo populateLink(Objective objective) {
			ObjectiveVo objectiveVo = new ObjectiveVo();
			if (objective != null) {
				objectiveVo.setId(objective.getId());
				objectiveVo.setSrNo(objective.getSrNo());
				objectiveVo.setTitle(objective.getTitle());
				if(objective.getOwner() != null) {
					objectiveVo.setOwner(UserVo.populate(objective.getOwner()));
				}
				objectiveVo.setType(objective.getType());
				if(objective.getTeam() != null) {
					objectiveVo.setTeam(TeamVo.populate(objective.getTeam()));
				}
				objectiveVo.setWeightage(objective.getWeightage());
				objectiveVo.setLinkId(objective.getLinkId());
			}
			return objectiveVo;
		}

		/**
		 * Both custom field lists are kept by reference and are not filled by populate or
		 * populateLink.
		 */
		@Override
		public List<CustomField> getCustomFields() {
			return customFields;
		}

		@Override
		public void setCustomFields(List<CustomField> customFields) {
			this.customFields = customFields;
		}

		@Override
		public List<OkrCustomField> getOkrCustomFields() {
			return okrCustomFields;
		}

		@Override
		public void setOkrCustomFields(List<OkrCustomField> okrCustomFields) {
			this.okrCustomFields = okrCustomFields;
			
		}
}
