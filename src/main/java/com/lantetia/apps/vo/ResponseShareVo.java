/*
 * Records one user that a form response is shared with. The user field is written only by setUser,
 * which the constructor also calls, so a UserVo is kept as it is and any other User goes through
 * UserVo.populate.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseShare;

import java.io.Serializable;
import java.util.Objects;

/**
 * One user a form response is shared with.
 */
public class ResponseShareVo implements ResponseShare, Serializable {

	private static final long serialVersionUID = 4219172390288338051L;

	private UserVo user;

	private Long id;
	private Long companyId;
	private Response response;

	public ResponseShareVo() {
		super();
	}

	public ResponseShareVo(Long id, Response response, User user) {
		super();
		this.id = id;
		this.response = response;
		setUser(user);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	@Override
	public UserVo getUser() {
		return user;
	}

	@Override
	public void setUser(User user) {
		// A UserVo instance is stored as the same object rather than being converted again.
		this.user = user instanceof UserVo ? (UserVo) user : UserVo.populate(user);
	}

	/**
	 * Shares are equal when they are for the same user (the response is not compared).
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, user);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ResponseShareVo other = (ResponseShareVo) obj;
		// Compares both id and user, and the getClass check rules out subclasses. Two unsaved
		// shares with null ids are equal when their users are equal.
		return Objects.equals(id, other.id) && Objects.equals(user, other.user);
	}

}
