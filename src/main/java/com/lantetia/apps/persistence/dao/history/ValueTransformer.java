/*
 * Contract for turning a raw field value into display text; the result may be null.
 */
package com.lantetia.apps.persistence.dao.history;

public interface ValueTransformer {

	String tranform(Object from);
	
}
