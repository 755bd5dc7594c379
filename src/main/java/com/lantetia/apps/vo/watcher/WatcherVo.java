package com.lantetia.apps.vo.watcher;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;

import java.util.Objects;

/**
 * Value-object form of Watcher: a user watching one entity (an objective, key result ...) of a
 * given type. The user is held as a UserVo.
 */
public class WatcherVo extends AuditableVo implements Watcher {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private Long entityId;

	private Integer type;

	private UserVo user;

	public WatcherVo() {
		super();
	}

	/**
	 * A copy of any Watcher as a WatcherVo; a null watcher gives an empty VO.
	 */
	public static WatcherVo populate(Watcher watcher) {
		WatcherVo vo = new WatcherVo();
		if (watcher != null) {
			vo.setId(watcher.getId());
			vo.setCompanyId(watcher.getCompanyId());
			vo.setEntityId(watcher.getEntityId());
			vo.setType(watcher.getType());
			// This goes through setUser, so a User that is not a UserVo is converted by
			// UserVo.populate.
			vo.setUser(watcher.getUser());
			vo.setCreated(watcher.getCreated());
			vo.setCreatedBy(watcher.getCreatedBy());
			vo.setModified(watcher.getModified());
			vo.setModifiedBy(watcher.getModifiedBy());
		}
		return vo;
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
	public Long getEntityId() {
		return entityId;
	}

	@Override
	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	@Override
	public Integer getType() {
		return type;
	}

	@Override
	public void setType(Integer type) {
		this.type = type;
	}

	@Override
	public UserVo getUser() {
		return user;
	}

	@Override
	public void setUser(User user) {
		// A null user or a UserVo is stored as it is; any other User is converted through
		// UserVo.populate.
		this.user = user == null || user instanceof UserVo ? (UserVo) user : UserVo.populate(user);
	}

	/**
	 * Equal when watching the same entity of the same type by the same user.
	 */
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal watchers hash alike. companyId and
		// the audit fields take no part.
		return Objects.hash(id, entityId, type, user == null ? null : user.getId());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a
		// WatcherVo.
		if (obj == null || getClass() != obj.getClass())
			return false;
		WatcherVo other = (WatcherVo) obj;
		// id takes part as well: two watchers of the same entity, type and user with different ids
		// are not equal.
		return Objects.equals(id, other.id) && Objects.equals(entityId, other.entityId)
				&& Objects.equals(type, other.type)
				&& Objects.equals(user == null ? null : user.getId(), other.user == null ? null : other.user.getId());
	}
}
