/*
 * Supplies fresh UnitVo instances for code that needs them created on request.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.vo.directory.UnitVo;

public class MapperFactory {
	public UnitVo createUnitVo() {
		return new UnitVo();
	}

}
