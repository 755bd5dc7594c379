/*
 * Carries one objective as a JAXB-bound transfer object whose root element is named objective, and
 * every value is a plain field behind a getter and setter with no logic or checks. Dates use two
 * adapters: DateFormatAdapter for the day-only start and due dates, and DateTimeFormatAdapter for
 * the audit and punch-in timestamps. Nested beans and lists are held by reference, so a setter
 * stores the caller's object and the getter hands that same object back.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.server.rest.migrated.common.DateFormatAdapter;
import com.lantetia.apps.server.rest.migrated.common.DateTimeFormatAdapter;
import com.lantetia.apps.server.rest.migrated.common.vo.AttachmentBean;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.common.vo.OwnerBean;
import com.lantetia.apps.server.rest.migrated.common.vo.SharingBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB uses the element name objective when a bean of this type is marshalled on its own.
 */
@XmlRootElement(name = "objective")
public class ObjectiveBean {

    @XmlElement
    private Long id;
    
    @XmlElement
    private String key;
    
    @XmlElement
    private String title;
    
    @XmlElement
    private String description;
    
    /**
     * The cycle, level, unit, status and each label appear only as an IdNameBean reference pairing
     * an id with a name, not as their full records.
     */
    @XmlElement
	private IdNameBean objectiveCycle;
    
    @XmlElement
    private IdNameBean level;
    
	@XmlElement
	private TeamBean team;
	
	@XmlElement
	private OwnerBean owner;
	
    /**
     * Rendered through DateFormatAdapter, the date-only adapter also used for dueDate, unlike the
     * timestamp fields further down.
     */
    @XmlElement
    @XmlJavaTypeAdapter(DateFormatAdapter.class)
    private Date startDate;    
    
    @XmlElement
    @XmlJavaTypeAdapter(DateFormatAdapter.class)
    private Date dueDate;
    
   	@XmlElement
	private IdNameBean unit;
    
    @XmlElement
	private IdNameBean status;
    
	@XmlElement
	private ProgressBean progress;

	@XmlElement
	private SharingBean visibility;
	
	/**
	 * The list may be null when never set, which is distinct from an empty list of labels.
	 */
	@XmlElement
	private List<IdNameBean> labels;
	
	/**
	 * The field named getGrades holds a string reached through getGraddingApiUrl and
	 * setGraddingApiUrl, and also through setGetGrades, so both setters write this one value.
	 */
	@XmlElement
	private String getGrades;
	
	@XmlElement
	private UserBean creator;
	
	/**
	 * Formatted by DateTimeFormatAdapter, the same adapter as modified and lastPunchedIn.
	 */
	@XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
	private Date created;
	
	@XmlElement
	private UserBean modifiedBy;
    
	@XmlElement
    @XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
    private Date modified;
	
	/**
	 * keyResults has package access rather than private, so classes in this vo package can reach
	 * it directly as well as through the accessors.
	 */
	@XmlElement
	List<KeyResultBean> keyResults;
	
	@XmlElement
    private List<AttachmentBean> attachments;
	
	@XmlElement
	private AlignmentsBean alignments;
		
	@XmlElement
	@XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
	private Date lastPunchedIn;
	
	/**
	 * The five link lists all hold ObjectiveLinkBean; each is set independently and stays null
	 * until its own setter runs.
	 */
	@XmlElement
	private List<ObjectiveLinkBean> movedLinks;
	
	@XmlElement
	private List<ObjectiveLinkBean> cloneFromLinks;
	
	@XmlElement
	private List<ObjectiveLinkBean> cloneToLinks;
	
	@XmlElement
	private List<ObjectiveLinkBean> carryForwardFromLinks;
	
	@XmlElement
	private List<ObjectiveLinkBean> carryForwardToLinks;
	
	/**
	 * Format pattern strings sent along with the objective; no code here applies them to this
	 * bean's dates.
	 */
	@XmlElement
	private String dateTimeFormat;
	
	@XmlElement
	private String dateFormat;
	
	/**
	 * Custom field values travel as a list of CustomFieldBean, held by reference like the other
	 * lists.
	 */
	@XmlElement
	private List<CustomFieldBean> customFields;
	/**
	 * Boxed Boolean, so a bean that was never set holds null rather than false; the accessors are
	 * getIsArchived and setIsArchived.
	 */
	@XmlElement
	private Boolean isArchived;
	
	
	
    public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public IdNameBean getObjectiveCycle() {
		return objectiveCycle;
	}

	public void setObjectiveCycle(IdNameBean objectiveCycle) {
		this.objectiveCycle = objectiveCycle;
	}

	public IdNameBean getLevel() {
		return level;
	}

	public void setLevel(IdNameBean level) {
		this.level = level;
	}

	public TeamBean getTeam() {
		return team;
	}

	public void setTeam(TeamBean team) {
		this.team = team;
	}

	public OwnerBean getOwner() {
		return owner;
	}

	public void setOwner(OwnerBean owner) {
		this.owner = owner;
	}

	

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	
	public IdNameBean getUnit() {
		return unit;
	}

	public void setUnit(IdNameBean unit) {
		this.unit = unit;
	}

	public IdNameBean getStatus() {
		return status;
	}

	public void setStatus(IdNameBean status) {
		this.status = status;
	}

	public ProgressBean getProgress() {
		return progress;
	}

	public void setProgress(ProgressBean progress) {
		this.progress = progress;
	}

	public SharingBean getVisibility() {
		return visibility;
	}

	public void setVisibility(SharingBean visibility) {
		this.visibility = visibility;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that edits it changes this bean.
	 */
	public List<IdNameBean> getLabels() {
		return labels;
	}

	public void setLabels(List<IdNameBean> labels) {
		this.labels = labels;
	}

	public UserBean getCreator() {
		return creator;
	}

	public void setCreator(UserBean creator) {
		this.creator = creator;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public UserBean getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UserBean modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public List<KeyResultBean> getKeyResults() {
		return keyResults;
	}

	public void setKeyResults(List<KeyResultBean> keyResults) {
		this.keyResults = keyResults;
	}

	

	public List<AttachmentBean> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<AttachmentBean> attachments) {
		this.attachments = attachments;
	}

	public Date getLastPunchedIn() {
		return lastPunchedIn;
	}

	public void setLastPunchedIn(Date lastPunchedIn) {
		this.lastPunchedIn = lastPunchedIn;
	}

	
	public List<ObjectiveLinkBean> getMovedLinks() {
		return movedLinks;
	}

	public void setMovedLinks(List<ObjectiveLinkBean> movedLinks) {
		this.movedLinks = movedLinks;
	}

	public List<ObjectiveLinkBean> getCloneFromLinks() {
		return cloneFromLinks;
	}

	public void setCloneFromLinks(List<ObjectiveLinkBean> cloneFromLinks) {
		this.cloneFromLinks = cloneFromLinks;
	}

	public List<ObjectiveLinkBean> getCloneToLinks() {
		return cloneToLinks;
	}

	public void setCloneToLinks(List<ObjectiveLinkBean> cloneToLinks) {
		this.cloneToLinks = cloneToLinks;
	}

	public List<ObjectiveLinkBean> getCarryForwardFromLinks() {
		return carryForwardFromLinks;
	}

	public void setCarryForwardFromLinks(List<ObjectiveLinkBean> carryForwardFromLinks) {
		this.carryForwardFromLinks = carryForwardFromLinks;
	}

	public List<ObjectiveLinkBean> getCarryForwardToLinks() {
		return carryForwardToLinks;
	}

	public void setCarryForwardToLinks(List<ObjectiveLinkBean> carryForwardToLinks) {
		this.carryForwardToLinks = carryForwardToLinks;
	}

	
	
	public AlignmentsBean getAlignments() {
		return alignments;
	}

	public void setAlignments(AlignmentsBean alignments) {
		this.alignments = alignments;
	}

	/**
	 * Reads the getGrades field; the property name seen through these accessors differs from the
	 * field name.
	 */
	public String getGraddingApiUrl() {
		return getGrades;
	}

	public void setGraddingApiUrl(String graddingApiUrl) {
		this.getGrades = graddingApiUrl;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Second setter for getGrades alongside setGraddingApiUrl; whichever runs last decides the
	 * value.
	 */
	public void setGetGrades(String getGrades) {
		this.getGrades = getGrades;
	}

	public List<CustomFieldBean> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomFieldBean> customFields) {
		this.customFields = customFields;
	}
	public Boolean getIsArchived() {
		return isArchived;
	}

	public void setIsArchived(Boolean isArchived) {
		this.isArchived = isArchived;
	}
	
	
}
