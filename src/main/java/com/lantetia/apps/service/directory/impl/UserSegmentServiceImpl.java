/*
 * Manages saved user segments, which are View records of the user-segment type. It lists segments
 * for a picker, creates and updates them, and deletes them after an ownership check. On save, the
 * incoming UserViewVo is validated first. If no errors are found, its filters are rebuilt and
 * serialized to JSON along with its columns, and it is stored as a View through ViewDao create or
 * update. The stored View is turned back into a UserViewVo by toUserViewVo, which also decides
 * whether the segment is editable or shared for a given user. The class-level @Transactional
 * applies to every public method.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserSegmentService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.UserViewVo;
import com.lantetia.apps.vo.directory.SegmentColumns;
import com.lantetia.apps.vo.directory.UserProfileAttributeFilterVo;
import com.lantetia.apps.vo.directory.UserViewFilter;
import com.lantetia.apps.vo.sharing.PermissionVo;
import com.lantetia.apps.vo.view.ViewVo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserSegmentServiceImpl implements UserSegmentService {

	private final ViewDao<View> viewDao;
	private final UserService userService;
	private final I18n i18n;

	/**
	 * Message key used when the view to delete cannot be found.
	 */
	private static final String USER_PERMISSION_MSG = "com.lantetia.apps.core.permission.error";

	public UserSegmentServiceImpl(ViewDao<View> viewdao, UserService userservice,final I18n i18n) {
		this.viewDao = viewdao;
		this.userService = userservice;
		this.i18n=i18n;
	}

	@Override
	public List<UserViewVo> segmentPicker(final Long companyId, final Long userId, final String query) {

		// 9 is the view type of user segments
		final List<View> views = viewDao.findUserViews(companyId, userId, View.TYPE_USER_SEGMENT, query);

		// Each view is converted with the requesting user's id, so editable and shared are worked
		// out per caller.
		final List<UserViewVo> oViews = new ArrayList<>();
		for (final View v : views) {
			oViews.add(UserSegmentServiceImpl.toUserViewVo(v, userId));
		}
		return oViews;
	}

	@Override
	public ServiceResponse<UserViewVo> createUserSegment(final Long companyId, final User loggedInUser, UserViewVo userViewVo) {
		userViewVo.setId(null);
		userViewVo.setOwnerId(loggedInUser.getId());
		final ServiceResponse<UserViewVo> response = validateAndSaveView(companyId, userViewVo);

		// Recording the last-visited segment comes after the save, because it needs the id of the
		// newly created segment.
		if (!response.hasAnyErrors() && Boolean.TRUE.equals(userViewVo.isSetLastVisited())) {
			final UserViewVo segment = response.getInstance();
			viewDao.saveLastView(segment.getCompanyId(), loggedInUser.getId(), segment.getId());

		}

		return response;
	}

	private ServiceResponse<UserViewVo> validateAndSaveView(final Long companyId, final UserViewVo userViewVo) {
		return saveView(companyId, userViewVo);
	}

	/**
	 * Nothing is written when validation adds any error; the response then carries only the errors
	 * and no instance.
	 */
	private ServiceResponse<UserViewVo> saveView(final Long companyId,  final UserViewVo viewVo) {
		
		final ServiceResponse<UserViewVo> response = new ServiceResponse<>();
		validateViewForm(response, viewVo);
		if (!response.hasAnyErrors()) {			
			
			// An owner id that is not found gives a null owner on the View.
			Optional<User> ownerOpt = userService.findById(companyId,viewVo.getOwnerId(), new UserConverterConfig());
			User owner = ownerOpt.isPresent() ? ownerOpt.get() : null;
			final UserFilterVo filterVo = viewVo.getFilters();
			// The new filter copies only the id/condition pairs listed here; profile-attribute and
			// selected-segment filters are added by the two helpers below. Only this rebuilt
			// filter is serialized.
			final UserFilterVo newFilterVo = new UserFilterVo(filterVo.getUserIds(),filterVo.getUserCondition(),filterVo.getManagerIds(), filterVo.getManagerCondition(),
					filterVo.getTeamIds(), filterVo.getTeamCondition(),filterVo.getRoleIds(), filterVo.getRoleCondition(), filterVo.getStatusIds(),filterVo.getStatusCondition(),
					filterVo.getDesignationIds(), filterVo.getDesignationCondition());
			
			setProfileAttributeFilters(filterVo, newFilterVo);
			
			setSelectedViewFilters(viewVo, newFilterVo);	
			String filters = CustomObjectMapper.getJson(newFilterVo);

			String columns=null;

			// An empty or null column list is stored as null rather than as an empty JSON array.
			if(CollectionUtils.isNotEmpty(viewVo.getColumns())){
				columns = CustomObjectMapper.getJson(viewVo.getColumns());
			}

			// A null system flag is treated as false.
			final View v = new ViewVo(viewVo.getId(), companyId, owner, viewVo.getName(), viewVo.getType(),
					filters, columns, Boolean.valueOf(Boolean.TRUE.equals(viewVo.getSystem())), viewVo.getPermissions().getSharedWith());
			
			v.setSharedTeams(viewVo.getPermissions().getSharedTeams());
			v.setSharedUsers(viewVo.getPermissions().getSharedUsers());
			// Sequence 0 is the default; setSystemViewSequenceAndOwner may replace it for a new
			// system view.
			v.setDefaultSequence(0);

			setSystemViewSequenceAndOwner(companyId, v, viewVo);


			// An id that is null or not positive means create; any positive id means update.
			final View vCreated = viewVo.getId() == null || viewVo.getId() <= 0 ? viewDao.create(companyId, v)
					: viewDao.update(companyId,v);

					// viewVo's owner id may have been replaced by validateViewOwner, so the flags
					// are computed against the owner the save kept.
					final UserViewVo createdObjView = toUserViewVo(vCreated, viewVo.getOwnerId());
					response.setInstance(createdObjView);

		}
		return response;
	}

	/**
	 * Clears each entry's usersDefaultValues before the map is set on the new filter, so the JSON
	 * written in saveView carries them empty. The entries belong to the caller's filter, so the
	 * caller sees the change too. A null or empty map leaves the new filter without
	 * profile-attribute filters.
	 */
	private void setProfileAttributeFilters(final UserFilterVo filterVo, final UserFilterVo newFilterVo){
		if(filterVo.getProfileAttributeFilters() != null && !filterVo.getProfileAttributeFilters().isEmpty()){
			for(Map.Entry<Long, UserProfileAttributeFilterVo> entry : filterVo.getProfileAttributeFilters().entrySet()){
				entry.getValue().setUsersDefaultValues(null);
			}
			newFilterVo.setProfileAttributeFilters(filterVo.getProfileAttributeFilters());
		}
	}

	/**
	 * Applies only to system views. A new one is placed after the company's highest sequence (a
	 * max of 4 gives 5), or gets 1 when none exists. Every system view is saved with no owner and
	 * no shared teams or users, and is shared with all users.
	 */
	private void setSystemViewSequenceAndOwner(final Long companyId, final View view, final UserViewVo viewvo){
		if(Boolean.TRUE.equals(viewvo.getSystem())){
			if(viewvo.getId() == null){
				final Optional<Integer> sequenceNo = viewDao.findMaxSequence(companyId);
				if(sequenceNo.isPresent()){
					view.setDefaultSequence(sequenceNo.get() + 1);
				} else {
					view.setDefaultSequence(1);
				}
			}
			view.setOwner(null);
			view.setSharedTeams(null);
			view.setSharedUsers(null);
			view.setSharedWith(SharedWithOptsEnum.ALL_USERS.getId().intValue());
		}
	}

	/**
	 * Keeps only the selected segment filters whose value is non-null. If none survive, the new
	 * filter's selected filters are left unset.
	 */
	private void setSelectedViewFilters(final UserViewVo viewVo,final UserFilterVo newFilterVo){

		if(CollectionUtils.isNotEmpty(viewVo.getFilters().getSelectedSegmentFilters())) {
			final List<UserViewFilter> selFilters = new ArrayList<>();
			for(final UserViewFilter vf : viewVo.getFilters().getSelectedSegmentFilters()) {
				if(vf.getValue() != null){
					selFilters.add(vf);
				}
			}
			if(CollectionUtils.isNotEmpty(selFilters)){
				newFilterVo.setSelectedSegmentFilters(selFilters);
			}
		}
	}

	/**
	 * Every check runs, and errors add up in the response. The name must be non-blank, at most 255
	 * characters and not a duplicate; the view's own id is passed to the duplicate check. An
	 * existing id triggers the owner check. A non-system view shared with selected users must name
	 * at least one team or user.
	 */
	private void validateViewForm(final ServiceResponse<UserViewVo> response, final UserViewVo viewVO) {

		if (StringUtils.isBlank(viewVO.getName()) || viewVO.getName().length() > 255) {
			response.addError("name",i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		} else {
			final boolean duplicate = viewDao.checkDuplicateByNameAndOwnerAndType(viewVO.getCompanyId(), viewVO.getId(),
					viewVO.getOwnerId(), viewVO.getName(), viewVO.getType(),viewVO.getSystem());

			if (duplicate) {
				response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
			}
		}
		if (viewVO.getId() != null && viewVO.getId() > 0) {
			validateViewOwner(response, viewVO);
		}

		if (Boolean.FALSE.equals(viewVO.getSystem()) && viewVO.getPermissions().getSharedWith().intValue() == SharedWithOptsEnum.SELECT_USERS.getId().intValue()
				&& (viewVO.getPermissions().getSharedTeams() == null || viewVO.getPermissions().getSharedTeams().isEmpty())
				&& (viewVO.getPermissions().getSharedUsers() == null || viewVO.getPermissions().getSharedUsers().isEmpty())) {
			response.addError("sharedTeams", i18n.getText("com.lantetia.apps.core.view.shared.not.selected"));
		}

	}

	/**
	 * Loads the stored view with its owner. If that owner is missing, inactive or deleted, the
	 * request's owner id is replaced by the stored owner id (null when there is none), so the save
	 * keeps it instead of handing the view to the editor. For example, an active stored owner 7 on
	 * a non-system view edited by user 9 gives an owner error.
	 */
	private void validateViewOwner(final ServiceResponse<UserViewVo> response, final UserViewVo viewVo) {
		final ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
		viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		final Optional<View> vOpt = viewDao.findById(viewVo.getCompanyId(), viewVo.getId(), viewConverterConfig);
		if (!vOpt.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.segment.save.error.not.found"));
		} else {
			final View v = vOpt.get();
			// If owner is null, inactive or deleted, keep the view's existing owner
			if (v.getOwner() == null || User.INACTIVE.equals(v.getOwner().getStatus()) || User.DELETED.equals(v.getOwner().getStatus())) {
				viewVo.setOwnerId(Optional.ofNullable(v.getOwner()).map(User::getId).orElse(null));
			} else {
				// if view belongs to someone else, then editor cannot update view
				if (Boolean.FALSE.equals(v.getSystem()) && v.getOwner() != null && !v.getOwner().getId().equals(viewVo.getOwnerId())) {
					response.addErrorMessage(i18n.getText("com.lantetia.apps.core.segment.save.error.owner.invalid"));
				}
			}
		}
	}

	/**
	 * Filters that are empty, or that parse to null, become an empty UserFilterVo; blank columns
	 * become null.
	 */
	public static UserViewVo toUserViewVo(final View v, final Long userId) {
		UserFilterVo filters = null;
		if (StringUtils.isNotEmpty(v.getFilters())) {
			filters = CustomObjectMapper.getObject(v.getFilters(), UserFilterVo.class);
		}
		if(filters == null){
			filters = new UserFilterVo();
		}

		List<SegmentColumns> columns=null;
		if (StringUtils.isNotBlank(v.getColumns())){
			TypeReference<List<SegmentColumns>> mapType = new TypeReference<List<SegmentColumns>>() {};
			columns = CustomObjectMapper.getObject(v.getColumns(), mapType);
		}

		final PermissionVo permissionsVo = new PermissionVo(v.getSharedWith());
		permissionsVo.setSharedTeams(v.getSharedTeams());
		permissionsVo.setSharedUsers(v.getSharedUsers());
		Boolean isEditable = Boolean.FALSE;
		Boolean shared = Boolean.FALSE;

		// Example: a non-system view owned by user 5 is editable and not shared for user 5, and
		// shared but not editable for user 8. A view with no owner id is neither.
		if (v.getOwner() != null && v.getOwner().getId() != null) {
			isEditable = !v.getSystem() && v.getOwner().getId().equals(userId);
		}

		if (Boolean.FALSE.equals(v.getSystem()) && v.getOwner() != null && v.getOwner().getId() != null) {
			shared = !v.getSystem() && !v.getOwner().getId().equals(userId);
		}

		final Long ownerId = v.getOwner() != null ? v.getOwner().getId() : null;
		return new UserViewVo(v.getId(), v.getCompanyId(), v.getName(), filters, columns, permissionsVo, v.getOwner(),
				isEditable, shared, v.getSystem(), ownerId, v.getType());
	}

	@Override
	public ServiceResponse<UserViewVo> updateUserSegment(final Long companyId, final User loggedInUser, UserViewVo userViewVo) {

		// Unlike createUserSegment, the id is kept, so a positive id takes the update path while
		// ownership passes to the logged-in user unless validateViewOwner keeps the stored one.
		userViewVo.setOwnerId(loggedInUser.getId());
		final ServiceResponse<UserViewVo> response = validateAndSaveView(companyId, userViewVo);

		if (!response.hasAnyErrors() && Boolean.TRUE.equals(userViewVo.isSetLastVisited())) {
			final UserViewVo view = response.getInstance();
			viewDao.saveLastView(view.getCompanyId(), loggedInUser.getId(), view.getId());

		}

		return response;
	}

	@Override
	@Transactional
	public ServiceResponse<UserViewVo> updateUserSegment(final Long companyId, UserViewVo userViewVo) {

		// Saves with the owner id already on the vo and never records a last-visited view.
		return saveView(companyId, userViewVo);

	}

	@Override
	public ServiceResponse<Boolean> deleteSegment(final Long companyId, final Long viewId, final User loggedInUser) {

		// A failed permission check returns before anything is deleted.
		final ServiceResponse<Boolean> response = checkDeleteViewPermission(companyId, viewId, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}

		// The logged-in user's id goes to the delete along with the view id.
		response.setInstance(viewDao.delete(companyId, viewId, loggedInUser.getId()));

		return response;
	}

	/**
	 * Deletion is refused only for a non-system user segment whose owner is active and is not the
	 * caller. Other users may therefore delete segments whose owner is inactive or deleted, and
	 * this check does not block system views. A missing view gives the generic permission message.
	 */
	private ServiceResponse<Boolean> checkDeleteViewPermission(final Long companyId, final Long viewId, final User loggedInUser) {

		final ServiceResponse<Boolean> response = ServiceResponse.createInstance();

		final ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
		viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		final Optional<View> viewOpt = viewDao.findById(companyId, viewId, viewConverterConfig);


		if (!viewOpt.isPresent()) {
			response.addErrorMessage(i18n.getText(USER_PERMISSION_MSG));
		} else {
			final View view = viewOpt.get();
			if (Integer.valueOf(View.TYPE_USER_SEGMENT).equals(view.getType()) && Boolean.FALSE.equals(view.getSystem()) && view.getOwner() != null
					&& !view.getOwner().getId().equals(loggedInUser.getId()) && User.ACTIVE.equals(view.getOwner().getStatus())) {
				return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.segment.save.error.owner.invalid"));
			}
		}

		return response;
	}
}
