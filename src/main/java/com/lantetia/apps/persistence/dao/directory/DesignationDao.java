/*
 * Data-access contract for designations within a company, generic over the Designation subtype,
 * and it inherits the name duplicate check from BaseDao. Only the paged findAll without statuses
 * and findById return T; every other method returns the base Designation type. Two findAll
 * overloads exist, the second adding a set of status codes. findUsers filters by statuses given as
 * an ArrayList of Integer.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.persistence.dao.BaseDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DesignationDao<T extends Designation> extends BaseDao {

	Page<T> findAll(Long companyId, Pageable pageable);

	Optional<T> findById(Long companyId, Long id);

	Page<User> findUsers(Long companyId, Long id, Pageable pageable, ArrayList<Integer> statuses);

	Designation create(Long companyId, Designation designation);

	Designation update(Long companyId, Designation designation);

	List<Designation> searchForPicker(Long companyId, String searchText, Pageable pageable);

	Page<Designation> findAll(Long companyId, Pageable pageable, Set<Integer> statuses);

	Designation findByExternalId(Long companyId, String externalId);

Designation findByName(Long companyId,  String name);

List<Designation> findByIds(Long companyId, List<Long> designationIds, DesignationConverterConfig designationConverterConfig);
}
