/*
 * Moves OKR cycles and objectives between statuses according to the current date in a company's
 * time zone. runOkrJob loads the company's cycles. Each scheduled cycle whose start has arrived
 * becomes active, and so do the scheduled objectives in it. Each active cycle past its due date
 * becomes ready-to-close or pending-review, depending on its grading type. updateObjectives then
 * handles objectives one by one: due-date pass first, then start-date pass, then a
 * confidence-status refresh, all writing into one shared set of touched ids that is published as a
 * single event. The two other public entry points repeat this for one cycle using the company's
 * stored time zone.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.event.okr.OkrCustomFieldEvent;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.dateformat.DateFormatService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Job for handling scheduled objectives, cycles, past due dates
 */
@Component
public class OkrJobHandler {

    public static final Logger logger = LoggerFactory.getLogger(OkrJobHandler.class);
    /**
     * Log format shared by the three places that log the computed local date.
     */
    private static final String USER_LOCAL_DATE = "userLocalDate = {}";

    @Inject
    ObjectiveCycleService objectiveCycleService;

    @Inject
    ObjectiveService objectiveService;

    @Inject
    SettingService settingService;

    @Inject
    KeyResultService keyResultService;

    @Inject
    EventPublisherService eventPublisher;

    /**
     * Entry point for the scheduled job; any exception is logged and swallowed, so the caller
     * never sees a failure from this run.
     */
    public void runOkrJob(Long companyId, TimeZone tz) {
        try {
            // Used only for the log line; a null tz still goes on to DateFormatter unchanged.
            String tzId = Optional.ofNullable(tz).map(TimeZone::getID).orElse("");

            logger.debug("Inside okr status update job for companyId = {} and TimeZone = {} ", companyId, tzId);

            // Holds the company id only when it is non-null; otherwise an empty set is passed to
            // findAllByCompanies.
            Set<Long> companies = new HashSet<>();
            if (companyId != null)
                companies.add(companyId);

            // The same getFromDate helper is applied to each cycle's start date below, so both
            // sides of the start comparison go through one conversion.
            Date userLocalDate = DateFormatter.getFromDate(new Date(), tz);
            logger.debug(USER_LOCAL_DATE, userLocalDate);

            //fetch filtered cycles
            List<ObjectiveCycle> objectiveCycles = this.objectiveCycleService.findAllByCompanies(companies);
            logger.debug("no. of Objective cycles = {}", CollectionUtils.size(objectiveCycles));

            // An empty cycle list skips only the cycle pass; objectives are still updated on the
            // next line.
            if (CollectionUtils.isNotEmpty(objectiveCycles))
                updateObjectiveCycles(companyId, objectiveCycles, userLocalDate, tz);

            // A null cycle id means the objective passes are not narrowed to one cycle.
            updateObjectives(companyId, tz, null);

        } catch (Exception e) {
            logger.error("Error in runOkrJob", e);
        }
    }

    /**
     * The three passes share updatedObjIds, so the final event carries every objective any of them
     * saved; the order matters because the start-date pass asks only for SCHEDULED objectives, so
     * one already moved on by the due-date pass is not reset to READY.
     */
    private void updateObjectives(Long companyId, TimeZone tz, Long cycleId) {
        Set<Long> updatedObjIds = new HashSet<>();

        LocalDate localDate = DateFormatter.getLocalDateInUserTimeZone(new Date(), tz);
        // Takes the user's calendar day and expresses its midnight in the server's default zone,
        // so the date queries compare against the start of the user's day.
        Date currentDate = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());

        updateDueDatePassedObjectives(companyId, currentDate, updatedObjIds, cycleId);
        // The start-date pass gets currentDate passed through getToDate, while the due-date pass
        // above gets the bare midnight value.
        updateStartDatePassedObjectives(companyId, DateFormatter.getToDate(currentDate), updatedObjIds, cycleId);

        // Runs after both status passes so the READY and IN_PROGRESS filter sees the statuses they
        // just saved.
        updateConfidenceStatus(companyId, updatedObjIds, cycleId);

        // Published even when the set is empty.
        publishCustomFieldsEvent(companyId, updatedObjIds);
    }

    /**
     * Both checks run on the same in-memory object, so a cycle whose start and due dates have both
     * passed goes SCHEDULE to ACTIVE and then on to READY_TO_CLOSE or PENDIND_REVIEW in a single
     * run.
     */
    private void updateObjectiveCycles(Long companyId, List<ObjectiveCycle> objectiveCycles, Date userLocalDate, TimeZone tz) {
        for (ObjectiveCycle objectiveCycle : objectiveCycles) {
            updateScheduledCycle(companyId, objectiveCycle, userLocalDate, tz);
            updateActiveCycle(companyId, objectiveCycle, userLocalDate, tz);
        }
    }

    private void updateScheduledCycle(Long companyId, ObjectiveCycle objectiveCycle, Date userLocalDate, TimeZone tz) {
        try {
            //scheduled to active if start date is passed
            Date cycleStartDate = DateFormatter.getFromDate(objectiveCycle.getStartDate(), tz);

            // True when the local date is on or after the converted start date; the equals check
            // makes the start day itself count.
            boolean startEqOrBefore = (userLocalDate.equals(cycleStartDate) || userLocalDate.after(cycleStartDate));

            logger.debug("Objective cycle id = {}, status = {}, start = {}, startEqOrBefore = {}",
                    objectiveCycle.getId(), objectiveCycle.getStatus(), cycleStartDate, startEqOrBefore);

            // Only cycles still in SCHEDULE status are moved; an ACTIVE cycle with a past start is
            // left alone.
            if(ObjectiveCycleStatusEnum.SCHEDULE.getStatus().equals(objectiveCycle.getStatus()) && startEqOrBefore) {
                objectiveCycle.setStatus(ObjectiveCycleStatusEnum.ACTIVE.getStatus());

                // Snapshot taken after the new status is set, so the saved value object carries
                // ACTIVE.
                ObjectiveCycleVo objCycleVo = ObjectiveCycleVo.populate(objectiveCycle);

                //scheduled to ready for objective under cycle
                updateScheduledCycleObjectives(companyId, objectiveCycle, userLocalDate, tz);

                // The cycle is saved only after its objectives; if this save throws, the
                // objectives already saved stay changed and the error is only logged.
                this.objectiveCycleService.updateFromDailyJob(companyId, objCycleVo);

                // This event is keyed by cycle id, unlike the objective-id set used in
                // updateObjectives.
                publishCustomFieldsEvent(companyId, objectiveCycle.getId());
            }

        } catch (Exception e) {
            logger.error("Error in updateScheduledCycle", e);
        }
    }

    private void updateScheduledCycleObjectives(Long companyId, ObjectiveCycle objectiveCycle, Date userLocalDate, TimeZone tz) {
        // Loads every objective in the cycle; the per-objective method decides which ones change.
        List<Objective> cycleObjectives = this.objectiveService.getObjectivesInCycle(objectiveCycle.getId(), new ObjectiveConverterConfig());
        if (CollectionUtils.isNotEmpty(cycleObjectives)) {
            for (Objective obj : cycleObjectives) {
                updateScheduledCycleObjective(companyId, obj, userLocalDate, tz);
            }
        }
    }

    /**
     * Compares against the objective's own start date, not the cycle's, so an objective starting
     * later stays SCHEDULED until the start-date pass picks it up on a later run.
     */
    private void updateScheduledCycleObjective(Long companyId, Objective objective, Date userLocalDate, TimeZone tz) {
        try {
            Date cycleStartDate = DateFormatter.getFromDate(objective.getStartDate(), tz);
            boolean startEqOrBefore = (userLocalDate.equals(cycleStartDate) || userLocalDate.after(cycleStartDate));

            if(ObjectiveStatusEnum.SCHEDULED.getStatus().equals(objective.getStatus()) && startEqOrBefore) {
                objective.setStatus(ObjectiveStatusEnum.READY.getStatus());

                // Confidence status and score are recomputed before the save so the saved value
                // object includes them.
                this.objectiveService.updateConfStatusAndScore(companyId, objective, Boolean.FALSE);

                this.objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));
            }

        } catch (Exception e) {
            logger.error("Error in updateScheduledCycleObjective", e);
        }
    }

    /**
     * Mirrors updateScheduledCycle for the end of a cycle, using getToDate on the due date instead
     * of getFromDate.
     */
    private void updateActiveCycle(Long companyId, ObjectiveCycle objectiveCycle, Date userLocalDate, TimeZone tz) {
        try {
            //active to ready to close or pending review if end date is passed
            Date cycleDueDate = DateFormatter.getToDate(objectiveCycle.getDueDate(), tz);

            // Strict after, so on the due day itself the cycle stays ACTIVE and moves only once
            // the local date is past the converted due date.
            boolean dueBefore = userLocalDate.after(cycleDueDate);

            logger.debug("Objective cycle id = {}, status = {}, end = {}, dueBefore = {}",
                    objectiveCycle.getId(), objectiveCycle.getStatus(), cycleDueDate, dueBefore);

            if(ObjectiveCycleStatusEnum.ACTIVE.getStatus().equals(objectiveCycle.getStatus()) && dueBefore) {
                // A cycle with no grading skips review; any other grading type waits in
                // PENDIND_REVIEW.
                if (GradingTypeEnum.GRADE_NONE.getType().equals(objectiveCycle.getGradingType()))
                    objectiveCycle.setStatus(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus());
                else
                    objectiveCycle.setStatus(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus());

                ObjectiveCycleVo objCycleVo = ObjectiveCycleVo.populate(objectiveCycle);

                //objective status update
                updateActiveCycleObjectives(companyId, objectiveCycle);

                this.objectiveCycleService.updateFromDailyJob(companyId, objCycleVo);

                publishCustomFieldsEvent(companyId, objectiveCycle.getId());
            }
        } catch (Exception e) {
            logger.error("Error in updateActiveCycle", e);
        }
    }

    /**
     * Same transition as updateActiveCycle but with no due-date check, so any ACTIVE cycle passed
     * in is closed out immediately.
     */
    private void updateActiveCycleFromList(Long companyId, ObjectiveCycle objCycle) {
        try {
            logger.debug("Objective cycle id = {}, status = {}",
                    objCycle.getId(), objCycle.getStatus());

            if(ObjectiveCycleStatusEnum.ACTIVE.getStatus().equals(objCycle.getStatus())) {
                if (GradingTypeEnum.GRADE_NONE.getType().equals(objCycle.getGradingType()))
                    objCycle.setStatus(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus());
                else
                    objCycle.setStatus(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus());

                ObjectiveCycleVo objectiveCycleVo = ObjectiveCycleVo.populate(objCycle);

                //objective status update
                updateActiveCycleObjectives(companyId, objCycle);

                this.objectiveCycleService.updateFromDailyJob(companyId, objectiveCycleVo);

                publishCustomFieldsEvent(companyId, objCycle.getId());
            }
        } catch (Exception e) {
            logger.error("Error in updateActiveCycleFromList", e);
        }
    }

    private void updateActiveCycleObjectives(Long companyId, ObjectiveCycle objectiveCycle) {
        // Loads all objectives of the cycle; non-open ones are filtered out in
        // updateActiveCycleObjective.
        List<Objective> cycleObjectives = this.objectiveService.getObjectivesInCycle(objectiveCycle.getId(), new ObjectiveConverterConfig());
        if (CollectionUtils.isNotEmpty(cycleObjectives)) {
            for (Objective obj : cycleObjectives) {
                updateActiveCycleObjective(companyId, objectiveCycle, obj);
            }
        }
    }

    private void updateActiveCycleObjective(Long companyId, ObjectiveCycle objectiveCycle, Objective objective) {
        try {
            // Only SCHEDULED, READY and IN_PROGRESS objectives are moved; any other status is left
            // as it is.
            if(ObjectiveStatusEnum.SCHEDULED.getStatus().equals(objective.getStatus()) || ObjectiveStatusEnum.READY.getStatus().equals(objective.getStatus())
                || ObjectiveStatusEnum.IN_PROGRESS.getStatus().equals(objective.getStatus())) {

                // Kept because updateLinkConfStatus needs the status from before the change, while
                // it receives the saved result.
                Long oldStatus = objective.getStatus();
                // Decided by the cycle's grading type, matching the cycle's own transition: no
                // grading gives READY_TO_CLOSE, otherwise READY_FOR_GRADING.
                if (GradingTypeEnum.GRADE_NONE.getType().equals(objectiveCycle.getGradingType()))
                    objective.setStatus(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());
                else
                    objective.setStatus(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());

                this.objectiveService.updateConfStatusAndScore(companyId, objective, Boolean.FALSE);

                Objective objResult = this.objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));

                //update all objective linked confStatus
                this.objectiveService.updateLinkConfStatus(companyId, objResult, oldStatus);
            }
        } catch (Exception e) {
            logger.error("Error in updateActiveCycleObjective", e);
        }
    }

    /**
     * localDate here is already the getToDate value computed in updateObjectives.
     */
    private void updateStartDatePassedObjectives(Long companyId, Date localDate, Set<Long> updatedObjIds, Long cycleId) {
        try {
            List<Long> startStatuses = new ArrayList<>();
            startStatuses.add(ObjectiveStatusEnum.SCHEDULED.getStatus());

            // The service is asked only for SCHEDULED objectives, so none in a later status reach
            // the loop.
            List<Objective> startDatePassedObjs = this.objectiveService.getStartDatePassedObjectives(companyId, localDate, startStatuses, cycleId);
            if (CollectionUtils.isNotEmpty(startDatePassedObjs)) {
                for (Objective obj : startDatePassedObjs) {
                    updateStartDatePassedObjective(companyId, updatedObjIds, obj);
                }
            }

        } catch (Exception e) {
            logger.error("Error in updateStartDatePassedObjectives", e);
        }
    }

    /**
     * Does no status or date check of its own and relies on the query's filtering.
     */
    private void updateStartDatePassedObjective(Long companyId, Set<Long> updatedObjIds, Objective obj) {
        try {
            Objective objective = obj;

            objective.setStatus(ObjectiveStatusEnum.READY.getStatus());

            this.objectiveService.updateConfStatusAndScore(companyId, objective, Boolean.FALSE);

            this.objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));

            // The id is recorded only after the save succeeds, so a failed objective is left out
            // of the published event.
            updatedObjIds.add(objective.getId());
        } catch (Exception e) {
            logger.error("Error in updateStartDatePassedObjective", e);
        }
    }

    private void updateDueDatePassedObjectives(Long companyId, Date userLocalDate, Set<Long> updatedObjIds, Long cycleId) {
        try {
            List<Long> statuses = new ArrayList<>();

            // The same three open statuses that updateActiveCycleObjective moves.
            statuses.add(ObjectiveStatusEnum.SCHEDULED.getStatus());
            statuses.add(ObjectiveStatusEnum.READY.getStatus());
            statuses.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());

            List<Objective> objectives = this.objectiveService.getDueDatePassedObjectives(companyId, userLocalDate, statuses, cycleId);
            if (CollectionUtils.isNotEmpty(objectives)) {
                for (Objective obj : objectives) {
                    updateDueDatePassedObjective(companyId, updatedObjIds, obj);
                }
            }
        } catch (Exception e) {
            logger.error("Error in updateDueDatePassedObjectives", e);
        }

    }

    private void updateDueDatePassedObjective(Long companyId, Set<Long> updatedObjIds, Objective obj) {
        try {
            Objective objective = obj;
            Long oldStatus = objective.getStatus();
            // Reads the grading type through the objective's cycle, so each objective returned
            // must have its cycle loaded.
            if (GradingTypeEnum.GRADE_NONE.getType().equals(objective.getObjectiveCycle().getGradingType()))
                objective.setStatus(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());
            else
                objective.setStatus(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());

            this.objectiveService.updateConfStatusAndScore(companyId, objective, Boolean.FALSE);

            Objective objResult = this.objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));

            //update all objective linked confStatus
            this.objectiveService.updateLinkConfStatus(companyId, objResult, oldStatus);

            // Added after the linked-status update, so an exception in either step keeps this id
            // out of the set.
            updatedObjIds.add(objective.getId());
        } catch (Exception e) {
            logger.error("Error in updateDueDatePassedObjective", e);
        }
    }

    private void updateConfidenceStatus(Long companyId, Set<Long> updatedObjIds, Long cycleId) {
        try {
            // Both flags are read per company; the recomputation below runs only when both are
            // off.
            boolean enableScore = this.settingService.isFeatureEnable(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
            boolean isManual = this.settingService.isFeatureEnable(companyId, SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED.getSetting());

            //when both are disabled
            if (!enableScore && !isManual) {

                List<Integer> statuses = new ArrayList<>();
                // The filter takes Integer statuses, so the Long enum values are narrowed here.
                statuses.add(ObjectiveStatusEnum.READY.getStatus().intValue());
                statuses.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus().intValue());

                ObjectiveFilterVo filters = new ObjectiveFilterVo();
                filters.setStatuses(statuses);
                if (cycleId != null)
                    filters.setCycles(Arrays.asList(cycleId));

                // One page of Integer.MAX_VALUE rows asks for every matching objective in a single
                // request.
                Pageable req = PageRequest.of(0, Integer.MAX_VALUE);

                Page<Objective> objs = this.objectiveService.findAll(companyId, filters, req, new ObjectiveConverterConfig());

                for (Objective obj : objs) {
                    updateConfidenceStatus(companyId, obj, updatedObjIds);
                }
            }
        } catch (Exception e) {
            logger.error("Error in updateConfidenceStatus", e);
        }

    }

    /**
     * Overload for a single objective; each failure is logged without stopping the loop over the
     * page.
     */
    private void updateConfidenceStatus(Long companyId, Objective obj, Set<Long> updatedObjIds) {
        try {
            Objective objective = obj;

            // The status comes from Common.getConfStatus on the objective, and the score is
            // cleared because no score-based confidence is in use.
            objective.setConfStatus(Common.getConfStatus(objective));
            objective.setConfScore(null);

            this.objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));

            // The set removes duplicates, so an objective touched by an earlier pass is still
            // listed once.
            updatedObjIds.add(objective.getId());
        } catch (Exception e) {
            logger.error("Error in updateConfidenceStatus", e);
        }
    }

    /**
     * Event for one cycle, raised after a cycle changes status.
     */
    private void publishCustomFieldsEvent(Long companyId, Long cycleId) {
        OkrCustomFieldEvent event = new OkrCustomFieldEvent(companyId, cycleId);
        this.eventPublisher.publishEvent(event);
    }

    /**
     * Event for the objectives changed in one updateObjectives call.
     */
    private void publishCustomFieldsEvent(Long companyId, Set<Long> objectiveIds) {
        OkrCustomFieldEvent event = new OkrCustomFieldEvent(companyId, objectiveIds);
        this.eventPublisher.publishEvent(event);
    }

    /**
     * Runs the cycle transitions and objective passes for one cycle; cycle must be non-null, and
     * nothing happens when the company has no stored time zone.
     */
    public void runCycleStatusUpdateJob(Long companyId, ObjectiveCycle cycle) {
        logger.debug("Inside okr status update job for companyId = {} and cycle = {} ", companyId, cycle.getId());

        // The time zone service is looked up through BeanCreator on each call instead of being
        // injected.
        DateFormatService dfService = BeanCreator.getBean(DateFormatService.class);
        TimeZone tz = dfService.getDefaultTz(companyId);

        if (tz != null) {
            logger.debug("Stored tz = {}", tz.getID());

            Date userLocalDate = DateFormatter.getFromDate(new Date(), tz);
            logger.debug(USER_LOCAL_DATE, userLocalDate);

            // Scheduled check first, then active check, as in updateObjectiveCycles, so one call
            // can move the cycle through both transitions.
            updateScheduledCycle(companyId, cycle, userLocalDate, tz);

            updateActiveCycle(companyId, cycle, userLocalDate, tz);

            //update objectives
            updateObjectives(companyId, tz, cycle.getId());
        }
    }

    /**
     * Closes out an active cycle regardless of its due date, then runs the objective passes for
     * that cycle; it does nothing when the company has no stored time zone.
     */
    public void runActiveCycleStatusUpdateJob(Long companyId, ObjectiveCycle cycle) {
        logger.debug("Inside okr status update job for companyId = {} and cycle = {} ", companyId, cycle.getId());

        DateFormatService dfService = BeanCreator.getBean(DateFormatService.class);
        TimeZone tz = dfService.getDefaultTz(companyId);

        if (tz != null) {
            logger.debug("Stored tz = {}", tz.getID());

            Date userLocalDate = DateFormatter.getFromDate(new Date(), tz);
            logger.debug(USER_LOCAL_DATE, userLocalDate);

            //active to ready to close or pending review, without a due date check
            updateActiveCycleFromList(companyId, cycle);

            // Runs after the cycle change so the objective passes see the cycle's new state.
            updateObjectives(companyId, tz, cycle.getId());
        }
    }
}
