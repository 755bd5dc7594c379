/*
 * Turns profile attribute section entities into value objects, one at a time or as a list ordered
 * by sequence number. The single-item method copies the audit fields, identity, text and deleted
 * flag. It hands the section's attributes to ProfileAttributeConverter only when the config
 * carries an attribute sub-config. The list method calls it for each entity and then sorts the
 * result. The config is read for every non-null entity, so callers must pass one.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ProfileAttributeSectionConverterConfig;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeSectionEntity;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileAttributeSectionConverter {
	
	private ProfileAttributeSectionConverter() {}

	/**
	 * convert profile attribute section entity to vo
	 * @param entity
	 * @param profileAttributeSectionConverterConfig
	 * @return ProfileAttributeSectionVo
	 */
	public static ProfileAttributeSectionVo sectionEntityTosectionVo(ProfileAttributeSectionEntity entity,
			ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig) {
		// Stays null for a null entity, so callers get null back rather than an empty value
		// object.
		ProfileAttributeSectionVo profileAttributeSectionVo = null;
		if (entity != null) {
			profileAttributeSectionVo = new ProfileAttributeSectionVo();

			if (entity.getCreatedBy() != null) {
				profileAttributeSectionVo.setCreatedBy(entity.getCreatedBy());
			}
			if (entity.getCreated() != null) {
				profileAttributeSectionVo.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				profileAttributeSectionVo.setModifiedBy(entity.getModifiedBy());
			}
			if (entity.getModified() != null) {
				profileAttributeSectionVo.setModified(entity.getModified());
			}
			if (entity.getId() != null) {
				profileAttributeSectionVo.setId(entity.getId());
			}
			if (entity.getName() != null) {
				profileAttributeSectionVo.setName(entity.getName());
			}
			if (entity.getDescription() != null) {
				profileAttributeSectionVo.setDescription(entity.getDescription());
			}
			if(entity.getDeleted() != null) {
				profileAttributeSectionVo.setDeleted(entity.getDeleted());
			}

			// Attributes are converted only when the config names an attribute sub-config; without
			// it the section's attributes are not carried into the vo.
			if (profileAttributeSectionConverterConfig.getProfileAttributeConverterConfig() != null) {

				List<? extends ProfileAttribute> list = ProfileAttributeConverter.profileAttributeEntityArrayToProfileAttributeVoList(
						entity.getProfileAttributes(), profileAttributeSectionConverterConfig.getProfileAttributeConverterConfig());
				if (list != null) {
					profileAttributeSectionVo.setProfileAttributes(list);
				}
			}

			// Guarantees a non-null attribute list whether the sub-config was absent or the
			// conversion returned null, so readers can iterate without a null check.
			if (profileAttributeSectionVo.getProfileAttributes() == null) {
				profileAttributeSectionVo.setProfileAttributes(new ArrayList<>());
			}
			
			if (entity.getSequenceNumber() != null) {
				profileAttributeSectionVo.setSequenceNumber(entity.getSequenceNumber());
			}

		}
		return profileAttributeSectionVo;
	}
	
	/**
	 * convert profile attribute section collection into list sorted by sequence number
	 * @param entity
	 * @param profileAttributeSectionConverterConfig
	 * @return List<ProfileAttributeSection>
	 */
	public static List<ProfileAttributeSection> sectionEntityCollectionTosectionVoCollection(
			List<ProfileAttributeSectionEntity> entity, ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig) {
		// A null input list gives an empty mutable list, not null.
		if (entity == null) {
			return new ArrayList<>();
		}
		List<ProfileAttributeSection> list;
		list = new ArrayList<>(entity.size());
		for (ProfileAttributeSectionEntity profileAttributeSectionEntity : entity) {
			list.add(sectionEntityTosectionVo(profileAttributeSectionEntity, profileAttributeSectionConverterConfig));
		}
		// Orders ascending by sequence number, so sections numbered 3, 1, 2 come out as 1, 2, 3.
		Collections.sort(list,(o1,o2) -> o1.getSequenceNumber() - o2.getSequenceNumber());
		return list;

	}
}
