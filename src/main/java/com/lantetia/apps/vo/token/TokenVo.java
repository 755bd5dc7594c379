/*
 * Holds a token's fields as a plain bean behind the Token interface. It can be filled at once
 * through the five-argument constructor or field by field through the setters. Both paths store
 * the values unchecked.
 */
package com.lantetia.apps.vo.token;

import com.lantetia.apps.persistence.entity.token.Token;

/**
 * Value-object form of Token: a one-time state value issued to a user for a purpose (type: Slack
 * sign-in, attachment download).
 */
public class TokenVo implements Token {

	private Long id;

	private Long companyId;

	private String accountId;

	private String stateValue;

	/**
	 * A primitive int, so a TokenVo built with the no-argument constructor reads type 0 until
	 * setType is called, while the Long and String fields start as null.
	 */
	private int type;

	public TokenVo() {
		super();
	}

	public TokenVo(Long id, Long companyId, String accountId, String stateValue, int type) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.accountId = accountId;
		this.stateValue = stateValue;
		this.type = type;
	}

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

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public String getAccountId() {
		return accountId;
	}

	@Override
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	@Override
	public String getStateValue() {
		return stateValue;
	}

	@Override
	public void setStateValue(String stateValue) {
		this.stateValue = stateValue;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}
}
