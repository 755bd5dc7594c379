package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.notification.EventEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventTemplateEntity;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgradeTemplate008 extends UpgradeTask {
	
	private static final Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate008.class);
	
	private UpgradeVersion uv = UpgradeVersion.valueOf(97);
	
	private final ActiveObjects ao;
	
	private final I18n i18n;
	
	@Inject
	public OkrUpgradeTemplate008(ActiveObjects ao, I18n i18n){
		this.ao = ao;
		this.i18n = i18n;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		
		// Looking up by ID makes the block repeatable. If the success event already exists, none
		// of its three rows are created again.
		EventEntity[] existing = ao.find(EventEntity.class, Query.select()
				.where("ID = ?", EventEnum.CLONE_OKRS_SUCCESS.getId()));
		if(existing == null || existing.length == 0){
			// Rows are created in dependency order, because each one needs the previous row's
			// generated ID. The event comes first, then the participant that stores the event ID,
			// then the template that stores the participant ID.
			EventEntity event = ao.create(EventEntity.class,
					new DBParam("id".toUpperCase(), EventEnum.CLONE_OKRS_SUCCESS.getId()),
					new DBParam("name".toUpperCase(), i18n.getText(EventEnum.CLONE_OKRS_SUCCESS.getName())));
			EventParticipantEntity eventParticipant = ao.create(EventParticipantEntity.class,
					new DBParam("description".toUpperCase(), "Send clone OKRs success notification"),
					new DBParam("event_id".toUpperCase(), event.getId()),
					new DBParam("participant_type".toUpperCase(), ParticipantTypeEnum.USER.getType()));
			String body = CommonUtils.getFileContent("/templates/mail/002_clone_okrs_success.mustache");
			// The subject keeps an {{intoCycleName}} placeholder in the same double-brace form
			// that the mustache body files use.
			EventTemplateEntity template = ao.create(EventTemplateEntity.class,
					new DBParam("notification_type".toUpperCase(), NotificationTypeEnum.EMAIL.getType()),
					new DBParam("event_participant_id".toUpperCase(), eventParticipant.getId()),
					new DBParam("subject".toUpperCase(), "OKRs cloned into {{intoCycleName}} successfully"),
					new DBParam("body".toUpperCase(), body));
			// Audit creation info is set only on the template row. The event and participant rows
			// are created without this call.
			AOUtils.setAuditInfoOnCreate(template, null);
		}
		
		// The failure event is checked on its own. A database that already has the success rows
		// still gets the failure rows, and the other way round.
		existing = ao.find(EventEntity.class, Query.select()
				.where("ID = ?", EventEnum.CLONE_OKRS_FAIL.getId()));
		if(existing == null || existing.length == 0){
			EventEntity event = ao.create(EventEntity.class,
					new DBParam("id".toUpperCase(), EventEnum.CLONE_OKRS_FAIL.getId()),
					new DBParam("name".toUpperCase(), i18n.getText(EventEnum.CLONE_OKRS_FAIL.getName())));
			EventParticipantEntity eventParticipant = ao.create(EventParticipantEntity.class,
					new DBParam("description".toUpperCase(), "Clone OKRs fail"),
					new DBParam("event_id".toUpperCase(), event.getId()),
					new DBParam("participant_type".toUpperCase(), ParticipantTypeEnum.USER.getType()));
			// The failure notification uses its own body file and subject but otherwise mirrors
			// the success block field for field.
			String body = CommonUtils.getFileContent("/templates/mail/003_clone_okrs_fail.mustache");
			EventTemplateEntity template = ao.create(EventTemplateEntity.class,
					new DBParam("notification_type".toUpperCase(), NotificationTypeEnum.EMAIL.getType()),
					new DBParam("event_participant_id".toUpperCase(), eventParticipant.getId()),
					new DBParam("subject".toUpperCase(), "Cloning OKRs into {{intoCycleName}} failed"),
					new DBParam("body".toUpperCase(), body));
			AOUtils.setAuditInfoOnCreate(template, null);
		}
		
		logger.error("Upgrade VERSION_97 is executed");
	}

}
