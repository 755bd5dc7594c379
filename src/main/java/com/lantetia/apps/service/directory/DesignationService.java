package com.lantetia.apps.service.directory;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.DesignationVo;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The interface Designation service.
 * 
 */
public interface DesignationService {

        /**
         * Find all service response.
         *
         * @param companyId the company id
         * @param pageable  the pageable
         * @param user      the user
         * @return the service response
         */
        ServiceResponse<Page<Designation>> findAll(Long companyId, Pageable pageable, User user);

        /**
         * Find users of a designation.
         *
         * @param companyId     the company id
         * @param designationId the designation id
         * @param pageable      the pageable
         * @param user          the user
         * @return the service response
         */
        ServiceResponse<Page<User>> findUsers(Long companyId, Long designationId, Pageable pageable, User user);

        /**
         * Search for picker list.
         *
         * @param companyId the company id
         * @param query     the query
         * @param pageable  the pageable
         * @return the list
         */
        List<Designation> searchForPicker(Long companyId, String query, Pageable pageable);

        /**
         * Find by id.
         *
         * @param companyId the company id
         * @param id        the Id
         * @return the designation
         */
        Designation findById(Long companyId, Long id);

        /**
         * Update.
         *
         * @param companyId   the company id
         * @param user        the user
         * @param designation the designation
         * @return the response
         */
        ServiceResponse<Designation> update(Long companyId, User user, Designation designation);

        /**
         * Create designation.
         *
         * @param companyId   the company id
         * @param user        the user
         * @param designation the designation
         * @return the response
         */
        ServiceResponse<Designation> create(Long companyId, User user, Designation designation);

        /**
         * Delete.
         *
         * @param companyId the company id
         * @param user      the user
         * @param id        the id
         * @return the response
         */
        ServiceResponse<Boolean> delete(Long companyId, User user, Long id);

        /**
         * Pages the company's designations, keeping only those whose status is in the given set of
         * status codes.
         */
        Page<Designation> findAll(Long companyId, Pageable pageable, Set<Integer> statuses);

        /**
         * Returns whether another designation of the company already uses this name; the id lets
         * an update skip the record being edited.
         */
        boolean checkDuplicateByName(Long companyId, Long id, String name);

        /**
         * Find by external id
         *
         * @param companyId  the company id
         * @param externalId the external id
         * @return the designation
         */
        Designation findByExternalId(Long companyId, String externalId);

        /**
         * Find by name
         *
         * @param companyId the company id
         * @param name      the name
         * @return the designation
         */
        Designation findByName(Long companyId, String name);

        /**
         * Create designation
         *
         * @param companyId    the company id
         * @param designationVo the designation vo
         * @return the designation
         */
        Designation hrmsCreateDesignation(Long companyId, DesignationVo designationVo);

        /**
         * Update designation
         *
         * @param companyId    the company id
         * @param designationVo the designation vo
         * @return the designation
         */
        Designation hrmsUpdateDesignation(Long companyId, DesignationVo designationVo);

        /**
         * Loads the company's designations for the given ids, shaped by the converter config.
         */
        List<Designation> findByIds(Long companyId, List<Long> designationIdsSet,
                        DesignationConverterConfig designationConverterConfig);
}
