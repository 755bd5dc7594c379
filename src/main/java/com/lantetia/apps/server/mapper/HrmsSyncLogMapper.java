/*
 * MapStruct mapping contract that turns HRMS sync log entities into view objects, one at a time or
 * as a list. INSTANCE resolves through MapStruct to HrmsSyncLogMapperImpl.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.HrmsSyncLog;
import com.lantetia.apps.server.persistence.entity.directory.HrmsSyncLogEntity;
import com.lantetia.apps.vo.directory.HrmsSyncLogVo;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface HrmsSyncLogMapper {
	public static HrmsSyncLogMapper INSTANCE = Mappers.getMapper(HrmsSyncLogMapper.class);

	public HrmsSyncLogVo hrmsSyncLogEntityToHrmsSyncLogVo(HrmsSyncLogEntity hrmsSyncLog);

	/**
	 * Elements are built as HrmsSyncLogVo even though the list is typed by the HrmsSyncLog base.
	 */
	@BeanMapping(resultType = HrmsSyncLogVo.class)
	public List<HrmsSyncLog> hrmsSyncLogEntiColleToHrmsSyncLogVoColle(List<HrmsSyncLogEntity> entity);

}
