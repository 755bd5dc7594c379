/*
 * Copies label entities into LabelVo objects, singly, from an array into a HashSet, or from a list
 * into a list; both collection methods call the single-item method per element.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.vo.directory.LabelVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class LabelConverter {

    private LabelConverter() {
    }

    /**
     * If either the entity or the config is null, the new vo is returned empty. The config is only
     * checked for null and none of its settings are read. The id is copied even when null; the
     * other fields only when non-null.
     */
    public static LabelVo labelEntityToVo(LabelEntity entity, LabelConverterConfig labelConverterConfig) {
        LabelVo vo = new LabelVo();

        if (null != entity && null != labelConverterConfig) {
            vo.setId(entity.getID());
            if (entity.getCreatedBy() != null)
                vo.setCreatedBy(entity.getCreatedBy());
            if (entity.getCreated() != null)
                vo.setCreated(entity.getCreated());
            if (entity.getModifiedBy() != null)
                vo.setModifiedBy(entity.getModifiedBy());
            if (entity.getModified() != null)
                vo.setModified(entity.getModified());
            if (entity.getName() != null)
                vo.setName(entity.getName());
            if (entity.getType() != null)
                vo.setType(entity.getType());
            if (entity.getDeleted() != null)
                vo.setDeleted(entity.getDeleted());
        }

        return vo;
    }

    public static Set<Label> labelEntityToVos(LabelEntity[] entities,LabelConverterConfig labelConverterConfig) {

        if (null == entities) {
            return new HashSet<>();
        }

        // Capacity is length/0.75 plus one, at least 16, e.g. 12 entities give 17; entities whose
        // vos are equal under LabelVo's equals and hashCode collapse to one entry.
        Set<Label> set = new HashSet<Label>(Math.max((int) (entities.length / .75f) + 1, 16));
        for (LabelEntity entity : entities) {
            set.add(labelEntityToVo(entity,labelConverterConfig));
        }

        return set;
    }

    public static List<Label> labelEntityListToVos(List<LabelEntity> entities,LabelConverterConfig labelConverterConfig) {

        if (null == entities) {
            return new ArrayList<>();
        }


        return entities.stream()
                .map(uEntity -> (labelEntityToVo(uEntity,labelConverterConfig)))
                .collect(Collectors.toList());
    }
}
