/*
 * Value object for one team sharing row, implementing TeamSharing. The interface's sharing id and
 * this class's shared id read and write the same field, so setting either one changes both. The
 * long constructor builds a row from flat values, including its audit data, and wraps the team id
 * in a TeamVo.
 */
package com.lantetia.apps.vo.sharing;

import com.lantetia.apps.persistence.entity.sharing.TeamSharing;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.directory.TeamVo;

import java.util.Date;

/**
 * Value-object form of TeamSharing: one team an item (sharedId, of kind typeId) is shared with.
 */
public class TeamSharingVo extends AuditableVo implements TeamSharing {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private Long sharedId;

	private TeamVo team;

	private Integer typeId;

	public TeamSharingVo() {
		super();
	}

	public TeamSharingVo(Long companyId, Long id, Long sharedId, Long teamId, Integer typeId, String createdBy,
			Date created, String modifiedBy, Date modified) {
		super(createdBy, created, modifiedBy, modified);
		this.companyId = companyId;
		this.id = id;
		this.sharedId = sharedId;
		// Only the team id is known here, so the TeamVo is built from the id alone with null as
		// its second argument. A null id leaves no team at all.
		this.team = teamId == null ? null : new TeamVo(teamId, null);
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
	public TeamVo getTeam() {
		return team;
	}

	public void setTeam(TeamVo team) {
		this.team = team;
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
