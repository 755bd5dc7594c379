/*
 * Declares company-scoped login lookups: by email, returning the User, and by account id,
 * returning the UserLogin.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserLogin;

public interface UserLoginDao<T extends UserLogin> {

	User findByEmail(Long companyId, String email);

	UserLogin findUserByAccountId(Long companyId, String accountId);

}
