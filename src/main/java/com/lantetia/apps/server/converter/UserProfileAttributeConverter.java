/*
 * Maps user profile attribute entities into value objects, singly or as a list in input order.
 * Each entity ties a user to a profile attribute and holds values in several typed fields. The
 * owning user and the attribute definition are converted through UserConverter and
 * ProfileAttributeConverter only when the config carries the matching sub-config.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.vo.directory.UserProfileAttributeVo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class UserProfileAttributeConverter {
	
	/**
	 * Package-private rather than private, so code in this package can create an instance,
	 * although both methods are static.
	 */
	UserProfileAttributeConverter() {}

	/**
	 * convert user profile attributes
	 * @param entity
	 * @param userProfileAttributeConverterConfig
	 * @return UserProfileAttributeVo
	 */
	public static UserProfileAttributeVo userProfileAttributeEntityToVo(UserProfileAttributeEntity entity,
			UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		// Null for a null entity, and the list method keeps that null in its place.
		UserProfileAttributeVo userProfileAttributeVo = null;
		if (entity != null) {
			userProfileAttributeVo = new UserProfileAttributeVo();
			// Optional.ofNullable(x).orElse(null) yields x itself, so each such field is copied as
			// is, and null values reach the setter instead of being skipped as in the other
			// converters.
			userProfileAttributeVo.setCreatedBy(Optional.ofNullable(entity.getCreatedBy()).orElse(null));
			userProfileAttributeVo.setCreated(Optional.ofNullable(entity.getCreated()).orElse(null));

			userProfileAttributeVo.setModifiedBy(Optional.ofNullable(entity.getModifiedBy()).orElse(null));
			userProfileAttributeVo.setModified(Optional.ofNullable(entity.getModified()).orElse(null));
			
			userProfileAttributeVo.setId(Optional.ofNullable(entity.getId()).orElse(null));

			// Both checks must hold: with no user sub-config the user stays unset even when the
			// entity has one.
			if (userProfileAttributeConverterConfig.getUserConverterConfig() != null && entity.getUser()!=null) {
				userProfileAttributeVo.setUser(UserConverter.userEntityToVo(entity.getUser(),
						userProfileAttributeConverterConfig.getUserConverterConfig()));
			}
			
			if (userProfileAttributeConverterConfig.getProfileAttributeConverterConfig() != null && entity.getProfileAttribute()!=null) {
				userProfileAttributeVo.setProfileAttribute(ProfileAttributeConverter
						.attributeEntityToAttributeVo(entity.getProfileAttribute(), userProfileAttributeConverterConfig.getProfileAttributeConverterConfig()));
			}

			// All five typed value fields are copied, each passed through whether null or not.
			userProfileAttributeVo.setStringValue(Optional.ofNullable(entity.getStringValue()).orElse(null));
			
			userProfileAttributeVo.setIntegerValue(Optional.ofNullable(entity.getIntegerValue()).orElse(null));
			userProfileAttributeVo.setDatetimeValue(Optional.ofNullable(entity.getDatetimeValue()).orElse(null));
			userProfileAttributeVo.setDoubleValue(Optional.ofNullable(entity.getDoubleValue()).orElse(null));
			userProfileAttributeVo.setLongValue(Optional.ofNullable(entity.getLongValue()).orElse(null));

		}
		return userProfileAttributeVo;
	}
	
	/**
	 * convert user profile attributes collection into list
	 * @param entity
	 * @param userProfileAttributeConverterConfig
	 * @return List<UserProfileAttribute>
	 */
	public static List<UserProfileAttribute> userProfileAttributeEntitiesToVos(List<UserProfileAttributeEntity> entity, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		if (entity == null) {
			return new ArrayList<>();
		}
		List<UserProfileAttribute> list;
		list = new ArrayList<>(entity.size());
		for (UserProfileAttributeEntity profileAttributeEntity : entity) {
			list.add(userProfileAttributeEntityToVo(profileAttributeEntity,userProfileAttributeConverterConfig));
		}
		return list;

	}
}
