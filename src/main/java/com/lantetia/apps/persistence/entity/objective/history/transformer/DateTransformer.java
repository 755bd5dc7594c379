/*
 * Turns a java.util.Date into text in the "dd-MM-yyyy" pattern for history values, returning null
 * for null or non-Date input.
 */
package com.lantetia.apps.persistence.entity.objective.history.transformer;

import com.lantetia.apps.persistence.dao.history.ValueTransformer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTransformer implements ValueTransformer{

	private static DateFormat formatter;
	
	static {
		formatter = new SimpleDateFormat("dd-MM-yyyy");
	}
	
	@Override
	public String tranform(Object from) {
		String val = null;
		if (from != null && from instanceof Date) {
			Date fromDate = (Date) from;
			// SimpleDateFormat keeps mutable state, so the single static formatter is locked for
			// each call.
			synchronized (formatter) {
				val = formatter.format(fromDate);
			}
		}
		return val;
	}

}
