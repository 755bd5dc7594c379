/*
 * Copies a label entity into a new LabelVo, following the interface's RETURN_DEFAULT and ALWAYS
 * null rules. A null entity yields an empty LabelVo. Each field with a null source value keeps the
 * VO's default.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.vo.directory.LabelVo;

public class LabelMapperImpl implements LabelMapper{

    @Override
    public LabelVo labelEntityToVo(LabelEntity entity) {
        // Created before the null check so that a null entity still returns a usable empty VO.
        LabelVo labelVo = new LabelVo();
        if ( entity != null ) {
            // The id is copied without a null guard, unlike every other field here.
            labelVo.setId(entity.getID());
            if(entity.getCreatedBy()!=null)
                labelVo.setCreatedBy(entity.getCreatedBy());
            if(entity.getCreated()!=null)
                labelVo.setCreated(entity.getCreated());
            if(entity.getModifiedBy()!=null)
                labelVo.setModifiedBy(entity.getModifiedBy());
            if(entity.getModified()!=null)
                labelVo.setModified(entity.getModified());
            if(entity.getName()!=null)
                labelVo.setName(entity.getName());
            if(entity.getType()!=null)
                labelVo.setType(entity.getType());
            if(entity.getLevelInitials()!=null)
                labelVo.setLevelInitials(entity.getLevelInitials());
            if(entity.getDeleted()!=null)
                labelVo.setDeleted(entity.getDeleted());
        }

        return labelVo;
    }

}
