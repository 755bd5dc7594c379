/*
 * Value object for one user sharing row, implementing UserSharing. The interface's sharing id and
 * this class's shared id read and write the same field, so setting either one changes both. The
 * long constructor builds a row from flat values, including its audit data, and wraps the user id
 * in a UserVo.
 */
package com.lantetia.apps.vo.sharing;

import com.lantetia.apps.persistence.entity.sharing.UserSharing;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;

import java.util.Date;

/**
 * Value-object form of UserSharing: one user an item (sharedId, of kind typeId) is shared with.
 */
public class UserSharingVo extends AuditableVo implements UserSharing {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private Long sharedId;

	private UserVo user;

	private Integer typeId;

	public UserSharingVo() {
		super();
	}

	public UserSharingVo(Long companyId, Long id, Long sharedId, Long userId, Integer typeId, String createdBy,
			Date created, String modifiedBy, Date modified) {
		super(createdBy, created, modifiedBy, modified);
		this.companyId = companyId;
		this.id = id;
		this.sharedId = sharedId;
		// Only the user id is known here, so the UserVo is built from the id alone. A null id
		// leaves no user at all.
		this.user = userId == null ? null : new UserVo(userId);
		this.typeId = typeId;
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
	public UserVo getUser() {
		return user;
	}

	public void setUser(UserVo user) {
		this.user = user;
	}

	/**
	 * Id of the shared item.
	 */
	public Long getSharedId() {
		return sharedId;
	}

	public void setSharedId(Long sharedId) {
		this.sharedId = sharedId;
	}

	/**
	 * Same field as getSharedId, exposed under the interface's name.
	 */
	@Override
	public Long getSharingId() {
		return sharedId;
	}

	@Override
	public void setSharingId(Long sharingId) {
		this.sharedId = sharingId;
	}

	@Override
	public Integer getTypeId() {
		return typeId;
	}

	@Override
	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}
}
