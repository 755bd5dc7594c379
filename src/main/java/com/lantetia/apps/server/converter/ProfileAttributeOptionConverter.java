/*
 * Copies profile attribute option entities into ProfileAttributeOptionVo objects, singly, from a
 * list, or from an array. The list method keeps every element, while the array method, used by
 * ProfileAttributeConverter, drops disabled options and sorts the rest by sequence number when the
 * config asks.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ProfileAttributeOptionConverterConfig;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeOptionEntity;
import com.lantetia.apps.vo.directory.ProfileAttributeOptionVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileAttributeOptionConverter {
    /**
     * Returns null for a null entity; otherwise each of the eight fields is copied only when
     * non-null.
     */
    public static ProfileAttributeOptionVo optionEntityToOptionVo(ProfileAttributeOptionEntity profileAttributeOptionEntity) {

        ProfileAttributeOptionVo profileAttributeOptionVo = null;

        if (null != profileAttributeOptionEntity) {
            profileAttributeOptionVo = new ProfileAttributeOptionVo();
            if (null != profileAttributeOptionEntity.getCreatedBy()) {
                profileAttributeOptionVo.setCreatedBy(profileAttributeOptionEntity.getCreatedBy());
            }
            if (null != profileAttributeOptionEntity.getCreated()) {
                profileAttributeOptionVo.setCreated(profileAttributeOptionEntity.getCreated());
            }
            if (null != profileAttributeOptionEntity.getModifiedBy()) {
                profileAttributeOptionVo.setModifiedBy(profileAttributeOptionEntity.getModifiedBy());
            }
            if (null != profileAttributeOptionEntity.getModified()) {
                profileAttributeOptionVo.setModified(profileAttributeOptionEntity.getModified());
            }
            if (null != profileAttributeOptionEntity.getId()) {
                profileAttributeOptionVo.setId(profileAttributeOptionEntity.getId());
            }
            if (null != profileAttributeOptionEntity.getDisabled()) {
                profileAttributeOptionVo.setDisabled(profileAttributeOptionEntity.getDisabled());
            }
            if (null != profileAttributeOptionEntity.getValue()) {
                profileAttributeOptionVo.setValue(profileAttributeOptionEntity.getValue());
            }
            if (null != profileAttributeOptionEntity.getSequenceNumber()) {
                profileAttributeOptionVo.setSequenceNumber(profileAttributeOptionEntity.getSequenceNumber());
            }
        }

        return profileAttributeOptionVo;
    }

    /**
     * Keeps every element, disabled ones included, in input order; a null list gives an empty list
     * and a null element becomes a null entry.
     */
    public static List<ProfileAttributeOption> optionEntityCollectionToOptionVoCollection(List<ProfileAttributeOptionEntity> profileAttributeOptionEntityList) {
        if (null == profileAttributeOptionEntityList) {
            return new ArrayList<ProfileAttributeOption>();
        }

        List<ProfileAttributeOption> list = new ArrayList<ProfileAttributeOption>(profileAttributeOptionEntityList.size());
        for (ProfileAttributeOptionEntity profileAttributeOptionEntity : profileAttributeOptionEntityList) {
            list.add(optionEntityToOptionVo(profileAttributeOptionEntity));
        }

        return list;
    }

    public static List<ProfileAttributeOptionVo> optionArrayToVoList(ProfileAttributeOptionEntity[] profileAttributeOptionEntityArray, ProfileAttributeOptionConverterConfig profileAttributeOptionConverterConfig) {
        // A null array returns an empty list before the config is read; for any non-null array the
        // config is read below, so it must not be null then.
        if (profileAttributeOptionEntityArray == null) {
            return new ArrayList<>();
        }

        List<ProfileAttributeOptionVo> list = new ArrayList<>(profileAttributeOptionEntityArray.length);
        for (ProfileAttributeOptionEntity entity : profileAttributeOptionEntityArray) {
            // Disabled options are skipped; the flag is unboxed here, so each element and its
            // disabled flag must be non-null.
            if (entity.getDisabled() == false) {
                list.add(ProfileAttributeOptionConverter.optionEntityToOptionVo(entity));
            }
        }

        // Sorting happens only when the config asks for it; otherwise the array order is kept.
        if (profileAttributeOptionConverterConfig.isSortOptions()) {
            Collections.sort(list, new Comparator<ProfileAttributeOptionVo>() {
                @Override
                public int compare(ProfileAttributeOptionVo o1, ProfileAttributeOptionVo o2) {
                    // Subtracting the sequence numbers orders ascending: 5 against 2 gives 3, so
                    // the option with 2 comes first. Collections.sort is stable, so equal numbers
                    // keep array order; each kept vo needs a non-null sequence number.
                    return o1.getSequenceNumber().intValue() - o2.getSequenceNumber().intValue();
                }
            });
        }
        return list;
    }
}
