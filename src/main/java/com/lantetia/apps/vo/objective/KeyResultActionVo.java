/*
 * Carries one key-result action between persistence entities and the view layer, implementing
 * KeyResultAction over plain fields. Instances come from three places: the positional constructor,
 * the static populate method that copies from any KeyResultAction, and the nested builder reached
 * through init. Setters that take entity types, setKeyResult and setOwner, convert their argument
 * with the matching VO's populate before storing it. Alongside the data it keeps
 * HistoryAudited-annotated fields, an oldState reference and audit users, and isAction starts as
 * TRUE on every construction path.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.jira.Comment;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class KeyResultActionVo extends AuditableVo implements KeyResultAction {

	private static final long serialVersionUID = -1498290588367303837L;

	@HistoryAudited(name = "id", logOnDelete = true)
	private Long id;
	
	private KeyResultVo keyResult;
	
	@HistoryAudited(name = "title", logOnDelete = true)
	private String title;

	@HistoryAudited(name = "isDeleted")
	private Boolean isDeleted;

	/**
	 * With Jackson the due date is written and read as a date-only yyyy-MM-dd string, so any time
	 * of day held in the Date does not appear in the JSON.
	 */
	@HistoryAudited(name = "dueDate")
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date dueDate;

	@HistoryAudited(name = "issueDetails", logOnDelete = true)
	private String issueDetails;

	private Long issueId;
	
	@HistoryAudited(name = "owner")
	private UserVo owner;
	
	@HistoryAudited(name = "type", logOnDelete = true)
	private Long type;
	
	private Double progress;
	private User createdByUser;
	private User modifiedByUser;
	/**
	 * Initialized at the declaration, so every constructor, including the builder one and the
	 * no-argument one used by populate, starts with TRUE; only setIsAction changes it.
	 */
	private Boolean isAction = Boolean.TRUE;
	private Auditable oldState;
	private Boolean isComplete;
	private String issueUrl;
	private Boolean isVisible;
	private Long companyId;
	private Comment latestComment;
	
	public KeyResultActionVo() {}
	
	/**
	 * Sets the eleven listed fields and nothing else. Audit users, oldState, isComplete, issueUrl,
	 * isVisible and latestComment stay null. keyResult and owner are stored as passed, without the
	 * populate conversion the setters apply.
	 */
	public KeyResultActionVo(Long companyId, Long id, KeyResultVo keyResult, String title, Boolean isDeleted, Date dueDate, String issueDetails,
			Long issueId, UserVo owner, Long type, Double progress) {
		super();
		this.id = id;
		this.keyResult = keyResult;
		this.title = title;
		this.isDeleted = isDeleted;
		this.dueDate = dueDate;
		this.issueDetails = issueDetails;
		this.issueId = issueId;
		this.owner = owner;
		this.type = type;
		this.progress = progress;
		this.companyId = companyId;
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
	public Long getCompanyId()
	{
		return companyId;
	}

	@Override
	public void setCompanyId (Long companyId)
	{
		this.companyId = companyId;
	}

	@Override
	public KeyResultVo getKeyResult() {
		return keyResult;
	}

	/**
	 * Accepts any KeyResult and stores what KeyResultVo.populate returns, so getKeyResult hands
	 * back the converted VO rather than the object passed in.
	 */
	@Override
	public void setKeyResult(KeyResult keyResult) {
		this.keyResult = KeyResultVo.populate(keyResult);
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
	public Boolean getIsDeleted() {
		return isDeleted;
	}

	@Override
	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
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

	@Override
	public UserVo getOwner() {
		return owner;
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
	public Double getProgress() {
		return progress;
	}

	@Override
	public void setProgress(Double progress) {
		this.progress = progress;
	}
	
	/**
	 * Copies a KeyResultAction field by field into a fresh VO. A null argument yields an empty VO
	 * with only its defaults (isAction TRUE), not null. companyId, isComplete, issueUrl,
	 * latestComment, oldState, createdByUser and modifiedByUser are not copied, so callers that
	 * need them must set them afterwards.
	 */
	public static KeyResultActionVo populate(KeyResultAction krAction) {
		KeyResultActionVo krActionVo = new KeyResultActionVo();
		
		if (krAction != null) {
			krActionVo.setId(krAction.getId());
			krActionVo.setKeyResult(krAction.getKeyResult());
			krActionVo.setTitle(krAction.getTitle());
			krActionVo.setIsDeleted(krAction.getIsDeleted());
			krActionVo.setDueDate(krAction.getDueDate());
			krActionVo.setIssueDetails(krAction.getIssueDetails());
			krActionVo.setIssueId(krAction.getIssueId());
			krActionVo.setType(krAction.getType());
			// Only the createdBy and modifiedBy names go through the inherited AuditableVo
			// setters; no created or modified timestamps are copied here.
			krActionVo.setCreatedBy(krAction.getCreatedBy());
			krActionVo.setModifiedBy(krAction.getModifiedBy());
			krActionVo.setProgress(krAction.getProgress());
			
			// The owner is converted only when present. A source without an owner leaves owner
			// null, and UserVo.populate is never given null from this path.
			if (krAction.getOwner() != null) {
				krActionVo.setOwner(UserVo.populate(krAction.getOwner()));
			}
			
			krActionVo.setIsVisible(krAction.getIsVisible());
		}
		
		return krActionVo;
	}

	/**
	 * Like setKeyResult, wraps the entity with UserVo.populate. Any User passed in is converted
	 * here, whatever its value.
	 */
	@Override
	public void setOwner(User owner) {
		this.owner = UserVo.populate(owner);
	}

	@Override
	public Boolean getIsAction() {
		return isAction;
	}

	@Override
	public void setIsAction(Boolean isAction) {
		this.isAction = isAction;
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
	 * Formats dueDate through DateFormatter with the flag false. The text, including the result
	 * for a null dueDate, depends entirely on that utility.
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

	public Boolean getIsComplete() {
		return isComplete;
	}

	public void setIsComplete(Boolean isComplete) {
		this.isComplete = isComplete;
	}

	@Override
	public void setIssueUrl(String issueUrl) {
		this.issueUrl = issueUrl;
	}

	@Override
	public String getIssueUrl() {
		return issueUrl;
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
	public Comment getLatestComment() {
		return latestComment;
	}

	@Override
	public void setLatestComment(Comment latestComment) {
		this.latestComment = latestComment;
	}
	
	/**
	 * Copies only the ten fields the builder holds. companyId and the other fields keep their
	 * defaults, so isAction is TRUE and companyId is null until set.
	 */
	public KeyResultActionVo(KeyResultActionVoBuilder builder) {
		this.id = builder.id;
		this.keyResult = builder.keyResult;
		this.title = builder.title;
		this.isDeleted = builder.isDeleted;
		this.issueId = builder.issueId; 
		this.issueDetails = builder.issueDetails;
		this.dueDate = builder.dueDate;
		this.type = builder.type;
		this.progress = builder.progress;
		this.owner = builder.owner;
	}
	
	/**
	 * Entry point for the fluent builder, whose constructor is private. Chain its setters and
	 * finish with build.
	 */
	public static KeyResultActionVoBuilder init() {
		return new KeyResultActionVoBuilder();
	}
	
	/**
	 * Each setter stores its argument as given and returns the same builder. Every build() call
	 * makes a new VO from the current values, so VOs built from one builder share the same
	 * keyResult, owner and dueDate references.
	 */
	public static class KeyResultActionVoBuilder {
		Long id;
		KeyResultVo keyResult;
		String title;
		Long issueId;
		String issueDetails;
		Boolean isDeleted;
		Date dueDate;
		Long type;
		Double progress;
		UserVo owner;

		private KeyResultActionVoBuilder() {}

		public KeyResultActionVoBuilder id(Long id) {
			this.id = id;
			return this;
		}
		
		/**
		 * Takes a KeyResultVo directly, unlike setKeyResult, so no populate conversion happens on
		 * this path.
		 */
		public KeyResultActionVoBuilder keyResult(KeyResultVo kr) {
			this.keyResult = kr;
			return this;
		}

		public KeyResultActionVoBuilder title(String title) {
			this.title = title;
			return this;
		}
		
		public KeyResultActionVoBuilder issueId(Long issueId) {
			this.issueId = issueId;
			return this;
		}
		
		public KeyResultActionVoBuilder issueDetails(String issueDetails) {
			this.issueDetails = issueDetails;
			return this;
		}

		public KeyResultActionVoBuilder isDeleted(Boolean isDeleted) {
			this.isDeleted = isDeleted;
			return this;
		}

		public KeyResultActionVoBuilder dueDate(Date dueDate) {
			this.dueDate = dueDate;
			return this;
		}

		public KeyResultActionVoBuilder type(Long type) {
			this.type = type;
			return this;
		}

		public KeyResultActionVoBuilder progress(Double progress) {
			this.progress = progress;
			return this;
		}

		public KeyResultActionVoBuilder owner(UserVo owner) {
			this.owner = owner;
			return this;
		}

		public KeyResultActionVo build() {
			return new KeyResultActionVo(this);
		}
	}
}
