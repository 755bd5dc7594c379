/*
 * Describes a per-company key record with an active flag, a creator and a user secret. Unlike the
 * other entities here it does not extend Auditable, and UP_CONFLUENCE is its only constant.
 */
package com.lantetia.apps.persistence.entity.confluence;

public interface ConfluenceKey {
	public static final String UP_CONFLUENCE = "up_confluence";

	public Long getId();

	public void setId(Long id);

	public String getKey();

	public void setKey(String key);

	public Long getCompanyId();

	public void setCompanyId(Long companyId);

	public Boolean getKeyActive();

	public void setKeyActive(Boolean keyActive);

	public String getCreator();

	public void setCreator(String creator);

	public String getUserSecret();
	public void setUserSecret(String userSecret);
}
