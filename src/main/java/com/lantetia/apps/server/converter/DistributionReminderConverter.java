/*
 * Converts distribution reminder entities into DistributionReminderVo objects, one at a time or as
 * a whole list. The list method passes each element through the single-entity method. That method
 * copies the id, reminder date and sent flag when present. If the config carries a distribution
 * sub-config, it also nests a DistributionVo built by DistributionConverter.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.DistributionReminderConverterConfig;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionReminderEntity;
import com.lantetia.apps.vo.DistributionReminderVo;

import java.util.ArrayList;
import java.util.List;

public class DistributionReminderConverter {

	private DistributionReminderConverter() {
	}

	/**
	 * A null entity gives an empty VO. The config is read only when the reminder has a
	 * distribution, so it may be null for reminders without one.
	 */
	public static DistributionReminderVo distReminderEntityToVo(DistributionReminderEntity entity,DistributionReminderConverterConfig distReminderConverterConfig) {
		DistributionReminderVo distReminderVo = new DistributionReminderVo();
		if (entity != null) {

			if(entity.getId() != null) {
				distReminderVo.setId(entity.getId());
			}
			
			if(entity.getReminderDate() != null) {
				distReminderVo.setReminderDate(entity.getReminderDate());
			}
			
			if(entity.getReminderSent() != null) {
				distReminderVo.setReminderSent(entity.getReminderSent());
			}
			
			if(entity.getDistribution() != null && distReminderConverterConfig.getDistributionConverterConfig()!=null) {
				
				distReminderVo.setDistribution(DistributionConverter.distributionEntityToDistributionVo(entity.getDistribution(),distReminderConverterConfig.getDistributionConverterConfig()));
			}
		}
		
		return distReminderVo;
	}
	
	/**
	 * A null list gives a new empty list. Null elements become empty VOs rather than being
	 * skipped, and the output keeps input order. Adding these VOs to a List<DistributionReminder>
	 * compiles only because DistributionReminderVo is assignable to DistributionReminder.
	 */
	public static List<DistributionReminder> toDistributionReminderColl(List<DistributionReminderEntity> entity,DistributionReminderConverterConfig distReminderConverterConfig) {
		if (entity == null) {
			return new ArrayList<DistributionReminder>();
		}

		List<DistributionReminder> list = new ArrayList<DistributionReminder>(entity.size());
		for (DistributionReminderEntity distReminderEntity : entity) {
			list.add(DistributionReminderConverter.distReminderEntityToVo(distReminderEntity,distReminderConverterConfig));
		}

		return list;
	}
}
