/*
 * Refreshes key-result progress for a company by looking up key results and handing them to
 * KeyResultService, which holds the progress logic. The methods cover the key results returned by
 * getAllJqlKeyResult in bulk, a single one by id, a metric to-do key result after a short delay,
 * and all metric progress for a time zone.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OkrJqlUpdateJobHandler {

  @Inject
  JiraService jiraService;
  @Inject KeyResultService keyResultService;
  @Inject UserService userService;

  public void runOkrJqlUpdateJob(Long companyId) {
    List<KeyResult> jqlKrList = keyResultService.getAllJqlKeyResult(companyId);
    // One map is created per run and the same instance is passed to every updateJqlKrProgress
    // call. Whatever the service stores in it stays visible to later key results in the loop.
    Map<Long, Double> issueProgressMap = new HashMap<>();
    if (CollectionUtils.isNotEmpty(jqlKrList)) {
      for (KeyResult keyResult : jqlKrList) {
        keyResultService.updateJqlKrProgress(companyId, keyResult, issueProgressMap, true);
      }
    }
  }

  /**
   * Runs in one transaction with a fresh map for a single key result; an id that is not found is a
   * no-op.
   */
  @Transactional
  public void runOkrJqlUpdateByIdJob(Long keyResultId, Long companyId) {
    Optional<KeyResult> keyResult = keyResultService.findById(companyId, keyResultId);
    if (keyResult.isPresent()) {
      Map<Long, Double> issueProgressMap = new HashMap<>();
      keyResultService.updateJqlKrProgress(companyId, keyResult.get(), issueProgressMap, true);
    }
  }

  public void runUpdateMetricToDoProgressJob(Long companyId, Long keyResultId) {
    // Pauses two seconds before reading the key result. If interrupted, the interrupt flag is
    // restored and the update still goes ahead immediately.
    try {
      // Wait 2 seconds before updating
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      // Restore interrupt flag
      Thread.currentThread().interrupt();
    }
    Optional<KeyResult> krOpt = keyResultService.findById(companyId, keyResultId);
    if (krOpt.isPresent()) {
      keyResultService.updateMetricToDoProgress(companyId, krOpt.get(), true);
    }
  }

  public void runUpdateAllMetricProgressJob(Long companyId, String tz) {
    keyResultService.updateAllMetricProgress(companyId, tz);
  }

}
