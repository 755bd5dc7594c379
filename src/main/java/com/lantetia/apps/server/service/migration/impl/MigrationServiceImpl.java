/*
 * Copies data from an older stored model into the current entity tables, gated by a model version
 * and a migration status that both live as KEY/VALUE rows in UpraiseProperties. migrate reads
 * MODEL_VERSION and runs only when it equals LAST_MODEL_VERSION and the stored status is not 3. In
 * that case it writes status 2, updates two settings, calls doMigration and then writes status 3.
 * doMigration first empties the target tables and unschedules a one-time job, then hands the
 * shared ActiveObjects instance to the directory, OKR, form, feedback and common migration
 * services in a fixed order, and finally unschedules the jobs listed in UpraiseJobMapping. A
 * failure inside doMigration writes status 4 and rethrows; any other known model version writes
 * status 5 and throws InvalidMigrationException.
 */
package com.lantetia.apps.server.service.migration.impl;

import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.exception.InvalidMigrationException;
import com.lantetia.apps.server.persistence.entity.FeedbackCommentEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackLabelEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackRequestEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackTagEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackTeamsEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackUsersEntity;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserViewEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionReminderEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserObjectivesEntity;
import com.lantetia.apps.server.persistence.entity.esserver.UpraiseJobMapping;
import com.lantetia.apps.server.persistence.entity.esserver.UpraiseProperties;
import com.lantetia.apps.server.persistence.entity.form.FieldEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.form.FormLabelEntity;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.mapping.PKMapping;
import com.lantetia.apps.server.persistence.entity.notification.EventUnsubscriberEntity;
import com.lantetia.apps.server.persistence.entity.objective.ConfidenceStatusEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultProgConfigEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveRelationEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.server.persistence.entity.response.GroupScoreEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseAnswerEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseShareEntity;
import com.lantetia.apps.server.persistence.entity.response.SectionScoreEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewTeamEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewUserEntity;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.server.persistence.entity.workflow.CurrentStepEntity;
import com.lantetia.apps.server.persistence.entity.workflow.CurrentStepPrevEntity;
import com.lantetia.apps.server.persistence.entity.workflow.HistoryStepEntity;
import com.lantetia.apps.server.persistence.entity.workflow.HistoryStepPrevEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;
import com.lantetia.apps.server.service.migration.CommonMigrationService;
import com.lantetia.apps.server.service.migration.DirectoryMigrationService;
import com.lantetia.apps.server.service.migration.FeedbackMigrationService;
import com.lantetia.apps.server.service.migration.FormMigrationService;
import com.lantetia.apps.server.service.migration.MigrationLogService;
import com.lantetia.apps.server.service.migration.OKRMigrationService;
import com.lantetia.apps.server.utils.MigrationUtil;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.migration.MigrationService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.stereotype.Component;

@Component
public class MigrationServiceImpl implements MigrationService {

    private final ActiveObjects ao;
    private static final String MODEL_VERSION = "MODEL_VERSION";
    /**
     * The only stored model version migrate accepts; any other value read from MODEL_VERSION,
     * except the -1 returned when no row is found, is rejected with status 5 and an exception.
     */
    private static final int LAST_MODEL_VERSION = 86;

    /**
     * Key of the UpraiseProperties row holding the status numbers written by setMigrationStatus
     * and read back by getLastMigrationStatus.
     */
    private static final String MIGRATION_STATUS = "MIGRATION_STATUS";
    private static final String KEY_QUERY = "KEY = ?";
    /**
     * Both forms delete every row whose ID is greater than the bound value 0. The quoted form is
     * the fallback used when the unquoted one throws, as on databases that fold unquoted
     * identifiers to lower case, such as PostgreSQL.
     */
    private static final String ID_QUERY = "ID > ?";
    private static final String ID_QUERY_QUOTES = "\"ID\" > ?";

    /**
     * Prefix joined with a numeric job id by toJobId; for example, id 7 gives the job id
     * "UpraiseJob for id=7".
     */
    private static final String JOB_ID_PREFIX = "UpraiseJob for id=";

    private final DirectoryMigrationService directoryMigrationService;
    private final SettingService settingService;
    private final OKRMigrationService okrMigrationService;
    private final FormMigrationService formMigrationService;
    private final FeedbackMigrationService feedbackMigrationService;
    private final SchedulerService schedulerService;
    private final MigrationLogService migrationLogService;
    private final CommonMigrationService commonMigrationService;
    protected final ObjectiveService objectiveService;


    @Inject
    public MigrationServiceImpl(ActiveObjects ao
            , DirectoryMigrationService directoryMigrationService
            , SettingService settingService
            , OKRMigrationService okrMigrationService
            , FormMigrationService formMigrationService
            , FeedbackMigrationService feedbackMigrationService
            , SchedulerService schedulerService
            , MigrationLogService migrationLogService
            , CommonMigrationService commonMigrationService
            , ObjectiveService objectiveService) {
        this.ao = ao;
        this.directoryMigrationService = directoryMigrationService;
        this.settingService = settingService;
        this.okrMigrationService = okrMigrationService;
        this.formMigrationService = formMigrationService;
        this.feedbackMigrationService = feedbackMigrationService;
        this.schedulerService = schedulerService;
        this.migrationLogService = migrationLogService;
        this.commonMigrationService = commonMigrationService;
        this.objectiveService = objectiveService;
    }


    @Override
    public int getMigrationStatus() {
        int migrationStatus = getLastMigrationStatus();
        if (migrationStatus == -1 ) {
            int esModelNumber = getEsModelVersion();
            if (esModelNumber != -1) { //model version already exists
                migrationStatus = 10;
            } else {
                migrationStatus = 0;
            }
        }
        return migrationStatus;
    }

    /**
     * Returns -1 when the row is missing, when its value is null or empty, or when reading or
     * parsing fails. A value such as "abc" makes parseInt throw before the assignment, so the
     * catch logs the error and -1 is returned.
     */
    private int getLastMigrationStatus() {
        int migrationStatus = -1;
        try {
            UpraiseProperties[] properties = ao.find(UpraiseProperties.class, Query.select().where(KEY_QUERY, MIGRATION_STATUS));
            if (properties != null && properties.length > 0) {
                UpraiseProperties property = properties[0];
                if (property.getValue() != null && !property.getValue().equals("")) {
                    migrationStatus = Integer.parseInt(property.getValue());
                }
            }
        } catch (Exception e) {
            migrationLogService.log("### Setting migration status, but got error. error is not expected here", e);
        }
        return migrationStatus;
    }

    /**
     * Three outcomes hang on the stored model version. If it is LAST_MODEL_VERSION the migration
     * runs, unless status 3 was already stored. If it is any other readable number, status 5 is
     * written and InvalidMigrationException is thrown. If it is -1, only a log line is written, so
     * a new install or an unreadable row changes nothing.
     */
    @Override
    public void migrate(UpgradeVersion upgradeVersion) {
        int migrationStatus;
        int esModelNumber = getEsModelVersion();
        if (esModelNumber == LAST_MODEL_VERSION) {
            migrationLogService.log("### This is valid model number required for migration. lets check last migration status if exists");
            migrationStatus = getLastMigrationStatus();
            // The test reduces to "status is not 3", so a run that ended with status 4, or one
            // that stopped while status 2 was stored, is attempted again on the next call.
            if (migrationStatus == -1 || migrationStatus != 3) {
                migrationLogService.log("### Start migration");
                // Status 2 is stored before any data is touched, so a crash partway through leaves
                // 2 rather than the previous value.
                setMigrationStatus(2);
                //updating initial_setup key to true
                updateSetings(SettingsEnum.INITIAL_SETUP.getSetting(), "true");
                // The setting receives the version just below the current one; for example, an
                // upgrade version of 42 writes "41". Both updateSetings calls change existing
                // settings only.
                String lastMaxVersion = Integer.toString(upgradeVersion.getVersion() - 1);//this is current version, last max version is current version minus 1
                updateSetings(SettingsEnum.UPGRADE_VERSION.getSetting(), lastMaxVersion);
                doMigration();
                // This line runs only if doMigration returns normally, because doMigration
                // rethrows every exception after writing status 4.
                setMigrationStatus(3);
                migrationLogService.log("### End migration");
            }
        } else if (esModelNumber != -1) {
            migrationLogService.log(String.format("current old movel version vs expected last model version %d != %d", esModelNumber, LAST_MODEL_VERSION));
            migrationLogService.log(String.format("### Installed ES Model version %d is not valid for upgrade. We need Model version %d", esModelNumber, LAST_MODEL_VERSION));
            setMigrationStatus(5);
            throw new InvalidMigrationException("Invalid migration, this is custom exception");
        } else {
            migrationLogService.log("ES server model number does not exists. This is case with new install");
        }
    }

    @Transactional
    private void doMigration() {
        try {
            cleanTables();

            String jobIdSuffix = "okr-conf-status-update-onetime-job";

            // Removes a one-time scheduled job under the id formed by this prefix and suffix;
            // deleteJob does nothing if no such job is registered.
            JobId jobId = JobId.of("lantetia-upraise-" + jobIdSuffix);

            deleteJob(jobId);

            directoryMigrationService.migrateUnit(ao);
            directoryMigrationService.migrateDesignations(ao);
            directoryMigrationService.migrateUsers(ao);
            directoryMigrationService.migrateRoles(ao);
            directoryMigrationService.migrateUserRoleMapping(ao);
            directoryMigrationService.migratePermissions(ao);
            directoryMigrationService.migrateProperties(ao);
            directoryMigrationService.migrateLabels(ao);
            directoryMigrationService.migrateTeams(ao);
            directoryMigrationService.migrateTeamUsers(ao);
            directoryMigrationService.migrateEmailNotifications(ao);
            okrMigrationService.migrateObjectiveCycles(ao);
            // Confidence statuses must be migrated before the map is built, because
            // getConfidenceStatus reads them back through objectiveService. The same map is then
            // passed to the objective, key result, link and history migrations.
            okrMigrationService.migrateConfidenceStatus(ao);
            Map<Long, ConfidenceStatus> confidenceStatusMap = getConfidenceStatus();
            okrMigrationService.migrateObjective(ao, confidenceStatusMap);
            okrMigrationService.migrateObjectiveUserSharing(ao);
            okrMigrationService.migrateObjectiveTeamSharing(ao);
            okrMigrationService.migrateObjectiveKeyResult(ao, confidenceStatusMap);
            okrMigrationService.migrateObjectiveComment(ao);
            okrMigrationService.migrateObjectiveCommentSharing(ao);
            okrMigrationService.migrateOkrAttachment(ao);
            okrMigrationService.migrateOkrLink(ao, confidenceStatusMap);
            okrMigrationService.migrateOkrGrade(ao);
            okrMigrationService.migrateOkrWatcher(ao);
            okrMigrationService.migrateObjectiveLabels(ao);
            okrMigrationService.migrateKrProgresConfig(ao);
            okrMigrationService.migrateStoreFilter(ao);
            okrMigrationService.migrateFilterUserSharing(ao);
            okrMigrationService.migrateFilterTeamSharing(ao);
            okrMigrationService.migrateOkrHistory(ao, confidenceStatusMap);
            formMigrationService.migrateWorkflow(ao);
            formMigrationService.migrateFormTemplates(ao);
            formMigrationService.migrateWorkflowEntries(ao);
            formMigrationService.migrateCurrentStepsAndMapPreviousStepIds(ao);
            formMigrationService.migrateHistorySteps(ao);
            formMigrationService.migrateCurrentStepsPrevious(ao);
            formMigrationService.migrateHistoryStepsPrevious(ao);
            formMigrationService.migrateForms(ao);
            formMigrationService.migrateFormFields(ao);
            formMigrationService.migrateFormLabels(ao);
            formMigrationService.migrateDistribution(ao);
            formMigrationService.migrateDistributionUser(ao);
            formMigrationService.migrateResponse(ao);
            formMigrationService.migrateDistributionReminder(ao);
            formMigrationService.migrateSectionScore(ao);
            formMigrationService.migrateGroupScore(ao);
            formMigrationService.migrateResponseShare(ao);
            formMigrationService.migrateDistributionUserObjectives(ao);
            formMigrationService.migrateResponseAnswers(ao);
            formMigrationService.addResponseShareMappingForHRUser(ao);
            feedbackMigrationService.migrateFeedbackTags(ao);
            feedbackMigrationService.migrateFeedbackRequest(ao);
            feedbackMigrationService.migrateFeedback(ao);
            feedbackMigrationService.migrateFeedbackLabels(ao);
            feedbackMigrationService.migrateFeedbackComments(ao);
            feedbackMigrationService.migrateFeedbackSharing(ao);
            feedbackMigrationService.migrateFeedbackTeamSharing(ao);
            // User history is migrated near the end, after the objective, form and feedback data,
            // rather than with the other directory tables at the start.
            directoryMigrationService.migrateUserHistory(ao);
            commonMigrationService.migrateToDoExcludedItems(ao);
            // Runs last, so the jobs listed in UpraiseJobMapping are unscheduled only after every
            // migration step has succeeded.
            deleteScheduleESJobs();
        } catch (Exception e) {
            migrationLogService.log("Error", e);
            setMigrationStatus(4);
            throw e;
        }
    }

    /**
     * Indexes the statuses returned by objectiveService by their id. If two statuses share an id,
     * the one later in the list replaces the earlier one, and an empty list gives an empty map.
     */
    private Map<Long, ConfidenceStatus> getConfidenceStatus() {
        List<ConfidenceStatus> confidenceStatus = objectiveService.getConfStatusSettings(null);
        Map<Long, ConfidenceStatus> map = new HashMap<>();
        for (ConfidenceStatus status : confidenceStatus) {
            map.put(status.getId(), status);
        }
        return map;
    }

    /**
     * Streams the UpraiseJobMapping rows, reading only the columns listed by MigrationUtil for
     * UpRaiseJobMappingColumns. For each row the id is turned into a scheduler JobId through
     * toJobId, and that job is unscheduled if it exists.
     */
    private void deleteScheduleESJobs() {
        String querySelect = MigrationUtil.getColumns(MigrationUtil.UpRaiseJobMappingColumns.class);
        ao.stream(UpraiseJobMapping.class, Query.select(querySelect), oldEntity -> {
            final JobId id = toJobId(oldEntity.getID());
            deleteJob(id);
        });
    }

    /**
     * getJobDetails returns null when the scheduler has no job under the id, so unknown ids are
     * skipped and nothing is logged for them. Unscheduling uses the id taken from the returned
     * details.
     */
    private void deleteJob(JobId id) {
        final JobDetails jobDetails = this.schedulerService.getJobDetails(id);
        if (jobDetails != null) {
            migrationLogService.log(String.format("### ### deleted scheduled job for id= %s", jobDetails.getJobId().toString()));
            this.schedulerService.unscheduleJob(jobDetails.getJobId());
        }
    }

    /**
     * Package-private and static so the id format can be built without an instance; it must match
     * the ids under which these jobs were scheduled, or deleteJob will not find them.
     */
    static JobId toJobId(int upraiseJobId) {
        return JobId.of(JOB_ID_PREFIX + upraiseJobId);
    }

    /**
     * Deletion runs roughly in reverse of the migration order in doMigration. Rows from tables
     * that point at others are removed before the tables they point at: key results, comments and
     * sharing before objectives, and responses and distributions before forms and workflow
     * entries. Users and roles are deleted last of all. Only non-system views are removed. Any
     * exception left after the quoted retry propagates into the catch of doMigration.
     */
    private void cleanTables() {
        // PKMapping goes through the Entity variant because its type bound differs from the
        // RawEntity<Long> bound taken by deleteIndividualTableData; the SQL condition is the same.
        deleteIndividualEntityTableData(PKMapping.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(TodoExcludedItemEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ResponseAnswerEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(DistributionUserObjectivesEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(UserHistoryEntity.class, ID_QUERY, ID_QUERY_QUOTES);

        deleteIndividualTableData(ObjectiveHistoryEntity.class, ID_QUERY, ID_QUERY_QUOTES);

        deleteIndividualTableData(UserViewEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ViewUserEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ViewTeamEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteViewTableDataExpectSystemFilter();


        deleteIndividualTableData(KeyResultProgConfigEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveLabelEntity.class, ID_QUERY, ID_QUERY_QUOTES);

        deleteIndividualTableData(WatcherEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveGradeEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(KeyResultActionEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveRelationEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveLinkEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(AttachmentEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveCommentSharingEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveCommentEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(KeyResultEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveTeamSharingEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveUserSharingEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ConfidenceStatusEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ObjectiveCycleEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ResponseShareEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(GroupScoreEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(SectionScoreEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(DistributionReminderEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(ResponseEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(DistributionUserEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(DistributionEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(FormLabelEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(FieldEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(FormEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(CurrentStepPrevEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(HistoryStepPrevEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(CurrentStepEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(HistoryStepEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(WorkflowEntryEntity.class, ID_QUERY, ID_QUERY_QUOTES);

        deleteIndividualTableData(FeedbackTeamsEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(FeedbackUsersEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(FeedbackCommentEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(FeedbackLabelEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(FeedbackEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(FeedbackRequestEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(FeedbackTagEntity.class, ID_QUERY, ID_QUERY_QUOTES);

        deleteIndividualTableData(EventUnsubscriberEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(UserTeamEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(UserRoleEntity.class, ID_QUERY, ID_QUERY_QUOTES);

        deleteIndividualTableData(PermissionsEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        // Team and user rows are deleted through the directory migration service rather than the
        // generic helpers. They are passed the same unquoted and quoted conditions and the same
        // ActiveObjects instance.
        directoryMigrationService.deleteTeamEntityTableData(ID_QUERY, ID_QUERY_QUOTES, ao);
        directoryMigrationService.deleteUserEntityTableData(ID_QUERY, ID_QUERY_QUOTES, ao);
        deleteIndividualTableData(RoleEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(DesignationEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(LabelEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteIndividualTableData(UnitEntity.class, ID_QUERY, ID_QUERY_QUOTES);
        deleteObjectiveHistoryRevision();
    }


    /**
     * Joins HistoryRevisionEntity (alias rev) to ObjectiveHistoryEntity (alias h) on rev.ID =
     * h.REV_ID. Each revision returned by the join is then deleted one at a time.
     */
    private void deleteObjectiveHistoryRevision() {

        Query query = Query.select().alias(HistoryRevisionEntity.class, "rev")
                .alias(ObjectiveHistoryEntity.class, "h")
                .join(ObjectiveHistoryEntity.class, "rev.ID = h.REV_ID");
        HistoryRevisionEntity[] revisions = ao.find(HistoryRevisionEntity.class, query);

        for (HistoryRevisionEntity rev : revisions) {
            ao.delete(rev);
        }
    }

    /**
     * Loads every view whose SYSTEM flag is false and deletes each one separately, so views with
     * the flag set survive the cleanup.
     */
    private void deleteViewTableDataExpectSystemFilter() {
        ViewEntity[] viewEntity = ao.find(ViewEntity.class, Query.select().where("SYSTEM = ? ", false));
        if (viewEntity != null && viewEntity.length > 0) {
            for (ViewEntity v : viewEntity) {
                ao.delete(v);
            }
        }
    }

    /**
     * Runs the unquoted condition first and falls back to the quoted one on any exception, after
     * logging it. An exception thrown by the fallback is not caught here and ends cleanTables.
     */
    private void deleteIndividualTableData(Class<? extends RawEntity<Long>> cls, String idQuery, String idQueryWithQuotes) {
        try {
            migrationLogService.log(String.format("### deleting data for entity = %s", cls.toString()));
            ao.deleteWithSQL(cls, idQuery, 0);
        } catch (Exception e) {
            // retry with the quoted column name
            migrationLogService.log("### ERROR ", e);
            migrationLogService.log(String.format("### deleting data for entity with quotes= %s", cls.toString()));
            ao.deleteWithSQL(cls, idQueryWithQuotes, 0);
        }
    }

    /**
     * Same steps as deleteIndividualTableData, but typed for entities that extend Entity, whose
     * ids are not Long.
     */
    private void deleteIndividualEntityTableData(Class<? extends Entity> cls, String idQuery, String idQueryWithQuotes) {
        try {
            migrationLogService.log(String.format("### deleting data for entity = %s", cls.toString()));
            ao.deleteWithSQL(cls, idQuery, 0);
        } catch (Exception e) {
            migrationLogService.log("### ERROR ", e);
            migrationLogService.log(String.format("### deleting data for entity with quotes= %s", cls.toString()));
            ao.deleteWithSQL(cls, idQueryWithQuotes, 0);
        }
    }

    /**
     * Changes a setting only if findByKey returns one. A missing key leaves the settings untouched
     * and gives no log or error, so migrate continues.
     */
    private void updateSetings(String settingKey, String keyValue) {
        Optional<Setting> settingVoOpt = settingService.findByKey(null, settingKey);
        if (settingVoOpt.isPresent()) {
            Setting initialSetupSetting = settingVoOpt.get();
            initialSetupSetting.setValue(keyValue);
            settingService.save(null, initialSetupSetting);
        }
    }

    //Set migration status, used while migrating to new model version
    private void setMigrationStatus(int migrationStatus) {
        try {
            UpraiseProperties[] properties = ao.find(UpraiseProperties.class, Query.select().where(KEY_QUERY, MIGRATION_STATUS));
            if (properties != null && properties.length > 0) {
                UpraiseProperties property = properties[0];
                property.setValue(String.valueOf(migrationStatus));
                property.save();
            }else {
                ao.create(UpraiseProperties.class, new DBParam("KEY", MIGRATION_STATUS), new DBParam("VALUE", String.valueOf(migrationStatus)));
            }
        } catch (Exception e) {
            migrationLogService.log("### Setting migration status, but got error. error is not expected here", e);
        }
    }

    /**
     * Returns -1 when no MODEL_VERSION row exists or when the value cannot be parsed. A null value
     * makes parseInt throw, the catch logs it, and -1 is returned. migrate treats -1 like a new
     * install and does nothing.
     */
    private int getEsModelVersion() {
        int esModelNumber = -1;
        try {
            UpraiseProperties[] properties = ao.find(UpraiseProperties.class, Query.select().where(KEY_QUERY, MODEL_VERSION));
            if (properties != null && properties.length > 0) {
                UpraiseProperties property = properties[0];
                esModelNumber = Integer.parseInt(property.getValue());
            }
        } catch (Exception e) {
            migrationLogService.log("### Error is not expected here, as table will be created for new install as well", e);
        }
        return esModelNumber;
    }

}
