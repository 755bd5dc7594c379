/*
 * Plain value object implementing CompanySubscription, with one field behind each getter and
 * setter and audit data inherited from AuditableVo.
 */
package com.lantetia.apps.vo.subscription;

import com.lantetia.apps.persistence.entity.subscription.CompanySubscription;
import com.lantetia.apps.vo.AuditableVo;

/**
 * Value-object form of CompanySubscription: a company's subscription id, the hosted page it was
 * bought through and the reason of its last change.
 */
public class CompanySubscriptionVo extends AuditableVo implements CompanySubscription {
	/**
	 * Fixed serialVersionUID, so serialized forms stay compatible as long as this value is not
	 * changed.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	/**
	 * The subscription and hosted page ids are strings, unlike the numeric record and company ids.
	 */
	private String subscriptionId;

	private String hostedpageId;

	private String reason;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	@Override
	public String getHostedpageId() {
		return hostedpageId;
	}

	@Override
	public void setHostedpageId(String hostedpageId) {
		this.hostedpageId = hostedpageId;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public void setReason(String reason) {
		this.reason = reason;
	}
}
