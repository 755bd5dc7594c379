package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.directory.UnitVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Company unit (table up_unit) that groups teams. Jackson deserializes this interface as UnitVo.
 */
@JsonDeserialize(as = UnitVo.class)
public interface Unit extends Auditable {

	public final static String ENTITY_NAME = "up_unit";

	public final static String ID = "id";
	public final static String NAME = "name";
	/**
	 * The delete flag column here is is_deleted, while Team and Role use deleted.
	 */
	public final static String IS_DELETED = "is_deleted";

	public Long getId();
	public void setId(Long id);

	public Long getCompanyId();
	public void setCompanyId(Long companyId);

	public String getName();
	public void setName(String name);

	public Boolean getIsDeleted();
	public void setIsDeleted(Boolean isDeleted);

	/** Number of teams in the unit; derived, no column. */
	public Integer getTeamCount();
	public void setTeamCount(Integer teamCount);
}
