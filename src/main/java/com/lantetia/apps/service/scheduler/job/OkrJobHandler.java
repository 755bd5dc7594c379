/*
 * Moves OKR cycles and objectives through their status lifecycle by comparing dates with the
 * current day in a company's time zone, and publishes custom-field events for what changed.
 * runOkrJob loads a company's cycles and moves each one from scheduled to active once its start is
 * reached, and from active to review or closing once its due date has passed. It then sweeps the
 * company's objectives. runCycleStatusUpdateJob and runActiveCycleStatusUpdateJob apply cycle
 * steps to one given cycle and limit the sweep to it; the latter runs only the active-to-closing
 * step, with no date check. Within a sweep, a set of touched objective ids is shared across the
 * steps and published at the end, and most steps catch and log their own exceptions so one failing
 * cycle or objective does not stop the rest.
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

@Component
public class OkrJobHandler {
  public static final Logger logger = LoggerFactory.getLogger(OkrJobHandler.class);
  /**
   * Shared log format for the computed user-local date, used by all three entry points.
   */
  private static final String USER_LOCAL_DATE = "userLocalDate = {}";

  @Inject ObjectiveCycleService objectiveCycleService;
  @Inject ObjectiveService objectiveService;
  @Inject SettingService settingService;
  @Inject KeyResultService keyResultService;
  @Inject EventPublisherService eventPublisher;

  /**
   * Entry point for the company-wide run. A null companyId leaves the set empty, and that empty
   * set is still handed to findAllByCompanies. A null tz is logged as an empty id and passed on to
   * the date helpers as is. Any exception from the steps below is logged and swallowed, so the
   * caller never sees a failure.
   */
  public void runOkrJob(Long companyId, TimeZone tz) {
    try {
      String tzId = Optional.ofNullable(tz).map(TimeZone::getID).orElse("");
      logger.debug(
          "Inside okr status update job for companyId = {} and TimeZone = {} ",
          companyId,
          tzId);
      Set<Long> companies = new HashSet<>();
      if (companyId != null) {
        companies.add(companyId);
      }
      // Computed once, so every cycle in this run is judged against the same reference date.
      Date userLocalDate = DateFormatter.getFromDate(new Date(), tz);
      logger.debug(USER_LOCAL_DATE, userLocalDate);
      List<ObjectiveCycle> objectiveCycles = objectiveCycleService.findAllByCompanies(companies);
      logger.debug("no. of Objective cycles = {}", CollectionUtils.size(objectiveCycles));
      if (CollectionUtils.isNotEmpty(objectiveCycles)) {
        // Cycles are processed before the objective sweep. The sweep gets null as cycleId, and for
        // the confidence step that means no cycle filter.
        updateObjectiveCycles(companyId, objectiveCycles, userLocalDate, tz);
      }
      updateObjectives(companyId, tz, null);
    } catch (Exception e) {
      logger.error("Error in runOkrJob", e);
    }
  }

  /**
   * Runs the objective sweep for a company, optionally limited to one cycle. updatedObjIds
   * collects the id of each objective that steps 1–3 saved without error. Step 4 publishes them in
   * a single event, even when the set is empty.
   */
  private void updateObjectives(Long companyId, TimeZone tz, Long cycleId) {
    // Steps run in a fixed order, as long as the service queries read the statuses saved by
    // earlier steps. Due-date closing runs first, so an objective past its due date has already
    // left SCHEDULED before the start-date step looks for SCHEDULED ones. The confidence step runs
    // last, so it also sees objectives that step 2 just made READY.
    Set<Long> updatedObjIds = new HashSet<>();
    LocalDate localDate = DateFormatter.getLocalDateInUserTimeZone(new Date(), tz);
    // The user's local calendar day becomes midnight of that day in the JVM default zone. For
    // example, a user day of the 5th becomes 00:00 on the 5th in server time, whatever the offset
    // between the two zones. The due-date step gets this value and the start-date step gets
    // DateFormatter.getToDate of it.
    Date currentDate =
        Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    // 1. DUE DATE passed, but not completed goals
    updateDueDatePassedObjectives(companyId, currentDate, updatedObjIds, cycleId);
    // 2. START date passed, but goal is in scheduled stage
    updateStartDatePassedObjectives(
        companyId, DateFormatter.getToDate(currentDate), updatedObjIds, cycleId);
    // 3. Update confidence status
    updateConfidenceStatus(companyId, updatedObjIds, cycleId);
    // 4. Publish custom fields event for updated objectives
    publishCustomFieldsEvent(companyId, updatedObjIds);
  }

  /**
   * Update sync job for update schedule objective cycles and active objective cycles.
   *
   * @param companyId
   * @param objectiveCycles
   * @param userLocalDate
   * @param tz
   */
  private void updateObjectiveCycles(
      Long companyId, List<ObjectiveCycle> objectiveCycles, Date userLocalDate, TimeZone tz) {

    // For each cycle the scheduled check runs before the active check on the same entity object. A
    // cycle whose start and due dates have both passed therefore goes SCHEDULE → ACTIVE →
    // READY_TO_CLOSE or PENDIND_REVIEW in one run. Each helper catches its own errors, so a bad
    // cycle does not stop the loop.
    for (ObjectiveCycle objectiveCycle : objectiveCycles) {
      // update schedule cycles
      updateScheduledCycle(companyId, objectiveCycle, userLocalDate, tz);
      // update active cycles
      updateActiveCycle(companyId, objectiveCycle, userLocalDate, tz);
    }
  }

  /**
   * Update schedule cycles
   *
   * @param companyId
   * @param objectiveCycle
   * @param userLocalDate
   * @param tz
   */
  private void updateScheduledCycle(
      Long companyId, ObjectiveCycle objectiveCycle, Date userLocalDate, TimeZone tz) {
    try {
      // The cycle start goes through the same getFromDate call and time zone as userLocalDate, so
      // both sides of the comparison are built the same way.
      Date cycleStartDate = DateFormatter.getFromDate(objectiveCycle.getStartDate(), tz);
      // True when today is on or after the cycle start. For example, with a start on the 5th,
      // today being the 5th or 6th gives true and the 4th gives false.
      boolean startEqOrBefore =
          userLocalDate.equals(cycleStartDate) || userLocalDate.after(cycleStartDate);
      logger.debug(
          "Objective cycle id = {}, status = {}, start = {}, startEqOrBefore = {}",
          objectiveCycle.getId(),
          objectiveCycle.getStatus(),
          cycleStartDate,
          startEqOrBefore);
      if (ObjectiveCycleStatusEnum.SCHEDULE.getStatus().equals(objectiveCycle.getStatus())
          && startEqOrBefore) {
        // The status is set on the entity before ObjectiveCycleVo.populate, so the VO saved below
        // carries ACTIVE. The cycle's objectives are updated before the cycle itself is saved, and
        // the event is published last.
        objectiveCycle.setStatus(ObjectiveCycleStatusEnum.ACTIVE.getStatus());
        ObjectiveCycleVo objCycleVo = ObjectiveCycleVo.populate(objectiveCycle);
        // update objectives status in current cycle
        updateScheduledCycleObjectives(companyId, objectiveCycle, userLocalDate, tz);
        objectiveCycleService.updateFromDailyJob(companyId, objCycleVo);
        // publish custom fields event
        publishCustomFieldsEvent(companyId, objectiveCycle.getId());
      }
    } catch (Exception e) {
      logger.error("Error in updateScheduledCycle", e);
    }
  }

  /**
   * Update objective in schedule cycles
   *
   * @param companyId
   * @param objectiveCycle
   * @param userLocalDate
   * @param tz
   */
  private void updateScheduledCycleObjectives(
      Long companyId, ObjectiveCycle objectiveCycle, Date userLocalDate, TimeZone tz) {
    // get all objectives in cycle
    List<Objective> cycleObjectives =
        objectiveService.getObjectivesInCycle(
            objectiveCycle.getId(), new ObjectiveConverterConfig());
    if (CollectionUtils.isNotEmpty(cycleObjectives)) {
      for (Objective obj : cycleObjectives) {
        updateScheduledCycleObjective(companyId, obj, userLocalDate, tz);
      }
    }
  }

  /**
   * Update individual objective in schedule cycles
   *
   * @param companyId
   * @param objective
   * @param userLocalDate
   * @param tz
   */
  private void updateScheduledCycleObjective(
      Long companyId, Objective objective, Date userLocalDate, TimeZone tz) {
    try {
      // Uses the objective's own start date rather than the cycle's. An objective in a newly
      // active cycle that starts later therefore stays SCHEDULED until a later run.
      Date cycleStartDate = DateFormatter.getFromDate(objective.getStartDate(), tz);
      boolean startEqOrBefore =
          userLocalDate.equals(cycleStartDate) || userLocalDate.after(cycleStartDate);
      if (ObjectiveStatusEnum.SCHEDULED.getStatus().equals(objective.getStatus())
          && startEqOrBefore) {
        // The new status is set on the entity and its confidence status and score are refreshed.
        // Only then is it copied into the VO that updateFromDailyJob saves.
        objective.setStatus(ObjectiveStatusEnum.READY.getStatus());
        objectiveService.updateConfStatusAndScore(companyId, objective, Boolean.FALSE);
        objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));
      }
    } catch (Exception e) {
      logger.error("Error in updateScheduledCycleObjective", e);
    }
  }

  /**
   * Update active cycles
   *
   * @param companyId
   * @param objectiveCycle
   * @param userLocalDate
   * @param tz
   */
  private void updateActiveCycle(
      Long companyId, ObjectiveCycle objectiveCycle, Date userLocalDate, TimeZone tz) {
    try {
      Date cycleDueDate = DateFormatter.getToDate(objectiveCycle.getDueDate(), tz);
      // Strictly after: a today equal to the computed due date leaves the cycle ACTIVE.
      boolean dueBefore = userLocalDate.after(cycleDueDate);
      logger.debug(
          "Objective cycle id = {}, status = {}, end = {}, dueBefore = {}",
          objectiveCycle.getId(),
          objectiveCycle.getStatus(),
          cycleDueDate,
          dueBefore);
      if (ObjectiveCycleStatusEnum.ACTIVE.getStatus().equals(objectiveCycle.getStatus())
          && dueBefore) {
        // A GRADE_NONE cycle skips review and goes straight to READY_TO_CLOSE. Any other grading
        // type, including null, goes to PENDIND_REVIEW.
        if (GradingTypeEnum.GRADE_NONE.getType().equals(objectiveCycle.getGradingType())) {
          objectiveCycle.setStatus(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus());
        } else {
          objectiveCycle.setStatus(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus());
        }
        ObjectiveCycleVo objCycleVo = ObjectiveCycleVo.populate(objectiveCycle);
        // update objective status in current cycle
        updateActiveCycleObjectives(companyId, objectiveCycle);
        objectiveCycleService.updateFromDailyJob(companyId, objCycleVo);
        // publish custom fields event
        publishCustomFieldsEvent(companyId, objectiveCycle.getId());
      }
    } catch (Exception e) {
      logger.error("Error in updateActiveCycle", e);
    }
  }

  /**
   * Update active cycle from cycle list
   *
   * @param companyId
   * @param objCycle
   */
  private void updateActiveCycleFromList(Long companyId, ObjectiveCycle objCycle) {
    // Same transition as updateActiveCycle but with no due-date check. Any cycle in ACTIVE status
    // is moved on, so the caller alone decides that it is due.
    try {
      logger.debug("Objective cycle id = {}, status = {}", objCycle.getId(), objCycle.getStatus());
      if (ObjectiveCycleStatusEnum.ACTIVE.getStatus().equals(objCycle.getStatus())) {
        if (GradingTypeEnum.GRADE_NONE.getType().equals(objCycle.getGradingType())) {
          objCycle.setStatus(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus());
        } else {
          objCycle.setStatus(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus());
        }
        ObjectiveCycleVo objectiveCycleVo = ObjectiveCycleVo.populate(objCycle);
        updateActiveCycleObjectives(companyId, objCycle);
        objectiveCycleService.updateFromDailyJob(companyId, objectiveCycleVo);
        // publish custom fields event
        publishCustomFieldsEvent(companyId, objCycle.getId());
      }
    } catch (Exception e) {
      logger.error("Error in updateActiveCycleFromList", e);
    }
  }

  /**
   * Update objectives in active cycle
   *
   * @param companyId
   * @param objectiveCycle
   */
  private void updateActiveCycleObjectives(Long companyId, ObjectiveCycle objectiveCycle) {
    // Objectives are loaded fresh for the cycle, and the cycle's grading type, not anything on the
    // objective, picks the target status below.
    List<Objective> cycleObjectives =
        objectiveService.getObjectivesInCycle(
            objectiveCycle.getId(), new ObjectiveConverterConfig());
    if (CollectionUtils.isNotEmpty(cycleObjectives)) {
      for (Objective obj : cycleObjectives) {
        updateActiveCycleObjective(companyId, objectiveCycle, obj);
      }
    }
  }

  /**
   * Update individual objective in active cycles
   *
   * @param companyId
   * @param objectiveCycle
   * @param objective
   */
  private void updateActiveCycleObjective(
      Long companyId, ObjectiveCycle objectiveCycle, Objective objective) {
    // Only SCHEDULED, READY and IN_PROGRESS objectives are moved; any other status is left
    // untouched. Rerunning for the same cycle therefore does not change already-closed objectives
    // again.
    try {
      // only update objective if not completed
      if (ObjectiveStatusEnum.SCHEDULED.getStatus().equals(objective.getStatus())
          || ObjectiveStatusEnum.READY.getStatus().equals(objective.getStatus())
          || ObjectiveStatusEnum.IN_PROGRESS.getStatus().equals(objective.getStatus())) {

        // Captured before setStatus, so updateLinkConfStatus gets the status the objective had
        // before this change. It also receives the entity returned by updateFromDailyJob rather
        // than the local one.
        Long oldStatus = objective.getStatus();

        if (GradingTypeEnum.GRADE_NONE.getType().equals(objectiveCycle.getGradingType())) {
          objective.setStatus(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());
        } else {
          objective.setStatus(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());
        }
        objectiveService.updateConfStatusAndScore(companyId, objective, Boolean.FALSE);
        Objective objResult =
            objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));

        objectiveService.updateLinkConfStatus(companyId, objResult, oldStatus);
      }
    } catch (Exception e) {
      logger.error("Error in updateActiveCycleObjective", e);
    }
  }

  /**
   * Update objective in company when current date >= start date
   *
   * @param companyId
   * @param localDate
   * @param updatedObjIds
   */
  private void updateStartDatePassedObjectives(
      Long companyId, Date localDate, Set<Long> updatedObjIds, Long cycleId) {
    try {
      // Find all started but scheduled goals and move them to ready.
      List<Long> startStatuses = new ArrayList<>();
      // The query asks only for SCHEDULED objectives; cycleId is passed through unchanged, null
      // for the company-wide run.
      startStatuses.add(ObjectiveStatusEnum.SCHEDULED.getStatus());
      List<Objective> startDatePassedObjs =
          objectiveService.getStartDatePassedObjectives(
              companyId, localDate, startStatuses, cycleId);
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
   * Individual objective update in company when current date >= start date
   *
   * @param companyId
   * @param updatedObjIds
   * @param obj
   */
  private void updateStartDatePassedObjective(
      Long companyId, Set<Long> updatedObjIds, Objective obj) {
    try {
      Objective objective = obj;
      objective.setStatus(ObjectiveStatusEnum.READY.getStatus());
      objectiveService.updateConfStatusAndScore(companyId, objective, Boolean.FALSE);
      objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));
      // The id is recorded only after the save returns. If any call above throws, the objective is
      // logged and left out of the published set.
      updatedObjIds.add(objective.getId());
    } catch (Exception e) {
      logger.error("Error in updateStartDatePassedObjective", e);
    }
  }

  /**
   * Update objective in company when due date has passed.
   *
   * @param companyId
   * @param userLocalDate
   * @param updatedObjIds
   */
  private void updateDueDatePassedObjectives(
      Long companyId, Date userLocalDate, Set<Long> updatedObjIds, Long cycleId) {
    try {
      List<Long> statuses = new ArrayList<>();
      // SCHEDULED is included so an objective that never started but is already past its due date
      // is closed directly, without passing through READY.
      statuses.add(ObjectiveStatusEnum.SCHEDULED.getStatus());
      statuses.add(ObjectiveStatusEnum.READY.getStatus());
      statuses.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
      // get objectives whose due date has passed
      List<Objective> objectives =
          objectiveService.getDueDatePassedObjectives(companyId, userLocalDate, statuses, cycleId);
      if (CollectionUtils.isNotEmpty(objectives)) {
        for (Objective obj : objectives) {
          updateDueDatePassedObjective(companyId, updatedObjIds, obj);
        }
      }
    } catch (Exception e) {
      logger.error("Error in updateDueDatePassedObjectives", e);
    }
  }

  private void updateDueDatePassedObjective(
      Long companyId, Set<Long> updatedObjIds, Objective obj) {
    try {
      Objective objective = obj;
      Long oldStatus = objective.getStatus();

      // Here the grading type comes from the objective's own cycle. If getObjectiveCycle() returns
      // null, the exception is caught below and the objective is skipped and not recorded.
      if (GradingTypeEnum.GRADE_NONE.getType().equals(objective.getObjectiveCycle().getGradingType())) {
        objective.setStatus(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());
      } else {
        objective.setStatus(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());
      }
      objectiveService.updateConfStatusAndScore(companyId, objective, Boolean.FALSE);
      Objective objResult =
          objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));

      objectiveService.updateLinkConfStatus(companyId, objResult, oldStatus);

      updatedObjIds.add(objective.getId());
    } catch (Exception e) {
      logger.error("Error in updateDueDatePassedObjective", e);
    }
  }

  /**
   * Update objective confidence status
   *
   * @param companyId
   * @param updatedObjIds
   */
  private void updateConfidenceStatus(Long companyId, Set<Long> updatedObjIds, Long cycleId) {
    try {
      boolean enableScore =
          settingService.isFeatureEnable(
              companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
      boolean isManual =
          settingService.isFeatureEnable(
              companyId, SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED.getSetting());
      // Recomputing runs only when both the score-based and the manual confidence settings are
      // off. If either is enabled, this step changes nothing.
      if (!enableScore && !isManual) {
        List<Integer> statuses = new ArrayList<>();
        // Converted to Integer because this filter takes a List<Integer>, unlike the Long status
        // lists used by the date queries.
        statuses.add(ObjectiveStatusEnum.READY.getStatus().intValue());
        statuses.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus().intValue());
        ObjectiveFilterVo filters = new ObjectiveFilterVo();
        filters.setStatuses(statuses);
        // A null cycleId adds no cycle filter, so the company-wide run covers objectives in all
        // cycles.
        if (cycleId != null) {
          filters.setCycles(Arrays.asList(cycleId));
        }
        // One page of size Integer.MAX_VALUE, so all matching objectives come back from a single
        // call.
        Pageable req =
            PageRequest.of(0, Integer.MAX_VALUE);
        Page<Objective> objs =
            objectiveService.findAll(companyId, filters, req, new ObjectiveConverterConfig());
        // Every matched objective is saved and added to updatedObjIds whether or not its
        // confidence value changed. In this mode all READY and IN_PROGRESS objectives end up in
        // the published event.
        for (Objective obj : objs) {
          updateConfidenceStatus(companyId, obj, updatedObjIds);
        }
      }
    } catch (Exception e) {
      logger.error("Error in updateConfidenceStatus", e);
    }
  }

  /**
   * Update objective confidence status
   *
   * @param companyId
   * @param obj
   * @param updatedObjIds
   */
  private void updateConfidenceStatus(Long companyId, Objective obj, Set<Long> updatedObjIds) {
    try {
      Objective objective = obj;
      // The confidence status is recomputed by Common.getConfStatus and the score is cleared to
      // null before saving.
      objective.setConfStatus(Common.getConfStatus(objective));
      objective.setConfScore(null);
      objectiveService.updateFromDailyJob(companyId, ObjectiveVo.populate(objective));
      updatedObjIds.add(objective.getId());
    } catch (Exception e) {
      logger.error("Error in updateConfidenceStatus", e);
    }
  }

  /**
   * Publish custom field event on cycle status change
   *
   * @param companyId
   * @param cycleId
   */
  private void publishCustomFieldsEvent(Long companyId, Long cycleId) {
    // Cycle-level event carrying the cycle id, published once for each cycle whose status changed.
    OkrCustomFieldEvent event = new OkrCustomFieldEvent(companyId, cycleId);
    eventPublisher.publishEvent(event);
  }

  /**
   * Publish custom field event on objective status change
   *
   * @param companyId
   * @param objectiveIds
   */
  private void publishCustomFieldsEvent(Long companyId, Set<Long> objectiveIds) {
    // Objective-level event with the ids gathered by the sweep; the Set<Long> parameter type
    // selects this overload over the Long one.
    OkrCustomFieldEvent event = new OkrCustomFieldEvent(companyId, objectiveIds);
    eventPublisher.publishEvent(event);
  }

  /**
   * Runs objective cycle status update job
   *
   * @param companyId
   * @param cycle
   */
  public void runCycleStatusUpdateJob(Long companyId, ObjectiveCycle cycle) {
    // cycle must not be null: its id is read here before any check, and nothing in this method
    // catches the resulting exception.
    logger.debug(
        "Inside okr status update job for companyId = {} and cycle = {} ",
        companyId,
        cycle.getId());
    // The time zone is the company's stored default, read from a bean looked up at call time. When
    // none is stored, neither cycles nor objectives are updated.
    DateFormatService dfService = BeanCreator.getBean(DateFormatService.class);
    TimeZone tz = dfService.getDefaultTz(companyId);
    if (tz != null) {
      logger.debug("Stored tz = {}", tz.getID());
      Date userLocalDate = DateFormatter.getFromDate(new Date(), tz);
      logger.debug(USER_LOCAL_DATE, userLocalDate);
      // update schedule cycles
      updateScheduledCycle(companyId, cycle, userLocalDate, tz);
      // update active cycles
      updateActiveCycle(companyId, cycle, userLocalDate, tz);
      // update objectives
      updateObjectives(companyId, tz, cycle.getId());
    }
  }

  /**
   * Update active cycle
   *
   * @param companyId
   * @param cycle
   */
  public void runActiveCycleStatusUpdateJob(Long companyId, ObjectiveCycle cycle) {
    // Unlike runCycleStatusUpdateJob, the scheduled-to-active step is not run, and the cycle is
    // closed without checking its due date.
    logger.debug(
        "Inside okr status update job for companyId = {} and cycle = {} ",
        companyId,
        cycle.getId());
    DateFormatService dfService = BeanCreator.getBean(DateFormatService.class);
    TimeZone tz = dfService.getDefaultTz(companyId);
    if (tz != null) {
      logger.debug("Stored tz = {}", tz.getID());
      // userLocalDate is only logged here; neither updateActiveCycleFromList nor updateObjectives
      // receives it.
      Date userLocalDate = DateFormatter.getFromDate(new Date(), tz);
      logger.debug(USER_LOCAL_DATE, userLocalDate);
      // update active cycle
      updateActiveCycleFromList(companyId, cycle);
      // update objectives
      updateObjectives(companyId, tz, cycle.getId());
    }
  }
}
