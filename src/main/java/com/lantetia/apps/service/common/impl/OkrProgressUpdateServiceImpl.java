/*
 * Recalculates progress for all objectives of a company, reading them 100 at a time in ascending
 * id order. Each objective is updated on its own, so a failure on one is logged and the loop moves
 * on to the rest.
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

	public void updateProgress(Long companyId) {
		int page = 0;
		int size = 100;
		// Sorting by id keeps page boundaries stable from one request to the next.
		Sort sort = Sort.by(Sort.Direction.ASC, "id");
		PageRequest req = PageRequest.of(page, size, sort);
		ObjectiveConverterConfig config = new ObjectiveConverterConfig();
		Page<Objective> objectives;

		do {
			objectives = this.objectiveService.findAll(companyId, null, req, config);
			this.updateProgress(companyId, objectives);
			// nextOrLastPageable gives the next page, or the current one if this is the last, and
			// the loop ends once hasNext is false.
			req = (PageRequest) objectives.nextOrLastPageable();
		} while (objectives.hasNext());

	}

	private void updateProgress(Long companyId, Page<Objective> objectives) {
		// The page number is logged 1-based, while Page numbers start at 0.
		logger.info("Updating {} objectives from page {} for companyId {}", objectives.getNumberOfElements(), objectives.getNumber() + 1, companyId);
		if (objectives.hasContent()) {
			for (Objective obj : objectives) {
				try {
					// Caught per objective, so one exception does not stop the pages that follow.
					this.objectiveService.updateProgress(companyId, obj, false, false, false);
				} catch (Exception e) {
					logger.error("Error updating progress for objective id = {} and companyId = {}", obj.getId(), companyId, e);
				}
			}

		}
	}
}
