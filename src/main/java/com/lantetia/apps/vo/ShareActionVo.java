/*
 * Carries a share request: the distribution user whose response is shared, the users to share
 * with, and an optional workflow action id.
 */
package com.lantetia.apps.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Request to share a distribution user's response with users, optionally taking a workflow action.
 */
public class ShareActionVo implements Serializable {

	private static final long serialVersionUID = 7367258919934117827L;

	private Long distUserId;
	private Integer actionId;
	/**
	 * Starts null, not empty, so a request that sends no users leaves this null.
	 */
	private List<UserVo> users;

	public ShareActionVo() {
		super();
	}

	public Long getDistUserId() {
		return distUserId;
	}

	public void setDistUserId(Long distUserId) {
		this.distUserId = distUserId;
	}

	public Integer getActionId() {
		return actionId;
	}

	public void setActionId(Integer actionId) {
		this.actionId = actionId;
	}

	public List<UserVo> getUsers() {
		return users;
	}

	public void setUsers(List<UserVo> users) {
		this.users = users;
	}

}
