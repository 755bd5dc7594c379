/*
 * Copies designation entities into DesignationVo objects, singly or for a list, with the list
 * method calling the single-item method per element in order.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.vo.DesignationVo;

import java.util.ArrayList;
import java.util.List;

public class DesignationConverter {

    private DesignationConverter() {
    }

    /**
     * Returns null for a null entity; otherwise all eight fields are copied as they are, nulls
     * included, with no per-field checks.
     */
    public static DesignationVo designationEntityToVo(DesignationEntity designation) {

        if (null == designation) {
            return null;
        }

        DesignationVo designationVo = new DesignationVo();
        designationVo.setCreatedBy(designation.getCreatedBy());
        designationVo.setCreated(designation.getCreated());
        designationVo.setModifiedBy(designation.getModifiedBy());
        designationVo.setModified(designation.getModified());
        designationVo.setId(designation.getId());
        designationVo.setName(designation.getName());
        designationVo.setDeleted(designation.getDeleted());
        designationVo.setExternalId(designation.getExternalId());

        return designationVo;

    }

    public static List<Designation> designationEntitiesToVos(List<DesignationEntity> entities) {
        if (null == entities) {
            return new ArrayList<>();
        }
        // Capacity is size/0.75 plus one, at least 16: 30 entities give 41, 6 give 16; a null
        // element becomes a null entry.
        ArrayList<Designation> set = new ArrayList<Designation>(Math.max((int) (entities.size() / .75f) + 1, 16));
        for (DesignationEntity entity : entities) {
            set.add(designationEntityToVo(entity));
        }

        return set;
    }

}
