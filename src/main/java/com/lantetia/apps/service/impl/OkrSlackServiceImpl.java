/*
 * Builds the key-result data map for a Slack message. getData looks up the key result, records its
 * current value, and decides showScore. showScore is true only when the parent objective exists,
 * its status is READY or IN_PROGRESS, and the company has the status-score setting enabled.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.slack.OkrSlackService;
import com.lantetia.apps.util.SettingsEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrSlackServiceImpl implements OkrSlackService {

	private KeyResultService keyResultService;
	private ObjectiveService objectiveService;
	private SettingService settingService;

	@Inject
	public OkrSlackServiceImpl(KeyResultService keyResultService, ObjectiveService objectiveService, SettingService settingService) {
		this.keyResultService = keyResultService;
		this.objectiveService = objectiveService;
		this.settingService = settingService;
	}

	@Override
	public Map<String, Object> getData(Long companyId, Long okrId) {

		// The map holds "showScore" in every case and "currentValue" only when the key result
		// exists.
		Map<String, Object> data = new HashMap<>();

		Optional<KeyResult> krOpt = keyResultService.findById(companyId, okrId);
		// A missing key result or objective leaves the score hidden.
		if (!krOpt.isPresent()) {
			data.put("showScore", false);
			return data;
		}
		// The current value is stored before the objective lookup, so it is present whether or not
		// the score is shown.
		data.put("currentValue", krOpt.get().getCurrentValue());

		Optional<Objective> objOpt = objectiveService.findByObjectiveId(companyId, krOpt.get().getObjective().getId(),
				new ObjectiveConverterConfig());

		Optional<Setting> confStatusScore = settingService.findByKey(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
		// A missing setting counts as disabled. A stored value enables scoring only when it is
		// exactly "true".
		Boolean enableScore = confStatusScore.isPresent() ? confStatusScore.get().getValue().equals("true") : Boolean.FALSE.booleanValue();
		Boolean showScore = false;

		// For example, an IN_PROGRESS objective with the setting "true" gives true. The same
		// objective with the setting absent, or a READY objective that was not found, gives false.
		if (objOpt.isPresent() && (objOpt.get().getStatus().equals(ObjectiveStatusEnum.READY.getStatus())
				|| objOpt.get().getStatus().equals(ObjectiveStatusEnum.IN_PROGRESS.getStatus())) && enableScore)
			showScore = true;

		data.put("showScore", showScore);

		return data;
	}

}
