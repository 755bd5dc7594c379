/*
 * Carries a notification template as a plain object that satisfies the EventTemplate interface,
 * with audit fields from AuditableVo. The participant field is written only by its setter, so it
 * always holds an EventParticipantVo or null. populate copies through the same setters. Converting
 * a template therefore also converts its participant and, through EventParticipantVo.populate,
 * that participant's event.
 */
package com.lantetia.apps.vo.notification;

import com.lantetia.apps.persistence.entity.notification.EventParticipant;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.vo.AuditableVo;

/**
 * Value-object form of EventTemplate: the subject and body sent to one event participant over one
 * notification type.
 */
public class EventTemplateVo extends AuditableVo implements EventTemplate {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private Integer notificationType;

	private EventParticipantVo eventParticipant;

	private String subject;

	private String body;

	public EventTemplateVo() {
		super();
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
	public Integer getNotificationType() {
		return notificationType;
	}

	@Override
	public void setNotificationType(Integer notificationType) {
		this.notificationType = notificationType;
	}

	@Override
	public EventParticipantVo getEventParticipant() {
		return eventParticipant;
	}

	@Override
	public void setEventParticipant(EventParticipant eventParticipant) {
		// A null participant stays null, and an EventParticipantVo is kept as the same object. Any
		// other participant is copied by EventParticipantVo.populate, which also turns its event
		// into an EventVo. The cast cannot fail because the instanceof test sits in the same
		// condition.
		this.eventParticipant = eventParticipant == null || eventParticipant instanceof EventParticipantVo
				? (EventParticipantVo) eventParticipant : EventParticipantVo.populate(eventParticipant);
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getBody() {
		return body;
	}

	@Override
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Builds a VO from any EventTemplate (a stored entity or another VO); a null template gives an
	 * empty VO.
	 */
	public static EventTemplateVo populate(EventTemplate template) {
		// Always builds a new VO, even from an EventTemplateVo, whereas the participant setter
		// reuses VOs. A null template gives a VO with every field left at its default.
		EventTemplateVo vo = new EventTemplateVo();
		if (template != null) {
			vo.setId(template.getId());
			vo.setCompanyId(template.getCompanyId());
			vo.setNotificationType(template.getNotificationType());
			vo.setEventParticipant(template.getEventParticipant());
			vo.setSubject(template.getSubject());
			vo.setBody(template.getBody());
			// Audit data is copied through the AuditableVo setters, so creation and modification
			// details survive the conversion.
			vo.setCreated(template.getCreated());
			vo.setCreatedBy(template.getCreatedBy());
			vo.setModified(template.getModified());
			vo.setModifiedBy(template.getModifiedBy());
		}
		return vo;
	}
}
