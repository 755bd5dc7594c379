package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.server.persistence.entity.response.GroupScoreEntity;
import com.lantetia.apps.vo.GroupScoreVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for converting between {@link GroupScoreEntity} and {@link GroupScoreVo} objects.
 */
public class GroupScoreConverter {

	// Private constructor preventing instantiation
	private GroupScoreConverter() {

	}


	/**
	 * Converts a {@link GroupScoreEntity} to a {@link GroupScoreVo} object.
	 *
	 * @param entity The {@link GroupScoreEntity} to convert.
	 * @return The {@link GroupScoreVo} value object.
	 */
	public static GroupScoreVo groupScoreEntityToVo(final GroupScoreEntity entity) {

		// Always returned, so a null entity gives an empty value object, never null.
		GroupScoreVo groupScoreVo = new GroupScoreVo();

		if (entity != null) {

			if (entity.getId() != null) {
				groupScoreVo.setId(entity.getId());
			}

			if (entity.getGroupId() != null) {
				groupScoreVo.setGroupId(entity.getGroupId());
			}

			if (entity.getScore() != null) {
				groupScoreVo.setScore(entity.getScore());
			}
		}
		return groupScoreVo;
	}

	/**
	 * Converts a {@link GroupScoreEntity} array to a collection of {@link GroupScoreVo} objects.
	 *
	 * @param enity The {@link GroupScoreEntity} array to be converted.
	 * @return A {@link List} of {@link GroupScoreVo} objects (possibly empty).
	 */
	public static List<GroupScore> groupScoreEntCollToVo(final GroupScoreEntity[] enity) {
		// A null array gives an empty list, not null.
		if (enity == null) {
			return new ArrayList<>();
		}

		// Presized to the array length; null elements still add one empty value object each, so
		// the list length always equals the array length.
		List<GroupScore> list = new ArrayList<>(enity.length);

		for (GroupScoreEntity groupScoreEntity : enity) {
			list.add(groupScoreEntityToVo(groupScoreEntity));
		}

		return list;
	}

}
