/*
 * Copies a stored confidence-status entity into a new value object field by field, and converts a
 * list of such entities by running each one through that single-item copy. A field is copied only
 * when the entity's value is non-null, so null fields keep the new value object's default. Both
 * methods are static and keep no state between calls.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.server.persistence.entity.objective.ConfidenceStatusEntity;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class ConfidenceStatusConverter {

	/**
	 * Private constructor keeps callers from instantiating this static helper class.
	 */
	private ConfidenceStatusConverter() {

	}

	/**
	 * A null entity still yields a new, empty value object rather than null.
	 */
	public static ConfidenceStatusVo confidenceStatusEntityToVo(ConfidenceStatusEntity confidenceStatusEntity) {

		ConfidenceStatusVo confidenceStatusVo = new ConfidenceStatusVo();
		if (confidenceStatusEntity != null) {
			if (confidenceStatusEntity.getCreatedBy() != null) {
				confidenceStatusVo.setCreatedBy(confidenceStatusEntity.getCreatedBy());
			}

			if (confidenceStatusEntity.getCreated() != null) {
				confidenceStatusVo.setCreated(confidenceStatusEntity.getCreated());
			}

			if (confidenceStatusEntity.getModifiedBy() != null) {
				confidenceStatusVo.setModifiedBy(confidenceStatusEntity.getModifiedBy());
			}

			if (confidenceStatusEntity.getModified() != null) {
				confidenceStatusVo.setModified(confidenceStatusEntity.getModified());
			}

			if (confidenceStatusEntity.getId() != null) {
				confidenceStatusVo.setId(confidenceStatusEntity.getId());
			}

			if (confidenceStatusEntity.getName() != null) {
				confidenceStatusVo.setName(confidenceStatusEntity.getName());
			}

			if (confidenceStatusEntity.getColorCode() != null) {
				confidenceStatusVo.setColorCode(confidenceStatusEntity.getColorCode());
			}
			if (confidenceStatusEntity.getConfStatusType() != null) {
				confidenceStatusVo.setConfStatusType(confidenceStatusEntity.getConfStatusType());
			}

			if (confidenceStatusEntity.getScoreRangeFrom() != null) {
				confidenceStatusVo.setScoreRangeFrom(confidenceStatusEntity.getScoreRangeFrom());
			}

			if (confidenceStatusEntity.getScoreRangeTo() != null) {
				confidenceStatusVo.setScoreRangeTo(confidenceStatusEntity.getScoreRangeTo());
			}

		}

		return confidenceStatusVo;

	}

	public static List<ConfidenceStatus> toConfideceStatusImplCollection(List<ConfidenceStatusEntity> entity) {
		List<ConfidenceStatus> transformed = new ArrayList<ConfidenceStatus>();
		// Commons Collections adds each transformed element to the output list in input order. A
		// null input list leaves the output empty. A null element becomes an empty value object
		// through the method above, not a null entry.
		CollectionUtils.collect(entity, new Transformer() {
			public Object transform(Object input) {
				ConfidenceStatusEntity mapping = (ConfidenceStatusEntity) input;
				return confidenceStatusEntityToVo(mapping);
			}
		}, transformed);
		return transformed;
	}

}
