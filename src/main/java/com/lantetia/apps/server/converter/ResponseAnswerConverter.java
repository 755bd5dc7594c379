package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseAnswerEntity;
import com.lantetia.apps.vo.ResponseAnswerVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles conversions between {@link ResponseAnswerEntity} and {@link ResponseAnswerVo}
 * objects.
 */
public class ResponseAnswerConverter {

	// Private constructor disallowing class instantiation.
	private ResponseAnswerConverter() {

	}


	/**
	 * Converts a {@link ResponseAnswerEntity} entity to a {@link ResponseAnswerVo} value object.
	 *
	 * @param entity The {@link ResponseAnswerEntity} to be converted to a {@link ResponseAnswerVo} object.
	 * If null, the resultant {@link ResponseAnswerVo} will be returned with null fields.
	 * @param responseAnswerConverterConfig {@link ResponseAnswerConverterConfig} object used for determining
	 * how related values should be converted.
	 * @return The {@link ResponseAnswerVo} value object, never null.
	 */
	public static ResponseAnswerVo resAnwEntToVo(final ResponseAnswerEntity entity,
			final ResponseAnswerConverterConfig responseAnswerConverterConfig) {

		// Always returned; when the entity is null, the config is never touched.
		ResponseAnswerVo responseAnswerVo = new ResponseAnswerVo();

		if (entity != null) {

			// A non-null entity with a null config throws NullPointerException here. Only the
			// objective id is copied, not the whole objective, and only when the objective
			// sub-config is present.
			if (responseAnswerConverterConfig.getObjectiveConverterConfig() != null) {
				Long id = entityObjectiveId(entity);
				if (id != null) {
					responseAnswerVo.setObjectiveId(id);
				}
			}

			if (entity.getId() != null) {
				responseAnswerVo.setId(entity.getId());
			}

			// The field is converted only when both the field and its sub-config are non-null.
			if (entity.getField() != null && responseAnswerConverterConfig.getFieldConverterConfig() != null) {
				responseAnswerVo.setField(FieldConverter.fieldEntiToFieldVo(entity.getField(),
						responseAnswerConverterConfig.getFieldConverterConfig()));
			}

			if (entity.getResponseBy() != null) {
				responseAnswerVo.setResponseBy(entity.getResponseBy());
			}

			if (entity.getComment() != null) {
				responseAnswerVo.setComment(entity.getComment());
			}

			if (entity.getValue() != null) {
				responseAnswerVo.setValue(entity.getValue());
			}

			if (entity.getIsDraft() != null) {
				responseAnswerVo.setIsDraft(entity.getIsDraft());
			}
		}
		return responseAnswerVo;
	}

	/**
	 * Converts a {@link ResponseAnswerEntity} array to a collection of {@link ResponseAnswerVo}
	 * objects.
	 *
	 * @param enity The {@link ResponseAnswerEntity} array to be converted.
	 * @param responseAnswerConverterConfig A {@link ResponseAnswerConverterConfig} config object
	 * indicating how related objects of the {@link ResponseAnswerVo} should be converted.
	 * @return A {@link List} of {@link ResponseAnswer} value objects.  The list may have cardinality
	 * equal to zero if the input array is empty or null.
	 */
	public static List<ResponseAnswer> responseAnwEntityCollToVo(final ResponseAnswerEntity[] enity,
			final ResponseAnswerConverterConfig responseAnswerConverterConfig) {

		// A null array gives an empty list. The output list length always matches the array
		// length, because null elements become empty value objects.
		if (enity == null) {
			return new ArrayList<>();
		}

		List<ResponseAnswer> list = new ArrayList<>(enity.length);

		for (ResponseAnswerEntity responseAnswerEntity : enity) {
			list.add(resAnwEntToVo(responseAnswerEntity, responseAnswerConverterConfig));
		}

		return list;
	}


	/**
	 * Obtains the id of the objective of a {@link ResponseAnswerEntity} or null if the entity,
	 * its objective or the objective id is not set.
	 *
	 * @param responseAnswerEntity The {@link ResponseAnswerEntity} for which to return the
	 * objective id.
	 * @return The {@link ObjectiveEntity} objective id, or null if the id is not set.
	 */
	private static Long entityObjectiveId(final ResponseAnswerEntity responseAnswerEntity) {

		// Returns null at the first missing link, so the caller can check one value instead of
		// three.
		if (responseAnswerEntity == null) {
			return null;
		}

		ObjectiveEntity objective = responseAnswerEntity.getObjective();

		if (objective == null) {
			return null;
		}

		Long id = objective.getId();

		if (id == null) {
			return null;
		}

		return id;
	}
}
