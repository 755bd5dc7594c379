/*
 * Builds a DistributionUserObjectivesVo from its entity, copying the id and weightage when
 * present. It nests the objective through ObjectiveConverter and the distribution user through
 * DistributionUserConverter's full variant, each only when its sub-config is set.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.DistributionUserObjectivesConverterConfig;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserObjectivesEntity;
import com.lantetia.apps.vo.DistributionUserObjectivesVo;

public class DistributionUserObjectivesConverter {
	private DistributionUserObjectivesConverter() {
	}
	
	/**
	 * A null entity yields an empty VO. The config is read only when the entity has an objective
	 * or a distribution user. The full distribution-user conversion can in turn pull in that
	 * user's distribution and form.
	 */
	public static DistributionUserObjectivesVo distributionUserObjectivesEntityToVo(DistributionUserObjectivesEntity entity,
			DistributionUserObjectivesConverterConfig distributionUserObjectivesConverterConfig) {
		DistributionUserObjectivesVo distributionUserObjectivesVo = new DistributionUserObjectivesVo();

		if (entity != null) {
			if (entity.getObjective() != null && distributionUserObjectivesConverterConfig.getObjectiveConverterConfig() != null) {
				distributionUserObjectivesVo.setObjective(ObjectiveConverter.objectiveEntityToVo(entity.getObjective(), distributionUserObjectivesConverterConfig.getObjectiveConverterConfig()));
			}

			if (entity.getDistributionUser() != null && distributionUserObjectivesConverterConfig.getDistributionUserConverterConfig() != null) {
				distributionUserObjectivesVo.setDistributionUser(
						DistributionUserConverter.distUserEntityToDistUserVO(entity.getDistributionUser(), distributionUserObjectivesConverterConfig.getDistributionUserConverterConfig()));
			}

			if (entity.getId() != null) {
				distributionUserObjectivesVo.setId(entity.getId());
			}
			
			if(entity.getWeightage()!=null) {
				distributionUserObjectivesVo.setWeightage(entity.getWeightage());
			}
		}

		return distributionUserObjectivesVo;
	}
}
