/*
 * Builds OKR pie-chart data for one saved view and one chart attribute. `getPieChartData` checks
 * feature flags, resolves the view the user may see and applies their permission filter, then asks
 * `ObjectiveDao` for counts keyed by bucket. The per-attribute populate methods turn those counts
 * into `PieChartVo` labels, values and colours, appended in the same loop step so that position i
 * of each list describes the same slice.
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

  @Override
  @Transactional
  public ServiceResponse<PieChartVo> getPieChartData(Long companyId, User loggedInUser, String filter, Long attributeId) {
    ServiceResponse<PieChartVo> response = ServiceResponse.createInstance();

    SettingService settingService = BeanCreator.getSettingService();
    // When OKRs are disabled for the company, the method stops before any view or data lookup.
    if (!settingService.isFeatureEnable(companyId, SettingsEnum.OKR_ENABLED.getSetting())) {
      return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
    }

    // `NumberUtils.toLong` yields 0 for a null or non-numeric filter instead of throwing. The
    // lookup then proceeds with id 0.
    Long viewId = NumberUtils.toLong(filter);
    Optional<View> viewOpt = viewDao.findByIdForUser(companyId, viewId, loggedInUser.getId());
    if (!viewOpt.isPresent()) {
      return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.summary.selected.view.error"));
    }
    // `orElse(null)` cannot yield null here because presence was checked just above.
    ObjectiveViewVo view = Common.toObjectiveViewVo(viewOpt.orElse(null), loggedInUser.getId());
    // Archived objectives are always left out of the chart, whatever the saved view says.
    view.setExcludeArchived(Boolean.TRUE);
    ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);

    OkrPieChartAttributesEnum attribute = OkrPieChartAttributesEnum.getById(attributeId);
    // The confidence-score breakdown also needs its own setting enabled. The other attributes need
    // only the OKR feature flag.
    if (OkrPieChartAttributesEnum.CONF_SCORE.equals(attribute) && !settingService.isFeatureEnable(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting())) {
      return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.conf.score.config.disabled.pie.chart.error"));
    }
    Map<String, Integer> result = objectiveDao.getPieChartData(companyId, view, loggedInUser, vpf, attribute);
    // A map that is empty or holds only zero counts is treated as no data.
    if (checkResultIsNotEmpty(result)) {
      PieChartVo vo = new PieChartVo();
      populateResult(companyId, result, vo, attribute);
      response.setInstance(vo);
    } else {
      // The message key depends on whether the view is a system view.
      response.addErrorMessage(Boolean.TRUE.equals(view.getSystem()) ? "common.labels.noData" : "okrs.objective.noDataAvailableMessage");
    }
    return response;
  }

  /**
   * Returns true as soon as any bucket count is above 0. For example, {A=0, B=3} gives true and
   * {A=0} gives false.
   */
  private boolean checkResultIsNotEmpty(Map<String, Integer> result) {
    for (Map.Entry<String, Integer> entry : result.entrySet()) {
      if (entry.getValue() > 0) {
        return true;
      }
    }
    return false;
  }

  private void populateResult(Long companyId, Map<String, Integer> result, PieChartVo vo, OkrPieChartAttributesEnum attribute) {
    // Each attribute has its own label and colour source. Any other attribute, including `TEAM`
    // and `LABELS`, uses the result keys directly as labels.
    switch (attribute) {
      case STATUS:
        populateStatus(vo, result);
        break;
      case CONF_SCORE:
        populateConfScore(companyId, vo, result);
        break;
      case CONF_STATUS:
        populateConfStatus(companyId, vo, result);
        break;
      case KR_TYPE:
        populateKrType(vo, result);
        break;
      case DUE_DATE:
        populateDueDate(vo, result);
        break;
      case PROGRESS:
        populateProgress(vo, result);
        break;
      default:
        for (Map.Entry<String, Integer> entry : result.entrySet()) {
          // For `TEAM` and `LABELS`, the literal key "NA" is replaced by its localized text, and
          // every other key is shown unchanged.
          vo.addLabel(
              (OkrPieChartAttributesEnum.TEAM.equals(attribute) || OkrPieChartAttributesEnum.LABELS.equals(attribute)) && "NA".equals(entry.getKey()) ?
                  i18n.getText("com.lantetia.apps.core.common.na") : entry.getKey());
          vo.addValue(entry.getValue());
        }
        break;
    }
  }

  private void populateProgress(PieChartVo vo, Map<String, Integer> result) {
    for (Map.Entry<String, Integer> entry : result.entrySet()) {
      // Only the "76 and above" bucket is localized, with 76 passed as the message argument. Other
      // progress keys are used as labels directly.
      vo.addLabel("76 and above".equals(entry.getKey()) ? i18n.getText("com.lantetia.apps.core.common.number.and.above", 76) : entry.getKey());
      vo.addValue(entry.getValue());
    }
  }

  private void populateDueDate(PieChartVo vo, Map<String, Integer> result) {
    for (Map.Entry<String, Integer> entry : result.entrySet()) {
      // The three known due-date keys get localized labels, with 7 or 15 passed as the day count.
      // The value is added for every key.
      switch (entry.getKey()) {
        case "Overdue":
          vo.addLabel(i18n.getText("com.lantetia.apps.core.common.overdue"));
          break;
        case "Due in 7 days":
          vo.addLabel(i18n.getText("com.lantetia.apps.core.common.due.in.days", 7));
          break;
        case "Due in 15 days":
          vo.addLabel(i18n.getText("com.lantetia.apps.core.common.due.in.days", 15));
          break;
        default:
          break;
      }
      vo.addValue(entry.getValue());
    }
  }

  private void populateStatus(PieChartVo vo, Map<String, Integer> result) {
    // The loop runs over every status constant rather than the result keys, so each status gets a
    // slice. Statuses missing from the result get 0.
    for (ObjectiveStatusEnum st : ObjectiveStatusEnum.values()) {
      vo.addLabel(i18n.getText(st.getLabelKey()));
      vo.addBgColor(st.getColor());
      vo.addValue(result.getOrDefault(st.getStatus().toString(), 0));
    }
  }

  private void populateConfScore(Long companyId, PieChartVo vo, Map<String, Integer> result) {
    List<ConfidenceStatus> list = objectiveDao.getConfStatusSettings(companyId);
    for (ConfidenceStatus cs : list) {
      // The not-applicable and not-available types are labelled by name. Other types are labelled
      // by score range, so a range of 0 to 30 gives "0 to 30".
      if (ConfidenceStatusEnum.NOT_APPLICABLE.getType().equals(cs.getConfStatusType())
          || ConfidenceStatusEnum.NOT_AVAILABLE.getType().equals(cs.getConfStatusType())) {
        vo.addLabel(cs.getName());
      } else {
        vo.addLabel(cs.getScoreRangeFrom() + " to " + cs.getScoreRangeTo());
      }
      // Counts are keyed by the confidence status type as a string. Configured types with no
      // objectives get 0.
      vo.addValue(result.getOrDefault(cs.getConfStatusType().toString(), 0));
      vo.addBgColor(cs.getColorCode());
    }
  }

  private void populateConfStatus(Long companyId, PieChartVo vo, Map<String, Integer> result) {
    // The company's configured confidence statuses decide the slice order, names and colours.
    List<ConfidenceStatus> list = objectiveDao.getConfStatusSettings(companyId);
    for (ConfidenceStatus cs : list) {
      vo.addLabel(cs.getName());
      vo.addValue(result.getOrDefault(cs.getConfStatusType().toString(), 0));
      vo.addBgColor(cs.getColorCode());
    }
  }

  private void populateKrType(PieChartVo vo, Map<String, Integer> result) {
    // Every key-result type gets a slice, labelled from its selection label and defaulting to 0
    // when the result has no count for it.
    for (KeyResultsEnum typ : KeyResultsEnum.values()) {
      vo.addLabel(i18n.getText(typ.getSelectionLabel()));
      vo.addValue(result.getOrDefault(typ.getSelection().toString(), 0));
    }
  }
}
