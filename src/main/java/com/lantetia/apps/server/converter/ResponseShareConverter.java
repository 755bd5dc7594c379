package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ResponseShareConverterConfig;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.server.persistence.entity.response.ResponseShareEntity;
import com.lantetia.apps.vo.ResponseShareVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for converting between {@link ResponseShareEntity} and {@link ResponseShareVo}
 * objects.
 */
public class ResponseShareConverter {

	// Private constructor preventing instantiation
	private ResponseShareConverter() {

	}

	/**
	 * Converts a {@link ResponseShareEntity} to a {@link ResponseShareVo} object.
	 *
	 * @param entity The {@link ResponseShareEntity} to convert.
	 * @param responseShareConverterConfig {@link ResponseShareConverterConfig} object used for determining
	 * how related values should be converted.
	 *
	 * @return A {@link ResponseShareVo} object, with null fields if entity is <code>null</code>.
	 */
	public static ResponseShareVo resShareEntToVo(final ResponseShareEntity entity,
			final ResponseShareConverterConfig responseShareConverterConfig) {

		// Always returned; a non-null entity with a null config throws NullPointerException at the
		// user check.
		ResponseShareVo responseShareVo = new ResponseShareVo();

		if (entity != null) {

			if (entity.getId() != null) {
				responseShareVo.setId(entity.getId());
			}

			// Related objects are converted only when both the value and its sub-config are
			// non-null; otherwise they stay at their defaults.
			if (entity.getUser() != null && responseShareConverterConfig.getUserConverterConfig() != null) {
				responseShareVo.setUser(UserConverter.userEntityToVo(entity.getUser(), responseShareConverterConfig.getUserConverterConfig()));
			}

			if (entity.getResponse() != null && responseShareConverterConfig.getResponseConverterConfig() != null) {
				// The response conversion applies its own config rules, and through it the form
				// conversion.
				responseShareVo.setResponse(ResponseConverter.responseEntityToVo(entity.getResponse(),
						responseShareConverterConfig.getResponseConverterConfig()));
			}
		}
		return responseShareVo;
	}


	/**
	 * Converts a {@link ResponseShareEntity} array to a collection of {@link ResponseShareVo}
	 * objects.
	 *
	 * @param enity The {@link ResponseShareEntity} array to be converted.
	 * @param responseShareConverterConfig  {@link ResponseShareConverterConfig}, config object
	 * indicating how objects related to the {@link ResponseShareEntity} objects should be
	 * converted.
	 * @return A {@link List} of {@link ResponseShareVo} value objects.
	 */
	public static List<ResponseShare> responseShareEntityCollToVo(final ResponseShareEntity[] enity,
			final ResponseShareConverterConfig responseShareConverterConfig) {

		// A null array gives an empty list. Each element, including null ones, gives exactly one
		// entry, so order and length match the input.
		if (enity == null) {
			return new ArrayList<>();
		}

		List<ResponseShare> list = new ArrayList<>(enity.length);

		for (ResponseShareEntity responseShareEntity : enity) {


			list.add(resShareEntToVo(responseShareEntity, responseShareConverterConfig));
		}

		return list;
	}

}
