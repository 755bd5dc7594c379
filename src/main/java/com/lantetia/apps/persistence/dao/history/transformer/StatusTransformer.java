package com.lantetia.apps.persistence.dao.history.transformer;

import com.lantetia.apps.persistence.dao.history.ValueTransformer;
import com.lantetia.apps.util.Constants;

/**
 * Maps an integer user status to its description text; any other input gives null.
 */
public class StatusTransformer implements ValueTransformer {

	@Override
	public String tranform(Object from) {
		String val = null;
		if (from != null && from instanceof Integer) {
			//XXX status names should be in resource, and other value names.
			val = Constants.USER_STATUS_DESC[((Integer)from).intValue()];
		}
		return val;
	}
}
