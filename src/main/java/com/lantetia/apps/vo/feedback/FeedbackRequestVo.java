/*
 * JAXB-bound value object for a feedback request that implements FeedbackRequest, so it can be
 * used wherever the interface is expected. populate turns any FeedbackRequest into this type,
 * either by returning it as is or by copying its core fields into a new instance. Setters that
 * take a User wrap the argument with UserVo.populate, and setFeedback wraps with
 * FeedbackVo.populate, so the fields hold value-object types. Audit data (created, createdBy,
 * modified, modifiedBy) lives in AuditableVo and is filled through its constructor or setters.
 */
package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB bind every non-static, non-transient field directly rather than through
 * the getters.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FeedbackRequestVo extends AuditableVo implements FeedbackRequest{

	private static final long serialVersionUID = -8159202582386798977L;

	/**
	 * UI parameter names; the reviewer travels as feedbackBy, which matches the getFeedbackBy and
	 * setFeedbackBy aliases of the reviewer field.
	 */
	public static final String UI_PARAM_MESSAGE         = "message";
	public static final String UI_PARAM_REVIEWER        = "feedbackBy";
	public static final String UI_PARAM_FEEDBACK_FOR    = "feedbackFor";
	public static final String UI_PARAM_RESOURCE        = "resource";
	
	private Long id;
	
	private Long companyId;

	private String message;

	private String resourceId;

	private String resourceType;

	private Long triggerSourceType;

	private UserVo feedbackFor;
	
	private UserVo reviewer;

	private FeedbackVo feedback;

	/**
	 * Transient keeps this out of Java serialization and, under FIELD access, out of the JAXB
	 * output as well.
	 */
	private transient String createdPretty;
	
	private UserVo creator;
	
	private String displayDate;
	
	private ResourceDetails resource;
	
	private boolean isResponded;
	
	private boolean canDelete;

	public FeedbackRequestVo() {
		super();
	}

	/**
	 * Constructor for an existing, audited request: sets id and audit data but leaves companyId
	 * null, along with every field not in the parameter list.
	 */
	public FeedbackRequestVo(Long id, String message, String resourceId, String resourceType, UserVo feedbackFor,
			UserVo reviewer, String createdBy, Date created, String modifiedBy, Date modified) {
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.message = message;
		this.resourceId = resourceId;
		this.resourceType = resourceType;
		this.feedbackFor = feedbackFor;
		this.reviewer = reviewer;
	}
	
	/**
	 * Constructor for a new request: companyId is set, while id and the audit fields stay null.
	 */
	public FeedbackRequestVo(Long companyId, String message, String resourceId, String resourceType, UserVo feedbackFor,
			UserVo reviewer) {
		super();
		this.companyId = companyId;
		this.message = message;
		this.resourceId = resourceId;
		this.resourceType = resourceType;
		this.feedbackFor = feedbackFor;
		this.reviewer = reviewer;
	}

	/**
	 * Returns null for null input, and returns the same instance rather than a copy for a
	 * FeedbackRequestVo, so later changes to the result also change the argument. Other
	 * implementations are copied field by field, but triggerSourceType, feedback, creator,
	 * createdPretty, displayDate, resource and the two flags are not carried over.
	 */
	public static FeedbackRequestVo populate(FeedbackRequest fbRequest) {

		FeedbackRequestVo vo = null;
		
		if(fbRequest instanceof FeedbackRequestVo) {
			
			vo = (FeedbackRequestVo)fbRequest;
		}else if(fbRequest != null) {
			
			vo = new FeedbackRequestVo();
			vo.setId(fbRequest.getId());
			vo.setCompanyId(fbRequest.getCompanyId());
			vo.setMessage(fbRequest.getMessage());
			vo.setFeedbackFor(UserVo.populate(fbRequest.getFeedbackFor()));
			vo.setReviewer(UserVo.populate(fbRequest.getReviewer()));
			vo.setResourceId(fbRequest.getResourceId());
			vo.setResourceType(fbRequest.getResourceType());
			vo.setCreated(fbRequest.getCreated());
			vo.setCreatedBy(fbRequest.getCreatedBy());
			vo.setModified(fbRequest.getModified());
			vo.setModifiedBy(fbRequest.getModifiedBy());
		}

		return vo;
	}

	@Override
	public Long getId() {
		return id;
	}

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
	public String getMessage() {
		return message;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getResourceId() {
		return resourceId;
	}

	@Override
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public String getResourceType() {
		return resourceType;
	}

	@Override
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	@Override
	public Long getTriggerSourceType() {
		return triggerSourceType;
	}

	@Override
	public void setTriggerSourceType(Long triggerSourceType) {
		this.triggerSourceType = triggerSourceType;
	}

	@Override
	public UserVo getFeedbackFor() {
		return feedbackFor;
	}

	@Override
	public UserVo getReviewer() {
		return reviewer;
	}
	
	/**
	 * getFeedbackBy, getReviewer, setFeedbackBy and setReviewer all read or write the one reviewer
	 * field.
	 */
	@Override
	public User getFeedbackBy() {
		return reviewer;
	}

	@Override
	public void setFeedbackBy(User feedbackBy) {
		this.reviewer = UserVo.populate(feedbackBy);
	}

	@Override
	public void setFeedbackFor(User feedbackFor) {
		this.feedbackFor = UserVo.populate(feedbackFor);
	}

	@Override
	public void setReviewer(User reviewer) {
		this.reviewer = UserVo.populate(reviewer);
	}

	@Override
	public String getCreatedPretty() {
		return createdPretty;
	}

	@Override
	public void setCreatedPretty(String createdPretty) {
		this.createdPretty = createdPretty;
	}

	/**
	 * A null argument is stored as an empty FeedbackVo, so getFeedback returns non-null once this
	 * setter has run; any other argument goes through FeedbackVo.populate.
	 */
	@Override
	public void setFeedback(Feedback feedback) {
		FeedbackVo vo = new FeedbackVo();
		if(feedback != null) {
			vo = FeedbackVo.populate(feedback);
		}
		this.feedback = vo;
	}

	@Override
	public Feedback getFeedback() {
		return feedback;
	}

	@Override
	public UserVo getCreator() {
		return creator;
	}

	@Override
	public void setCreator(User creator) {
		this.creator = UserVo.populate(creator);
	}

	@Override
	public String getDisplayDate() {
		return displayDate;
	}

	@Override
	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}
	
	@Override
	public ResourceDetails getResource() {
		return resource;
	}

	@Override
	public void setResource(ResourceDetails resource) {
		this.resource = resource;
	}

	@Override
	public boolean getIsResponded() {
		return isResponded;
	}

	@Override
	public void setIsResponded(boolean isResponded) {
		this.isResponded = isResponded;
	}

	@Override
	public boolean getCanDelete() {

		return canDelete;
	}

	@Override
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
		
	}
}
