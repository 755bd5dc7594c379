/*
 * Recomputes progress for every key result of the Jira-issues type in one company, page by page,
 * 100 at a time. Each page from KeyResultService.findAll goes to updateIssueKrProgress. The two
 * maps are created once per run and passed to every call, so any entries one page adds are there
 * for the next. No transaction is declared here.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.vo.jira.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class OkrJiraIssueUpdateHandler {
	
	public static final Logger logger = LoggerFactory.getLogger(OkrJiraIssueUpdateHandler.class);
	
	@Inject
	JiraService jiraService;
	
	@Inject
	KeyResultService keyResultService;
	
	public void runOkrJiraIsseUpdateJob(Long companyId) {
		logger.debug("Inside OkrJiraIsseUpdateJob");
		
		Map<Long, Issue> issueObjectIdMap = new HashMap<>();
		Map<Long, Double> issueProgressMap = new HashMap<>();
		
		// Ordering by id keeps page boundaries stable between the separate page queries.
		Sort sort = Sort.by(Sort.Direction.ASC, "id");
		
		int page = 0;
		int maxResult = 100;
		
		// page++ builds page 0 and leaves the counter at 1, the next page to fetch; the debug logs
		// print this counter.
		PageRequest pageable = PageRequest.of(page++, maxResult, sort);
		
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		krConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		
		List<Long> typeIds = new ArrayList<>();
		typeIds.add(KeyResultsEnum.JIRA_ISSUES.getSelection());
		
		Page<KeyResult> krPage = keyResultService.findAll(companyId, typeIds, false, krConverterConfig, pageable);
		
		logger.debug("Number of issue type kr = {} and pages = {}", krPage.getTotalElements(), krPage.getTotalPages());
		
		// An empty first page means no matching key results, so nothing is updated.
		if(krPage.hasContent()) {
			
			// Each pass updates the page in hand, then fetches the next, and the last page is
			// handled after the loop. With 250 results, the loop handles pages 0 and 1 and the
			// code below handles page 2. With 40 results, the loop is skipped.
			while (!krPage.isLast()) {
				logger.debug("Updating progress for page = {}", page);
				keyResultService.updateIssueKrProgress(companyId, krPage.getContent(),
						issueProgressMap, issueObjectIdMap, true);
				pageable = PageRequest.of(page++, maxResult, sort);
				krPage = keyResultService.findAll(companyId, typeIds, false, krConverterConfig, pageable);
			}
			logger.debug("Updating progress for page = {}", page);
			keyResultService.updateIssueKrProgress(companyId, krPage.getContent(),
					issueProgressMap, issueObjectIdMap, true);
		}
	}
	
}
