/*
 * Runs one reminder pass for a time zone and the zones related to it. It loads the active users of
 * those zones and fixes today's date in the given zone. It then queries the key result DAO in
 * chunks of owner ids for key results of open objectives, of the hand-updated types, that have a
 * reminder frequency set. Results are grouped by owner and passed to remind, which publishes one
 * reminder event per owner and then moves each key result's reminder forward. A failure for one
 * owner is logged and the loop goes on, while any other failure ends the pass and is logged.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.OkrReminderFrequencyEnum;
import com.lantetia.apps.event.okr.OkrReminderEvent;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.objective.KeyResultVo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Sends each active user of the time zone one reminder listing the key results whose reminder
 * date has come, then moves every reminded key result on to its next reminder date.
 */
@Component
public class OkrReminderJobHandler {
  public static final Logger logger = LoggerFactory.getLogger(OkrReminderJobHandler.class);
  /**
   * Owner ids sent per DAO query; e.g. 1,200 users give three queries with 500, 500 and 200 ids.
   */
  private static final int OWNER_CHUNK = 500;

  @Inject UserService userService;
  @Inject KeyResultDao<KeyResult> keyResultDao;
  @Inject KeyResultService keyResultService;
  @Inject EventPublisherService eventPublisher;

  /**
   * Returns without doing anything when the zones have no active users, and never rethrows, so its
   * caller does not see errors.
   */
  public void runOkrReminderJob(TimeZone tz) {
    try {
      Set<String> timeZones = DateFormatter.getRelatedTimeZones(tz);
      List<User> users = userService.findByTimeZones(timeZones, Collections.singleton(User.ACTIVE));
      if (users == null || users.isEmpty()) {
        return;
      }
      LocalDate localDate = DateFormatter.getLocalDateInUserTimeZone(new Date(), tz);
      // Today's calendar date in tz, turned back into a Date at midnight in the server's default
      // zone; this is the date the DAO query gets.
      Date today = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());

      // Reminders ask owners to update progress by hand, so only open objectives and the key
      // result types that are not updated from Jira count.
      List<Long> statusIds = Arrays.asList(ObjectiveStatusEnum.READY.getStatus(), ObjectiveStatusEnum.IN_PROGRESS.getStatus());
      List<Long> typeIds = Arrays.asList(KeyResultsEnum.METRIC.getSelection(), KeyResultsEnum.TO_DO.getSelection());
      // Every frequency except NONE, so key results whose reminders are switched off are left out.
      List<Long> frequencyIds = Arrays.stream(OkrReminderFrequencyEnum.values())
          .filter(f -> f != OkrReminderFrequencyEnum.NONE).map(OkrReminderFrequencyEnum::getId).collect(Collectors.toList());

      KeyResultConverterConfig config = new KeyResultConverterConfig();
      config.setOwnerConverterConfig(new UserConverterConfig());
      config.setObjectiveConverterConfig(new ObjectiveConverterConfig());

      // The LinkedHashMap keeps the users' order and drops duplicate ids, so each owner id sits in
      // exactly one chunk and gets at most one reminder per run.
      Map<Long, User> usersById = new LinkedHashMap<>();
      users.forEach(u -> usersById.put(u.getId(), u));
      List<Long> ownerIds = new ArrayList<>(usersById.keySet());
      for (int i = 0; i < ownerIds.size(); i += OWNER_CHUNK) {
        // subList is a view over ownerIds, and the end index is clamped, so the last chunk may be
        // shorter than OWNER_CHUNK.
        List<Long> chunk = ownerIds.subList(i, Math.min(i + OWNER_CHUNK, ownerIds.size()));
        List<KeyResult> krs = keyResultDao.findKrReminderList(today, statusIds, typeIds, frequencyIds, chunk, config);
        // Key results without an owner are dropped, and the rest are grouped by owner id in the
        // order the DAO returned them.
        Map<Long, List<KeyResult>> krsByOwner = krs.stream().filter(kr -> kr.getOwner() != null)
            .collect(Collectors.groupingBy(kr -> kr.getOwner().getId(), LinkedHashMap::new, Collectors.toList()));
        for (Map.Entry<Long, List<KeyResult>> entry : krsByOwner.entrySet()) {
          // get gives null for an owner id that is not among this run's users, and remind skips
          // such a null.
          remind(usersById.get(entry.getKey()), entry.getValue());
        }
      }
    } catch (Exception e) {
      logger.error("Error in runOkrReminderJob", e);
    }
  }

  /**
   * The event is published before any reminder date moves. If publishing throws, no date moves. If
   * a move fails partway, the key results before it have already moved.
   */
  private void remind(User user, List<KeyResult> krs) {
    if (user == null) {
      return;
    }
    try {
      eventPublisher.publishEvent(new OkrReminderEvent(user, krs, null, user.getCompanyId()));
      for (KeyResult kr : krs) {
        keyResultService.setKrNextReminder(user.getCompanyId(), KeyResultVo.populate(kr));
      }
    } catch (Exception e) {
      logger.error("Error sending the OKR reminder of user {}", user.getId(), e);
    }
  }
}
