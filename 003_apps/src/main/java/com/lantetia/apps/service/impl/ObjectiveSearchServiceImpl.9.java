package com.lantetia.apps.service.impl;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.CycleStatusComplianceReportVo;
import com.lantetia.apps.vo.objective.CycleStatusComplianceRptResponseVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ObjectiveSearchServiceImpl implements ObjectiveSearchService {
	
	private final ObjectiveDao<Objective> dao;
	private final KeyResultDao<KeyResult> keyResultDao;
	private final I18n i18n;
	private final UserService userService;
	private final TeamService teamService;
	private final SettingService settingService;
	private final LabelService labelService;
	
	private List<CycleStatusComplianceReportVo> getComplianceReports(Long companyId, Map<String, Object> dataMap,
			Page<Label> labels, List<Objective> objectives, Map<Long, List<KeyResult>> keyResults,
			List<ObjectiveLink> parentLinks, List<ObjectiveLink> childLinks) {
		List<CycleStatusComplianceReportVo> reports = new ArrayList<>();
		// These casts unbox without a null check, so dataMap must hold all four flags or a
		// NullPointerException is thrown.
		boolean companyObjEnabled = (Boolean) dataMap.get("companyObjEnabled");
		boolean teamObjEnabled = (Boolean) dataMap.get("teamObjEnabled");
		boolean indObjEnabled = (Boolean) dataMap.get("indObjEnabled");
		boolean teamTypeAsLevelEnabled = (Boolean) dataMap.get("teamTypeAsLevelEnabled");

		// Rows are added in a fixed order: company, team, individual, then one row per label in
		// the page's name order.
		if (companyObjEnabled) {
			dataMap.put("level", ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			CycleStatusComplianceReportVo companyReport = getCycleStatusComplianceLevelReport(companyId, objectives,
					keyResults, parentLinks, childLinks, dataMap, null);
			reports.add(companyReport);
		}

		if (teamObjEnabled) {
			dataMap.put("level", ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			CycleStatusComplianceReportVo teamReport = getCycleStatusComplianceLevelReport(companyId, objectives,
					keyResults, parentLinks, childLinks, dataMap, null);
			reports.add(teamReport);
		}

		if (indObjEnabled) {
			dataMap.put("level", ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			CycleStatusComplianceReportVo userReport = getCycleStatusComplianceLevelReport(companyId, objectives,
					keyResults, parentLinks, childLinks, dataMap, null);
			reports.add(userReport);
		}

		// Each label gets its own team-level row. The shared dataMap is overwritten with "level"
		// and "totalTeams" on every pass, so the entries seen by a row are the ones written just
		// before its call.
		if (teamTypeAsLevelEnabled && labels != null && CollectionUtils.isNotEmpty(labels.getContent())) {
			for (Label lbl : labels.getContent()) {
				Long totalTeams = teamService.findLabelAssoTeamCount(companyId, lbl.getId());
				dataMap.put("level", ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
				dataMap.put("totalTeams", totalTeams);
				CycleStatusComplianceReportVo teamTypeReport = getCycleStatusComplianceLevelReport(companyId, objectives,
						keyResults, parentLinks, childLinks, dataMap, lbl);
				reports.add(teamTypeReport);
			}
		}

		return reports;
	}

	/**
	 * Builds one report row for a single level. When team types are levels and the level is team,
	 * a null label selects team objectives whose team has no label, and a non-null label selects
	 * only objectives of teams carrying that label. The "teamTypeAsLevelEnabled" and "level"
	 * entries in dataMap must be Boolean and Long; a missing entry throws on unboxing or on the
	 * equals check.
	 */
	private CycleStatusComplianceReportVo getCycleStatusComplianceLevelReport(Long companyId, List<Objective> objList,
			Map<Long, List<KeyResult>> keyResults, List<ObjectiveLink> parentLinks, List<ObjectiveLink> childLinks,
			Map<String, Object> dataMap, Label lbl) {
		Long totalTeams = (Long) dataMap.get("totalTeams");
		Long totalUsers = (Long) dataMap.get("totalUsers");
		Long level = (Long) dataMap.get("level");
		boolean teamTypeAsLevelEnabled = (Boolean) dataMap.get("teamTypeAsLevelEnabled");
		Set<Long> teamsHavingObj = new HashSet<>();
		Set<Long> usersHavingObj = new HashSet<>();
		CycleStatusComplianceReportVo reportVo = new CycleStatusComplianceReportVo();
		List<Objective> objectives = null;

		// With team types as levels, team objectives are split by the team's label
		if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(level) && teamTypeAsLevelEnabled) {
			if (lbl != null) {
				objectives = objList.stream()
						.filter(obj -> obj.getType().equals(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())
								&& obj.getTeam().getLabel() != null
								&& obj.getTeam().getLabel().getId().equals(lbl.getId()))
						.collect(Collectors.toList());
				reportVo.setLabelTitle(lbl.getName());
			} else {
				objectives = objList.stream()
						.filter(obj -> obj.getType().equals(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())
								&& obj.getTeam().getLabel() == null)
						.collect(Collectors.toList());
			}
		} else {
			objectives = objList.stream().filter(obj -> obj.getType().equals(level)).collect(Collectors.toList());
		}

		reportVo.setLevel(level);
		reportVo.setObjectiveCount(objectives.size());
		complianceRptSetObjectiveCountByStatus(reportVo, objectives);

		Map<String, Object> resultDataMap = complianceRptSetKrAndAlignmentData(keyResults, parentLinks, childLinks,
				level, teamsHavingObj, usersHavingObj, objectives);
		Integer receiveCount = (Integer) resultDataMap.get("receiveCount");
		Integer contributeCount = (Integer) resultDataMap.get("contributeCount");
		List<KeyResult> krList = (List<KeyResult>) resultDataMap.get("objKrList");

		reportVo.setKeyResultCount(krList.size());
		complianceRptSetKrByTypeCount(reportVo, krList);
		complianceRptSetObjReceivePercent(receiveCount, reportVo, objectives);
		complianceRptSetObjContributePercent(contributeCount, reportVo, objectives);
		reportVo.setTeamHavingObjCount(teamsHavingObj.size());
		reportVo.setUserHavingObjCount(usersHavingObj.size());
		reportVo.setContributeCount(contributeCount);
		reportVo.setReceiveCount(receiveCount);
		complianceRptSetTeamAndUserLevelData(totalTeams, totalUsers, level, teamsHavingObj, usersHavingObj, reportVo,
				objectives);
		complianceRptSetTitle(companyId, lbl, level, reportVo);
		return reportVo;
	}

	private void complianceRptSetTeamAndUserLevelData(Long totalTeams, Long totalUsers, Long level,
			Set<Long> teamsHavingObj, Set<Long> usersHavingObj, CycleStatusComplianceReportVo reportVo,
			List<Objective> objectives) {
		// For the team and user levels, totalTeams or totalUsers must be present in dataMap,
		// because intValue() is called on them without a null check. The "not having" count can go
		// negative if more distinct owners hold objectives than the total says exist.
		if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(level)) {
			reportVo.setTeamNotHavingObjCount(totalTeams.intValue() - teamsHavingObj.size());
			reportVo.setTotalTeams(totalTeams.intValue());
			// The average is left unset when there are no objectives or the total is zero, which
			// avoids division by zero. For example, 7 objectives over 3 teams gives 2.33.
			if (!objectives.isEmpty() && totalTeams.intValue() > 0) {
				Double averagePerTeam = Double.valueOf(objectives.size()) / Double.valueOf(totalTeams.intValue());
				// The quotient is always positive here, so it is always rounded to two decimals.
				if (averagePerTeam > 0) {
					averagePerTeam = BigDecimal.valueOf(averagePerTeam).setScale(2, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
				}
				reportVo.setAveragePerTeam(averagePerTeam);
			}
		} else if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(level)) {
			reportVo.setUserNotHavingObjCount(totalUsers.intValue() - usersHavingObj.size());
			reportVo.setTotalUsers(totalUsers.intValue());
			if (!objectives.isEmpty() && totalUsers.intValue() > 0) {
				Double averagePerUser = Double.valueOf(objectives.size()) / Double.valueOf(totalUsers.intValue());
				if (averagePerUser > 0) {
					averagePerUser = BigDecimal.valueOf(averagePerUser).setScale(2, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
				}
				reportVo.setAveragePerUser(averagePerUser);
			}
		}
	}

	private void complianceRptSetTitle(Long companyId, Label lbl, Long level, CycleStatusComplianceReportVo reportVo) {
		String i18nLevelKey = "com.lantetia.apps.okr.level";
		String title = "";
		if (lbl == null) {
			title = Common.getObjLevelDisplayName(companyId, level, null) + " " + i18n.getText(i18nLevelKey);
		} else {
			title = lbl.getName() + " " + i18n.getText(i18nLevelKey);
		}
		// Without a label the title comes from the level's display name; with a label the label
		// name is used instead. Either way the level word is appended and the title is uppercased.
		reportVo.setTitle(title.toUpperCase());
	}

	/**
	 * Build key result and alignment related data for the cycle status compliance
	 * report
	 */
	private Map<String, Object> complianceRptSetKrAndAlignmentData(Map<Long, List<KeyResult>> keyResults,
			List<ObjectiveLink> parentLinks, List<ObjectiveLink> childLinks, Long level, Set<Long> teamsHavingObj,
			Set<Long> usersHavingObj, List<Objective> objectives) {
		Integer receiveCount = 0;
		Integer contributeCount = 0;
		List<KeyResult> objKrList = new ArrayList<>();
		Map<String, Object> resultDataMap = new HashMap<>();

		for (Objective obj : objectives) {

			// Objectives with no entry in the key result map contribute nothing and do not fail.
			objKrList.addAll(keyResults.getOrDefault(obj.getId(), Collections.<KeyResult>emptyList()));

			// Each objective is counted at most once, however many links it has. Scanning the full
			// link lists for every objective costs objectives times links.
			if (CollectionUtils.isNotEmpty(parentLinks)) {
				// A parent link whose linkObjective is this objective means the objective
				// contributes upward. A child link whose source is this objective means it
				// receives alignment.
				List<ObjectiveLink> links = parentLinks.stream()
						.filter(link -> link.getLinkObjective().getId().equals(obj.getId()))
						.collect(Collectors.toList());
				if (!links.isEmpty()) {
					contributeCount++;
				}
			}
			if (CollectionUtils.isNotEmpty(childLinks)) {
				List<ObjectiveLink> links = childLinks.stream()
						.filter(link -> link.getSourceObjective().getId().equals(obj.getId()))
						.collect(Collectors.toList());
				if (!links.isEmpty()) {
					receiveCount++;
				}
			}

			complianceRptSetTeamAndUserHavingObj(level, teamsHavingObj, usersHavingObj, obj);
		}

		resultDataMap.put("receiveCount", receiveCount);
		resultDataMap.put("contributeCount", contributeCount);
		resultDataMap.put("objKrList", objKrList);
		return resultDataMap;
	}

	private void complianceRptSetTeamAndUserHavingObj(Long level, Set<Long> teamsHavingObj, Set<Long> usersHavingObj,
			Objective obj) {
		if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(level)) {
			// Sets deduplicate, so a team or owner with several objectives is counted once in the
			// having-objectives totals.
			teamsHavingObj.add(obj.getTeam().getId());
		} else if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(level)) {
			usersHavingObj.add(obj.getOwner().getId());
		}
	}

	private void complianceRptSetObjContributePercent(Integer contributeCount, CycleStatusComplianceReportVo reportVo,
			List<Objective> objectives) {
		// The percentage is set only when the count is positive, and objectives are then
		// non-empty. For example, 3 of 8 gives 37.5.
		if (contributeCount > 0) {
			Double contributePercent = Double.valueOf(contributeCount) / Double.valueOf(objectives.size()) * 100;
			if (contributePercent > 0) {
				contributePercent = BigDecimal.valueOf(contributePercent).setScale(2, RoundingMode.HALF_UP)
						.doubleValue();
			}
			reportVo.setContributePercent(contributePercent);
		}
	}

	private void complianceRptSetObjReceivePercent(Integer receiveCount, CycleStatusComplianceReportVo reportVo,
			List<Objective> objectives) {
		if (receiveCount > 0) {
			Double receivePercent = Double.valueOf(receiveCount) / Double.valueOf(objectives.size()) * 100;
			if (receivePercent > 0) {
				receivePercent = BigDecimal.valueOf(receivePercent).setScale(2, RoundingMode.HALF_UP).doubleValue();
			}
			reportVo.setReceivePercent(receivePercent);
		}
	}

	private void complianceRptSetKrByTypeCount(CycleStatusComplianceReportVo reportVo, List<KeyResult> krList) {
		// Every enum value gets an entry, including zero counts. This relies on the report object
		// returning a non-null, mutable map.
		for (KeyResultsEnum krEnum : KeyResultsEnum.values()) {
			List<KeyResult> krs = krList.stream().filter(kr -> kr.getType().equals(krEnum.getSelection()))
					.collect(Collectors.toList());
			Map<Long, Integer> typeCountMap = reportVo.getKrByTypeCounts();
			typeCountMap.put(krEnum.getSelection(), krs.size());
			reportVo.setKrByTypeCounts(typeCountMap);
		}
	}

	private void complianceRptSetObjectiveCountByStatus(CycleStatusComplianceReportVo reportVo,
			List<Objective> objectives) {
		for (ObjectiveStatusEnum statusEnum : ObjectiveStatusEnum.values()) {
			List<Objective> objs = objectives.stream().filter(obj -> obj.getStatus().equals(statusEnum.getStatus()))
					.collect(Collectors.toList());
			Map<Long, Integer> typeCountMap = reportVo.getObjByStatusCounts();
			typeCountMap.put(statusEnum.getStatus(), objs.size());
			reportVo.setObjByStatusCounts(typeCountMap);
		}
	}

	private void complianceRptFetchObjRelatedData(Long companyId, List<Long> objectiveIds,
			Map<Long, List<KeyResult>> keyResults, List<ObjectiveLink> parentLinks, List<ObjectiveLink> childLinks) {
		if (CollectionUtils.isNotEmpty(objectiveIds)) {
			// IDs are queried in chunks of 500 to bound the size of each IN clause. Results are
			// accumulated into the caller-supplied map and lists, which act as output parameters.
			List<List<Long>> objIdsChunks = CommonUtils.getTypeChunkList(objectiveIds, 500);

			for (List<Long> objIds : objIdsChunks) {
				Map<Long, List<KeyResult>> krs = keyResultDao.findByObjectiveIds(companyId, objIds,
						new KeyResultConverterConfig());
				if (krs != null && krs.size() > 0) {
					// putAll overwrites by objective ID, and each chunk holds distinct IDs when
					// the input IDs are distinct.
					keyResults.putAll(krs);
				}

				List<ObjectiveLink> plinks = dao.findParentAlignmentsByIds(companyId, objIds);
				if (!CollectionUtils.isEmpty(plinks)) {
					parentLinks.addAll(plinks);
				}
				List<ObjectiveLink> cLinks = dao.findChildAlignmentsByIds(companyId, objIds);
				if (!CollectionUtils.isEmpty(cLinks)) {
					childLinks.addAll(cLinks);
				}
			}
		}
	}

	/**
	 * Types that match no branch, and settings that are absent, count as disabled. A value is
	 * enabled only when it parses as "true", ignoring case.
	 */
	private boolean isObjTypeEnabled(Long companyId, Long type) {
		Optional<Setting> setting = Optional.empty();
		if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
			setting = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED.getSetting());
		} else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
			setting = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_TEAM_ENABLED.getSetting());
		} else if (ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().equals(type)) {
			setting = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_COMPANY_ENABLED.getSetting());
		}

		return setting.isPresent() && Boolean.valueOf(setting.get().getValue());
	}

	private List<Objective> complianceRptFetchObjectives(Long companyId, User loggedInUser, ObjectiveFilterVo filters,
			ObjectiveConverterConfig objConfig) {
		List<Objective> objectives = new ArrayList<>();
		ObjectiveViewVo view = new ObjectiveViewVo();
		view.setFilters(filters);

		ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);

		// Every page of 500 is fetched until none remain, so the whole filtered result is loaded
		// into memory. The same view and permission filter are reused for each page.
		PageRequest req = PageRequest.of(0, 500);
		SearchResponseVo result = dao.search(companyId, loggedInUser, req, view, vpf, objConfig);
		objectives.addAll(result.getPage().getContent());

		while (result.getPage().hasNext()) {
			// The next pageable keeps the page size of the first request.
			req = (PageRequest) result.getPage().nextPageable();

			result = dao.search(companyId, loggedInUser, req, view, vpf, objConfig);
			objectives.addAll(result.getPage().getContent());
		}

		return objectives;
	}

	private Page<Label> complianceRptFetchTeamTypeAndBuildFltr(Long companyId, CycleStatusComplianceRptResponseVo rpt,
			ObjectiveFilterVo filters, int pageI, boolean teamTypeAsLevelEnabled) {
		Page<Label> labels = null;
		if (teamTypeAsLevelEnabled) {
			Sort labelSort = Sort.by(Sort.Direction.ASC, "name");
			// Labels are paged five at a time by name. The showMore flag tells the caller whether
			// another label page exists.
			PageRequest labelPageReq = PageRequest.of(pageI, 5, labelSort);
			labels = labelService.findAllByType(companyId, Label.TEAM_LABEL, labelPageReq, false);

			List<Long> labelIds = labels.getContent().stream().map(Label::getId).collect(Collectors.toList());
			rpt.setShowMore(labels.hasNext());

			// The filter is restricted to the current page's labels only when that page is
			// non-empty. Otherwise the filters are left as they were.
			if (CollectionUtils.isNotEmpty(labelIds)) {
				filters.setTeamTypeObjLevels(labelIds);
			}
		}
		return labels;
	}

}
