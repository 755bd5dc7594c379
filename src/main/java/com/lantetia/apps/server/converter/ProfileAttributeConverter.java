/*
 * Copies profile attribute entities into ProfileAttributeVo objects, singly, from a list or from
 * an array. The single-item method fills scalar fields through setProfileAttributeData, then
 * options through ProfileAttributeOptionConverter and the section through
 * ProfileAttributeSectionConverter, each only when the config holds the matching sub-config. The
 * list method keeps every element, while the array method drops deleted attributes and can sort
 * the rest by sequence number.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.vo.directory.ProfileAttributeOptionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileAttributeConverter {

    private ProfileAttributeConverter() {

    }

    /**
     * Returns null for a null entity. For a non-null entity the config is read, so it must not be
     * null then.
     */
    public static ProfileAttributeVo attributeEntityToAttributeVo(ProfileAttributeEntity entity, ProfileAttributeConverterConfig profileAttributeConverterConfig) {

        ProfileAttributeVo profileAttributeVo = null;

        if (null != entity) {
            profileAttributeVo = new ProfileAttributeVo();

            setProfileAttributeData(entity, profileAttributeVo);

            if (profileAttributeConverterConfig.getProfileAttributeOptionConverterConfig() != null) {
                List<ProfileAttributeOptionVo> optionsVo = ProfileAttributeOptionConverter.optionArrayToVoList(entity.getOptions(), profileAttributeConverterConfig.getProfileAttributeOptionConverterConfig());

                if (optionsVo != null) {
                    profileAttributeVo.setOptions(optionsVo);
                }
            }
            // After this step options is never null: with no option sub-config it becomes an empty
            // list rather than staying unset.
            if (profileAttributeVo.getOptions() == null) {
                profileAttributeVo.setOptions(new ArrayList<>());
            }

            if (profileAttributeConverterConfig.getProfileAttributeSectionConverterConfig() != null) {
                // The entity's section is passed as is, even when null; what comes back for null
                // is up to ProfileAttributeSectionConverter.
                profileAttributeVo.setSection(ProfileAttributeSectionConverter.sectionEntityTosectionVo(entity.getSection(),
                        profileAttributeConverterConfig.getProfileAttributeSectionConverterConfig()));
            }

            if(entity.getMappedBy() != null){
                profileAttributeVo.setMappedBy(entity.getMappedBy());
            }

        }

        return profileAttributeVo;
    }

    /**
     * Copies the fourteen scalar fields, each only when non-null, so a null in the entity leaves
     * the vo's default.
     */
    private static void setProfileAttributeData(ProfileAttributeEntity entity, ProfileAttributeVo profileAttributeVo) {

        if (null != entity.getCreatedBy()) {
            profileAttributeVo.setCreatedBy(entity.getCreatedBy());
        }
        if (null != entity.getCreated()) {
            profileAttributeVo.setCreated(entity.getCreated());
        }
        if (null != entity.getModifiedBy()) {
            profileAttributeVo.setModifiedBy(entity.getModifiedBy());
        }
        if (null != entity.getModified()) {
            profileAttributeVo.setModified(entity.getModified());
        }
        if (null != entity.getId()) {
            profileAttributeVo.setId(entity.getId());
        }
        if (null != entity.getName()) {
            profileAttributeVo.setName(entity.getName());
        }
        if (null != entity.getDescription()) {
            profileAttributeVo.setDescription(entity.getDescription());
        }
        if (null != entity.getActive()) {
            profileAttributeVo.setActive(entity.getActive());
        }
        if (null != entity.getDeleted()) {
            profileAttributeVo.setDeleted(entity.getDeleted());
        }
        if (null != entity.getFormula()) {
            profileAttributeVo.setFormula(entity.getFormula());
        }
        if (null != entity.getType()) {
            profileAttributeVo.setType(entity.getType());
        }
        if (null != entity.getVisibleTo()) {
            profileAttributeVo.setVisibleTo(entity.getVisibleTo());
        }
        if (null != entity.getEditableTo()) {
            profileAttributeVo.setEditableTo(entity.getEditableTo());
        }
        if (null != entity.getSequenceNumber()) {
            profileAttributeVo.setSequenceNumber(entity.getSequenceNumber());
        }
    }


    /**
     * Keeps every element, deleted ones included, in input order; a null list gives an empty list
     * and a null element becomes a null entry.
     */
    public static List<ProfileAttribute> attributeEntityCollectionToAttributeVoCollection(List<ProfileAttributeEntity> entity, ProfileAttributeConverterConfig profileAttributeConverterConfig) {
        if (null == entity) {
            return new ArrayList<ProfileAttribute>();
        }

        List<ProfileAttribute> list = new ArrayList<ProfileAttribute>(entity.size());
        for (ProfileAttributeEntity profileAttributeEntity : entity) {
            list.add(attributeEntityToAttributeVo(profileAttributeEntity, profileAttributeConverterConfig));
        }

        return list;
    }

    /**
     * A null array gives an empty list without reading the config.
     */
    public static List<ProfileAttributeVo> profileAttributeEntityArrayToProfileAttributeVoList(ProfileAttributeEntity[] profileAttributeEntityArray, ProfileAttributeConverterConfig profileAttributeConverterConfig) {

        if (profileAttributeEntityArray == null) {
            return new ArrayList<>();
        }

        List<ProfileAttributeVo> list = new ArrayList<>(profileAttributeEntityArray.length);
        for (ProfileAttributeEntity entity : profileAttributeEntityArray) {
            // Deleted attributes are skipped. The flag is unboxed for the comparison, so every
            // element and its deleted flag must be non-null.
            if (entity.getDeleted() == false) {
                list.add(attributeEntityToAttributeVo(entity, profileAttributeConverterConfig));
            }
        }

        if (profileAttributeConverterConfig.isSortAttributes()) {

            // Sorts ascending by sequence number, e.g. 3 and 1 give 2, so the attribute with 1
            // comes first; the sort is stable, so equal numbers keep input order, and every kept
            // vo needs a non-null sequence number.
            Collections.sort(list, (ProfileAttributeVo o1, ProfileAttributeVo o2) -> o1.getSequenceNumber().intValue() - o2.getSequenceNumber().intValue());
        }
        return list;
    }

}
