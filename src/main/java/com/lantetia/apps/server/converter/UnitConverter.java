/*
 * Maps unit entities to UnitVo objects, singly or into a list that keeps the array order. There is
 * no config, so no nested objects are converted.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.vo.directory.UnitVo;

import java.util.ArrayList;
import java.util.List;

public class UnitConverter {
	private UnitConverter() {
		
	}

	public static Unit unitEntityToVo(UnitEntity entity) {
		// Returns null for a null entity, and the list method then holds a null at that position.
		Unit unit = null;
		if (entity != null) {
			unit = new UnitVo();

			// The id is set unconditionally, while the other fields are copied only when non-null.
			unit.setId(entity.getID());
			if (entity.getCreatedBy() != null) {
				unit.setCreatedBy(entity.getCreatedBy());
			}
			if (entity.getCreated() != null) {
				unit.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				unit.setModifiedBy(entity.getModifiedBy());
			}
			if (entity.getModified() != null) {
				unit.setModified(entity.getModified());
			}
			if (entity.getName() != null) {
				unit.setName(entity.getName());
			}
			if(entity.getIsDeleted()!=null) {
				unit.setIsDeleted(entity.getIsDeleted());
			}
			
		}
		return unit;
	}

	/**
	 * convert unit entities into list
	 * @param unitEntities
	 * @return List<Unit>
	 */
	public static List<Unit> unitEntitiesToVo(UnitEntity[] unitEntities) {
		if (unitEntities == null)
			return new ArrayList<>();
		List<Unit> list = new ArrayList<>(unitEntities.length);
		for (UnitEntity userGroupEntity : unitEntities) {
			list.add(unitEntityToVo(userGroupEntity));
		}

		return list;

	}

}
