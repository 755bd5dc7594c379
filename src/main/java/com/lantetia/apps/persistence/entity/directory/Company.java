/*
 * Minimal Auditable view of a company: a read-only id and a client key that can be changed. Table
 * and column names are kept as constants.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;

public interface Company extends Auditable {

	public final static String ENTITY_NAME = "companies";

	public final static String CLIENT_KEY = "client_key";
	public final static String ID = "id";

	public String getClientKey();
	public void setClientKey(String clientKey);
	
	public Long getId();
}
