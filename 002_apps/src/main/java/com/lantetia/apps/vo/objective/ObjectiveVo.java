/*
 * Carries one objective as a plain value object that implements the Objective interface, so code
 * can pass it wherever an Objective is expected and Jackson can read and write it as JSON.
 * Instances come from three routes: the public constructors, the fluent builder reached through
 * init(), and the static populate and populateLink methods that copy from any other Objective
 * implementation. Setters that take interface types such as User, Team, ObjectiveCycle or
 * Objective convert their argument into the matching Vo before storing it, while the set-typed
 * setters only cast. Equality and hashing rest on the superclass state plus companyId, id and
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

/**
 * Field annotations drive two mechanisms: Jackson reads JsonFormat, JsonDeserialize and JsonIgnore
 * when converting to and from JSON, and HistoryAudited marks the fields that take part in change
 * history under the name given in each annotation.
 */
public class ObjectiveVo extends AuditableVo implements Objective {
    /*************************************************************
     * Declaration of attributes
     ************************************************************/
    private static final long             serialVersionUID           = 1L;

    /* UI specific fields */
    public static final String            UI_PARAM_TITLE             = "title";
    /**
     * These keys do not always match the field names: UI_PARAM_CONTRIBUTES_TO is contributeTo
     * while the field is contributesTo, and UI_PARAM_CONF_STATUS_SCORE is confStatusScore while
     * the field and its audited name are confScore, so refer to the constants rather than deriving
     * keys from field names.
     */
    public static final String            UI_PARAM_OWNER             = "owner";
    public static final String            UI_PARAM_START_DATE        = "startDate";
    public static final String            UI_PARAM_DUE_DATE          = "dueDate";
    public static final String            UI_PARAM_TEAM              = "team";
    public static final String            UI_PARAM_WEIGHTAGE         = "weightage";
    public static final String            UI_PARAM_CONTRIBUTES_TO    = "contributeTo";
    public static final String            UI_PARAM_OBJ_LEVEL         = "level";
    public static final String            UI_PARAM_CYCLE             = "cycle";
    public static final String            UI_PARAM_CONF_STATUS       = "confStatus";
    public static final String            UI_PARAM_CONF_STATUS_SCORE = "confStatusScore";
    public static final String            UI_PARAM_LABEL             = "label";
    public static final String            UI_PARAM_VISIBILITY        = "visibility";
    public static final String            UI_PARAM_VISIBLE_USERS     = "visibleUsers";
    public static final String            UI_PARAM_VISIBLE_TEAMS     = "visibleTeams";
    public static final String            UI_PARAM_UNIT              = "unit";

    public static final String            OBJ_ACTION_CLONED          = "clone";
    public static final String            OBJ_ACTION_MOVED           = "move";
    public static final String            OBJ_ACTION_CARRIED_FORWARD = "carried-forward";

    /* Normal Fields */
    @HistoryAudited(name = "id", logOnDelete = true)
    private Long                          id                         ;
    /**
     * companyId and srNo carry no HistoryAudited mark, unlike id; companyId is also one of the
     * three fields, with id and title, that equals and hashCode compare.
     */
    private Long                          companyId                  ;
    private Long                          srNo                       ;

    /**
     * Among the audited fields of this class, only id and title set logOnDelete.
     */
    @HistoryAudited(name = "title", logOnDelete = true)
    private String                        title                      ;

    @HistoryAudited(name = "description")
    private String                        description                ;

    @HistoryAudited(name = "status")
    private Long                          status                     ;

    @HistoryAudited(name = "isDeleted")
    private Boolean                       isDeleted                  ;

    @HistoryAudited(name = "owner")
    private UserVo                        owner                      ;

    /**
     * Jackson cannot instantiate the ObjectiveCycle interface, so JsonDeserialize names
     * ObjectiveCycleVo as the concrete type to build for this field.
     */
    @HistoryAudited(name = "objectiveCycle")
    @JsonDeserialize(as = ObjectiveCycleVo.class)
    private ObjectiveCycle                objectiveCycle             ;

    @HistoryAudited(name = "visibility")
    private Long                          visibility                 ;

    /* Actual progress of objective */
    @HistoryAudited(name = "progress")
    private Double                        progress                   ;

    /* Type of the objective */
    @HistoryAudited(name = "type")
    private Long                          type                       ;

    /* Punch in time of the objective */
    private Date                          punchInTime                ;

    /* Team that have this objective */
    @HistoryAudited(name = "team")
    private TeamVo                        team                       ;

    /* Start Date of the Objective */
    @HistoryAudited(name = "startDate", ignoreDateTime = true, transformer = DateTransformer.class)
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date                          startDate                  ;

    /* Due Date of the Objective */
    @HistoryAudited(name = "dueDate", ignoreDateTime = true, transformer = DateTransformer.class)
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date                          dueDate                    ;

    /* Labels of the Objective */
    @HistoryAudited(name = "labels")
    private Set<LabelVo>                  labels                     ;

    /* Users that this Objective is shared with */
    @HistoryAudited(name = "sharedUsers")
    private Set<UserVo>                   sharedUsers                ;

    /* Teams that this Objective is shared with */
    @HistoryAudited(name = "sharedTeams")
    private Set<TeamVo>                   sharedTeams                ;

    /* Confidence Status of the objective */
    @HistoryAudited(name = "confStatus")
    private Integer                       confStatus                 ;

    /* Confidence Score of the objective */
    @HistoryAudited(name = "confScore")
    private Double                        confScore                  ;

    /**
     * Same reason as objectiveCycle: the field is typed by the Objective interface, so Jackson is
     * told to build an ObjectiveVo for it.
     */
    @JsonDeserialize(as = ObjectiveVo.class)
    private Objective                     contributesTo              ;
    /**
     * weightage and the fields after it carry no HistoryAudited mark; weightage is filled by
     * populateLink but not by populate, the constructors or the builder.
     */
    private Long                          weightage                  ;
    /**
     * hasComments starts as false rather than null, so getHasComments returns false until a caller
     * sets it; isObjective and isMeWatching below follow the same pattern with true and false.
     */
    private Boolean                       hasComments                = false;
    private List<ObjectiveVo>             alignments                 ;
    private List<KeyResult>               keyResults                 ;
    /**
     * isVisible is copied by populate but is not set by any constructor or by the builder.
     */
    private Boolean                       isVisible                  ;
    /**
     * Package-private, unlike the other fields, so classes in this package can reach it without
     * the getter.
     */
    List<ObjectiveLink>                   contributesToList          ;

    /* Display properties */
    private String                        prettyPunchInDate          ;
    /**
     * The pretty* strings are plain stored values that callers fill in, while the display* getters
     * ignore their own fields and format the underlying Date on every call.
     */
    private String                        prettyGradedOnDate         ;
    private String                        prettyUpdatedDate          ;
    private String                        prettyCreatedDate          ;
    private String                        displayGradedOnDate        ;
    /**
     * gradedOnDate is the only raw Date in this block; getDisplayGradedOnDate formats it, and
     * populate does not copy it.
     */
    private Date                          gradedOnDate               ;
    private String                        displayPunchInDate         ;
    private String                        displayUpdatedDate         ;
    private String                        displayCreatedDate         ;
    /**
     * Both user fields hold UserVo because their setters convert any User through UserVo.populate
     * before storing it.
     */
    private UserVo                        modifiedByUser             ;
    private UserVo                        createdByUser              ;
    private String                        displayDueDate             ;
    private String                        prettyDueDate              ;
    private String                        displayStartDate           ;

    /**
     * JsonIgnore keeps okrConcat out of the JSON that Jackson writes and reads.
     */
    @JsonIgnore
    private String                        okrConcat                  ;

    /* Carry-forward and clone relations */
    private List<ObjectiveRelation>       carryForwardTo             ;
    private List<ObjectiveRelation>       carryForwardFrom           ;
    private List<ObjectiveRelation>       clonedTo                   ;
    private List<ObjectiveRelation>       clonedFrom                 ;

    private List<ObjectiveLink>           receiveContributionFrom    ;

    private Boolean                       isObjective                = true;

    /**
     * grades, children and keyResults are separate references with their own accessors; neither
     * populate nor populateLink fills any of them.
     */
    private List<ObjectiveGrade>          grades                     ;
    private List<KeyResult>               children                   ;

    private String                        url                        ;

    /**
     * Stored and returned exactly as given; this class does not copy or inspect it.
     */
    private Auditable                     oldState                   ;

    private Long                          alignmentType              ;

    public Long getAlignmentType() {
        return alignmentType;
    }

    public void setAlignmentType(Long alignmentType) {
        this.alignmentType = alignmentType;
    }

    /**
     * Primitive booleans, so they default to false and can never be null, unlike the Boolean flags
     * above.
     */
    private boolean                 isAddAlignment             ;
    private boolean                 canManualPunchIn           ;
    private List<ObjectiveComment>  latestComment              ;
    private UIAction                action                     ;

    /**
     * Declared as WatcherVo elements, but setWatcher only casts, so whatever set it receives is
     * stored as-is without checking its elements.
     */
    private Set<WatcherVo>          watcher                    ;
    private Boolean                 isMeWatching               = false;
    private List<Objective>         sourceList                 ;
    private Unit                    unit                       ;
    /**
     * Filled by populateLink from the source's getLinkId; populate leaves it null.
     */
    private Long                    linkId                     ;

    /**
     * isArchived is audited and copied by populate, by the builder and by the 21-argument
     * constructor, but not by the 17-argument one.
     */
    @HistoryAudited(name = "isArchived")
    private Boolean                 isArchived                 ;

    private List<CustomField>       customFields               ;

    private List<OkrCustomField>    okrCustomFields            ;

    /*************************************************************
     * Default No-args Constructor
     ************************************************************/
    public ObjectiveVo() {
    }

    /*************************************************************
     * Constructor to specify Id & CompanyId
     ************************************************************/
    public ObjectiveVo(
        Long id,
        Long companyId
    ) {
        // Set Objective basic attributes
        this.id = id;
        this.companyId = companyId;
    }

    /*************************************************************
     * Constructor to Populate Objective-info
     ************************************************************/
    public ObjectiveVo(
        Long id,
        Long companyId,
        String title,
        String description,
        Long status,
        Boolean isDeleted,
        UserVo owner,
        ObjectiveCycleVo objectiveCycle,
        Long visibility,
        Double progress,
        Long type,
        Date punchinTime,
        TeamVo team,
        Date startDate,
        Date dueDate,
        Integer confStatus,
        Double confScore
    ) {
        // Set Objective basic attributes
        this.id = id;
        // This constructor leaves the audit values (creator, creation time, modifier, modification
        // time) at their superclass defaults; the 21-argument constructor below is the one that
        // passes them on.
        this.companyId = companyId;
        this.title = title;
        this.description = description;
        this.status = status;
        this.isDeleted = isDeleted;
        this.owner = owner;
        // owner, objectiveCycle and team arrive already as Vo types, so they are stored directly
        // without the conversion that setOwner, setObjectiveCycle and setTeam apply.
        this.objectiveCycle = objectiveCycle;
        this.visibility = visibility;
        this.progress = progress;
        this.type = type;
        this.punchInTime = punchinTime;
        this.team = team;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.confStatus = confStatus;
        this.confScore = confScore;
    }


    /**
     * Adds audit data and isArchived but takes no companyId, so companyId stays null and an
     * instance built here will not equal one with the same id and title that does have a
     * companyId.
     */
    public ObjectiveVo(
        Long id,
        String title,
        String description,
        Long status,
        Boolean isDeleted,
        UserVo owner,
        ObjectiveCycleVo objectiveCycle,
        Long visibility,
        Double progress,
        Long type,
        Date punchinTime,
        TeamVo team,
        Date startDate,
        Date dueDate,
        Integer confStatus,
        Double confScore,
        Boolean isArchived,
        String createdBy,
        Date createdTime,
        String modifiedBy,
        Date modifiedTime
    ) {
        // super must be the first statement; it hands the creator, creation time, modifier and
        // modification time to AuditableVo before any field of this class is set.
        super(createdBy, createdTime, modifiedBy, modifiedTime);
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
        this.punchInTime = punchinTime;
        this.team = team;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.confStatus = confStatus;
        this.confScore = confScore;
        this.isArchived = isArchived;
    }

    /*************************************************************
     * Constructor with ObjectiveVoBuilder
     ************************************************************/
    private ObjectiveVo(
        ObjectiveVoBuilder builder
    ) {
        // Collections are copied by reference, so the built object shares its labels, sharedUsers
        // and sharedTeams sets with the builder and with whoever passed them in; srNo, weightage
        // and every field not listed here keep their defaults.
        this.id = builder.id;
        this.companyId = builder.companyId;
        this.title = builder.title;
        this.description = builder.description;
        this.status = builder.status;
        this.isDeleted = builder.isDeleted;
        this.owner = builder.owner;
        this.objectiveCycle = builder.objectiveCycle;
        this.visibility = builder.visibility;
        this.punchInTime = builder.punchInTime;
        this.progress = builder.progress;
        this.type = builder.type;
        this.team = builder.team;
        this.startDate = builder.startDate;
        this.dueDate = builder.dueDate;
        this.labels = builder.labels;
        this.sharedUsers = builder.sharedUsers;
        this.sharedTeams = builder.sharedTeams;
        this.confStatus = builder.confStatus;
        this.confScore = builder.confScore;
        this.isArchived = builder.isArchived;
    }

    /*************************************************************
     * Builder
     ************************************************************/
    public static class ObjectiveVoBuilder {
        /**
         * Mirrors only the subset of fields that the private constructor copies; a field added
         * here has no effect unless that constructor also reads it.
         */
        private Long             id                  ;
        private Long             companyId           ;
        private String           title               ;
        private String           description         ;
        private Long             status              ;
        private Boolean          isDeleted           ;
        private UserVo           owner               ;
        private ObjectiveCycleVo objectiveCycle      ;
        private Long             visibility          ;
        private Double           progress            ;
        private Long             type                ;
        private Date             punchInTime         ;
        private TeamVo           team                ;
        private Date             startDate           ;
        private Date             dueDate             ;
        private Set<LabelVo>     labels              ;
        private Set<UserVo>      sharedUsers         ;
        private Set<TeamVo>      sharedTeams         ;
        private Integer          confStatus          ;
        private Double           confScore           ;
        private Boolean          isArchived          ;

        /**
         * Private, so init() is the only way to obtain a builder from outside this class.
         */
        private ObjectiveVoBuilder() {
        }

        /******************************************
         * Builder Methods
         *****************************************/
        public ObjectiveVoBuilder id(
            Long id
        ) {
            // Each builder method stores its argument without validation or conversion and returns
            // this so calls can be chained, as in init().id(7L).title(t).build().
            this.id = id;
            return this;
        }

        public ObjectiveVoBuilder companyId(
            Long companyId
        ) {
            this.companyId = companyId;
            return this;
        }

        public ObjectiveVoBuilder title(
            String title
        ) {
            this.title = title;
            return this;
        }

        public ObjectiveVoBuilder description(
            String description
        ) {
            this.description = description;
            return this;
        }

        public ObjectiveVoBuilder status(
            Long status
        ) {
            this.status = status;
            return this;
        }

        public ObjectiveVoBuilder isDeleted(
            Boolean isDeleted
        ) {
            this.isDeleted = isDeleted;
            return this;
        }

        public ObjectiveVoBuilder owner(
            UserVo ownerVo
        ) {
            this.owner = ownerVo;
            return this;
        }

        public ObjectiveVoBuilder objectiveCycle(
            ObjectiveCycleVo objectiveCycle
        ) {
            this.objectiveCycle = objectiveCycle;
            return this;
        }

        public ObjectiveVoBuilder visibility(
            Long visibility
        ) {
            this.visibility = visibility;
            return this;
        }

        public ObjectiveVoBuilder progress(
            Double progress
        ) {
            this.progress = progress;
            return this;
        }

        public ObjectiveVoBuilder type(
            Long type
        ) {
            this.type = type;
            return this;
        }

        public ObjectiveVoBuilder punchInTime(
            Date punchInTime
        ) {
            this.punchInTime = punchInTime;
            return this;
        }

        public ObjectiveVoBuilder team(
            TeamVo team
        ) {
            this.team = team;
            return this;
        }

        public ObjectiveVoBuilder startDate(
            Date startDate
        ) {
            this.startDate = startDate;
            return this;
        }

        public ObjectiveVoBuilder dueDate(
            Date dueDate
        ) {
            this.dueDate = dueDate;
            return this;
        }

        public ObjectiveVoBuilder labels(
            Set<LabelVo> labels
        ) {
            // The set is kept by reference, not copied, so later changes the caller makes to it
            // show up in every ObjectiveVo built from this builder.
            this.labels = labels;
            return this;
        }

        public ObjectiveVoBuilder sharedUsers(
            Set<UserVo> userVo
        ) {
            this.sharedUsers = userVo;
            return this;
        }

        public ObjectiveVoBuilder sharedTeams(
            Set<TeamVo> teamVo
        ) {
            this.sharedTeams = teamVo;
            return this;
        }

        public ObjectiveVoBuilder confStatus(
            Integer confStatus
        ) {
            this.confStatus = confStatus;
            return this;
        }

        public ObjectiveVoBuilder confScore(
            Double confScore
        ) {
            this.confScore = confScore;
            return this;
        }

        public ObjectiveVoBuilder isArchived(
            Boolean isArchived
        ) {
            this.isArchived = isArchived;
            return this;
        }

        public ObjectiveVo build() {
            // build can be called more than once; each call returns a new ObjectiveVo, but all of
            // them share the builder's collection instances.
            return new ObjectiveVo(this);
        }
    }

    /*************************************************************
     * Entry point to Builder
     ************************************************************/
    public static ObjectiveVoBuilder init() {
        // Starts a fresh builder with every field null; nothing is required before build, so any
        // field never set simply stays null on the result.
        return new ObjectiveVoBuilder();
    }

    /*************************************************************
     * Getters & Setters
     ************************************************************/
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setSrNo(
        Long srNo
    ) {
        // srNo is written only through this setter, which populate and populateLink both use; the
        // constructors and the builder never touch it.
        this.srNo = srNo;
    }

    @Override
    public Long getSrNo() {
        return srNo;
    }

    @Override
    public void setId(
        Long id
    ) {
        // id feeds equals and hashCode, so changing it on an instance already stored in a HashSet
        // or used as a HashMap key leaves it in the wrong bucket and lookups stop finding it.
        this.id = id;
    }

    @Override
    public Long getCompanyId() {
        return companyId;
    }

    @Override
    public void setCompanyId(
        Long companyId
    ) {
        // Same hashing rule as setId: companyId is part of equals and hashCode.
        this.companyId = companyId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(
        String title
    ) {
        // title is also part of equals and hashCode, so renaming an objective changes its hash and
        // has the same effect on hash-based collections as changing the id.
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(
        String description
    ) {
        this.description = description;
    }

    @Override
    public Long getStatus() {
        return status;
    }

    @Override
    public void setStatus(
        Long status
    ) {
        this.status = status;
    }

    @Override
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    @Override
    public void setIsDeleted(
        Boolean isDeleted
    ) {
        this.isDeleted = isDeleted;
    }

    @Override
    public UserVo getOwner() {
        return owner;
    }

    @Override
    public ObjectiveCycle getObjectiveCycle() {
        return objectiveCycle;
    }

    @Override
    public Long getVisibility() {
        return visibility;
    }

    @Override
    public void setVisibility(
        Long visibility
    ) {
        this.visibility = visibility;
    }

    @Override
    public Double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(
        Double progress
    ) {
        // No range check is made here; any Double, including null, is stored as given.
        this.progress = progress;
    }

    @Override
    public Long getType() {
        return type;
    }

    @Override
    public void setType(
        Long type
    ) {
        this.type = type;
    }

    @Override
    public Date getPunchInTime() {
        return punchInTime;
    }

    @Override
    public void setPunchInTime(
        Date punchInTime
    ) {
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

    @Override
    public void setStartDate(
        Date startDate
    ) {
        this.startDate = startDate;
    }

    @Override
    public Date getDueDate() {
        return dueDate;
    }

    @Override
    public void setDueDate(
        Date dueDate
    ) {
        this.dueDate = dueDate;
    }

    @Override
    public Set<LabelVo> getLabels() {
        // Returns the live set, not a copy, and null when no label was ever set or added, so
        // callers must check for null and their changes affect this object.
        return labels;
    }

    @Override
    public void setLabels(
        Set<? extends Label> labels
    ) {
        // The unchecked cast does not inspect elements, so callers must pass a set whose elements
        // really are LabelVo; otherwise a ClassCastException appears only later, when an element
        // is read as a LabelVo.
        this.labels = (Set<LabelVo>) labels;
    }

    public void addLabel(
        LabelVo labelVo
    ) {
        // The set is created lazily on the first add, so labels stays null until something is
        // added; a label equal to one already present is not added again, per LabelVo's equals.
        if (this.labels == null) {
            this.labels = new HashSet<>();
        }
        this.labels.add(labelVo);
    }

    /**
     * Returns the live set or null, with the same rules as getLabels.
     */
    @Override
    public Set<UserVo> getSharedUsers() {
        return sharedUsers;
    }

    @Override
    public void setSharedUsers(
        Set<? extends User> sharedUsers
    ) {
        this.sharedUsers = (Set<UserVo>) sharedUsers;
    }

    @Override
    public void addSharedUser(
        User user
    ) {
        if (this.sharedUsers == null) {
            this.sharedUsers = new HashSet<>();
        }
        // The cast throws ClassCastException at once if user is not a UserVo, which is why
        // populate converts each User through UserVo.populate before calling this.
        this.sharedUsers.add((UserVo) user);
    }

    @Override
    public Set<TeamVo> getSharedTeams() {
        return sharedTeams;
    }

    @Override
    public void setSharedTeams(
        Set<? extends Team> sharedTeams
    ) {
        this.sharedTeams = (Set<TeamVo>) sharedTeams;
    }

    @Override
    public void addSharedTeam(
        Team team
    ) {
        if (this.sharedTeams == null) {
            this.sharedTeams = new HashSet<>();
        }
        // Same cast rule as addSharedUser: team must already be a TeamVo.
        this.sharedTeams.add((TeamVo) team);
    }

    @Override
    public Integer getConfStatus() {
        return confStatus;
    }

    @Override
    public void setConfStatus(
        Integer confStatus
    ) {
        this.confStatus = confStatus;
    }

    @Override
    public Double getConfScore() {
        return confScore;
    }

    @Override
    public void setConfScore(
        Double confScore
    ) {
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
    public void setWeightage(
        Long weightage
    ) {
        this.weightage = weightage;
    }

    @Override
    public Boolean getHasComments() {
        return hasComments;
    }
    @Override
    public void setHasComments(
        Boolean hasComments
    ) {
        this.hasComments = hasComments;
    }

    public List<ObjectiveVo> getAlignments() {
        return alignments;
    }

    public void setAlignments(
        List<ObjectiveVo> alignments
    ) {
        this.alignments = alignments;
    }

    @Override
    public List<KeyResult> getKeyResults() {
        // Returns the stored list reference; populate never fills it, so it is null on populated
        // copies until set.
        return keyResults;
    }

    @Override
    public void setKeyResults(
        List<KeyResult> keyResults
    ) {
        this.keyResults = keyResults;
    }

    @Override
    public Boolean getIsVisible() {
        return this.isVisible;
    }

    @Override
    public void setIsVisible(
        Boolean isVisible
    ) {
        this.isVisible = isVisible;
    }

    /*************************************************************
     * Populate Objectives
     ************************************************************/
    public static ObjectiveVo populate(
        Objective objective
    ) {
        // Always returns a new, non-null ObjectiveVo; for a null source it is an empty instance
        // that holds only the field defaults, such as isObjective true and hasComments false.
        ObjectiveVo objectiveVo = new ObjectiveVo();

        if (objective != null) {
            // Set Objective basic attributes
            objectiveVo.setId(objective.getId());
            objectiveVo.setSrNo(objective.getSrNo());
            objectiveVo.setCompanyId(objective.getCompanyId());
            objectiveVo.setTitle(objective.getTitle());
            objectiveVo.setDescription(objective.getDescription());
            objectiveVo.setStatus(objective.getStatus());
            objectiveVo.setIsDeleted(objective.getIsDeleted());

            // Objective owner info
            if (objective.getOwner() != null) {
                // Each nested object is converted to its Vo form only when present, so a missing
                // owner, cycle or team stays null instead of being handed to the converters.
                objectiveVo.setOwner(UserVo.populate(objective.getOwner()));
            }

            // Objective cycle info
            if (objective.getObjectiveCycle() != null) {
                objectiveVo.setObjectiveCycle(ObjectiveCycleVo.populate(objective.getObjectiveCycle()));
            }

            // Objective visibility
            objectiveVo.setVisibility(objective.getVisibility());

            // Objective progress info
            objectiveVo.setProgress(objective.getProgress());
            objectiveVo.setPunchInTime(objective.getPunchInTime());

            // Objective type
            objectiveVo.setType(objective.getType());

            // Objective team info
            if (objective.getTeam() != null) {
                objectiveVo.setTeam(TeamVo.populate(objective.getTeam()));
            }

            // Objective start and end date info
            objectiveVo.setStartDate(objective.getStartDate());
            objectiveVo.setDueDate(objective.getDueDate());

            // Objective Labels info
            if (objective.getLabels() != null) {
                // Elements go in one by one through addLabel, which creates the set lazily, so an
                // empty source set leaves labels null rather than empty; sharedUsers and
                // sharedTeams below behave the same way.
                for (Label label : objective.getLabels()) {
                    objectiveVo.addLabel(LabelVo.populate(label));
                }
            }

            // Objective shared users and teams info
            if (objective.getSharedUsers() != null) {
                for (User user : objective.getSharedUsers()) {
                    // UserVo.populate returns a UserVo, so the cast inside addSharedUser succeeds
                    // whatever User implementation the source holds.
                    objectiveVo.addSharedUser(UserVo.populate(user));
                }
            }
            if (objective.getSharedTeams() != null) {
                for (Team team : objective.getSharedTeams()) {
                    objectiveVo.addSharedTeam(TeamVo.populate(team));
                }
            }

            // The audit fields are copied so that the display date getters reflect the source.
            objectiveVo.setCreatedBy(objective.getCreatedBy());
            objectiveVo.setCreated(objective.getCreated());
            objectiveVo.setModifiedBy(objective.getModifiedBy());
            objectiveVo.setModified(objective.getModified());
            // Both setters convert again through UserVo.populate, so the stored users are UserVo
            // even when the source holds another User type.
            objectiveVo.setCreatedByUser(objective.getCreatedByUser());
            objectiveVo.setModifiedByUser(objective.getModifiedByUser());

            objectiveVo.setConfStatus(objective.getConfStatus());
            objectiveVo.setConfScore(objective.getConfScore());
            // unit is stored by reference without conversion, unlike owner and team.
            objectiveVo.setUnit(objective.getUnit());

            // Fields such as weightage, linkId, keyResults, grades, contributesTo and the relation
            // lists are not copied and stay null or at their defaults.
            objectiveVo.setIsVisible(objective.getIsVisible());
            objectiveVo.setIsArchived(objective.getIsArchived());
        }

        // Return Objective Vo
        return objectiveVo;
    }

    @Override
    public void setOwner(
        User user
    ) {
        // Converts whatever User it gets through UserVo.populate, so the field is always a UserVo;
        // populate passes an already converted UserVo, which is converted again here.
        this.owner = UserVo.populate(user);
    }

    @Override
    public void setTeam(
        Team team
    ) {
        // Same conversion as setOwner, through TeamVo.populate.
        this.team = TeamVo.populate(team);
    }

    @Override
    public List<KeyResult> getChildren() {
        return children;
    }

    @Override
    public void setChildren(
        List<KeyResult> children
    ) {
        this.children = children;
    }

    @Override
    public List<ObjectiveGrade> getGrades() {
        return this.grades;
    }

    @Override
    public void setGrades(
        List<ObjectiveGrade> grades
    ) {
        this.grades = grades;
    }

    @Override
    public Boolean getIsObjective() {
        return this.isObjective;
    }

    @Override
    public void setIsObjective(
        Boolean isObjective
    ) {
        this.isObjective = isObjective;
    }

    @Override
    public List<ObjectiveLink> getContributesToList() {
        return this.contributesToList;
    }

    @Override
    public void setContributesToList(
        List<ObjectiveLink> contributesToList
    ) {
        this.contributesToList = contributesToList;
    }

    @Override
    public List<ObjectiveLink> getReceiveContributionFrom() {
        return this.receiveContributionFrom;
    }

    @Override
    public void setReceiveContributionFrom(
        List<ObjectiveLink> receiveContributionFrom
    ) {
        this.receiveContributionFrom = receiveContributionFrom;
    }

    @Override
    public List<ObjectiveRelation> getClonedFrom() {
        // The four clone and carry-forward relation lists are stored and returned by reference and
        // are never filled by populate or populateLink.
        return this.clonedFrom;
    }

    @Override
    public void setClonedFrom(
        List<ObjectiveRelation> clonedFrom
    ) {
        this.clonedFrom = clonedFrom;
    }

    @Override
    public List<ObjectiveRelation> getClonedTo() {
        return this.clonedTo;
    }

    @Override
    public void setClonedTo(
        List<ObjectiveRelation> clonedTo
    ) {
        this.clonedTo = clonedTo;
    }

    @Override
    public List<ObjectiveRelation> getCarryForwardFrom() {
        return this.carryForwardFrom;
    }

    @Override
    public void setCarryForwardFrom(
        List<ObjectiveRelation> carryForwardFrom
    ) {
        this.carryForwardFrom = carryForwardFrom;
    }

    @Override
    public List<ObjectiveRelation> getCarryForwardTo() {
        return this.carryForwardTo;
    }

    @Override
    public void setCarryForwardTo(
        List<ObjectiveRelation> carryForwardTo
    ) {
        this.carryForwardTo = carryForwardTo;
    }

    @Override
    public String getDisplayStartDate() {
        // Computed on each call from startDate with DateFormatter.formatDate and the flag false
        // rather than read from the displayStartDate field, so the shown value always follows
        // startDate.
        return DateFormatter.formatDate(this.getStartDate(), false);
    }

    @Override
    public void setDisplayStartDate(
        String displayStartDate
    ) {
        this.displayStartDate = displayStartDate;
    }

    @Override
    public String getDisplayDueDate() {
        // Same pattern as getDisplayStartDate, derived from dueDate.
        return DateFormatter.formatDate(this.getDueDate(), false);
    }

    @Override
    public void setDisplayDueDate(
        String displayDueDate
    ) {
        this.displayDueDate = displayDueDate;
    }

    @Override
    public String getPrettyDueDate() {
        return prettyDueDate;
    }

    @Override
    public void setPrettyDueDate(
        String prettyDueDate
    ) {
        this.prettyDueDate = prettyDueDate;
    }

    @Override
    public boolean hasUserAccess(
        User user
    ) {
        // The whole answer comes from itsUserAccess, inherited from a supertype, so the access
        // rules for this value object are defined there.
        return itsUserAccess(user);
    }

    /*************************************************************
     * Getters & Setters
     ************************************************************/
    @Override
    public User getCreatedByUser() {
        return createdByUser;
    }

    @Override
    public void setCreatedByUser(
        User user
    ) {
        // The stored user is the converted UserVo, so getCreatedByUser returns a UserVo under the
        // User type.
        this.createdByUser = UserVo.populate(user);
    }

    @Override
    public User getModifiedByUser() {
        return modifiedByUser;
    }

    @Override
    public void setModifiedByUser(
        User user
    ) {
        this.modifiedByUser = UserVo.populate(user);
    }

    @Override
    public String getDisplayCreatedDate() {
        // Unlike the start and due dates, the created, modified, punch-in and graded-on dates go
        // through formatCompleteDate, which takes no flag.
        return DateFormatter.formatCompleteDate(this.getCreated());
    }

    @Override
    public void setDisplayCreatedDate(
        String displayCreatedDate
    ) {
        this.displayCreatedDate = displayCreatedDate;
    }

    @Override
    public String getDisplayUpdatedDate() {
        return DateFormatter.formatCompleteDate(this.getModified());
    }

    @Override
    public void setDisplayUpdatedDate(
        String displayUpdatedDate
    ) {
        this.displayUpdatedDate = displayUpdatedDate;
    }

    @Override
    public String getDisplayPunchInDate() {
        return DateFormatter.formatCompleteDate(this.getPunchInTime());
    }

    @Override
    public void setDisplayPunchInDate(
        String displayPunchInDate
    ) {
        this.displayPunchInDate = displayPunchInDate;
    }

    @Override
    public Date getGradedOnDate() {
        return gradedOnDate;
    }

    @Override
    public void setGradedOnDate(
        Date gradedOnDate
    ) {
        this.gradedOnDate = gradedOnDate;
    }

    @Override
    public String getDisplayGradedOnDate() {
        // Reads gradedOnDate through its getter, so the result follows any setGradedOnDate call.
        return DateFormatter.formatCompleteDate(this.getGradedOnDate());
    }

    @Override
    public void setDisplayGradedOnDate(
        String displayGradedOnDate
    ) {
        this.displayGradedOnDate = displayGradedOnDate;
    }

    @Override
    public String getPrettyCreatedDate() {
        return prettyCreatedDate;
    }

    @Override
    public void setPrettyCreatedDate(
        String prettyCreatedDate
    ) {
        this.prettyCreatedDate = prettyCreatedDate;
    }

    @Override
    public String getPrettyUpdatedDate() {
        return prettyUpdatedDate;
    }

    @Override
    public void setPrettyUpdatedDate(
        String prettyUpdatedDate
    ) {
        this.prettyUpdatedDate = prettyUpdatedDate;
    }

    @Override
    public String getPrettyGradedOnDate() {
        return prettyGradedOnDate;
    }

    @Override
    public void setPrettyGradedOnDate(
        String prettyGradedOnDate
    ) {
        this.prettyGradedOnDate = prettyGradedOnDate;
    }

    @Override
    public String getPrettyPunchInDate() {
        return prettyPunchInDate;
    }

    @Override
    public void setPrettyPunchInDate(
        String prettyPunchInDate
    ) {
        this.prettyPunchInDate = prettyPunchInDate;
    }

    @Override
    public void setContributesTo(
        Objective contributesTo
    ) {
        // Wraps the argument through populate, which returns a fresh ObjectiveVo even for null, so
        // the stored value is never null and is a partial copy without the source's own
        // contributesTo, weightage or key results.
        this.contributesTo = ObjectiveVo.populate(contributesTo);
    }

    @Override
    public void setObjectiveCycle(
        ObjectiveCycle objectiveCycle
    ) {
        // Converts through ObjectiveCycleVo.populate; the constructors and the builder skip this
        // step because they already receive an ObjectiveCycleVo.
        this.objectiveCycle = ObjectiveCycleVo.populate(objectiveCycle);
    }

    @Override
    public Auditable getOldState() {
        return oldState;
    }

    @Override
    public void setOldState(
        Auditable oldState
    ) {
        this.oldState = oldState;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(
        String url
    ) {
        this.url = url;
    }

    public boolean getIsAddAlignment() {
        return this.isAddAlignment;
    }

    public void setIsAddAlignment(
        boolean isAddAlignment
    ) {
        this.isAddAlignment = isAddAlignment;
    }

    @Override
    public boolean getCanManualPunchIn() {
        return canManualPunchIn;
    }

    @Override
    public void setCanManualPunchIn(
        boolean canManualPunchIn
    ) {
        this.canManualPunchIn = canManualPunchIn;
    }

    @Override
    public List<ObjectiveComment> getLatestComment() {
        return latestComment;
    }

    @Override
    public void setLatestComment(
        List<ObjectiveComment> comment
    ) {
        this.latestComment = comment;
    }

    /*************************************************************
     * Equals & HashCode methods
     ************************************************************/
    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in companyId, id and title with the multiplier
        // 31, counting null as 0; with superclass hash h, companyId null, id 5 and title null the
        // result is 31*(31*(31*h)+5) = 29791*h + 155, and int overflow wraps silently.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((companyId == null) ? 0 : companyId.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public boolean equals(
        Object obj
    ) {
        // Checks run cheapest first: identity, then the superclass's equality, then the exact
        // runtime class, so an instance of a subclass never equals a plain ObjectiveVo.
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ObjectiveVo other = (ObjectiveVo) obj;
        // companyId, id and title are compared null-safely, where two nulls match and one null
        // does not; progress, owner, dates and all other fields are ignored, so two snapshots of
        // the same objective with different progress are equal.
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

    @Override
    public UIAction getAction() {
        // action is set by callers and plays no part in equals or hashCode.
        return action;
    }

    @Override
    public void setAction(
        UIAction action
    ) {
        this.action = action;
    }

    @Override
    public Set<? extends Watcher> getWatcher() {
        return watcher;
    }

    @Override
    public void setWatcher(
        Set<? extends Watcher> watcher
    ) {
        this.watcher = (Set<WatcherVo>) watcher;
    }

    @Override
    public Boolean getIsMeWatching() {
        return isMeWatching;
    }

    @Override
    public void setIsMeWatching(
        Boolean isMeWatching
    ) {
        this.isMeWatching = isMeWatching;
    }

    @Override
    public List<Objective> getSourceList() {
        return sourceList;
    }

    @Override
    public void setSourceList(
        List<Objective> objs
    ) {
        this.sourceList = objs;
    }

    @Override
    public String getOkrConcat() {
        return okrConcat;
    }

    @Override
    public void setOkrConcat(
        String okrConcat
    ) {
        this.okrConcat = okrConcat;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    @Override
    public void setUnit(
        Unit unit
    ) {
        this.unit = unit;
    }

    @Override
    public Long getLinkId() {
        return linkId;
    }

    @Override
    public void setLinkId(
        Long linkId
    ) {
        this.linkId = linkId;
    }

    @Override
    public Boolean getIsArchived() {
        return isArchived;
    }

    @Override
    public void setIsArchived(
        Boolean isArchived
    ) {
        this.isArchived = isArchived;
    }

    /**
     * Lighter copy for a linked objective: only id, srNo, title, owner, type, team, weightage and
     * linkId are copied, and companyId stays null, so the result can differ under equals from a
     * populate copy of the same source.
     */
    public static ObjectiveVo populateLink(
        Objective objective
    ) {
        // As with populate, a null source yields an empty instance, never null.
        ObjectiveVo objectiveVo = new ObjectiveVo();

        if (objective != null) {
            // Set Objective basic attributes
            objectiveVo.setId(objective.getId());
            objectiveVo.setSrNo(objective.getSrNo());
            objectiveVo.setTitle(objective.getTitle());

            // Objective owner info
            if (objective.getOwner() != null) {
                objectiveVo.setOwner(UserVo.populate(objective.getOwner()));
            }

            // Objective type
            objectiveVo.setType(objective.getType());

            // Objective team info
            if (objective.getTeam() != null) {
                objectiveVo.setTeam(TeamVo.populate(objective.getTeam()));
            }
            // weightage and linkId are copied only here, not by populate.
            objectiveVo.setWeightage(objective.getWeightage());
            objectiveVo.setLinkId(objective.getLinkId());
        }

        // Return Objective Vo
        return objectiveVo;
    }

    @Override
    public List<CustomField> getCustomFields() {
        return customFields;
    }

    @Override
    public void setCustomFields(
        List<CustomField> customFields
    ) {
        this.customFields = customFields;
    }

    @Override
    public List<OkrCustomField> getOkrCustomFields() {
        return okrCustomFields;
    }

    @Override
    public void setOkrCustomFields(
        List<OkrCustomField> okrCustomFields
    ) {
        // Plain reference setter, like setCustomFields; neither populate nor populateLink copies
        // custom fields.
        this.okrCustomFields = okrCustomFields;
    }
}
