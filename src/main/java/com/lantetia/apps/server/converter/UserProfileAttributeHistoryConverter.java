/*
 * Turns a history entry for a user profile attribute into a value object. It holds the old and new
 * values, the author, the affected user, the revision and the attribute definition. Both users are
 * converted with a freshly built UserConverterConfig, so their nested parts follow whatever
 * sub-configs that new object carries. Whether the attribute definition is included depends on the
 * caller's config.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.UserProfileAttributeHistoryConverterConfig;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeHistoryEntity;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;

public class UserProfileAttributeHistoryConverter {
	private UserProfileAttributeHistoryConverter() {
		
	}

	/**
	 * Convert UserProfileAttributeHistoryEntity to UserProfileAttributeHistoryVo
	 * @param entity
	 * @param userProfileAttributeHistoryConverterConfig
	 * @return UserProfileAttributeHistoryVo
	 */
	public static UserProfileAttributeHistoryVo historyEntityToVo(UserProfileAttributeHistoryEntity entity,
			UserProfileAttributeHistoryConverterConfig userProfileAttributeHistoryConverterConfig) {
		// Null for a null entity; otherwise the config must be non-null, because it is read below.
		UserProfileAttributeHistoryVo userProfileAttributeHistoryVo = null;
		if (entity != null) {
			userProfileAttributeHistoryVo = new UserProfileAttributeHistoryVo();
			
			if (entity.getId() != null) {
				userProfileAttributeHistoryVo.setId(entity.getId());
			}
			
			if (entity.getOldValue() != null) {
				userProfileAttributeHistoryVo.setOldValue(entity.getOldValue());
			}
			
			if (entity.getNewValue() != null) {
				userProfileAttributeHistoryVo.setNewValue(entity.getNewValue());
			}
			
			// createdBy holds a user entity here and is converted to a user vo, not copied as a
			// plain value as in the other converters.
			if (entity.getCreatedBy() != null) {
				userProfileAttributeHistoryVo.setCreatedBy(UserConverter.userEntityToVo(entity.getCreatedBy(),new UserConverterConfig()));
			}

			if (entity.getCreated() != null) {
				userProfileAttributeHistoryVo.setCreated(entity.getCreated());
			}
			
			if (entity.getUser() != null) {
				userProfileAttributeHistoryVo.setUser(UserConverter.userEntityToVo(entity.getUser(),new UserConverterConfig()));
			}
			
			if (entity.getHistoryRevision() != null) {
				// The revision is converted without any config.
				userProfileAttributeHistoryVo.setHistoryRevision(HistoryRevisionConverter.historyEntityToVo(entity.getHistoryRevision()));
			}
			
			// The attribute is converted only when the caller's config has an attribute sub-config
			// and the entity links an attribute.
			if (userProfileAttributeHistoryConverterConfig.getProfileAttributeConverterConfig() != null && entity.getProfileAttribute()!=null) {
				userProfileAttributeHistoryVo.setProfileAttribute(ProfileAttributeConverter
						.attributeEntityToAttributeVo(entity.getProfileAttribute(), userProfileAttributeHistoryConverterConfig.getProfileAttributeConverterConfig()));
			}
		}
		return userProfileAttributeHistoryVo;
	}

}
