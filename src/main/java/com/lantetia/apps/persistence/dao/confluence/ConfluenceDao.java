/*
 * Reads and saves a company's ConfluenceKey; saving takes a ConfluenceKeyVo and returns the
 * entity.
 */
package com.lantetia.apps.persistence.dao.confluence;

import com.lantetia.apps.persistence.entity.confluence.ConfluenceKey;
import com.lantetia.apps.vo.ConfluenceKeyVo;

public interface ConfluenceDao {
	ConfluenceKey getConfluenceKey(Long companyId);
	ConfluenceKey saveConfluenceKey(Long companyId, ConfluenceKeyVo confluenceKey);
}
