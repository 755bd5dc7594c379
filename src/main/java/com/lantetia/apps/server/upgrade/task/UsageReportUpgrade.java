/*
 * Seeds notification data for the usage report export event in three chained rows: the event, a
 * user-type participant pointing at the event's id, and an email template pointing at the
 * participant's id. Rows must be created in that order because each needs the generated id of the
 * one before. The whole block is guarded only by a lookup of the event id. If the event exists,
 * nothing is created, and the participant or template is not checked separately.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.notification.EventEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventTemplateEntity;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UsageReportUpgrade extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(UsageReportUpgrade.class);

    private UpgradeVersion uv = UpgradeVersion.valueOf(43);

    private final ActiveObjects ao;
    private final I18n i18n;

    @Inject
    public UsageReportUpgrade(final ActiveObjects ao, final I18n i18n) {
        this.ao = ao;
        this.i18n = i18n;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(final Long companyId, final UpgradeVersion mv) {

        // Looks up by the enum's fixed id, the same value later written to the ID column, so a
        // second run finds the row and skips creation.
        EventEntity[] existing = ao.find(EventEntity.class, Query.select().where("ID = ?", EventEnum.USAGE_REPORT_EXPORT.getId()));
        if (existing == null || existing.length == 0) {
            EventEntity usageReportExport = ao.create(EventEntity.class,
                    new DBParam("id".toUpperCase(), EventEnum.USAGE_REPORT_EXPORT.getId()),
                    new DBParam("name".toUpperCase(), i18n.getText(EventEnum.USAGE_REPORT_EXPORT.getName())));
            EventParticipantEntity usageReportParticipant = ao.create(EventParticipantEntity.class,
                    new DBParam("description".toUpperCase(), "UpRaise usage report excel export"),
                    new DBParam("event_id".toUpperCase(), usageReportExport.getId()),
                    new DBParam("participant_type".toUpperCase(), ParticipantTypeEnum.USER.getType()));
            // The {{toDisplayName}} and {{fileUrl}} placeholders are stored as literal text;
            // nothing in this task fills them in.
            String usageExportBody = "<div style=\"font:normal 14px/20px arial,sans-serif\">\r\n" + 
            		"\t\t\t\t\t<span style=\"color:black;\">Hi {{toDisplayName}},</span><br>\r\n" + 
            		"\t\t\t\t\t<p>Please find the download link for exporting usage report for selected users within UpRaise.</p>\r\n" + 
            		"\t\t\t\t\t<p style=\"color:black;\"><a href=\"{{fileUrl}}\">click here to download</a>.</p>\r\n" + 
            		"\t\t\t\t\t<p style=\"color:black;\">Thanks<br>\r\n" + 
            		"\t\t\t\t\tTeam UpRaise</p>\r\n" + 
            		"\t\t\t\t\t</div>";

            EventTemplateEntity leaveExportTemplate = ao.create(EventTemplateEntity.class,
                    new DBParam("notification_type".toUpperCase(), NotificationTypeEnum.EMAIL.getType()),
                    new DBParam("event_participant_id".toUpperCase(), usageReportParticipant.getId()),
                    new DBParam("subject".toUpperCase(), "UpRaise usage report excel export"),
                    new DBParam("body".toUpperCase(), usageExportBody));
            // Audit fields are set only on the template row, with null as the second argument.
            AOUtils.setAuditInfoOnCreate(leaveExportTemplate, null);

        }
        logger.error("Upgrade VERSION_43 is executed");
    }

}
