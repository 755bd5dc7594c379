package com.lantetia.apps.server.service.migration;
import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.OkrReminderFrequencyEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.server.persistence.entity.esserver.ConfidenceStatusMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveCycleMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveKeyResultMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveTeamSharingMapping;
import com.lantetia.apps.server.persistence.entity.objective.ConfidenceStatusEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.service.KeyResultService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/*
 * Migrates objectives, key results, sharing records, confidence statuses and
 * objective cycles from the old data into the new entities. The numeric table
 * codes passed to the PK mapping service are: 5 team, 6 unit, 21 objective
 * cycle, 22 confidence status, 23 objective, 24 objective key result.
 */
@Component
public class OKRMigrationService {

	private final PKMappingService pKMappingService;
	private final MigrationLogService migrationLogService;
	protected final CommonMigrationService commonMigrationService;
	private final KeyResultService krService;

	/*
	 ****************
	 * CONFIDENCE STATUS
	 ****************
	 */

	private void migrateConfidenceStatusEntry(final ActiveObjects ao, final Timestamp current,
			final ConfidenceStatusMapping oldConfStatus) {
		String displayName = oldConfStatus.getDisplayName();
		Integer confidanceStatusType = null;

		// Only the exact default display name (any case) is replaced by the enum label, so a
		// renamed status keeps its custom name. The type is set for the key whatever the display
		// name is.
		if ("not_available".equalsIgnoreCase(oldConfStatus.getKey())) {
			if ("Not Available".equalsIgnoreCase(oldConfStatus.getDisplayName())) {
				displayName = ConfidenceStatusEnum.NOT_AVAILABLE.getLabel();
			}

			confidanceStatusType = ConfidenceStatusEnum.NOT_AVAILABLE.getType();
		} else if ("not_applicable".equalsIgnoreCase(oldConfStatus.getKey())) {
			if ("Not Applicable".equalsIgnoreCase(oldConfStatus.getDisplayName())) {
				displayName = ConfidenceStatusEnum.NOT_APPLICABLE.getLabel();
			}

			confidanceStatusType = ConfidenceStatusEnum.NOT_APPLICABLE.getType();
		}

		boolean isUpgradeScoreRange = false;

		// This chain is separate from the one above, but the keys are distinct, so at most one
		// branch sets the type. Only these three statuses carry a score range. Not-available and
		// not-applicable keep both range bounds null.
		if ("on_track".equalsIgnoreCase(oldConfStatus.getKey())) {
			confidanceStatusType = ConfidenceStatusEnum.ON_TRACK.getType();
			isUpgradeScoreRange = true;
		} else if ("lagging".equalsIgnoreCase(oldConfStatus.getKey())) {
			confidanceStatusType = ConfidenceStatusEnum.LAGGING.getType();
			isUpgradeScoreRange = true;
		} else if ("at_risk".equalsIgnoreCase(oldConfStatus.getKey())) {
			confidanceStatusType = ConfidenceStatusEnum.AT_RISK.getType();
			isUpgradeScoreRange = true;
		}

		Integer scoreRangeFrom = null;
		Integer scoreRangeTo = null;

		// The old score range is a comma separated list; first and last values form the range
		if (isUpgradeScoreRange && StringUtils.isNotBlank(oldConfStatus.getScoreRange())) {
			// The first and last items form the range. For example, "0,10,20,30,40" gives from 0
			// and to 40, and "55" gives from 55 and to 55. The middle items are dropped.
			final List<String> s1 = Lists.newArrayList(oldConfStatus.getScoreRange().split(","));

			// A non-blank string can still split to nothing. For example, "," or ",," gives an
			// empty array, so both bounds stay null.
			if (!s1.isEmpty()) {
				// Integer.valueOf does not trim. An item such as " 40" throws
				// NumberFormatException here, outside the try block, so the failure log below is
				// not written for it.
				scoreRangeFrom = Integer.valueOf(s1.get(0));
				scoreRangeTo = Integer.valueOf(s1.get(s1.size() - 1));
			}
		}

		try {
			// An unrecognised key leaves the type null. No entity or PK mapping is created for it,
			// so objectives and key results that point at it fall back to a null confidence status
			// type.
			if (confidanceStatusType != null) {
				final ConfidenceStatusEntity newConfStatus = (ConfidenceStatusEntity) ao
						.create(
								ConfidenceStatusEntity.class, new DBParam("name".toUpperCase(),
										displayName),
								new DBParam("color_code".toUpperCase(),
										oldConfStatus.getColorCode()),
								new DBParam("conf_status_type".toUpperCase(),
										confidanceStatusType),
								new DBParam("score_range_from".toUpperCase(), scoreRangeFrom),
								new DBParam("score_range_to".toUpperCase(), scoreRangeTo),
								new DBParam("created".toUpperCase(), current),
								new DBParam("created_by".toUpperCase(), "System"),
								new DBParam("modified".toUpperCase(), current),
								new DBParam("modified_by".toUpperCase(), "System"));

				// Code 22 mapping is read when objectives and key results are migrated. Confidence
				// statuses must therefore be migrated before them, or those lookups return null.
				pKMappingService.create(22, Long.valueOf(oldConfStatus.getID()),
						newConfStatus.getId(), ao);
			} else {
				migrationLogService.log(String.format(
						"### We are skipping objective confidence status migration for the old id: %s due to new status type is: %s and the old key is: %s",
						oldConfStatus.getID(), confidanceStatusType, oldConfStatus.getKey()));
			}
		} catch (final Exception e) {
			migrationLogService.log(String.format(
					"### Objective confidence status migration failed, the data is: \noldId: %s \nname: %s \nstatusType: %s",
					oldConfStatus.getID(), displayName, confidanceStatusType));

			// The error is logged with context and then rethrown, so the caller still sees the
			// failure. This entry is not silently skipped.
			throw e;
		}
	}

	/*
	 ****************
	 * OBJECTIVE CYCLE
	 ****************
	 */
	private void migrateObjectiveCycleEntry(final ActiveObjects ao, final ObjectiveCycleMapping oldCycle) {
		createObjectiveCycle(oldCycle, ao);
	}

	/*
	 ****************
	 * OBJECTIVE
	 ****************
	 */

	private void migrateObjectiveEntry(final ActiveObjects ao, final Map confidenceStatusMap,
			final ObjectiveMapping oldObjective) {
		final User ownerUser = commonMigrationService.getUserFromDB(oldObjective.getOwner(), ao);
		final Long oldObjCycleId = oldObjective.getObjectiveCycle() != null ? Long.valueOf(oldObjective.getObjectiveCycle().getID()) : null;
		// Code 21 maps old cycle ids to new ones. If the old objective has no cycle, or its cycle
		// was not migrated, this is null, and the objective is skipped below.
		final Long objCycleId = pKMappingService.getNewId(21, oldObjCycleId, ao);
		final Long type = getObjectiveType(oldObjective.getType());
		final Long status = getObjectiveStatus(oldObjective.getStatus());
		final Long confStatusOldId = oldObjective.getConfStatus() != null ? Long.valueOf(oldObjective.getConfStatus().getID()) : null;
		final Long confStatusNewId = pKMappingService.getNewId(22, confStatusOldId, ao);

		// With no mapped status, the objective defaults to NOT_AVAILABLE. If a mapping exists but
		// the new id is missing from confidenceStatusMap, the type becomes null instead.
		Integer confStatusType = ConfidenceStatusEnum.NOT_AVAILABLE.getType();
		ConfidenceStatus confidenceStatus = null;
		if (confStatusNewId != null) {
			confidenceStatus = (ConfidenceStatus) confidenceStatusMap.get(confStatusNewId);
			confStatusType = confidenceStatus != null ? confidenceStatus.getConfStatusType() : null;
		}

		final String message = commonMigrationService.getComment(oldObjective.getMessage(), ao);

		final Long oldTeamId = oldObjective.getTeam() != null ? Long.valueOf(oldObjective.getTeam().getID()) : null;
		// Codes 5 and 6 map teams and units. Both are optional, and a null result is stored as a
		// null team_id or unit_id rather than causing a skip.
		final Long newTeamId = pKMappingService.getNewId(5, oldTeamId, ao);

		final Long oldUnitId = oldObjective.getUnit() != null ? Long.valueOf(oldObjective.getUnit().getID()) : null;
		final Long unitId = pKMappingService.getNewId(6, oldUnitId, ao);
		Date startDate = oldObjective.getStartDate();

		// A missing start date is filled from the mapped cycle's start date. If the cycle or its
		// date is absent, startDate stays null and the objective is skipped.
		if (startDate == null) {
			migrationLogService.log("### Objective start date is null for migration for old objective id: " + oldObjective.getID()
					+ ", so we assign objective cycle start date in that case.");
			final ObjectiveCycleEntity objectiveCycleEntity = ao.get(ObjectiveCycleEntity.class, objCycleId);

			if (objectiveCycleEntity != null && objectiveCycleEntity.getStartDate() != null) {
				startDate = objectiveCycleEntity.getStartDate();
			}
		}

		try {
			// These five values are mandatory. Team, unit, confidence status and due date may be
			// null without preventing creation.
			if (status != null && ownerUser != null && objCycleId != null && type != null && startDate != null) {
				final ObjectiveEntity entity = (ObjectiveEntity) ao
						.create(
								ObjectiveEntity.class, new DBParam("due_date".toUpperCase(),
										oldObjective.getDueDate()),
								new DBParam("is_deleted".toUpperCase(), oldObjective.getIsDeleted()),
								new DBParam("message".toUpperCase(), message),
								new DBParam("progress_percentage".toUpperCase(),
										oldObjective.getProgress()),
								new DBParam("punch_in_time".toUpperCase(), oldObjective.getPunchedIn()),
								new DBParam("shared_with".toUpperCase(),
										Long.valueOf(oldObjective.getSharedWith().intValue())),
								new DBParam("start_date".toUpperCase(), startDate),
								new DBParam("status".toUpperCase(), status),
								new DBParam("title".toUpperCase(), oldObjective.getTitle()),
								new DBParam("objective_cycle_id".toUpperCase(), objCycleId),
								new DBParam("owner_id".toUpperCase(), ownerUser.getId()),
								new DBParam("objective_type".toUpperCase(), type),
								new DBParam("team_id".toUpperCase(), newTeamId),
								new DBParam("unit_id".toUpperCase(), unitId),
								new DBParam("conf_status".toUpperCase(), confStatusType),
								new DBParam("conf_score".toUpperCase(),
										getConfidanceScore(oldObjective.getConfidenceScore(), confStatusType)),
								new DBParam("created".toUpperCase(), oldObjective.getCreated()),
								new DBParam("created_by".toUpperCase(), oldObjective.getCreator()),
								new DBParam("modified".toUpperCase(), oldObjective.getModified()),
								new DBParam("modified_by".toUpperCase(), oldObjective.getModifiedBy()));

				// okrConcat needs the generated id, so it can only be built after create and must
				// be saved separately. For example, id 42 with the title "Grow revenue" gives
				// "OBJ-42 Grow revenue".
				ObjectiveEntity updatedEntity = entity;

				final StringBuilder okrConcat = new StringBuilder();
				okrConcat.append("OBJ-").append(updatedEntity.getId()).append(" ").append(updatedEntity.getTitle());
				updatedEntity.setOkrConcat(okrConcat.toString());
				updatedEntity.save();

				// Map the old objective id to the new one
				pKMappingService.create(23, Long.valueOf(oldObjective.getID()), entity.getId(), ao);
			} else {
				// The log shows old and new values side by side, so the null field that caused the
				// skip can be identified.
				migrationLogService.log(String.format(
						"### We are skipping objective migration for the old id: %s due to the data is: \nold_status: %s \nold_owner: %s \nold_cycle_id: %s \nold_type: %s \nold_start_date: %s \nold_title: %s\nnew_status: %s \nnew_owner: %s \nnew_cycle_id: %s \nnew_type: %s \nnew_start_date: %s",
						oldObjective.getID(), oldObjective.getStatus(), oldObjective.getOwner(),
						oldObjCycleId, oldObjective.getType(), oldObjective.getStartDate(),
						oldObjective.getTitle(), status, ownerUser != null ? ownerUser.getId() : null,
						objCycleId, type, startDate));
			}
		} catch (final Exception e) {
			migrationLogService.log(String.format(
					"### Objective migration failed, the data is: \noldId: %s \ntitle: %s \nstatus: %s \nowner: %s \ncycleId: %s \nsharedWith: %s \ntype: %s \nstartDate: %s \ndueDate: %s \nConfidanceStatus: %s",
					oldObjective.getID(), oldObjective.getTitle(), status,
					ownerUser != null ? ownerUser.getId() : null, objCycleId, oldObjective.getSharedWith(),
					type, oldObjective.getStartDate(), oldObjective.getDueDate(), confStatusType));

			throw e;
		}
	}

	/*
	 ****************
	 * OBJECTIVE USER SHARING
	 ****************
	 */
	private void migrateObjectiveUserSharingEntry(final ActiveObjects ao,
			final ObjectiveSharingMapping oldObjectiveSharing) {

		final Long objectiveOldId = oldObjectiveSharing.getObjective() != null
				? Long.valueOf(oldObjectiveSharing.getObjective().getID())
				: null;

		// Sharing rows whose objective was skipped or not yet migrated resolve to null here, and
		// are logged and skipped.
		final Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
		final User ownerUser = commonMigrationService.getUserFromDB(oldObjectiveSharing.getUsername(), ao);

		try {
			// ownerUser is already known to be non-null in this branch, so user_id is never null.
			if (ownerUser != null && objectiveNewId != null) {
				ao.create(
						ObjectiveUserSharingEntity.class, new DBParam("objective_id".toUpperCase(),
								objectiveNewId),
						new DBParam("user_id".toUpperCase(),
								ownerUser != null ? ownerUser.getId() : null));
			} else {
				migrationLogService.log(String.format(
						"### We are skipping objective user sharing migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_user: %s\nnew_objective_id: %s \nnew_user_id: %s",
						oldObjectiveSharing.getID(),
						oldObjectiveSharing.getObjective() != null
								? oldObjectiveSharing.getObjective().getID()
								: null,
						oldObjectiveSharing.getUsername(), objectiveNewId,
						ownerUser != null ? ownerUser.getId() : null));
			}
		} catch (

		final Exception e) {
			migrationLogService.log(String.format(
					"### Objective user sharing failed, the data is: \nobjectiveId: %s \nuserId: %s",
					objectiveNewId, ownerUser != null ? ownerUser.getId() : null));

			throw e;
		}
	}

	/*
	 ****************
	 * OBJECTIVE TEAM SHARING
	 ****************
	 */
	private void migrateObjectiveTeamSharingEntry(final ActiveObjects ao,
			final ObjectiveTeamSharingMapping oldObjectiveSharing) {
		final Long objectiveOldId = oldObjectiveSharing.getObjective() != null
				? Long.valueOf(oldObjectiveSharing.getObjective().getID())
				: null;
		final Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
		final Long oldTeamId = oldObjectiveSharing.getTeam() != null ? Long.valueOf(oldObjectiveSharing.getTeam().getID()) : null;
		final Long newTeamId = pKMappingService.getNewId(5, oldTeamId, ao);

		try {
			// Both the objective and the team must have been migrated under codes 23 and 5.
			// Otherwise the sharing row is logged and skipped.
			if (objectiveNewId != null && newTeamId != null) {
				ao.create(
						ObjectiveTeamSharingEntity.class, new DBParam("objective_id".toUpperCase(),
								objectiveNewId),
						new DBParam("team_id".toUpperCase(), newTeamId));

			} else {
				migrationLogService.log(String.format(
						"### We are skipping objective team sharing migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_team_id: %s\nnew_objective_id: %s \nnew_team_id: %s",
						oldObjectiveSharing.getID(), objectiveOldId, oldTeamId, objectiveNewId, newTeamId));
			}
		} catch (

		final Exception e) {
			migrationLogService.log(String.format(
					"### Objective team sharing failed, the data is: \nobjectiveId: %s \nteamId: %s",
					objectiveNewId, newTeamId));

			throw e;
		}
	}

	/*
	 ****************
	 * OBJECTIVE KEY RESULT
	 ****************
	 */
	private void migrateObjectiveKeyResultEntry(final ActiveObjects ao, final Map confidenceStatusMap,
			final ObjectiveKeyResultMapping oldObjectiveKR) {
		final User ownerUser = commonMigrationService.getUserFromDB(oldObjectiveKR.getOwner(), ao);
		final Long type = getKeyResultType(oldObjectiveKR.getType());
		final Long objectiveOldId = oldObjectiveKR.getObjective() != null
				? Long.valueOf(oldObjectiveKR.getObjective().getID()) : null;
		final Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);

		// The new objective is loaded only to copy its start date. Key results take the
		// objective's start date, which may be the cycle date fallback, and do not use a date of
		// their own.
		final ObjectiveEntity obj = CommonMigrationService.getObjective(objectiveNewId, ao);
		final Long confStatusOldId = oldObjectiveKR.getConfStatus() != null
				? Long.valueOf(oldObjectiveKR.getConfStatus().getID()) : null;
		final Long confStatusNewId = pKMappingService.getNewId(22, confStatusOldId, ao);

		ConfidenceStatus confidenceStatus = null;
		// This uses the same default rule as objectives. With no mapping the type is
		// NOT_AVAILABLE, and with a mapping that is absent from the map it is null.
		Integer confStatusType = ConfidenceStatusEnum.NOT_AVAILABLE.getType();

		if (confStatusNewId != null) {
			confidenceStatus = (ConfidenceStatus) confidenceStatusMap.get(confStatusNewId);
			confStatusType = confidenceStatus != null ? confidenceStatus.getConfStatusType() : null;
		}
		final String message = commonMigrationService.getComment(oldObjectiveKR.getMessage(), ao);
		// A missing reminder frequency becomes NONE, so reminder_frequency is never null.
		final Long frequency = oldObjectiveKR.getFrequency() != null
				? Long.valueOf(oldObjectiveKR.getFrequency().intValue()) : OkrReminderFrequencyEnum.NONE.getId().longValue();

		// A missing index number is taken from krService for the new objective. This is evaluated
		// even when objectiveNewId is null, in which case the entry is skipped below if the index
		// is also null.
		final Integer indexNumber = oldObjectiveKR.getIndexNo() != null ? oldObjectiveKR.getIndexNo()
				: krService.getKrMaxIndexNumber(null, objectiveNewId);

		try {
			// The owner is optional for key results, unlike objectives. A missing user gives a
			// null owner_id instead of a skip.
			if (objectiveNewId != null && indexNumber != null && type != null) {
				final KeyResultEntity entity = (KeyResultEntity) ao.create(KeyResultEntity.class,
						new DBParam("title".toUpperCase(), oldObjectiveKR.getName()),
						new DBParam("description".toUpperCase(), message),
						new DBParam("okr_type".toUpperCase(), type),
						new DBParam("objective_id".toUpperCase(), objectiveNewId),
						new DBParam("owner_id".toUpperCase(), ownerUser != null ? ownerUser.getId() : null),
						new DBParam("current_value".toUpperCase(), oldObjectiveKR.getCurrentValue()),
						new DBParam("target_value".toUpperCase(), oldObjectiveKR.getTargetValue()),
						new DBParam("original_value".toUpperCase(), oldObjectiveKR.getOriginalValue()),
						new DBParam("is_deleted".toUpperCase(), oldObjectiveKR.getIsDeleted()),
						new DBParam("start_date".toUpperCase(), obj.getStartDate()),
						new DBParam("due_date".toUpperCase(), oldObjectiveKR.getDueDate()),
						new DBParam("index_number".toUpperCase(), indexNumber),
						new DBParam("reminder_date".toUpperCase(), oldObjectiveKR.getReminder()),
						new DBParam("reminder_frequency".toUpperCase(), frequency),
						new DBParam("weightage".toUpperCase(), oldObjectiveKR.getWeightage() != null
								? Long.valueOf(oldObjectiveKR.getWeightage().longValue()) : null),
						new DBParam("punched_in_time".toUpperCase(), oldObjectiveKR.getPunchedIn()),
						new DBParam("conf_status".toUpperCase(), confStatusType),
						new DBParam("conf_score".toUpperCase(),
								getConfidanceScore(oldObjectiveKR.getConfidenceScore(), confStatusType)),
						new DBParam("progress_cal_formula".toUpperCase(), oldObjectiveKR.getProgressCalFormula()),
						new DBParam("progress_cal_mode".toUpperCase(), oldObjectiveKR.getProgressCalMode()),
						new DBParam("created".toUpperCase(), oldObjectiveKR.getCreated()),
						new DBParam("created_by".toUpperCase(), oldObjectiveKR.getCreator()),
						new DBParam("modified".toUpperCase(), oldObjectiveKR.getModified()),
						new DBParam("modified_by".toUpperCase(), oldObjectiveKR.getModifiedBy()));

				// The concat field depends on the generated id, so it is set after create.
				setkeyResultConcatField(entity);
				// Code 24 maps old key result ids to new ones for data migrated after key results.
				pKMappingService.create(24, Long.valueOf(oldObjectiveKR.getID()), entity.getId(),
						ao);
			} else {
				migrationLogService.log(String.format(
						"### We are skipping objective key result migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_index_no: %s \nold_type: %s \nold_title: %s\nnew_objective_id: %s \nnew_index_no: %s \nnew_type: %s",
						oldObjectiveKR.getID(), objectiveOldId, oldObjectiveKR.getIndexNo(),
						oldObjectiveKR.getType(), oldObjectiveKR.getName(), objectiveNewId, indexNumber,
						type));
			}
		} catch (final Exception e) {
			migrationLogService.log(String.format(
					"### Objective key result migration failed, the data is: \noldId: %s \nobjectiveId: %s \nindexNo: %s \ntype: %s \nfrequency: %s \nconfidanceStatus: %s \nprogCalMode: %s",
					oldObjectiveKR.getID(), objectiveNewId, indexNumber, type,
					oldObjectiveKR.getFrequency(), confStatusType, oldObjectiveKR.getProgressCalMode()));

			throw e;
		}
	}

}
