/*
 * Assigns a to-do status to the to-do key results of one company as upgrade version 90. Key
 * results selected by the TO_DO type are fetched 100 at a time in ascending id order. Each page
 * goes to updateTodoStatus, which picks a status for each key result and saves it through
 * KeyResultService.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.TodoStatusEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.upgrade.UpgradeVersion;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade012 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(90);
	private final KeyResultService keyResultService;
	private Logger logger = LoggerFactory.getLogger(OkrUpgrade012.class);

	@Inject
	public OkrUpgrade012(KeyResultService keyResultService) {
		this.keyResultService = keyResultService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Sorting by id keeps page boundaries stable while the loop moves forward with
		// nextPageable.
		Pageable request = PageRequest.of(0, 100, Sort.by(Sort.Direction.ASC, "id"));
		Page<KeyResult> todos;
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		do {
			// The last page, whose hasNext is false, is still processed here before the loop
			// condition ends the walk.
			todos = keyResultService.findAll(companyId, Arrays.asList(KeyResultsEnum.TO_DO.getSelection()), false, krConverterConfig, request);		
			if (todos.hasContent()) {
				updateTodoStatus(companyId, todos.getContent());
			}
			if (todos.hasNext()) {
				request = todos.nextPageable();
			}
		}while(todos.hasNext());
		
		logger.error("Upgrade VERSION_90 is executed");
	}

	private void updateTodoStatus(Long companyId, List<KeyResult> content) {
		TodoStatusEnum status;
		for (KeyResult kr : content) {			
			// Examples: progress 100 gives COMPLETED even with a punch-in time. Progress 40 with a
			// punch-in time gives IN_PROGRESS. Progress 40 without one stays PENDING.
			status = TodoStatusEnum.PENDING;	
			if (kr.getProgressPercentage().doubleValue() == 100) {
				status = TodoStatusEnum.COMPLETED;
			} else {
				if (kr.getPunchInTime() != null) {
					status = TodoStatusEnum.IN_PROGRESS;
				}			
			}	
			keyResultService.updateToDoStatus(companyId, kr.getId(), status);
		}
		
	}

}
