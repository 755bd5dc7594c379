/*
 * JAXB value object serialized as a distribution element, describing one distribution. It carries
 * identity and text, process and review dates, reminders, template and status references, and who
 * scheduled and distributed it and when. It also holds a user count, two URL strings and a list of
 * anonymity settings. Values go in through the setters or the three-argument constructor, and JAXB
 * reads the annotated fields directly.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import com.lantetia.apps.server.rest.migrated.common.DateFormatAdapter;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "distribution")
public class DistributionBean {

	@XmlElement
	private Long id;

	@XmlElement
	private String name;

	@XmlElement
	private String description;

	/**
	 * Every Date field carries DateFormatAdapter, so that adapter, not JAXB's default date
	 * handling, decides its text form in the output.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date processEndDate;

	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date reviewPeriodStartDate;

	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date reviewPeriodEndDate;

	/**
	 * XmlElement gives no name here, so the element name is taken from the field and keeps its
	 * capital R. DistributionUsersCount below works the same way.
	 */
	@XmlElement
	private List<String> Reminders;

	@XmlElement
	private IdNameBean template;

	/**
	 * The field name itself starts with get, which is why its accessors are
	 * getGetTemplateQuestionsUrl and setGetTemplateQuestionsUrl. getDistributionUsersUrl follows
	 * the same pattern.
	 */
	@XmlElement
	private String getTemplateQuestionsUrl;

	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date scheduledOn;

	@XmlElement
	private UserBean scheduledBy;

	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date distributedOn;

	@XmlElement
	private UserBean distributedBy;

	@XmlElement
	private IdNameBean status;

	/**
	 * This is a primitive int, so an unset count reads as 0, while every other field here stays
	 * null until set.
	 */
	@XmlElement
	private int DistributionUsersCount;

	@XmlElement
	private String getDistributionUsersUrl;

	@XmlElement
	private List<DistributionAnonymityBean> anonymity;

	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date dueDate;

	/**
	 * Sets only id, name and description; all other fields stay null, or 0 for the count, until
	 * their setters are called.
	 */
	public DistributionBean(Long id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;

	}

	/**
	 * JAXB creates instances through a no-argument constructor when unmarshalling. Declaring the
	 * three-argument constructor removes Java's implicit default, so this one has to be written
	 * out.
	 */
	public DistributionBean(){

	}
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getProcessEndDate() {
		return processEndDate;
	}

	public void setProcessEndDate(Date processEndDate) {
		this.processEndDate = processEndDate;
	}

	public Date getReviewPeriodStartDate() {
		return reviewPeriodStartDate;
	}

	public void setReviewPeriodStartDate(Date reviewPeriodStartDate) {
		this.reviewPeriodStartDate = reviewPeriodStartDate;
	}

	public Date getReviewPeriodEndDate() {
		return reviewPeriodEndDate;
	}

	public void setReviewPeriodEndDate(Date reviewPeriodEndDate) {
		this.reviewPeriodEndDate = reviewPeriodEndDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public List<String> getReminders() {
		return Reminders;
	}

	/**
	 * Assigns without this because the parameter's lower-case name differs from the field's. The
	 * list is stored by reference, as are the Dates in the other setters, so later changes by the
	 * caller show through.
	 */
	public void setReminders(List<String> reminders) {
		Reminders = reminders;
	}

	public IdNameBean getTemplate() {
		return template;
	}

	public void setTemplate(IdNameBean template) {
		this.template = template;
	}

	public String getGetTemplateQuestionsUrl() {
		return getTemplateQuestionsUrl;
	}

	public void setGetTemplateQuestionsUrl(String getTemplateQuestionsUrl) {
		this.getTemplateQuestionsUrl = getTemplateQuestionsUrl;
	}

	public Date getScheduledOn() {
		return scheduledOn;
	}

	public void setScheduledOn(Date scheduledOn) {
		this.scheduledOn = scheduledOn;
	}

	public UserBean getScheduledBy() {
		return scheduledBy;
	}

	public void setScheduledBy(UserBean scheduledBy) {
		this.scheduledBy = scheduledBy;
	}

	public Date getDistributedOn() {
		return distributedOn;
	}

	public void setDistributedOn(Date distributedOn) {
		this.distributedOn = distributedOn;
	}

	public UserBean getDistributedBy() {
		return distributedBy;
	}

	public void setDistributedBy(UserBean distributedBy) {
		this.distributedBy = distributedBy;
	}

	public IdNameBean getStatus() {
		return status;
	}

	public void setStatus(IdNameBean status) {
		this.status = status;
	}

	public int getDistributionUsersCount() {
		return DistributionUsersCount;
	}

	public void setDistributionUsersCount(int distributionUsersCount) {
		DistributionUsersCount = distributionUsersCount;
	}

	public String getGetDistributionUsersUrl() {
		return getDistributionUsersUrl;
	}

	public void setGetDistributionUsersUrl(String getDistributionUsersUrl) {
		this.getDistributionUsersUrl = getDistributionUsersUrl;
	}

	public List<DistributionAnonymityBean> getAnonymity() {
		return anonymity;
	}

	public void setAnonymity(List<DistributionAnonymityBean> anonymity) {
		this.anonymity = anonymity;
	}

}
