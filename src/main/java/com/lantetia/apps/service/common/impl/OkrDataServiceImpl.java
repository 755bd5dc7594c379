/*
 * Builds pie-chart data about OKR objectives for one company and user. It first checks that OKRs
 * are enabled and resolves the user's saved view from the filter string. It then asks the
 * objective DAO for counts per category, keyed by string, and turns them into parallel label,
 * value and sometimes colour lists on a PieChartVo. The chosen attribute decides how each label is
 * made: fixed enum lists for status and key-result type, the company's confidence settings for the
 * two confidence charts, translated bucket names for due date and progress, and raw keys
 * otherwise. Failures are returned as error messages on the ServiceResponse, not thrown.
 */
package com.lantetia.apps.service.common.impl;

import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.OkrPieChartAttributesEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.common.DataService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.PieChartVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Qualifier("okrDataServiceImpl")
public class OkrDataServiceImpl implements DataService {


	private final ViewDao<View> viewDao;

	private final I18n i18n;

	private final ObjectiveDao<Objective> objectiveDao;

	private final UserService userService;

	private final TeamService teamService;

	@Inject
	public OkrDataServiceImpl(ViewDao<View> viewDao, I18n i18n, ObjectiveDao<Objective> objectiveDao, UserService userService, TeamService teamService) {
		this.viewDao = viewDao;
		this.i18n = i18n;
		this.objectiveDao = objectiveDao;
		this.userService = userService;
		this.teamService = teamService;
	}

	/**
	 * Each check returns at once on failure, so at most one error message is added before the
	 * chart query runs.
	 */
	@Transactional
	public ServiceResponse<PieChartVo> getPieChartData(Long companyId, User loggedInUser, String filter, Long attributeId) {
		ServiceResponse<PieChartVo> response = ServiceResponse.createInstance();
		// The same setting service answers both the OKR feature check and the confidence-score
		// check below.
		SettingService settingService = BeanCreator.getSettingService();
		if (!settingService.isFeatureEnable(companyId, SettingsEnum.OKR_ENABLED.getSetting())) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
		}
		// NumberUtils.toLong gives 0 for a null or non-numeric filter, so "abc" becomes view id 0
		// and normally ends in the view-not-found error.
		Long viewId = NumberUtils.toLong(filter);
		Optional<View> viewOpt = this.viewDao.findByIdForUser(companyId, viewId, loggedInUser.getId());
		if (!viewOpt.isPresent()) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.okr.summary.selected.view.error"));
		}
		// Presence was checked just above, so orElse never yields null here.
		ObjectiveViewVo view = Common.toObjectiveViewVo(viewOpt.orElse(null), loggedInUser.getId());
		// Archived objectives are left out of every chart, whatever the saved view says.
		view.setExcludeArchived(Boolean.TRUE);
		ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, this.userService, this.teamService);
		OkrPieChartAttributesEnum attribute = OkrPieChartAttributesEnum.getById(attributeId);
		// A confidence-score chart needs its own setting on top of OKRs being enabled.
		if (OkrPieChartAttributesEnum.CONF_SCORE.equals(attribute) && !settingService.isFeatureEnable(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting())) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.okr.conf.score.config.disabled.pie.chart.error"));
		}
		Map<String, Integer> result = this.objectiveDao.getPieChartData(companyId, view, loggedInUser, vpf, attribute);
		// An empty map, or one where every count is zero, is treated as no data, so no PieChartVo
		// is returned.
		if (this.checkResultIsNotEmpty(result)) {
			PieChartVo vo = new PieChartVo();
			this.populateResult(companyId, result, vo, attribute);
			response.setInstance(vo);
		} else {
			// The message key depends on whether the resolved view is a system view.
			response.addErrorMessage(Boolean.TRUE.equals(view.getSystem()) ? "common.labels.noData" : "okrs.objective.noDataAvailableMessage");
		}
		return response;
	}

	/**
	 * Stops at the first positive count, so {"A"=0, "B"=3} returns true after reaching "B".
	 */
	private boolean checkResultIsNotEmpty(Map<String, Integer> result) {
		for (Map.Entry<String, Integer> entry : result.entrySet()) {
			if (entry.getValue() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every branch adds one label per value in the same order, so labels and values line up by
	 * index.
	 */
	private void populateResult(Long companyId, Map<String, Integer> result, PieChartVo vo, OkrPieChartAttributesEnum attribute) {
		switch (attribute) {
		case STATUS:
			this.populateStatus(vo, result);
			break;
		case CONF_SCORE:
			this.populateConfScore(companyId, vo, result);
			break;
		case CONF_STATUS:
			this.populateConfStatus(companyId, vo, result);
			break;
		case KR_TYPE:
			this.populateKrType(vo, result);
			break;
		case DUE_DATE:
			this.populateDueDate(vo, result);
			break;
		case PROGRESS:
			this.populateProgress(vo, result);
			break;
		default:
			// Keys are used as labels as they are, except that key "NA" is translated when the
			// attribute is TEAM or LABELS; with any other attribute "NA" stays unchanged.
			for (Map.Entry<String, Integer> entry : result.entrySet()) {
				vo.addLabel(!OkrPieChartAttributesEnum.TEAM.equals(attribute) && !OkrPieChartAttributesEnum.LABELS.equals(attribute) || !"NA".equals(entry.getKey()) ? entry.getKey() : this.i18n.getText("com.lantetia.apps.core.common.na"));
				vo.addValue(entry.getValue());
			}
			break;
		}
	}

	/**
	 * Only the "76 and above" bucket is translated, with 76 passed as the message argument; other
	 * bucket keys are shown as they are.
	 */
	private void populateProgress(PieChartVo vo, Map<String, Integer> result) {
		for (Map.Entry<String, Integer> entry : result.entrySet()) {
			vo.addLabel("76 and above".equals(entry.getKey()) ? this.i18n.getText("com.lantetia.apps.core.common.number.and.above", 76) : entry.getKey());
			vo.addValue(entry.getValue());
		}
	}

	/**
	 * The three known bucket keys get translated labels, with 7 or 15 as the day count; the "Due
	 * in 15 days" case falls through to the default break.
	 */
	private void populateDueDate(PieChartVo vo, Map<String, Integer> result) {
		for (Map.Entry<String, Integer> entry : result.entrySet()) {
			switch (entry.getKey()) {
			case "Overdue":
				vo.addLabel(this.i18n.getText("com.lantetia.apps.core.common.overdue"));
				break;
			case "Due in 7 days":
				vo.addLabel(this.i18n.getText("com.lantetia.apps.core.common.due.in.days", 7));
				break;
			case "Due in 15 days":
				vo.addLabel(this.i18n.getText("com.lantetia.apps.core.common.due.in.days", 15));
			default:
				break;
			}
			vo.addValue(entry.getValue());
		}
	}


	/**
	 * Walks every status in enum order rather than the map, so each status gets a slice and a
	 * colour even at count 0; counts are matched by the status value's string form.
	 */
	private void populateStatus(PieChartVo vo, Map<String, Integer> result) {

		for (ObjectiveStatusEnum st : ObjectiveStatusEnum.values()) {
			vo.addLabel(this.i18n.getText(st.getLabelKey()));
			vo.addBgColor(st.getColor());
			vo.addValue(result.getOrDefault(st.getStatus().toString(), 0));
		}

	}

	/**
	 * Slices follow the company's confidence settings. Ordinary types are labelled by score range,
	 * so a setting from 0 to 40 shows "0 to 40". The not-applicable and not-available types have
	 * no range shown and use their name instead.
	 */
	private void populateConfScore(Long companyId, PieChartVo vo, Map<String, Integer> result) {
		List<ConfidenceStatus> list = this.objectiveDao.getConfStatusSettings(companyId);

		for (ConfidenceStatus cs : list) {

			if (!ConfidenceStatusEnum.NOT_APPLICABLE.getType().equals(cs.getConfStatusType()) && !ConfidenceStatusEnum.NOT_AVAILABLE.getType().equals(cs.getConfStatusType())) {
				vo.addLabel(cs.getScoreRangeFrom() + " to " + cs.getScoreRangeTo());
			} else {
				vo.addLabel(cs.getName());
			}
			vo.addValue(result.getOrDefault(cs.getConfStatusType().toString(), 0));
			vo.addBgColor(cs.getColorCode());
		}
	}

	/**
	 * Uses the same settings lookup as the score chart, but every slice is labelled by name.
	 */
	private void populateConfStatus(Long companyId, PieChartVo vo, Map<String, Integer> result) {
		List<ConfidenceStatus> list = this.objectiveDao.getConfStatusSettings(companyId);

		for (ConfidenceStatus cs : list) {
			vo.addLabel(cs.getName());
			vo.addValue(result.getOrDefault(cs.getConfStatusType().toString(), 0));
			vo.addBgColor(cs.getColorCode());
		}
	}

	/**
	 * Every key-result type gets a slice in enum order, with no colours set.
	 */
	private void populateKrType(PieChartVo vo, Map<String, Integer> result) {
		for (KeyResultsEnum typ : KeyResultsEnum.values()) {
			vo.addLabel(this.i18n.getText(typ.getSelectionLabel()));
			vo.addValue(result.getOrDefault(typ.getSelection().toString(), 0));
		}
	}


}
