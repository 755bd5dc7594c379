package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ResponseConverterConfig;
import com.lantetia.apps.server.persistence.entity.response.ResponseEntity;
import com.lantetia.apps.vo.ResponseVo;

/**
 * A utility class for converting between {@link ResponseEntity} and {@link ResponseVo} objects.
 */
public class ResponseConverter {

	// Private constructor preventing instantiation.
	private ResponseConverter() {

	}


	/**
	 * Converts a {@link ResponseEntity} to a {@link ResponseVo}.
	 *
	 * @param entity The {@link ResponseEntity} to "convert".
	 * @param responseConverterConfig {@link ResponseConverterConfig} object used for determining
	 * how related values should be converted.
	 *
	 * @return A {@link ResponseVo} object, with null fields if entity is <code>null</code>.
	 */
	public static ResponseVo responseEntityToVo(final ResponseEntity entity,
			final ResponseConverterConfig responseConverterConfig) {

		// Always returned; the config is used only when the entity is non-null, and must then be
		// non-null.
		ResponseVo responseVo = new ResponseVo();

		if (entity != null) {

			if (entity.getCreatedBy() != null) {
				responseVo.setCreatedBy(entity.getCreatedBy());
			}

			if (entity.getCreated() != null) {
				responseVo.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				responseVo.setModifiedBy(entity.getModifiedBy());
			}

			if (entity.getModified() != null) {
				responseVo.setModified(entity.getModified());
			}

			if (entity.getId() != null) {
				responseVo.setId(entity.getId());
			}


			// The form uses the full conversion, so its fields are always a non-null set.
			if (entity.getForm() != null && responseConverterConfig.getFormConverterConfig() != null) {
				responseVo.setForm(FormConverter.formEntityToFormVO(entity.getForm(),
						responseConverterConfig.getFormConverterConfig()));
			}

			if (entity.getDistributionUser() != null &&
					responseConverterConfig.getDistributionUserConverterConfig() != null) {

					// The distribution user uses the short conversion.
					responseVo.setDistributionUser(DistributionUserConverter.distUserEntityToDistUserVOShort(
							entity.getDistributionUser(),
							responseConverterConfig.getDistributionUserConverterConfig()));
			}

			if (entity.getStatus() != null) {
				responseVo.setStatus(entity.getStatus());
			}
		}
		return responseVo;
	}
}
