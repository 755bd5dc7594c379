/*
 * Holds one key-result action as a value object that implements KeyResultAction, so it can be used
 * wherever the entity interface is expected. An instance can be made three ways: with the
 * positional constructor, by populate copying from any KeyResultAction, or through the nested
 * builder. Setters that take entity types (KeyResult, User) convert them with KeyResultVo.populate
 * or UserVo.populate, so the stored keyResult and owner are always VO types. Fields tagged
 * HistoryAudited carry a history name, and some also set logOnDelete.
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
	
	/**
	 * Generated Serial UUID
	 */
	private static final long serialVersionUID = -1498290588367303837L;
	
	/**
	 * Only id, title, issueDetails and type set logOnDelete; keyResult, issueId, progress and the
	 * fields from createdByUser onward carry no HistoryAudited tag at all.
	 */
	@HistoryAudited(name="id", logOnDelete = true)
	private Long 			id;
	private KeyResultVo 	keyResult;
	
	@HistoryAudited(name="title", logOnDelete = true)
	private String 			title;
	
	@HistoryAudited(name="isDeleted")
	private Boolean 		isDeleted;

	@HistoryAudited(name="dueDate")
	@JsonFormat(pattern="yyyy-MM-dd")
	private Date 			dueDate;
	
	@HistoryAudited(name="issueDetails", logOnDelete = true)
	private String 			issueDetails;
	
	private Long			issueId;
	
	@HistoryAudited(name="owner")
	private UserVo			owner;
	
	@HistoryAudited(name="type", logOnDelete = true)
	private Long			type;
	
	private Double			progress;
	private User createdByUser;
	private User modifiedByUser;
	
	/**
	 * No constructor, builder or populate assigns isAction, so every new instance reports TRUE
	 * until setIsAction is called.
	 */
	private Boolean			isAction = Boolean.TRUE;
	/**
	 * Holds the previous Auditable snapshot given to setOldState; this class only stores and
	 * returns it.
	 */
	private Auditable		oldState;
	private Boolean			isComplete;
	private String			issueUrl;
	private Boolean			isVisible;
	private Long			companyId;
	
	private Comment			latestComment;
	
	public KeyResultActionVo() {}

	/**
	 * Arguments are stored as given with no conversion, unlike setKeyResult and setOwner, so the
	 * caller must already pass VO types; isComplete, issueUrl, isVisible, latestComment and the
	 * user fields stay null.
	 */
	public KeyResultActionVo(Long companyId, Long id, KeyResultVo keyResult, String title, Boolean isDeleted,
			Date dueDate, String issueDetails, Long issueId, UserVo owner, Long type, Double progress) { 
		
		this.id 			= id;
		this.keyResult 		= keyResult;
		this.title 			= title;
		this.isDeleted		= isDeleted;
		this.dueDate		= dueDate;
		this.issueDetails	= issueDetails;
		this.issueId		= issueId;
		this.owner			= owner;
		this.type			= type;
		this.progress		= progress;
		this.companyId		= companyId;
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
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public KeyResultVo getKeyResult() {
		return keyResult;
	}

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

	/**
	 * Returns UserVo while setOwner accepts any User, because the setter converts on the way in.
	 */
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
	 * Copies from any KeyResultAction implementation into a fresh VO; a null argument gives back
	 * an empty VO rather than null, so callers can use the result without a null check. The nested
	 * key result goes through setKeyResult and is converted every time, while the owner is
	 * converted only when present.
	 */
	public static KeyResultActionVo populate(KeyResultAction krAction ) {
		KeyResultActionVo krActionVo = new KeyResultActionVo();
		if(krAction != null) {
			krActionVo.setId(krAction.getId());
			krActionVo.setKeyResult(krAction.getKeyResult());
			krActionVo.setTitle(krAction.getTitle());
			krActionVo.setIsDeleted(krAction.getIsDeleted());
			krActionVo.setDueDate(krAction.getDueDate());
			krActionVo.setIssueDetails(krAction.getIssueDetails());
			krActionVo.setIssueId(krAction.getIssueId());
			krActionVo.setType(krAction.getType());
			// These copy the creator and modifier names through AuditableVo setters; createdByUser
			// and modifiedByUser are not filled in here.
			krActionVo.setCreatedBy(krAction.getCreatedBy());
			krActionVo.setModifiedBy(krAction.getModifiedBy());
			krActionVo.setProgress(krAction.getProgress());
			// With a null owner setOwner is skipped, so the VO's owner stays null instead of
			// holding whatever UserVo.populate makes of null.
			if(krAction.getOwner() != null) {
				krActionVo.setOwner(UserVo.populate(krAction.getOwner()));
			}
			krActionVo.setIsVisible(krAction.getIsVisible());
		}
		return krActionVo;
	}
	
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
	 * Derived on each call from dueDate through DateFormatter.formatDate with the false flag;
	 * nothing is cached, so a later setDueDate changes the result at once.
	 */
	@Override
	public String getDisplayDueDate() {
		return DateFormatter.formatDate(getDueDate(), false);
	}
	
	@Override
	public Auditable getOldState() {
		return oldState;
	}

	@Override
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
		return this.issueUrl;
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
	public Comment getLatestComment() {
		return latestComment;
	}

	@Override
	public void setLatestComment(Comment latestComment) {
		this.latestComment = latestComment;
	}
	
	/**
	 * Copies the ten builder fields directly; companyId, the audit fields and the rest stay null
	 * and isAction keeps its TRUE default.
	 */
	public KeyResultActionVo(KeyResultActionVoBuilder bldr) {
		this.id				=	bldr.id;
		this.keyResult		=	bldr.keyResult;
		this.title			=	bldr.title;
		this.isDeleted		=	bldr.isDeleted;
		this.issueId		=	bldr.issueId;
		this.issueDetails	=	bldr.issueDetails;
		this.dueDate		=	bldr.dueDate;		
		this.type			=	bldr.type;
		this.progress		=	bldr.progress;
		this.owner			=	bldr.owner;
	}
	
	
	/**
	 * The builder's constructor is private, so this is the only way to get one, e.g.
	 * KeyResultActionVo.init().id(5L).title("Plan").build().
	 */
	public static KeyResultActionVoBuilder init() {
		return new KeyResultActionVoBuilder();
	}
	
	/**
	 * Fields are package-private so the outer constructor can read them directly; every setter
	 * returns this for chaining, and anything not set stays null in the built object.
	 */
	public static class KeyResultActionVoBuilder {
		Long	id;
		KeyResultVo keyResult;
		String	title;		
	    Long	issueId;		
		String	issueDetails;
		Boolean	isDeleted;
		Date	dueDate;
		Long	type;
		Double	progress;
		UserVo	owner;	  
	  
		private KeyResultActionVoBuilder() {};
		
		public KeyResultActionVoBuilder id(Long id) { 
			this.id=id; return this; 
		}
		
		public KeyResultActionVoBuilder keyResult(KeyResultVo kr) { 
			this.keyResult=kr; return this; 
		}
		
		public KeyResultActionVoBuilder title(String title) { 
			this.title=title; return this; 
		}

		public KeyResultActionVoBuilder issueId(Long issueId) { 
			this.issueId=issueId; return this; 
		}
		
		public KeyResultActionVoBuilder issueDetails(String issueDetails) { 
			this.issueDetails=issueDetails; return this; 
		}
		
		public KeyResultActionVoBuilder isDeleted(Boolean isDeleted) { 
			this.isDeleted=isDeleted; return this; 
		}
		
		public KeyResultActionVoBuilder dueDate(Date dueDate) { 
			this.dueDate=dueDate; return this; 
		}
		
		public KeyResultActionVoBuilder type(Long type) { 
			this.type=type; return this; 
		}
		
		public KeyResultActionVoBuilder progress(Double progress) { 
			this.progress=progress; return this; 
		}
		
		public KeyResultActionVoBuilder owner(UserVo owner) { 
			this.owner=owner; return this; 
		}
	  
		/**
		 * Each call makes a new VO from the builder's current values; the keyResult and owner
		 * objects are handed over by reference, so several built VOs can share them.
		 */
		public KeyResultActionVo build() { 
			return new KeyResultActionVo(this); 
		}
    }
}
