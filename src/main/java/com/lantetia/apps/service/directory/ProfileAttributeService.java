package com.lantetia.apps.service.directory;

import com.lantetia.apps.converter.config.ProfileAttributeSectionConverterConfig;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Pageable;

/**
 * The Interface ProfileAttributeService.
 *
 * @param <A> the generic type
 * @param <S> the generic type
 * @param <O> the generic type
 */
public interface ProfileAttributeService<A extends ProfileAttribute, S extends ProfileAttributeSection, O extends ProfileAttributeOption> {

	// Profile Attribute Sections

	/**
	 * Find all sections.
	 *
	 * @param companyId    the company id
	 * @param user         the user
	 * @param isAttributes the is attributes
	 * @param config       the config
	 * @return the list
	 */
	List<S> findAllSections(Long companyId, User user, boolean isAttributes, ProfileAttributeSectionConverterConfig config);

	/**
	 * Find all by section.
	 *
	 * @param companyId the company id
	 * @param sectionId the section id
	 * @return the list
	 */
	List<A> findAllBySection(Long companyId, Long sectionId);


	/**
	 * Create.
	 *
	 * @param companyId            the company id
	 * @param profileAttributeVo   the profile attribute vo
	 * @return the service response
	 */
	ServiceResponse<ProfileAttribute> create(Long companyId, ProfileAttributeVo profileAttributeVo);

	/**
	 * Create.
	 *
	 * @param companyId            the company id
	 * @param user                 the user
	 * @param profileAttributeVo   the profile attribute vo
	 * @return the service response
	 */
	ServiceResponse<ProfileAttribute> create(Long companyId, User user, ProfileAttributeVo profileAttributeVo);

	/**
	 * Update.
	 *
	 * @param companyId            the company id
	 * @param user                 the user
	 * @param profileAttributeVo   the profile attribute vo
	 * @return the service response
	 */
	ServiceResponse<ProfileAttribute> update(Long companyId, User user, ProfileAttributeVo profileAttributeVo);

	/**
	 * Delete.
	 *
	 * @param companyId            the company id
	 * @param user                 the user
	 * @param id                   the id
	 * @return the service response
	 */
	ServiceResponse<Boolean> delete(Long companyId, User user, Long id);

	/**
	 * Creates the section.
	 *
	 * @param companyId                   the company id
	 * @param profileAttributeSectionVo   the profile attribute section vo
	 * @return the service response
	 */
	ServiceResponse<ProfileAttributeSection> createSection(Long companyId, ProfileAttributeSectionVo profileAttributeSectionVo);

	/**
	 * Creates the section.
	 *
	 * @param companyId                   the company id
	 * @param user                        the user
	 * @param profileAttributeSectionVo   the profile attribute section vo
	 * @return the service response
	 */
	ServiceResponse<ProfileAttributeSection> createSection(Long companyId, User user, ProfileAttributeSectionVo profileAttributeSectionVo);

	/**
	 * Update section.
	 *
	 * @param companyId                   the company id
	 * @param user                        the user
	 * @param profileAttributeSectionVo   the profile attribute section vo
	 * @return the service response
	 */
	ServiceResponse<ProfileAttributeSection> updateSection(Long companyId, User user, ProfileAttributeSectionVo profileAttributeSectionVo);

	/**
	 * Delete section.
	 *
	 * @param companyId the company id
	 * @param user      the user
	 * @param id        the id
	 * @return the service response
	 */
	ServiceResponse<Boolean> deleteSection(Long companyId, User user, Long id);

	/**
	 * Sets the sequence.
	 *
	 * @param companyId the company id
	 * @param user      the user
	 * @param id        the id
	 * @param up        the up
	 * @return the service response
	 */
	ServiceResponse<ProfileAttribute> setSequence(Long companyId, User user, Long id, Boolean up);

	/**
	 * Sets the section sequence.
	 *
	 * @param companyId the company id
	 * @param user      the user
	 * @param id        the id
	 * @param up        the up
	 * @return the service response
	 */
	ServiceResponse<ProfileAttributeSection> setSectionSequence(Long companyId, User user, Long id, Boolean up);

	/**
	 * Find by id.
	 *
	 * @param companyId the company id
	 * @param id        the id
	 * @return the optional
	 */
	Optional<ProfileAttribute> findById(Long companyId, Long id);

	/**
	 * Find all.
	 *
	 * @param companyId the company id
	 * @param active    the active
	 * @param pageable  the pageable
	 * @param user      the user
	 * @return the service response
	 */
	ServiceResponse<List<ProfileAttribute>> findAll(Long companyId, String active, Pageable pageable, User user);

	/**
	 * Find by company id.
	 *
	 * @param companyId the company id
	 * @return the list
	 */
	List<ProfileAttribute> findByCompanyId(Long companyId);

	/**
	 * Looks up one profile attribute of the company by its name.
	 */
	ProfileAttribute findByName(Long companyId, String name);

	/**
	 * Find by types.
	 *
	 * @param companyId the company id
	 * @param types     the types
	 * @param user      the user
	 * @return the service response
	 */
	ServiceResponse<List<ProfileAttribute>> findByTypes(Long companyId, List<Integer> types, User user);
	
	/**
	 * Returns the requested attributes keyed by attribute id.
	 */
	Map<Long, ProfileAttribute> findByIds(Long companyId, List<Long> attrIds);
}
