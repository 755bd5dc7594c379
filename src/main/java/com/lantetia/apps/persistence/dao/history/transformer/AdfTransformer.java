/*
 * Converts a string holding JSON into plain text through the AdfRenderService bean, which is
 * looked up on each call.
 */
package com.lantetia.apps.persistence.dao.history.transformer;

import com.lantetia.apps.persistence.dao.history.ValueTransformer;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.util.BeanCreator;

public class AdfTransformer implements ValueTransformer {
	
	

	@Override
	public String tranform(Object from) {
		
		String val = null;
		
		// Non-string input, or any failure in the bean lookup or the conversion, leaves the result
		// null.
		if(from instanceof String) {
			try {
			AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);
			val = adfRenderService.jsonToText(from.toString());
			}catch(Exception ex) {
				// nothing to convert
			}
		}
		
		return val;
	}

}
