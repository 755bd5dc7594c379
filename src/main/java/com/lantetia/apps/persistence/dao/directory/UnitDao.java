/*
 * Data-access contract for units in a company, generic over the Unit subtype. Every method takes
 * the company id first, and single lookups return an Optional. The name duplicate check takes an
 * id alongside the name.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.vo.directory.UnitVo;

import java.util.List;
import java.util.Optional;

public interface UnitDao<T extends Unit> {

    List<T> findAll(Long companyId, String filter);

    T create(Long companyId, UnitVo unitVo);

    boolean checkDuplicateByName(Long companyId, Long id, String name);

    Optional<T> findById(Long companyId, Long id);

    T update(Long companyId, UnitVo unitVo);

    void delete(Long companyId, Long id);

    Optional<T> findByName(Long companyId, String name);

	List<T> getUsersUnits(Long companyId, Long id);

}
