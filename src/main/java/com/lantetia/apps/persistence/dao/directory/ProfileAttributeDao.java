/*
 * Data-access contract for profile attributes, the sections that group them and the options an
 * attribute offers, typed by the generic parameters T, S and O. All methods except
 * countProfileAttributes take the company id first. Sections and attributes both carry a sequence:
 * findMaxSequence and findSectionMaxSequence return the current highest as an Optional, while
 * updateSequence and updateSectionSequence set a single value directly. Several lookups accept a
 * converter config that shapes what is returned.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeSectionConverterConfig;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.vo.directory.ProfileAttributeOptionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Pageable;

public interface ProfileAttributeDao<T extends ProfileAttribute, S extends ProfileAttributeSection, O extends ProfileAttributeOption> {

    List<S> findAllSections(Long companyId, ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig);

    List<T> findAllBySection(Long companyId, Long id);

    /**
     * Deprecated; the overload that also takes a ProfileAttributeConverterConfig is not.
     */
    @Deprecated
    Optional<T> findById(Long companyId, Long id);
    
    Optional<T> findById(Long companyId, Long id, ProfileAttributeConverterConfig config);
    
    T create(Long companyId, ProfileAttributeVo attributeVo);

    T update(Long companyId, ProfileAttributeVo attributeVo);

    /**
     * The attribute duplicate check is keyed by a section id, while checkSectionDuplicateByName
     * takes an id plus a name.
     */
    boolean checkDuplicateByName(Long companyId, Long sectionId, String name);

    O profileAttributeOptionCreate(Long companyId, ProfileAttributeOptionVo attributeOptionVo);

    O profileAttributeOptionUpdate(Long companyId, ProfileAttributeOptionVo attributeOptionVo);

    List<O> findAllByProfileAttributeId(Long companyId, Long profileAttributeId);

    Optional<O> findProfileAttributeOptionById(Long companyId, Long profileAttributeOptionId);

    void deleteProfileAttributeOption(Long companyId, Long profileAttributeOptionId);

    void delete(Long companyId, Long profileAttributeId);

    Optional<Integer> findMaxSequence(Long companyId, Long sectionId);

	boolean checkSectionDuplicateByName(Long companyId, Long id, String name);
    
    Optional<Integer> findSectionMaxSequence(Long companyId);

	/**
	 * create and update are overloaded by argument type: a ProfileAttributeSectionVo yields a
	 * section S, and a ProfileAttributeVo yields an attribute T.
	 */
	S create(Long companyId, ProfileAttributeSectionVo sectionVo);

	Optional<S> sectionFindById(Long companyId, Long id, ProfileAttributeSectionConverterConfig sectionConverterConfig);

	S update(Long companyId, ProfileAttributeSectionVo sectionVo);

	void deleteSection(Long companyId, Long id);

	T updateSequence(Long companyId, Long id, int sequence);

	S updateSectionSequence(Long companyId, Long id, int sequence);

	/**
	 * From here on, results use the base ProfileAttribute, ProfileAttributeSection or
	 * ProfileAttributeOption types rather than T, S or O.
	 */
	List<ProfileAttribute> findAll(Long companyId, Pageable pageable, String searchText);

	ProfileAttribute findByName(Long companyId, String name);

	List<ProfileAttribute> findByCompanyId(Long companyId);

	/**
	 * Deprecated; the overload taking a ProfileAttributeConverterConfig is not, and both return a
	 * map keyed by Long.
	 */
	@Deprecated
	Map<Long, ProfileAttribute> findByIds(Long companyId, List<Long> profileAttrIds);

	Map<Long, ProfileAttribute> findByIds(Long companyId, List<Long> profileAttrIds, ProfileAttributeConverterConfig config);

    List<ProfileAttribute> findByTypes(Long companyId, List<Integer> types);

    Optional<ProfileAttribute> findProfileAttribute(Long companyId, Long profileAttributeId);

    long countProfileAttributes();

    /**
     * canEditOneOfAttribute and findEditableSections take the same three flags, isSystem, editable
     * and hideStatus, in the same order.
     */
    boolean canEditOneOfAttribute(Long companyId, boolean isSystem, boolean editable, boolean hideStatus);

	List<ProfileAttributeSection> findEditableSections(Long companyId, boolean isSystem, boolean editable,
			boolean hideStatus, ProfileAttributeSectionConverterConfig config);

	List<ProfileAttributeOption> findOptionsByOptionIds(Long companyId, List<Long> profileAttributeOptionIds);

}
