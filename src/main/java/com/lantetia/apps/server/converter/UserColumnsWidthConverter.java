package com.lantetia.apps.server.converter;

import com.lantetia.apps.server.persistence.entity.settings.UserSettingsEntity;
import com.lantetia.apps.vo.UserSettingsVo;

/**
 * Maps a user settings entity to a vo. A null entity yields null.
 */
public class UserColumnsWidthConverter {
	
	private UserColumnsWidthConverter() {}

	/**
	 * Convert user columns width entity to user columns width vo
	 * @param entity columns width entity
	 * @return user columns width vo
	 */
	public static UserSettingsVo userColumnsWidthEntityToVo(UserSettingsEntity entity) {
		UserSettingsVo vo = null;
		if (entity != null) {
			vo = new UserSettingsVo();
			if (entity.getId() != null) {
				vo.setId(entity.getId());
			}
			// The value and type are copied even when null.
			vo.setValue(entity.getValue());
			vo.setType(entity.getType());
		}
		return vo;
	}
	
}
