/*
 * MapStruct contract for label entities that never returns null and never overwrites a target
 * field with a null source value. INSTANCE resolves to LabelMapperImpl.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.vo.directory.LabelVo;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(
    nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT
    ,nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS
)
public interface LabelMapper {
    public static LabelMapper INSTANCE = Mappers.getMapper(LabelMapper.class);

    /**
     * The entity exposes its key as getID(), so the upper-case source name must be mapped to the
     * VO's id.
     */
    @Mapping(target="id", source="ID")
    public LabelVo labelEntityToVo(LabelEntity entity); 

}
