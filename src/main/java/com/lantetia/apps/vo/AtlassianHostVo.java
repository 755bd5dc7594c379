/*
 * Mutable holder for a host record's client key, base URL, senNo, last-modified date and company
 * id, with plain getters and setters and no validation.
 */
package com.lantetia.apps.vo;

import java.util.Date;

public class AtlassianHostVo {

	private String clientKey;
	private String baseUrl;
	private String senNo;
	private Date lastModified;
	private Long companyId;
	
	public String getClientKey() {
		return clientKey;
	}
	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}
	public String getBaseUrl() {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	public String getSenNo() {
		return senNo;
	}
	public void setSenNo(String senNo) {
		this.senNo = senNo;
	}
	public Date getLastModified() {
		return lastModified;
	}
	/**
	 * The Date is stored and returned as given, so the caller and this object share the same
	 * mutable instance.
	 */
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	public Long getCompanyId() {
		return companyId;
	}
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

}
