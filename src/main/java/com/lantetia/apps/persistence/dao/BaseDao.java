package com.lantetia.apps.persistence.dao;

public interface BaseDao {

	/**
	 * check if requested entity is already present or not.
	 * @param companyId
	 * @param id
	 * @param name
	 */
	boolean checkDuplicateByName(Long companyId, Long id, String name);

}
