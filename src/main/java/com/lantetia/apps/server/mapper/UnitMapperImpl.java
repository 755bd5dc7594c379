/*
 * Implements UnitMapper by copying each non-null unit field onto an object obtained from
 * MapperFactory. Arrays are mapped element by element into lists of the same order and length.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;

import java.util.ArrayList;
import java.util.List;

public class UnitMapperImpl implements UnitMapper {

    private final MapperFactory mapperFactory = new MapperFactory();
    @Override
    public Unit unitEntityToVo(UnitEntity unit) {

        // The target comes from the factory, not a constructor, so the concrete Unit type is
        // decided there; a null unit returns that object with no fields set.
        Unit target = mapperFactory.createUnitVo();
        if ( unit != null ) {
            // Id is copied without a null check, unlike the fields below, so whatever getID
            // returns lands on the target.
            target.setId( unit.getID() );
            if ( unit.getCreatedBy() != null ) {
                target.setCreatedBy( unit.getCreatedBy() );
            }
            if ( unit.getCreated() != null ) {
                target.setCreated( unit.getCreated() );
            }
            if ( unit.getModifiedBy() != null ) {
                target.setModifiedBy( unit.getModifiedBy() );
            }
            if ( unit.getModified() != null ) {
                target.setModified( unit.getModified() );
            }
            if ( unit.getName() != null ) {
                target.setName( unit.getName() );
            }
            if ( unit.getIsDeleted() != null ) {
                target.setIsDeleted( unit.getIsDeleted() );
            }
        }

        return target;
    }

    @Override
    public List<Unit> unitEntitiesToVo(UnitEntity[] unitEntities) {
        // A null array yields an empty list, and null elements become empty units, since
        // unitEntityToVo never returns null.
        if ( unitEntities == null ) {
            return new ArrayList<>();
        }

        List<Unit> list = new ArrayList<Unit>( unitEntities.length );
        for ( UnitEntity unitEntity : unitEntities ) {
            list.add( unitEntityToVo( unitEntity ) );
        }

        return list;
    }
}
