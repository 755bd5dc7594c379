/*
 * The fallback transformer; it returns null for every input value.
 */
package com.lantetia.apps.persistence.dao.history;

public class DefaultValueTransformer implements ValueTransformer {

	@Override
	public String tranform(Object from) {
		return null;
	}

}
