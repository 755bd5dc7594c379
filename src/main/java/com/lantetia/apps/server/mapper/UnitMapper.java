/*
 * Declares the unit entity to value-object conversions for MapStruct. Null source properties are
 * skipped, a null argument yields a default object instead of null, and instances are created
 * through MapperFactory.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.vo.directory.UnitVo;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, uses=MapperFactory.class)
public interface UnitMapper {

    UnitMapper INSTANCE = Mappers.getMapper(UnitMapper.class);

    /**
     * The entity exposes its key as getID, so it is wired to id explicitly; results are built as
     * UnitVo behind the Unit return type.
     */
    @Mapping(resultType = UnitVo.class, source = "ID", target = "id")
    Unit unitEntityToVo(UnitEntity unit);

    @BeanMapping(resultType = UnitVo.class)
    List<Unit> unitEntitiesToVo(UnitEntity[] unitEntities);

}
