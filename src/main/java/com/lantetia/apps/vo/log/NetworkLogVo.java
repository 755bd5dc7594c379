/*
 * Carries one logged outgoing HTTP call as a plain object that satisfies the NetworkLog interface,
 * with audit fields inherited from AuditableVo. The six-argument constructor fills the call's
 * owner and target. The request and response text stay null until their setters are called. All
 * other members are plain field reads and writes.
 */
package com.lantetia.apps.vo.log;

import com.lantetia.apps.persistence.entity.log.NetworkLog;
import com.lantetia.apps.vo.AuditableVo;

/**
 * Value-object form of NetworkLog: one call to an outside service made for an entity, with the
 * URL, HTTP method, request body and response (or error).
 */
public class NetworkLogVo extends AuditableVo implements NetworkLog {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private Long entityId;

	private Integer entityType;

	private String url;

	private String httpMethod;

	private String request;

	private String response;

	public NetworkLogVo() {
		super();
	}

	/**
	 * Fills the ids, entity type, URL and HTTP method. The request and response are left null.
	 */
	public NetworkLogVo(Long id, Long companyId, Long entityId, Integer entityType, String url, String httpMethod) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.entityId = entityId;
		this.entityType = entityType;
		this.url = url;
		this.httpMethod = httpMethod;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public Long getEntityId() {
		return entityId;
	}

	@Override
	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	@Override
	public Integer getEntityType() {
		return entityType;
	}

	@Override
	public void setEntityType(Integer entityType) {
		this.entityType = entityType;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getHttpMethod() {
		return httpMethod;
	}

	@Override
	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	@Override
	public String getRequest() {
		return request;
	}

	@Override
	public void setRequest(String request) {
		this.request = request;
	}

	@Override
	public String getResponse() {
		return response;
	}

	@Override
	public void setResponse(String response) {
		this.response = response;
	}
}
