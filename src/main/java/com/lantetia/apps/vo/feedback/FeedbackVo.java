/*
 * JAXB-bound value object for one feedback entry that implements Feedback and carries the message,
 * visibility, linked resource, tag, creator and receiver, labels, sharing targets, comments and
 * per-viewer permission flags. populate converts any Feedback into this type, and the interface
 * setters wrap single users and tags with UserVo.populate and FeedbackTagVo.populate. Collection
 * setters keep the caller's set through unchecked casts, while the add methods create their sets
 * lazily. getDisplayDate derives its text from the creation date held in AuditableVo.
 */
package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Under FIELD access JAXB reads the displayDate field directly, so XML carries whatever
 * getDisplayDate or setDisplayDate last stored, not a freshly formatted date.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FeedbackVo extends AuditableVo implements Feedback{

	private static final long serialVersionUID = -7016819234597375540L;
	
	/**
	 * UI parameter names; the receiver field is also exposed as feedbackFor through getFeedbackFor
	 * and setFeedbackFor.
	 */
	public static final String UI_PARAM_MESSAGE       = "message";
	public static final String UI_PARAM_RECEIVER      = "receiver";
	public static final String UI_PARAM_VISIBILITY    = "visibility";
	public static final String UI_PARAM_RESOURCE      = "resource";

	private Long id;
	
	private Long companyId;

	private String message;

	private Long visibility;

	private String resourceId;

	private String resourceType;

	private FeedbackTagVo feedbackTag;

	private FeedbackRequestVo feedbackRequest;

	private UserVo creator;
	
	private UserVo receiver;
	
	private Set<LabelVo> labels;

	private Set<UserVo> sharedUsers;

	private Set<TeamVo> sharedTeams;
	
	private String createdPretty;
	
	private Set<FeedbackCommentVo> feedbackComments;
	
	private String displayDate;
	
	private ResourceDetails resource;
	
	private String creationChannel;
	
	/**
	 * Primitive, so it reads 0 until setCommentCount is called; it is not computed from
	 * feedbackComments.
	 */
	private long commentCount;

	private boolean canEdit;

	private boolean canEditVisibility;

	private boolean canDelete;
	
	private Long triggerSourceType;

	public FeedbackVo() {
		super();
	}
	
	/**
	 * Minimal constructor that names a feedback by company and id; the implicit super() leaves the
	 * audit fields null.
	 */
	public FeedbackVo(Long companyId, Long id) {

		this.companyId = companyId;
		this.id = id;
		
	}
	
	/**
	 * Full creation constructor without id or audit data; the label, user and team sets are stored
	 * by reference.
	 */
	public FeedbackVo(Long companyId, String message, Long visibility, String resourceId, String resourceType,
			FeedbackTagVo feedbackTag, FeedbackRequestVo feedbackRequest, UserVo creator, UserVo receiver,
			Set<LabelVo> labels, Set<UserVo> sharedUsers, Set<TeamVo> sharedTeams) {
		super();
		this.companyId = companyId;
		this.message = message;
		this.visibility = visibility;
		this.resourceId = resourceId;
		this.resourceType = resourceType;
		this.feedbackTag = feedbackTag;
		this.feedbackRequest = feedbackRequest;
		this.creator = creator;
		this.receiver = receiver;
		this.labels = labels;
		this.sharedUsers = sharedUsers;
		this.sharedTeams = sharedTeams;
	}

	/**
	 * Audited constructor; companyId and the label, user and team sets stay null here.
	 */
	public FeedbackVo(Long id, String message, Long visibility, String resourceId, String resourceType,
			FeedbackTagVo feedbackTag, FeedbackRequestVo feedbackRequest, UserVo creator, UserVo receiver,
			String createdBy, Date created, String modifiedBy, Date modified) {
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.message = message;
		this.visibility = visibility;
		this.resourceId = resourceId;
		this.resourceType = resourceType;
		this.feedbackTag = feedbackTag;
		this.feedbackRequest = feedbackRequest;
		this.creator = creator;
		this.receiver = receiver;
	}
	/**
	 * Short creation constructor: tag, request, users and all sets stay null until they are set.
	 */
	public FeedbackVo(Long companyId, String message,Long visibility, String resourceId, String resourceType) {
		super();
		this.companyId = companyId;
		this.message = message;
		this.visibility = visibility;
		this.resourceId = resourceId;
		this.resourceType = resourceType;
	}

	/**
	 * Null input yields an empty FeedbackVo rather than null, and a FeedbackVo argument is
	 * returned itself, not copied. For other input the fields are copied: creator, receiver and
	 * tag are each written twice through paired setters on the same field, so the later call wins,
	 * and the sets are kept by reference. feedbackRequest, resource, creationChannel,
	 * commentCount, triggerSourceType and the permission flags are not copied.
	 */
	public static FeedbackVo populate(Feedback feedback) {
		
		FeedbackVo vo = new FeedbackVo();
		if(feedback instanceof FeedbackVo) {
			vo = (FeedbackVo)feedback;
		}else if (feedback != null) {
			vo.setId(feedback.getId());
			vo.setCompanyId(feedback.getCompanyId());
			vo.setCreator(UserVo.populate(feedback.getCreator()));
			vo.setReceiver(UserVo.populate(feedback.getReceiver()));
			vo.setCreated(feedback.getCreated());
			vo.setCreatedBy(feedback.getCreatedBy());
			vo.setCreatedPretty(feedback.getCreatedPretty());
			vo.setFeedbackBy(feedback.getCreator());
			vo.setFeedbackComments(feedback.getFeedbackComments());
			vo.setFeedbackFor(feedback.getReceiver());
			vo.setFeedbackTag(FeedbackTagVo.populate(feedback.getTag()));
			vo.setLabels(feedback.getLabels());
			vo.setMessage(feedback.getMessage());
			vo.setModified(feedback.getModified());
			vo.setModifiedBy(feedback.getModifiedBy());
			vo.setResourceId(feedback.getResourceId());
			vo.setResourceType(feedback.getResourceType());
			vo.setSharedUsers(feedback.getSharedUsers());
			vo.setSharedTeams(feedback.getSharedTeams());
			vo.setTag(feedback.getTag());
			vo.setVisibility(feedback.getVisibility());
		}
		return vo;
	}

	@Override
	public Set<LabelVo> getLabels() {
		return labels;
	}

	@Override
	public void setLabels(Set<? extends Label> labels) {
		// Unchecked cast: the same set object is kept without copying or converting its elements,
		// so it must hold LabelVo elements or reading them through getLabels can throw
		// ClassCastException.
		this.labels = (Set<LabelVo>)labels;
	}

	@Override
	public Set<UserVo> getSharedUsers() {
		return sharedUsers;
	}

	@Override
	public void setSharedUsers(Set<? extends User> sharedUsers) {
		this.sharedUsers = (Set<UserVo>)sharedUsers;
	}

	@Override
	public Set<TeamVo> getSharedTeams() {
		return sharedTeams;
	}

	@Override
	public void setSharedTeams(Set<? extends Team> sharedTeams) {
		// Same unchecked handling as setLabels, reached through a raw Set cast.
		this.sharedTeams = (Set<TeamVo>)(Set)sharedTeams;
	}

	@Override
	public Set<FeedbackCommentVo> getFeedbackComments() {
		return feedbackComments;
	}

	@Override
	public void setFeedbackComments(Set<? extends FeedbackComment> feedbackComments) {
		this.feedbackComments = (Set<FeedbackCommentVo>)feedbackComments;
	}

	@Override
	public FeedbackRequestVo getFeedbackRequest() {
		return feedbackRequest;
	}

	public void setFeedbackRequest(FeedbackRequestVo feedbackRequest) {
		this.feedbackRequest = feedbackRequest;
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
	public UserVo getCreator() {
		return creator;
	}

	public void setCreator(UserVo creator) {
		this.creator = creator;
	}

	@Override
	public UserVo getReceiver() {
		return receiver;
	}

	public void setReceiver(UserVo receiver) {
		this.receiver = receiver;
	}

	public FeedbackTagVo getFeedbackTag() {
		return feedbackTag;
	}

	public void setFeedbackTag(FeedbackTagVo feedbackTag) {
		this.feedbackTag = feedbackTag;
	}

	@Override
	public Long getVisibility() {
		return visibility;
	}

	@Override
	public void setVisibility(Long visibility) {
		this.visibility = visibility;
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

	/**
	 * Comments, permission flags, display fields and audit data are left out of the text.
	 */
	@Override
	public String toString() {
		return "FeedbackVo [id=" + id + ", companyId=" + companyId + ", message=" + message + ", visibility="
				+ visibility + ", resourceId=" + resourceId + ", resourceType=" + resourceType + ", feedbackTag="
				+ feedbackTag + ", feedbackRequest=" + feedbackRequest + ", creator=" + creator + ", receiver="
				+ receiver + ", labels=" + labels + ", sharedUsers=" + sharedUsers + ", sharedTeams=" + sharedTeams
				+ "]";
	}
	
	/**
	 * Aliases of receiver; the setter converts an entity user with UserVo.populate.
	 */
	@Override
	public User getFeedbackFor() {
		return receiver;
	}

	@Override
	public void setFeedbackFor(User feedbackFor) {
		this.receiver = UserVo.populate(feedbackFor);
	}

	/**
	 * Aliases of creator, with the same conversion in the setter.
	 */
	@Override
	public User getFeedbackBy() {
		return creator;
	}

	@Override
	public void setFeedbackBy(User feedbackBy) {
		this.creator = UserVo.populate(feedbackBy);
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
	 * Returns the same field as getFeedbackTag, typed as the interface.
	 */
	@Override
	public FeedbackTag getTag() {
		return feedbackTag;
	}

	/**
	 * Wrapping with FeedbackTagVo.populate lets an entity tag be stored in the FeedbackTagVo
	 * field.
	 */
	@Override
	public void setTag(FeedbackTag feedbackTag) {
		this.feedbackTag = FeedbackTagVo.populate(feedbackTag);

	}
	
	/**
	 * Recomputes the text from getCreated on every call and stores it, so a value given to
	 * setDisplayDate is replaced on the next read.
	 */
	@Override
	public String getDisplayDate() {
		displayDate = DateFormatter.formatCompleteDate(getCreated());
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
	
	public String getCreationChannel() {
		return creationChannel;
	}

	public void setCreationChannel(String creationChannel) {
		this.creationChannel = creationChannel;
	}

	/**
	 * Each set is created on its first add, so these methods work on an instance built without
	 * collections; duplicates follow HashSet rules.
	 */
	public void addLabel(LabelVo l) {
		if(labels == null) {
			labels = new HashSet<>();
		}
		labels.add(l);
	}

	public void addSharedUser(UserVo userVo) {
		if(sharedUsers == null) {
			sharedUsers = new HashSet<>();
		}
		sharedUsers.add(userVo);
	}

	public void addSharedTeam(TeamVo teamVo) {
		if(sharedTeams == null) {
			sharedTeams = new HashSet<>();
		}
		sharedTeams.add(teamVo);
	}
	
	@Override
	public long getCommentCount() {
		return commentCount;
	}

	@Override
	public void setCommentCount(long count) {
		this.commentCount = count;
		
	}
	
	/**
	 * Permission flags are plain stored values that default to false; nothing in this class
	 * computes them.
	 */
	@Override
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	@Override
	public boolean getCanEdit() {
		return canEdit;
	}

	@Override
	public void setCanEditVisibility(boolean canEditVisibility) {
		this.canEditVisibility = canEditVisibility;
	}

	@Override
	public boolean getCanEditVisibility() {
		return canEditVisibility;
	}

	@Override
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	@Override
	public boolean getCanDelete() {
		return canDelete;
	}

	@Override
	public Long getTriggerSourceType() {
		return triggerSourceType;
	}

	@Override
	public void setTriggerSourceType(Long triggerSourceType) {
		this.triggerSourceType = triggerSourceType;
	}

}
