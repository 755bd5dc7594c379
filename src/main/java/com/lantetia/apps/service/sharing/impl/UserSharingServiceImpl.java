/*
 * Implements user sharing with the same shape as the team version. The user DAO serves only to
 * confirm that a referenced user exists, and all lookups, deletes and id listings go directly to
 * the user sharing DAO. In create, validation fills the response first, and persistence follows
 * only if the response stays free of errors. Because @Transactional sits on the class, each public
 * method runs in a transaction, findBySharedId included.
 */
package com.lantetia.apps.service.sharing.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.sharing.UserSharingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.sharing.UserSharing;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.sharing.UserSharingService;
import com.lantetia.apps.vo.sharing.UserSharingVo;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserSharingServiceImpl implements UserSharingService {
	
	private final UserDao<User> userDao;
	private final UserSharingDao<UserSharing> userSharingDao;
	private final I18n i18n;

	@Inject
	public UserSharingServiceImpl(UserDao<User> userDao,UserSharingDao<UserSharing> userSharingDao,I18n i18n) {
		this.userDao = userDao;
		this.userSharingDao = userSharingDao;
		this.i18n = i18n;
	}

	@Override
	@Transactional
	public ServiceResponse<UserSharing> create(Long companyId, UserSharingVo userSharingVo) {
		ServiceResponse<UserSharing> response = new ServiceResponse<UserSharing>();
		validateForm(companyId, userSharingVo, response);
		// Any error left by validateForm skips the DAO create, and the response then carries only
		// those errors. On success it carries the created record.
		if(!response.hasAnyErrors()) {
			UserSharing userSharing = userSharingDao.create(companyId, userSharingVo);
			response.setInstance(userSharing);
		}
		return response;
	}

	private void validateForm(Long companyId, UserSharingVo userSharingVo, ServiceResponse<UserSharing> response) {
		// A form with no user, or a user with a null id, passes validation untouched. Only a given
		// id is looked up, together with the company id.
		if (userSharingVo.getUser() != null && userSharingVo.getUser().getId() != null) {
			Optional<User> managerOpt = userDao.findById(companyId, userSharingVo.getUser().getId(),
					new UserConverterConfig());
			if (!managerOpt.isPresent()) {
				// The error goes under the key userId, and its text comes from i18n, so callers
				// see a localized message.
				response.addError("userId",
						i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
			}
		}
	}

	@Override
	@Transactional
	public List<User> getAllBySharedId(Long companyId, Long sharedId,Integer type) {
		return userSharingDao.getAllBySharedId(companyId,sharedId,type);
	}
	
	@Override
	@Transactional
	public List<UserSharing> findAllByShareId(Long companyId, Long sharedId,Integer type) {
		return userSharingDao.findAllByShareId(companyId,sharedId,type);
	}
	
	@Override
	public Optional<UserSharing> findBySharedId(Long companyId, Long sharedId,Long UserId,Integer type) {
		return userSharingDao.findBySharedId(companyId, sharedId, UserId,type);
	}
	
	@Override
	@Transactional
	public void delete(Long companyId, Long id) {
		this.userSharingDao.delete(companyId, id);
	}

	@Override
	@Transactional
	public List<Long> getSharingIds(Long companyId, Long userId, List<Integer> shareType) {
		return userSharingDao.getSharingIds(companyId, userId,shareType);
	}


}
