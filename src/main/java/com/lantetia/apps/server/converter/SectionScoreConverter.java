package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.SectionScoreConverterConfig;
import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.persistence.entity.response.SectionScore;
import com.lantetia.apps.server.persistence.entity.response.SectionScoreEntity;
import com.lantetia.apps.vo.SectionScoreVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for converting between {@link SectionScoreEntity} and {@link SectionScoreVo}
 * objects.
 */
public class SectionScoreConverter {

	// Private constructor preventing instantiation.
	private SectionScoreConverter() {

	}


	/**
	 * Converts a {@link SectionScoreEntity} to a {@link SectionScoreVo} object.
	 *
	 * @param entity The {@link SectionScoreEntity} for which to generate a value object.
	 * @param sectionScoreConverterConfig {@link SectionScoreConverterConfig} object used for determining
	 * how related values should be converted.
	 *
	 * @return A {@link SectionScoreVo} object, with null fields if entity is <code>null</code>.
	 */
	public static SectionScoreVo secScoreEntToVo(final SectionScoreEntity entity,
			final SectionScoreConverterConfig sectionScoreConverterConfig) {

		// Always returned; a null entity leaves every property, including the group scores, at its
		// default.
		SectionScoreVo sectionScoreVo = new SectionScoreVo();

		if (entity != null) {

			if (entity.getSectionId() != null) {
				sectionScoreVo.setSectionId(entity.getSectionId());
			}

			if (entity.getScore() != null) {
				sectionScoreVo.setScore(entity.getScore());
			}

			if (entity.getId() != null) {
				sectionScoreVo.setId(entity.getId());
			}

			// For a non-null entity the group scores are always set, either to the converted list
			// or to an empty one. A null config throws NullPointerException here.
			if (sectionScoreConverterConfig.getGroupScoreConverterConfig() != null) {

				// Only the presence of the group score sub-config matters; the conversion itself
				// takes no config.
				List<GroupScore> list = GroupScoreConverter.groupScoreEntCollToVo(entity.getGroupScores());
				if (list != null) {
					sectionScoreVo.setGroupScores(list);
				} else {
					sectionScoreVo.setGroupScores(new ArrayList<>());
				}
			} else {
				sectionScoreVo.setGroupScores(new ArrayList<>());
			}
		}
		return sectionScoreVo;
	}


	/**
	 * Converts a {@link SectionScoreEntity} array to a collection of {@link SectionScoreVo}
	 * objects.
	 *
	 * @param enity The {@link SectionScoreEntity} array to be converted.
	 * @param sectionScoreConverterConfig {@link SectionScoreConverterConfig}, config object
	 * indicating how objects related to the {@link SectionScoreEntity} objects should be
	 * converted.
	 * @return A {@link List} of {@link SectionScoreVo} value objects.
	 */
	public static List<SectionScore> secScoreEntCollToVo(final SectionScoreEntity[] enity,
			final SectionScoreConverterConfig sectionScoreConverterConfig) {
		// A null array gives an empty list. The list length always equals the array length,
		// because null elements give empty value objects.
		if (enity == null) {
			return new ArrayList<>();
		}

		List<SectionScore> list = new ArrayList<>(enity.length);

		for (SectionScoreEntity sectionScoreEntity : enity) {

			list.add(secScoreEntToVo(sectionScoreEntity, sectionScoreConverterConfig));
		}

		return list;
	}

}
