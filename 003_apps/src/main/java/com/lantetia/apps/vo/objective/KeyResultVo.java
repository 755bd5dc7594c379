/*
 * Holds one key result as a mutable value object that implements the KeyResult interface, so code
 * written against that interface can read and write it alongside other implementations. Instances
 * come from several routes: the plain constructors, the builder obtained through init() and
 * finished with build(), or populate(), which copies state from any other KeyResult and turns its
 * objective and owner into ObjectiveVo and UserVo. Most accessors only store and return a field.
 * Several getters instead derive their result on each call from other fields: the to-do flags, the
 * formatted date strings and the target range text. JSON output is produced by
 * KeyResultSerializer.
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

@JsonSerialize(using = KeyResultSerializer.class)
public class KeyResultVo extends AuditableVo implements KeyResult  {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * String keys naming key result fields as UI parameters. Each value matches a property name of
	 * this class, except jiraIssues, which has no field here.
	 */
	public static final String UI_PARAM_TITLE = "title";
	public static final String UI_PARAM_OWNER = "owner";
	public static final String UI_PARAM_START_DATE = "startDate";
	public static final String UI_PARAM_DUE_DATE = "dueDate";
	public static final String UI_PARAM_WEIGHTAGE = "weightage";
	public static final String UI_PARAM_ORIGINAL_VALUE = "originalValue";
	public static final String UI_PARAM_TARGET_VALUE = "targetValue";
	public static final String UI_PARAM_JIRA_ISSUES_VALIDATIONS = "jiraIssues";
	public static final String UI_PARAM_REMINDER_DATE = "reminderDate";
	public static final String UI_PARAM_OBJECTIVE_VALIDATIONS = "objective";
	public static final String UI_PARAM_MIN_TARGET_VALUE = "minTargetValue";
	public static final String UI_PARAM_KR_BEHAVIOR = "behavior";
	
	@HistoryAudited(name = "id",logOnDelete = true)
	private Long id;
	
	/**
	 * Kept as an ObjectiveVo even though setObjective accepts an Objective, because the setter
	 * converts through ObjectiveVo.populate.
	 */
	@HistoryAudited(name = "objective")
	private ObjectiveVo objective;
	
	@HistoryAudited(name = "title",logOnDelete = true)
	private String title;
	
	@HistoryAudited(name = "description")
	private String description;
	
	private Integer indexNumber;
	
	@HistoryAudited(name = "isDeleted")
	private Boolean isDeleted;
	
	/**
	 * Start and due dates declare a day-only JSON pattern of yyyy-MM-dd, and their history entries
	 * use ignoreDateTime with DateTransformer.
	 */
	@HistoryAudited(name = "startDate",ignoreDateTime = true, transformer = DateTransformer.class)
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date startDate;
	
	@HistoryAudited(name = "dueDate",ignoreDateTime = true, transformer = DateTransformer.class)
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date dueDate;
	
	@HistoryAudited(name = "type",logOnDelete = true)
	private Long type;
	
	@HistoryAudited(name = "currentValue")
	private Double currentValue;
	
	/**
	 * originalValue and targetValue together decide getDisplayToDoStatus, which is true only when
	 * both hold the same non-null number.
	 */
	@HistoryAudited(name = "originalValue")
	private Double originalValue;
	
	private Double targetValue;

	@HistoryAudited(name = "issueDetails",logOnDelete = true)
	private String issueDetails;
	
	private Long issueId;
	
	@HistoryAudited(name = "owner")
	private UserVo owner;

	@HistoryAudited(name = "weightage")
	private Long weightage;
	
	private Date punchInTime;
	
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date reminderDate;
	
	private Long reminderFrequency;
	
	@HistoryAudited(name = "progress")
	private Double progress;
	
	private Long status;
	/**
	 * Starts as FALSE rather than null, so getIsObjective returns FALSE until a caller sets it.
	 */
	private Boolean isObjective = Boolean.FALSE;
	
	@HistoryAudited(name = "confStatus")
	private Integer confStatus;
	
	@HistoryAudited(name = "confScore")
	private Double confScore;
	private String progressCalFormula;
	
	@HistoryAudited(name = "progressCalMode")
	private Integer progressCalMode;
	
	@HistoryAudited(name = "behavior")
	private Integer behavior;
	
	/**
	 * Lower bound that getTargetRange prints, together with targetValue, when the key result has
	 * maintain behavior.
	 */
	private Double minTargetValue;
	
	/**
	 * Written by the builder and setTargetRange, but getTargetRange builds its text from type,
	 * behavior and the values and does not read this field.
	 */
	@HistoryAudited(name = "targetRange")
	private String targetRange;
	
	private List<KeyResultAction> children;
	private Long actionCount;
	/**
	 * The setters store these two flags, but their getters compute the answer from type and
	 * values, so the stored flags do not affect what the getters return.
	 */
	private Boolean isToDo;
	private Boolean displayToDoStatus;
	private User createdByUser;
	private User modifiedByUser;
	/**
	 * The created, updated, punch-in and start display strings are stored by no path that their
	 * getters read: those getters format the underlying dates on every call. The pretty strings,
	 * by contrast, are returned exactly as set.
	 */
	private String displayCreatedDate;
	private String displayUpdatedDate;
	private String displayPunchInDate;
	private String prettyCreatedDate;
	private String prettyUpdatedDate;
	private String prettyPunchInDate;
	private String displayStartDate;
	private String issueSummary;
	private String url;
	private Long srNo;
	private String displayDueDate;
	private Boolean isVisible;
	private Auditable oldState;
	private UIAction action;
	private Long companyId;
	private Set<WatcherVo> watcher;
	/**
	 * Defaults to false so the flag is never null on a freshly built object.
	 */
	private Boolean isMeWatching=false;

	@JsonIgnore
	private String okrConcat;

	private KeyResultProgConfig progCalculation;
	
	private List<KeyResult> linkedParentKrs;
	
	private List<CustomField> customFields;
	private List<OkrCustomField> okrCustomFields;
	private Comment latestIssueComment;
	
	/**
	 * Leaves every field at its default. populate() starts from this constructor and fills fields
	 * through the setters.
	 */
	public KeyResultVo( ){ 
	
	}
	
	/**
	 * Sets only the id. Every other field stays null, except isObjective and isMeWatching, which
	 * keep their false defaults.
	 */
	public KeyResultVo(Long id){
		this.id = id;
	}
	
	/**
	 * Sets id and objective only. The objective is stored as given, with no conversion.
	 */
	public KeyResultVo(Long id, ObjectiveVo objective) {
		this.id = id;
		this.objective = objective;
	}

	/**
	 * Fills the listed fields and companyId. Fields it does not take stay null, among them
	 * startDate, isDeleted, the issue fields, progress, behavior and minTargetValue.
	 */
	public KeyResultVo(Long companyId, Long id, ObjectiveVo objective,
			String title, String description, Integer indexNumber,
			Date dueDate, Long type, UserVo owner, Long weightage,
			Date reminderDate, Long reminderFrequency, Double currentValue,
			Double targetValue, Double originalValue, Integer confStatus,
			Double confScore) {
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
		this.companyId=companyId;
	}
	
	/**
	 * Copies each builder field into the new object. Fields the builder lacks, such as progress,
	 * status, companyId, children and watcher, keep their defaults.
	 */
	private KeyResultVo( KeyResultVoBuilder builder){
		this.id=builder.id;
		this.objective=builder.objective;
		this.title=builder.title;
		this.description=builder.description;
		this.indexNumber=builder.indexNumber;
		this.isDeleted=builder.isDeleted;
		this.startDate=builder.startDate;
		this.dueDate=builder.dueDate;
		this.type=builder.type;
		this.currentValue=builder.currentValue;
		this.originalValue=builder.originalValue;
		this.targetValue=builder.targetValue;
		this.issueDetails=builder.issueDetails;
		this.issueId=builder.issueId;
		this.owner=builder.owner;
		this.weightage=builder.weightage;
		this.punchInTime=builder.punchInTime;
		this.reminderDate=builder.reminderDate;
		this.reminderFrequency=builder.reminderFrequency;
		this.confStatus=builder.confStatus;
		this.confScore=builder.confScore;
		this.srNo=builder.srNo;
		this.progressCalFormula = builder.progressCalFormula;
		this.progressCalMode = builder.progressCalMode;
		this.behavior = builder.behavior;
		this.minTargetValue = builder.minTargetValue;
		this.targetRange = builder.targetRange;
		
	}
	
	/**
	 * Mutable builder whose methods each set one field and return the same builder, so calls
	 * chain. A second call for the same field overwrites the first. Unset fields reach the built
	 * object as null.
	 */
	public static class KeyResultVoBuilder{
		private Long id;
		private ObjectiveVo objective;
		private String title;
		private String description;
		private Integer indexNumber;
		private Boolean isDeleted;
		private Date startDate;
		private Date dueDate;
		private Long type;
		private Double currentValue;
		private Double originalValue;
		private Double targetValue;
		private String issueDetails;
		private Long issueId;
		private UserVo owner;
		private Long weightage;
		private Date punchInTime;
		private Date reminderDate;
		private Long reminderFrequency;
		private Integer confStatus;
		private Double confScore;
		private Long srNo;
		private String progressCalFormula;
		private Integer progressCalMode;
		private Integer behavior;
		private Double minTargetValue;
		private String targetRange;
		
		/**
		 * Private, so code outside this class gets a builder only through KeyResultVo.init().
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
		 * Each call makes a new KeyResultVo from the builder's current state, so one builder can
		 * produce several objects, and later builder changes do not reach objects already built.
		 */
		public KeyResultVo build() {
			return new KeyResultVo(this);
		}
		
		
		
	}
	
	/**
	 * Entry point for the builder, for example init().id(7L).title("Revenue").build().
	 */
	public static KeyResultVoBuilder init() {
		return new KeyResultVoBuilder();
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public void setId(Long id) {
		this.id=id;		
	}
	
	@Override
	public ObjectiveVo getObjective(){
		return objective;
	
	}

	/**
	 * Converts the entity with ObjectiveVo.populate before storing it, so getObjective always
	 * hands back the value-object form.
	 */
	@Override
	public void setObjective(Objective objective) {
		this.objective= ObjectiveVo.populate(objective);		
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
		this.description= description;		
	}

	@Override
	public Integer getIndexNumber() {
		return indexNumber;
	}

	@Override
	public void setIndexNumber(Integer indexNumber) {
		 this.indexNumber=indexNumber;		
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
		this.startDate= startDate;		
	}

	@Override
	public Date getDueDate() {
		return dueDate;
	}

	@Override
	public void setDueDate(Date dueDate) {
		this.dueDate= dueDate;		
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
		this.currentValue= currentValue;		
	}

	@Override
	public Double getOriginalValue() {
		return originalValue;
	}

	@Override
	public void setOriginalValue(Double originalValue) {
		this.originalValue= originalValue;		
	}

	@Override
	public Double getTargetValue() {
		return targetValue;
	}

	@Override
	public void setTargetValue(Double targetValue) {
		this.targetValue= targetValue;		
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
		this.issueId= issueId;		
	}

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
		this.weightage= weightage;		
	}

	@Override
	public Date getPunchInTime() {
		return punchInTime;
	}

	@Override
	public void setPunchInTime(Date punchInTime) {
		this.punchInTime= punchInTime;
	}

	@Override
	public Date getReminderDate() {
		return reminderDate;
	}

	@Override
	public void setReminderDate(Date reminderDate) {
		this.reminderDate= reminderDate;		
	}

	@Override
	public Long getReminderFrequency() {
		return reminderFrequency;
	}

	@Override
	public void setReminderFrequency(Long reminderFrequency) {
		this.reminderFrequency= reminderFrequency;		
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
	 * Copies a KeyResult of any implementation into a new value object. A null argument gives null
	 * back. Each field goes through this object's setters, so the objective and owner are
	 * converted to their value-object types. Children, action count, watchers, custom fields,
	 * companyId, the pretty dates and the creator and modifier are not copied and stay at their
	 * defaults.
	 */
	public static KeyResultVo populate(KeyResult okr) {
		KeyResultVo okrVo = null;
		if (okr != null) {
			okrVo = new KeyResultVo();
			okrVo.setId(okr.getId());
			okrVo.setSrNo(okr.getSrNo());
			// setObjective converts the objective through ObjectiveVo.populate instead of copying
			// the reference.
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
			// The owner is converted only when present. With no owner on the source, owner stays
			// null and UserVo.populate is not called.
			if(okr.getOwner()!= null){
				okrVo.setOwner(UserVo.populate(okr.getOwner()));
			}
			okrVo.setConfScore(okr.getConfScore());
			okrVo.setConfStatus(okr.getConfStatus());
			okrVo.setProgressCalFormula(okr.getProgressCalFormula());
			okrVo.setProgressCalMode(okr.getProgressCalMode());
			okrVo.setIsVisible(okr.getIsVisible());
			// Behavior is copied only when set, so the target keeps its null default otherwise.
			if(okr.getBehavior() != null){
				okrVo.setBehavior(okr.getBehavior());
			}
			okrVo.setMinTargetValue(okr.getMinTargetValue());
			okrVo.setTargetRange(okrVo.getTargetRange());
		}
		return okrVo;
	}

	/**
	 * Converts the User through UserVo.populate before storing it. Unlike populate(), this setter
	 * applies no null check of its own.
	 */
	@Override
	public void setOwner(User owner) {
		this.owner = UserVo.populate(owner);
	}

	@Override
	public Boolean getIsObjective() {
		return this.isObjective;
	}

	@Override
	public void setIsObjective(Boolean isObjective) {
		this.isObjective=isObjective;		
	}

	@Override
	public Integer getConfStatus() {
		return this.confStatus;
	}

	@Override
	public void setConfStatus(Integer confStatus) {
		this.confStatus=confStatus;	
	}

	@Override
	public Double getConfScore() {
		return confScore;
	}

	@Override
	public void setConfScore(Double confScore) {
		this.confScore=confScore;		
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
	 * Ignores the stored isToDo flag and compares the TO_DO selection with the current type on
	 * each call. For example, after setType changes the type, this getter answers for the new type
	 * at once.
	 */
	@Override
	public Boolean getIsToDo() {
		return KeyResultsEnum.TO_DO.getSelection().equals(getType());
	}

	@Override
	public void setIsToDo(Boolean isToDo) {
		this.isToDo =isToDo;		
	}

	/**
	 * True only when originalValue is non-null and Double.equals finds it equal to targetValue.
	 * For example, 5.0 and 5.0 give true, 5.0 and 8.0 give false, and a null targetValue gives
	 * false because equals(null) is false.
	 */
	@Override
	public Boolean getDisplayToDoStatus() {
		return this.getOriginalValue()!=null && this.getOriginalValue().equals(getTargetValue());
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
		return this.modifiedByUser;
	}

	@Override
	public void setModifiedByUser(User modifiedByUser) {
		this.modifiedByUser = modifiedByUser;		
	}
	
	/**
	 * Formats the created timestamp inherited from AuditableVo on each call, so the result follows
	 * later changes to that timestamp.
	 */
	@Override
	public String getDisplayCreatedDate() {
		return DateFormatter.formatCompleteDate(getCreated());
	}

	@Override
	public String getDisplayUpdatedDate() {
		return DateFormatter.formatCompleteDate(getModified());
	}

	/**
	 * Formats punchInTime on demand, the same way as the created and updated dates.
	 */
	@Override
	public String getDisplayPunchInDate() {
		return DateFormatter.formatCompleteDate(getPunchInTime());
	}

	@Override
	public String getPrettyCreatedDate() {
		return this.prettyCreatedDate;
	}

	@Override
	public void setPrettyCreatedDate(String prettyCreatedDate) {
		this.prettyCreatedDate = prettyCreatedDate;
		
	}

	@Override
	public String getPrettyUpdatedDate() {
		return this.prettyUpdatedDate;
	}

	@Override
	public void setPrettyUpdatedDate(String prettyUpdatedDate) {
		this.prettyUpdatedDate = prettyUpdatedDate;
		
	}

	@Override
	public String getPrettyPunchInDate() {
		return this.prettyPunchInDate;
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
	 * Formats dueDate through DateFormatter.formatDate with false as the second argument, the same
	 * call that getDisplayStartDate makes for startDate.
	 */
	@Override
	public String getDisplayDueDate() {
		return DateFormatter.formatDate(getDueDate(), false);
	}
	
	public Auditable getOldState() {
		return oldState;
	}
	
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
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getDisplayStartDate() {
		return DateFormatter.formatDate(getStartDate(), false);
	}
	
	/**
	 * Stores the string, but getDisplayStartDate formats startDate instead of returning this
	 * value.
	 */
	public void setDisplayStartDate(String displayStartDate) {
		this.displayStartDate = displayStartDate;
	}
	
	@Override
	public Boolean getIsVisible() {
		return this.isVisible;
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
		return this.progressCalFormula;
	}

	@Override
	public void setProgressCalFormula(String progressCalFormula) {
		this.progressCalFormula = progressCalFormula;
	}

	@Override
	public Integer getProgressCalMode() {
		return this.progressCalMode;
	}

	@Override
	public void setProgressCalMode(Integer progressCalMode) {
		this.progressCalMode = progressCalMode;
	}

	@Override
	public Set<? extends Watcher> getWatcher() {
		return this.watcher;
	}

	/**
	 * Stores the given set as the watcher field, cast to Set<WatcherVo>. Because generics are
	 * erased, the cast does not inspect the elements.
	 */
	@Override
	public void setWatcher(Set<? extends Watcher> watcher) {
		this.watcher = (Set<WatcherVo>)watcher;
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
		return this.okrConcat;
	}
	
	@Override
	public void setOkrConcat(String okrConcat) {
		this.okrConcat = okrConcat;
	}

	@Override
	public KeyResultProgConfig getProgCalculation() {
		return this.progCalculation;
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
		return this.customFields;
	}

	@Override
	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
		
	}

	@Override
	public List<OkrCustomField> getOkrCustomFields() {
		return this.okrCustomFields;
	}

	@Override
	public void setOkrCustomFields(List<OkrCustomField> okrCustomFields) {
		this.okrCustomFields = okrCustomFields;
	}

	@Override
	public Integer getBehavior() {
		return this.behavior;
	}

	@Override
	public void setBehavior(Integer behavior) {
		this.behavior = behavior;
	}

	@Override
	public Double getMinTargetValue() {
		return this.minTargetValue;
	}

	@Override
	public void setMinTargetValue(Double minTargetValue) {
		this.minTargetValue = minTargetValue;
	}

	/**
	 * Builds the text on each call and returns an empty string for any type other than METRIC. For
	 * METRIC with maintain behavior it joins the minimum and maximum, each with its localized
	 * abbreviation. With minTargetValue 10.0 and targetValue 20.0 this gives the min abbreviation,
	 * " 10.0 - ", the max abbreviation and " 20.0". With only the target set it gives the max
	 * abbreviation and " 20.0", and with neither it gives an empty string.
	 */
	@Override
	public String getTargetRange() {
		if(KeyResultsEnum.METRIC.getSelection().equals(getType())){
			// Compares the boxed behavior by its int value with MAINTAIN's behaviorValue. A null
			// behavior skips this branch and falls through to the plain target text.
			if(getBehavior() != null && getBehavior().intValue() == KeyResultBehaviorEnum.MAINTAIN.behaviorValue()){
				StringBuilder tRange = new StringBuilder();
				// Looks up I18n through BeanCreator only on this branch, so that lookup must
				// succeed whenever a maintain metric key result is rendered.
				I18n i18n = BeanCreator.getBean(I18n.class);
				if(getMinTargetValue() !=null){
					tRange.append(i18n.getText("com.lantetia.apps.okr.kr.minimum.abbreviation"));
					tRange.append(" ");
					tRange.append(getMinTargetValue());
				}
				// The separator appears only when both bounds exist, so a single bound never gets
				// a dangling dash.
				if(getMinTargetValue() !=null && getTargetValue() != null){
					tRange.append(" - ");
				}
				if(getTargetValue() != null){
					tRange.append(i18n.getText("com.lantetia.apps.okr.kr.maximum.abbreviation"));
					tRange.append(" ");
					tRange.append(getTargetValue());
				}
				return tRange.toString();
			}else{
				// Other METRIC behaviors show the bare target through Double.toString, for example
				// 50.0 becomes "50.0", or an empty string when no target is set.
				return getTargetValue() != null ? getTargetValue().toString() : "";
			}
		}
		return "";
		
	}

	@Override
	public void setTargetRange(String targetRange) {
		this.targetRange = targetRange;
	}

	@Override
	public Comment getLatestIssueComment() {
		return this.latestIssueComment;
	}
	
	@Override
	public void setLatestIssueComment(Comment latestIssueComment) {
		this.latestIssueComment = latestIssueComment;		
	}

}
