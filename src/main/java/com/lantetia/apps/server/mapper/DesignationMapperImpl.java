/*
 * Copies eight designation fields — audit fields, id, name, deleted flag and external id —
 * straight from entity to value object.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.vo.DesignationVo;

public class DesignationMapperImpl implements DesignationMapper {

    @Override
    public DesignationVo designationEntityToDesignationVo(DesignationEntity designation) {
        // Unlike the other mappers alongside it, a null entity gives null here. Null fields are
        // copied through as null instead of being skipped.
        if ( designation == null ) {
            return null;
        }

        DesignationVo designationVo = new DesignationVo();

        designationVo.setCreatedBy( designation.getCreatedBy() );
        designationVo.setCreated( designation.getCreated() );
        designationVo.setModifiedBy( designation.getModifiedBy() );
        designationVo.setModified( designation.getModified() );
        designationVo.setId( designation.getId() );
        designationVo.setName( designation.getName() );
        designationVo.setDeleted( designation.getDeleted() );
        designationVo.setExternalId( designation.getExternalId() );

        return designationVo;
    }
}
