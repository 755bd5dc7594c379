/*
 * Recalculates the progress of every objective in a company by reading them from
 * `ObjectiveService` in pages of 100 ordered by id, then updating each objective in turn. A
 * failure on one objective is logged and does not stop the rest.
 */
package com.lantetia.apps.service.common.impl;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.ProgressUpdateService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Qualifier("okrProgressUpdateServiceImpl")
public class OkrProgressUpdateServiceImpl implements ProgressUpdateService {
  private static Logger logger = LoggerFactory.getLogger(OkrProgressUpdateServiceImpl.class);
  private final ObjectiveService objectiveService;

  @Inject
  public OkrProgressUpdateServiceImpl(ObjectiveService objectiveService) {
    this.objectiveService = objectiveService;
  }

  @Override
  public void updateProgress(Long companyId) {
    int page = 0;
    int size = 100;
    // Ordering by id keeps the page boundaries stable while the company's objectives are walked
    // page by page.
    Sort sort = Sort.by(Sort.Direction.ASC, "id");
    PageRequest req = PageRequest.of(page, size, sort);
    ObjectiveConverterConfig config = new ObjectiveConverterConfig();
    Page<Objective> objectives;
    do {
      objectives = objectiveService.findAll(companyId, null, req, config);
      updateProgress(companyId, objectives);
      // `nextOrLastPageable` returns the next page request while one exists. The loop condition on
      // `hasNext` ends the walk after the last page.
      req = (PageRequest) objectives.nextOrLastPageable();
    } while (objectives.hasNext());
  }

  private void updateProgress(Long companyId, Page<Objective> objectives) {
    logger.info("Updating {} objectives from page {} for companyId {}",
        objectives.getNumberOfElements(), objectives.getNumber() + 1, companyId);
    if (objectives.hasContent()) {
      for (Objective obj : objectives) {
        // Each objective is caught separately, so one failed update is logged with its id and the
        // remaining objectives are still processed.
        try {
          objectiveService.updateProgress(companyId, obj, false, false, false);
        } catch (Exception e) {
          logger.error("Error updating progress for objective id = {} and companyId = {}", obj.getId(), companyId, e);
        }
      }
    }
  }
}
