/*
 * Declares creating user tokens, and finding or deleting them by their token string, each within a
 * given company.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.persistence.entity.directory.UserToken;
import com.lantetia.apps.vo.UserTokenVo;

public interface UserTokenDao<T extends UserToken> {
	
	UserToken create(Long companyId, UserTokenVo userTokenVo);

	UserToken findByToken(Long companyId, String token);

	void deleteToken(Long companyId, String token);

}
