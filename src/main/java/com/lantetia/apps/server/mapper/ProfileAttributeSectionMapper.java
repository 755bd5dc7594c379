/*
 * MapStruct contract for profile sections, attributes and attribute options, each offered singly
 * and as a list. The two default methods turn entity arrays into VO lists. Each drops disabled
 * options or deleted attributes and sorts the rest by ascending sequence number. MapStruct can
 * pick them for any property that maps such an array to such a list. Options skip their attribute
 * and attributes skip their section, so those links stay unset in the VOs.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeOptionEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeSectionEntity;
import com.lantetia.apps.vo.directory.ProfileAttributeOptionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(
    nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT
    ,nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS
)
public interface ProfileAttributeSectionMapper{
    public static ProfileAttributeSectionMapper INSTANCE = Mappers.getMapper(ProfileAttributeSectionMapper.class);

    public ProfileAttributeSectionVo sectionEntityTosectionVo(ProfileAttributeSectionEntity entity); 

    /**
     * Each list element is built as a ProfileAttributeSectionVo although the list is typed by its
     * base class.
     */
    @BeanMapping(resultType=ProfileAttributeSectionVo.class)
    public List<ProfileAttributeSection> sectionEntityCollectionTosectionVoCollection(List<ProfileAttributeSectionEntity> entity);

    @Mappings({
        // The option VO's attribute link is left unset.
        @Mapping(target="profileAttribute", ignore=true)
    })
    public ProfileAttributeOptionVo optionEntityToOptionVo(ProfileAttributeOptionEntity entity); 

    @BeanMapping(resultType=ProfileAttributeOptionVo.class)
    public List<ProfileAttributeOption> optionEntityCollectionToOptionVoCollection(List<ProfileAttributeOptionEntity> entity);

    @Mappings({
        // The attribute VO's section link is left unset.
        @Mapping(target="section", ignore=true)
    })
    public ProfileAttributeVo attributeEntityToAttributeVo(ProfileAttributeEntity entity); 

    @BeanMapping(resultType=ProfileAttributeVo.class)
    public List<ProfileAttribute> attributeEntityCollectionToAttributeVoCollection(List<ProfileAttributeEntity> entity);

    /**
     * A null array gives an empty list, not null. Each element must be non-null, since its
     * disabled flag is read directly.
     */
    default List<ProfileAttributeOptionVo> profileAttributeOptionEntityArrayToProfileAttributeOptionVoList(ProfileAttributeOptionEntity[] profileAttributeOptionEntityArray){
        if(profileAttributeOptionEntityArray == null)
            return new ArrayList<>();
        List<ProfileAttributeOptionVo> list = new ArrayList<>(profileAttributeOptionEntityArray.length);

        for(ProfileAttributeOptionEntity profileAttributeOptionEntity : profileAttributeOptionEntityArray){
            // Disabled options are dropped before sorting, so they never reach the VO list.
            if(!profileAttributeOptionEntity.getDisabled())
                list.add(optionEntityToOptionVo(profileAttributeOptionEntity));
        }
        // Ascending by sequence number: options numbered 3, 1, 2 come out as 1, 2, 3.
        // Collections.sort is stable, so options with equal numbers keep their array order.
        Collections.sort(list, new Comparator<ProfileAttributeOptionVo>() {
            @Override
            public int compare(ProfileAttributeOptionVo o1, ProfileAttributeOptionVo o2) {
                return o1.getSequenceNumber()-o2.getSequenceNumber();
            }
        });
        return list;
    }

    default List<ProfileAttributeVo> profileAttributeEntityArrayToProfileAttributeVoList(ProfileAttributeEntity[] profileAttributeEntityArray){
        if( profileAttributeEntityArray == null )
            return new ArrayList<>();
        List<ProfileAttributeVo> list = new ArrayList<>(profileAttributeEntityArray.length);
        
        for( ProfileAttributeEntity profileAttributeEntity : profileAttributeEntityArray ){
            // Deleted attributes are excluded; the same non-null element rule applies.
            if(!profileAttributeEntity.getDeleted())
                list.add(attributeEntityToAttributeVo(profileAttributeEntity));
        }
        // Same ascending, stable sequence ordering as the option list, applied after filtering.
        Collections.sort(list, new Comparator<ProfileAttributeVo>() {
            @Override
            public int compare(ProfileAttributeVo o1, ProfileAttributeVo o2) {
                return o1.getSequenceNumber()-o2.getSequenceNumber();
            }
        });

        return list;
    }
}
