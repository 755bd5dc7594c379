/*
 * Declares the storage contract for user invitations. Every operation takes the company id first,
 * so creating, finding, updating, listing and deleting an invitation are all addressed within one
 * company.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.persistence.entity.directory.UserInvitation;
import com.lantetia.apps.vo.UserInvitationVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public interface UserInvitationDao<T extends UserInvitation> {

	UserInvitation createInvitation(Long companyId, String email, String companyName, String baseUrl);

	UserInvitation findByEmail(Long companyId, String email);

	UserInvitation findByToken(Long companyId, String invitationToken);

	UserInvitation update(Long companyId, Long invitationId, UserInvitationVo vo);

	/**
	 * Takes a base URL and a Boolean active filter alongside the page request.
	 */
	Page<UserInvitation> findAll(Long companyId, PageRequest queryPage, String baseUrl, Boolean is_active);

	UserInvitation findById(Long companyId, Long invitationId);

	void deleteInvitation(Long companyId, Long invitationId);

}
