/*
 * Holds one key result as a plain object that implements the KeyResult interface, so it can be
 * passed wherever that interface is expected and is written out through KeyResultSerializer.
 * Instances come from the constructors, from the builder returned by init(), or from populate(),
 * which copies another KeyResult field by field and wraps its objective and owner as ObjectiveVo
 * and UserVo. Most accessors simply read or write a field. Several getters instead compute their
 * answer on every call from other fields: the two to-do flags, the display dates formatted through
 * DateFormatter, and the target range text, which also looks up an I18n bean through BeanCreator.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.enums.KeyResultBehaviorEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.persistence.entity.objective.history.transformer.DateTransformer;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.KeyResultSerializer;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.jira.Comment;
import com.lantetia.apps.vo.watcher.WatcherVo;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * value object for {@link KeyResult}
 * 
 */
@JsonSerialize(using = KeyResultSerializer.class)
public class KeyResultVo extends AuditableVo implements KeyResult {

    private static final long serialVersionUID = 1L;
    
    /**
     * Public parameter keys for key result input; every value except jiraIssues is also the name
     * of a field of this class, so renaming a field here does not change these keys.
     */
    public static final String UI_PARAM_TITLE                   = "title";

    public static final String UI_PARAM_OWNER                   = "owner";

    public static final String UI_PARAM_START_DATE              = "startDate";

    public static final String UI_PARAM_DUE_DATE                = "dueDate";

    public static final String UI_PARAM_WEIGHTAGE               = "weightage";

    public static final String UI_PARAM_ORIGINAL_VALUE          = "originalValue";

    public static final String UI_PARAM_TARGET_VALUE            = "targetValue";

    public static final String UI_PARAM_JIRA_ISSUES_VALIDATIONS = "jiraIssues";

    public static final String UI_PARAM_REMINDER_DATE           = "reminderDate";

    public static final String UI_PARAM_OBJECTIVE_VALIDATIONS   = "objective";

    public static final String UI_PARAM_MIN_TARGET_VALUE        = "minTargetValue";

    public static final String UI_PARAM_KR_BEHAVIOR             = "behavior";
    
    @HistoryAudited(name = "id", logOnDelete = true)
    private Long               id;

    @HistoryAudited(name = "objective")
    private ObjectiveVo        objective;

    @HistoryAudited(name = "title", logOnDelete = true)
    private String             title;

    @HistoryAudited(name = "description")
    private String             description;

    private Integer            indexNumber;

    @HistoryAudited(name = "isDeleted")
    private Boolean            isDeleted;

    /**
     * Audited with ignoreDateTime and DateTransformer, and given the Jackson pattern yyyy-MM-dd,
     * which writes only year, month and day, so any time of day on this Date is dropped in that
     * form.
     */
    @HistoryAudited(name = "startDate", ignoreDateTime = true, transformer = DateTransformer.class)
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date               startDate;

    /**
     * Same auditing and date-only JSON pattern as startDate; getDisplayDueDate formats this value
     * separately through DateFormatter.
     */
    @HistoryAudited(name = "dueDate", ignoreDateTime = true, transformer = DateTransformer.class)
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date               dueDate;

    @HistoryAudited(name = "type", logOnDelete = true)
    private Long               type;

    // datapoints
    @HistoryAudited(name = "currentValue")
    private Double             currentValue;

    @HistoryAudited(name = "originalValue")
    private Double             originalValue;

    /**
     * Upper bound used by getTargetRange and compared with originalValue by getDisplayToDoStatus.
     */
    private Double             targetValue;

    @HistoryAudited(name = "issueDetails", logOnDelete = true)
    private String             issueDetails;

    private Long               issueId;

    @HistoryAudited(name = "owner")
    private UserVo             owner;

    @HistoryAudited(name = "weightage")
    private Long               weightage;

    private Date               punchInTime;

    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date               reminderDate;

    private Long               reminderFrequency;

    @HistoryAudited(name = "progress")
    private Double             progress;

    private Long               status;

    /**
     * Defaults to FALSE, so a freshly built object reports itself as not an objective until
     * setIsObjective is called.
     */
    private Boolean            isObjective       = Boolean.FALSE;

    @HistoryAudited(name = "confStatus")
    private Integer            confStatus;

    @HistoryAudited(name = "confScore")
    private Double             confScore;

    private String             progressCalFormula;

    @HistoryAudited(name = "progressCalMode")
    private Integer            progressCalMode;
    
    /**
     * Compared in getTargetRange against KeyResultBehaviorEnum.MAINTAIN; null counts as not
     * maintain.
     */
    @HistoryAudited(name = "behavior")
    private Integer            behavior;
    
    // minimum value
    private Double             minTargetValue;
    
    @HistoryAudited(name = "targetRange")
    private String             targetRange;

    // return fields
    private List<KeyResultAction> children;

    private Long               actionCount;

    private Boolean            isToDo;

    private Boolean            displayToDoStatus;

    private User               createdByUser;

    private User               modifiedByUser;

    private String             displayCreatedDate;

    private String             displayUpdatedDate;

    private String             displayPunchInDate;

    private String             prettyCreatedDate;

    private String             prettyUpdatedDate;

    private String             prettyPunchInDate;

    private String             displayStartDate;

    private String             issueSummary;

    private String             url;

    private Long               srNo;

    private String             displayDueDate;

    private Boolean            isVisible;

    private Auditable          oldState;

    private UIAction           action;

    private Long               companyId;

    private Set<WatcherVo>        watcher;

    /**
     * Starts as false rather than null, so getIsMeWatching returns a non-null value unless a
     * caller sets null.
     */
    private Boolean            isMeWatching      = false;

    @JsonIgnore
    private String             okrConcat;

    private KeyResultProgConfig              progCalculation;

    private List<KeyResult>              linkedParentKrs;

    private List<CustomField>            customFields;

    private List<OkrCustomField>         okrCustomFields;
    
    private Comment 			latestIssueComment;

    /**
     * Leaves every field null except isObjective and isMeWatching, which keep their false
     * defaults; populate starts from this constructor.
     */
    public KeyResultVo() {

    }

    public KeyResultVo(Long id) {
        this.id = id;
    }

    /**
     * Sets only the id and objective; the objective is stored as given, without the
     * ObjectiveVo.populate conversion that setObjective applies.
     */
    public KeyResultVo(Long id, ObjectiveVo objective){
    	this.id = id;
    	this.objective = objective;
    }
    /**
     * companyId comes first and id second, and both are Long, so swapping the two arguments
     * compiles without complaint; startDate, isDeleted, progress, status and the other fields not
     * listed stay null.
     */
    public KeyResultVo(Long companyId,Long id,
            ObjectiveVo objective,
            String title,
            String description,
            Integer indexNumber,
            Date dueDate,
            Long type,
            UserVo owner,
            Long weightage,
            Date reminderDate,
            Long reminderFrequency,
            Double currentValue,
            Double targetValue,
            Double originalValue,
            Integer confStatus,
            Double confScore
    ){
        this.id = id;
        this.objective = objective;
        this.title = title;
        this.description = description;
        this.indexNumber = indexNumber;
        this.dueDate = dueDate;
        this.type = type;
        this.owner = owner;
        this.weightage = weightage;
        this.reminderDate = reminderDate;
        this.reminderFrequency = reminderFrequency;
        this.currentValue = currentValue;
        this.targetValue = targetValue;
        this.originalValue = originalValue;
        this.confStatus = confStatus;
        this.confScore = confScore;
        this.companyId = companyId;
    }

    /**
     * Reachable only through KeyResultVoBuilder.build(); companyId, progress, status, isVisible
     * and the other return-only fields are not set here and stay null or at their defaults.
     */
    private KeyResultVo(KeyResultVoBuilder builder) {
        this.id = builder.id;
        this.objective = builder.objective;
        this.title = builder.title;
        this.description = builder.description;
        this.indexNumber = builder.indexNumber;
        this.isDeleted = builder.isDeleted;
        this.startDate = builder.startDate;
        this.dueDate = builder.dueDate;
        this.type = builder.type;
        this.currentValue = builder.currentValue;
        this.originalValue = builder.originalValue;
        this.targetValue = builder.targetValue;
        this.issueDetails = builder.issueDetails;
        this.issueId = builder.issueId;
        this.owner = builder.owner;
        this.weightage = builder.weightage;
        this.punchInTime = builder.punchInTime;
        this.reminderDate = builder.reminderDate;
        this.reminderFrequency = builder.reminderFrequency;
        this.confStatus = builder.confStatus;
        this.confScore = builder.confScore;
        this.srNo = builder.srNo;
        this.progressCalFormula = builder.progressCalFormula;
        this.progressCalMode = builder.progressCalMode;
        this.behavior = builder.behavior;
        this.minTargetValue = builder.minTargetValue;
        this.targetRange = builder.targetRange;
    }

    /**
     * Fluent builder: each setter stores one value and returns the same builder so calls chain,
     * with no validation, and calling a setter twice keeps only the last value.
     */
    public static class KeyResultVoBuilder {
        private Long        id;
        private ObjectiveVo objective;
        private String      title;
        private String      description;
        private Integer     indexNumber;
        private Boolean     isDeleted;
        private Date        startDate;
        private Date        dueDate;
        private Long        type;
        // datapoints
        private Double      currentValue;
        private Double      originalValue;
        private Double      targetValue;
        private String      issueDetails;
        private Long        issueId;
        private UserVo      owner;
        private Long        weightage;
        private Date        punchInTime;
        private Date        reminderDate;
        private Long        reminderFrequency;
        private Integer     confStatus;
        private Double      confScore;
        private Long        srNo;
        private String      progressCalFormula;
        private Integer     progressCalMode;
        private Integer     behavior;
        private Double      minTargetValue;
        private String      targetRange;

        /**
         * Private, so the builder is obtained only through KeyResultVo.init().
         */
        private KeyResultVoBuilder() {
        }

        public KeyResultVoBuilder srNo(Long srNo) {
            this.srNo = srNo;
            return this;
        }

        public KeyResultVoBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public KeyResultVoBuilder objective(ObjectiveVo objective) {
            this.objective = objective;
            return this;
        }

        public KeyResultVoBuilder title(String title) {
            this.title = title;
            return this;
        }

        public KeyResultVoBuilder description(String description) {
            this.description = description;
            return this;
        }

        public KeyResultVoBuilder indexNumber(Integer indexNumber) {
            this.indexNumber = indexNumber;
            return this;
        }

        public KeyResultVoBuilder isDeleted(Boolean isDeleted) {
            this.isDeleted = isDeleted;
            return this;
        }

        public KeyResultVoBuilder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public KeyResultVoBuilder dueDate(Date dueDate) {
            this.dueDate = dueDate;
            return this;
        }

        public KeyResultVoBuilder type(Long type) {
            this.type = type;
            return this;
        }

        public KeyResultVoBuilder currentValue(Double currentValue) {
            this.currentValue = currentValue;
            return this;
        }

        public KeyResultVoBuilder originalValue(Double originalValue) {
            this.originalValue = originalValue;
            return this;
        }

        public KeyResultVoBuilder targetValue(Double targetValue) {
            this.targetValue = targetValue;
            return this;
        }

        public KeyResultVoBuilder issueDetails(String issueDetails) {
            this.issueDetails = issueDetails;
            return this;
        }

        public KeyResultVoBuilder issueId(Long issueId) {
            this.issueId = issueId;
            return this;
        }

        public KeyResultVoBuilder owner(UserVo owner) {
            this.owner = owner;
            return this;
        }

        public KeyResultVoBuilder weightage(Long weightage) {
            this.weightage = weightage;
            return this;
        }

        public KeyResultVoBuilder punchInTime(Date punchInTime) {
            this.punchInTime = punchInTime;
            return this;
        }

        public KeyResultVoBuilder reminderDate(Date reminderDate) {
            this.reminderDate = reminderDate;
            return this;
        }

        public KeyResultVoBuilder reminderFrequency(Long reminderFrequency) {
            this.reminderFrequency = reminderFrequency;
            return this;
        }

        public KeyResultVoBuilder confStatus(Integer confStatus) {
            this.confStatus = confStatus;
            return this;
        }

        public KeyResultVoBuilder confScore(Double confScore) {
            this.confScore = confScore;
            return this;
        }
        
        public KeyResultVoBuilder progressCalFormula(String progressCalFormula) {
            this.progressCalFormula = progressCalFormula;
            return this;
        }

        public KeyResultVoBuilder progressCalMode(Integer progressCalMode) {
            this.progressCalMode = progressCalMode;
            return this;
        }
        
        public KeyResultVoBuilder behavior(Integer behavior) {
            this.behavior = behavior;
            return this;
        }

        public KeyResultVoBuilder minTargetValue(Double minTargetValue) {
            this.minTargetValue = minTargetValue;
            return this;
        }

        public KeyResultVoBuilder targetRange(String targetRange) {
            this.targetRange = targetRange;
            return this;
        }
        
        /**
         * May be called more than once; each call makes a new KeyResultVo, but the objects share
         * the same Date, ObjectiveVo and UserVo references, so changing a Date in one shows up in
         * the others.
         */
        public KeyResultVo build() {
            return new KeyResultVo(this);
        }
    }

    /**
     * Entry point for the builder, for example KeyResultVo.init().id(5L).title("Revenue").build().
     */
    public static KeyResultVoBuilder init() {
        return new KeyResultVoBuilder();
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public ObjectiveVo getObjective() {
        return objective;
    }

    /**
     * Takes any Objective and stores the result of ObjectiveVo.populate, so getObjective always
     * hands back the ObjectiveVo form rather than the object passed in.
     */
    @Override
    public void setObjective(Objective objective) {
        this.objective = ObjectiveVo.populate(objective);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Integer getIndexNumber() {
        return indexNumber;
    }

    @Override
    public void setIndexNumber(Integer indexNumber) {
        this.indexNumber = indexNumber;
    }

    @Override
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    @Override
    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Date getDueDate() {
        return dueDate;
    }

    @Override
    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    @Override
    public Long getType() {
        return type;
    }

    @Override
    public void setType(Long type) {
        this.type = type;
    }

    @Override
    public Double getCurrentValue() {
        return currentValue;
    }

    @Override
    public void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    @Override
    public Double getOriginalValue() {
        return originalValue;
    }

    @Override
    public void setOriginalValue(Double originalValue) {
        this.originalValue = originalValue;
    }

    @Override
    public Double getTargetValue() {
        return targetValue;
    }

    @Override
    public void setTargetValue(Double targetValue) {
        this.targetValue = targetValue;
    }

    @Override
    public String getIssueDetails() {
        return issueDetails;
    }

    @Override
    public void setIssueDetails(String issueDetails) {
        this.issueDetails = issueDetails;
    }

    @Override
    public Long getIssueId() {
        return issueId;
    }

    @Override
    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    /**
     * Returns the UserVo held here; setOwner accepts a User and wraps it through UserVo.populate
     * before storing it.
     */
    @Override
    public UserVo getOwner() {
        return owner;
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
    public Date getPunchInTime() {
        return punchInTime;
    }

    @Override
    public void setPunchInTime(Date punchInTime) {
        this.punchInTime = punchInTime;
    }

    @Override
    public Date getReminderDate() {
        return reminderDate;
    }

    @Override
    public void setReminderDate(Date reminderDate) {
        this.reminderDate = reminderDate;
    }

    @Override
    public Long getReminderFrequency() {
        return reminderFrequency;
    }

    @Override
    public void setReminderFrequency(Long reminderFrequency) {
        this.reminderFrequency = reminderFrequency;
    }

    @Override
    public Double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(Double progress) {
        this.progress = progress;
    }

    @Override
    public Long getStatus() {
        return status;
    }

    @Override
    public void setStatus(Long status) {
        this.status = status;
    }

    /**
     * Copies a KeyResult into a new value object through this class's setters and returns null
     * when the input is null. Status, companyId, isObjective, url, children, watchers, custom
     * fields, linked parents and the progress configuration are not copied and stay at their
     * defaults.
     */
    public static KeyResultVo populate(KeyResult okr) {
        KeyResultVo okrVo = null;
        if (okr != null) {
            okrVo = new KeyResultVo();
            okrVo.setId(okr.getId());
            okrVo.setSrNo(okr.getSrNo());
            // Goes through setObjective, so the source's objective is converted with
            // ObjectiveVo.populate rather than shared.
            okrVo.setObjective(okr.getObjective());
            okrVo.setTitle(okr.getTitle());
            okrVo.setDescription(okr.getDescription());
            okrVo.setIndexNumber(okr.getIndexNumber());
            okrVo.setIsDeleted(okr.getIsDeleted());
            okrVo.setStartDate(okr.getStartDate());
            okrVo.setDueDate(okr.getDueDate());
            okrVo.setType(okr.getType());
            okrVo.setCurrentValue(okr.getCurrentValue());
            okrVo.setOriginalValue(okr.getOriginalValue());
            okrVo.setTargetValue(okr.getTargetValue());
            okrVo.setIssueDetails(okr.getIssueDetails());
            okrVo.setIssueId(okr.getIssueId());
            okrVo.setWeightage(okr.getWeightage());
            okrVo.setPunchInTime(okr.getPunchInTime());
            okrVo.setReminderDate(okr.getReminderDate());
            okrVo.setReminderFrequency(okr.getReminderFrequency());
            okrVo.setProgress(okr.getProgress());
            // The owner is wrapped only when present; a null owner leaves the field null without
            // calling UserVo.populate.
            if (okr.getOwner() != null) {
                okrVo.setOwner(UserVo.populate(okr.getOwner()));
            }
            okrVo.setConfScore(okr.getConfScore());
            okrVo.setConfStatus(okr.getConfStatus());
            okrVo.setProgressCalFormula(okr.getProgressCalFormula());
            okrVo.setProgressCalMode(okr.getProgressCalMode());
            okrVo.setIsVisible(okr.getIsVisible());
            // Behavior is copied only when it is non-null, so a missing behavior leaves the field
            // null.
            if (okr.getBehavior() != null) {
                okrVo.setBehavior(okr.getBehavior());
            }
            // Type, behavior, minimum and target are all set by this point, so getTargetRange on
            // the new object can already compute its text from them.
            okrVo.setMinTargetValue(okr.getMinTargetValue());
            okrVo.setTargetRange(okrVo.getTargetRange());
        }
        return okrVo;
    }

    /**
     * Wraps the User as a UserVo, so what getOwner returns is the converted object rather than the
     * one passed in.
     */
    @Override
    public void setOwner(User owner) {
        this.owner = UserVo.populate(owner);
    }

    @Override
    public Boolean getIsObjective() {
        return isObjective;
    }

    @Override
    public void setIsObjective(Boolean isObjective) {
        this.isObjective = isObjective;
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
    public List<KeyResultAction> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<KeyResultAction> children) {
        this.children = children;
    }

    @Override
    public Long getActionCount() {
        return actionCount;
    }

    @Override
    public void setActionCount(Long actionCount) {
        this.actionCount = actionCount;
    }

    /**
     * Computed on every call from the type rather than read from the isToDo field: true only when
     * the type equals KeyResultsEnum.TO_DO's selection, so a null type gives false.
     */
    @Override
    public Boolean getIsToDo() {
        // equals is called on the enum's value, not on getType(), so a null type does not throw
        // here.
        if (KeyResultsEnum.TO_DO.getSelection().equals(getType())) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void setIsToDo(Boolean isToDo) {
        this.isToDo = isToDo;
    }

    /**
     * Computed on every call: true only when originalValue is non-null and equal to targetValue.
     * For example, original 1.0 and target 1.0 give true, original 0.0 and target 1.0 give false,
     * and a null original gives false whatever the target is.
     */
    @Override
    public Boolean getDisplayToDoStatus() {
        // Double.equals compares exact values, so 1.0 and 0.9999999 count as different, and a null
        // targetValue with a non-null original gives false.
        if (getOriginalValue() != null && getOriginalValue().equals(getTargetValue())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setDisplayToDoStatus(Boolean displayToDoStatus) {
        this.displayToDoStatus = displayToDoStatus;
    }

    @Override
    public User getCreatedByUser() {
        return createdByUser;
    }

    @Override
    public void setCreatedByUser(User createdByUser) {
        this.createdByUser = createdByUser;

    }

    @Override
    public User getModifiedByUser() {
        return modifiedByUser;
    }

    @Override
    public void setModifiedByUser(User modifiedByUser) {
        this.modifiedByUser = modifiedByUser;
    }

    /**
     * Formats the created timestamp held by AuditableVo on each call, so the result follows that
     * timestamp rather than any stored display string.
     */
    @Override
    public String getDisplayCreatedDate() {
        return DateFormatter.formatCompleteDate(this.getCreated());
    }

    

    /**
     * Formats the modified timestamp held by AuditableVo on each call, the same way as
     * getDisplayCreatedDate.
     */
    @Override
    public String getDisplayUpdatedDate() {

        return DateFormatter.formatCompleteDate(this.getModified());

    }

    /**
     * Formats punchInTime on each call with the same complete-date format as the created and
     * updated dates.
     */
    @Override
    public String getDisplayPunchInDate() {
        return DateFormatter.formatCompleteDate(this.getPunchInTime());
    }

    @Override
    public String getPrettyCreatedDate() {
        return prettyCreatedDate;
    }

    @Override
    public void setPrettyCreatedDate(String prettyCreatedDate) {
        this.prettyCreatedDate = prettyCreatedDate;

    }

    @Override
    public String getPrettyUpdatedDate() {
        return prettyUpdatedDate;
    }

    @Override
    public void setPrettyUpdatedDate(String prettyUpdatedDate) {
        this.prettyUpdatedDate = prettyUpdatedDate;

    }

    @Override
    public String getPrettyPunchInDate() {
        return prettyPunchInDate;
    }

    @Override
    public void setPrettyPunchInDate(String prettyPunchInDate) {
        this.prettyPunchInDate = prettyPunchInDate;

    }

    @Override
    public String getIssueSummary() {
        return this.issueSummary;
    }

    @Override
    public void setIssueSummary(String issueSummary) {
        this.issueSummary = issueSummary;
    }

    /**
     * Formats dueDate on each call with DateFormatter.formatDate and its second argument set to
     * false, the same call getDisplayStartDate uses.
     */
    @Override
    public String getDisplayDueDate() {
        return DateFormatter.formatDate(this.getDueDate(), false);
    }

    @Override
    public Auditable getOldState() {
        return oldState;
    }

    @Override
    public void setOldState(Auditable oldState) {
        this.oldState = oldState;
    }

    @Override
    public String getIssueUrl() {
        return null;
    }

    @Override
    public void setIssueUrl(String issueUrl) {

    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Formats startDate on each call with the same DateFormatter.formatDate call as
     * getDisplayDueDate.
     */
    @Override
    public String getDisplayStartDate() {
        return DateFormatter.formatDate(this.getStartDate(), false);
    }

    public void setDisplayStartDate(String displayStartDate) {
        this.displayStartDate = displayStartDate;
    }

    @Override
    public Boolean getIsVisible() {
        return isVisible;
    }

    @Override
    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }

    @Override
    public void setSrNo(Long srNo) {
        this.srNo = srNo;
    }

    @Override
    public Long getSrNo() {
        return this.srNo;
    }

    @Override
    public Long getCompanyId() {
        return this.companyId;
    }

    @Override
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;

    }

    @Override
    public UIAction getAction() {
        return this.action;
    }

    @Override
    public void setAction(UIAction action) {
        this.action = action;

    }

    @Override
    public String getProgressCalFormula() {
        return progressCalFormula;
    }

    @Override
    public void setProgressCalFormula(String progressCalFormula) {
        this.progressCalFormula = progressCalFormula;
    }

    @Override
    public Integer getProgressCalMode() {
        return progressCalMode;
    }

    @Override
    public void setProgressCalMode(Integer progressCalMode) {
        this.progressCalMode = progressCalMode;
    }

    /**
     * Returns the stored set itself, so callers that change it change this object's watchers.
     */
    @Override
    public Set<? extends Watcher> getWatcher() {
        return watcher;
    }

    @Override
    public void setWatcher(Set<? extends Watcher> watcher) {
        // Stores the incoming set by reference and treats it as a set of WatcherVo for the field's
        // declared type.
        this.watcher = (Set<WatcherVo>) watcher;
    }

    @Override
    public Boolean getIsMeWatching() {
        return isMeWatching;
    }

    @Override
    public void setIsMeWatching(Boolean isMeWatching) {
        this.isMeWatching = isMeWatching;
    }

    @Override
    public String getOkrConcat() {
        return okrConcat;
    }

    @Override
    public void setOkrConcat(String okrConcat) {
        this.okrConcat = okrConcat;
    }

    @Override
    public KeyResultProgConfig getProgCalculation() {
        return progCalculation;
    }

    @Override
    public void setProgCalculation(KeyResultProgConfig progCalculation) {
        this.progCalculation = progCalculation;
    }

    @Override
    public List<KeyResult> getLinkedParentKrs() {
        return linkedParentKrs;
    }

    @Override
    public void setLinkedParentKrs(List<KeyResult> linkedParentKrs) {
        this.linkedParentKrs = linkedParentKrs;
    }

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
    
    @Override
	public Integer getBehavior() {
		return behavior;
	}

	@Override
	public void setBehavior(Integer behavior) {
		this.behavior = behavior;
	}

	@Override
	public Double getMinTargetValue() {
		return minTargetValue;
	}

	@Override
	public void setMinTargetValue(Double minTargetValue) {
		this.minTargetValue = minTargetValue;
	}

	/**
	 * Builds the target text shown for a key result from type, behavior, minimum and target.
	 * Metric maintain results print both bounds with localized minimum and maximum abbreviations,
	 * other metric results print just the target, and every other type gets an empty string.
	 */
	@Override
	public String getTargetRange() {
		// Any type other than the METRIC selection, including null, falls straight through to the
		// empty string at the end.
		if(KeyResultsEnum.METRIC.getSelection().equals(getType())){
    		// Behavior is compared by its int value with the MAINTAIN behavior value; a null
    		// behavior takes the else branch and prints only the target.
    		if(getBehavior()!=null && getBehavior().intValue() == KeyResultBehaviorEnum.MAINTAIN.behaviorValue()){
    			StringBuilder tRange = new StringBuilder();
    			// The I18n bean is fetched from BeanCreator only in this maintain branch, so the
    			// other branches do no lookup.
    			I18n i18n = BeanCreator.getBean(I18n.class);
    			if(getMinTargetValue()!=null){
    				// Double values are appended through their string form, so a minimum of 10
    				// prints as 10.0 after the abbreviation and a space.
    				tRange.append(i18n.getText("com.lantetia.apps.okr.kr.minimum.abbreviation"))
    				      .append(" ")
    				      .append(getMinTargetValue());
    			}
    			// The separator appears only when both bounds exist. For example, minimum 10.0 and
    			// target 20.0 give the minimum abbreviation, " 10.0 - ", the maximum abbreviation
    			// and " 20.0"; a minimum alone gives just the first part with no dash, and neither
    			// bound gives an empty string.
    			if(getMinTargetValue()!=null && getTargetValue()!=null){
    				tRange.append(" - ");
    			}
    			if(getTargetValue()!=null){
    				tRange.append(i18n.getText("com.lantetia.apps.okr.kr.maximum.abbreviation"))
    				.append(" ")
    				.append(getTargetValue());
    			}
    			return tRange.toString();
    		}else{
    			// A metric result that is not maintain shows only its target, for example 20.0 for
    			// a target of 20, or an empty string when no target is set.
    			return getTargetValue() != null ? getTargetValue().toString() : "";
    		}
    	}else{
    		// Non-metric types, and a null type, always get an empty range string.
    		return "";
    	}
	}

	@Override
	public void setTargetRange(String targetRange) {
		this.targetRange = targetRange;
	}

	@Override
	public Comment getLatestIssueComment() {
		return latestIssueComment;
	}

	@Override
	public void setLatestIssueComment(Comment latestIssueComment) {
		this.latestIssueComment = latestIssueComment;
	}
}
