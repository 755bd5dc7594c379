package com.lantetia.apps.service.directory.impl;
import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeHistoryDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserHistoryVo;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base for user services. Validation and save helpers share one rule: each validated attribute
 * adds at least one entry to attributeErrors, either null for a pass or a one-key map from error
 * key to message, so positions can be matched back to input order.
 */
public abstract class AbstractUserServiceImpl implements UserService {

	protected final UserDao<User> dao;

	protected final I18n i18n;

	protected final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao;

	protected final UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute;

	protected final UserProfileAttributeHistoryDao<UserProfileAttributeHistory> userProfileAttributeHistoryDao;

	/**
	 * Writes one single-select attribute. The history entry is built from the stored row before
	 * the update, so it records the old value. An existing row is always updated, even when
	 * nothing is now selected; a new row is created only when at least one option is selected.
	 */
	private UserProfileAttributeHistoryVo saveSingleSelectListAttr(Long companyId, ProfileAttributeVo opt, User user,
			User loggedInUser) {
		UserProfileAttributeHistoryVo userProfileAttributeHistory = null;
		Optional<UserProfileAttribute> upa = userProfileAttribute.findByUserId(companyId, opt.getId(), user.getId(),
				new UserProfileAttributeConverterConfig());

		userProfileAttributeHistory = createUserProfileAttributeHistory(companyId, user, loggedInUser, opt,
				upa.orElse(null), null);
		if (upa.isPresent()) {
			userProfileAttribute.update(companyId, opt, user.getId(), null);
		} else if ((opt.getSelectedOptions() != null) && CollectionUtils.isNotEmpty(opt.getSelectedOptions())) {
			userProfileAttribute.create(companyId, opt, user.getId(), null);
		}
		return userProfileAttributeHistory;
	}

	/**
	 * Replaces a user's selections for a multi-select attribute. History is taken from the full
	 * set of stored rows before any row is deleted or changed.
	 */
	private UserProfileAttributeHistoryVo saveMultiSelectListAttr(Long companyId, ProfileAttributeVo opt, User user,
			User loggedInUser) {
		List<UserProfileAttribute> userProfileAttr = userProfileAttribute.findAll(companyId, opt.getId(), user.getId(),
				new UserProfileAttributeConverterConfig());
		UserProfileAttributeHistoryVo userProfileAttributeHistory = createUserProfileAttributeHistory(companyId, user,
				loggedInUser, opt, null, userProfileAttr);

		if (CollectionUtils.isNotEmpty(opt.getSelectedOptions())) {

			// Removes rows for options no longer selected before the loop below, because the loop
			// overwrites opt's selection list.
			deleteProfileAttrOption(companyId, opt, user.getId());
			List<Integer> secondList = opt.getSelectedOptions();
			for (Integer selectedOption : secondList) {
				Optional<UserProfileAttribute> upa = userProfileAttribute.findByOptionId(companyId, selectedOption,
						opt.getId(), user.getId(), new UserProfileAttributeConverterConfig());
				List<Integer> finalList = new ArrayList<>();
				finalList.add(selectedOption);
				// The DAO writes from opt's selected options, so each pass narrows the list to the
				// one option being saved. On return opt holds only the last selected option, not
				// the caller's full list.
				opt.setSelectedOptions(finalList);
				if (upa.isPresent()) {
					userProfileAttribute.update(companyId, opt, user.getId(), null);
				} else {
					userProfileAttribute.create(companyId, opt, user.getId(), null);
				}
			}
		} else {
			// An empty or null selection clears every stored row for this attribute and user.
			if ((userProfileAttr != null) && !userProfileAttr.isEmpty()) {
				for (UserProfileAttribute userProAttr : userProfileAttr) {
					userProfileAttribute.delete(companyId, userProAttr.getId());
				}
			}
		}
		return userProfileAttributeHistory;
	}

	/**
	 * Deletes a stored row for each option of the attribute that is absent from opt's selected
	 * options. With options 1, 2 and 3 and selection [2], the rows for options 1 and 3 are
	 * deleted. The selection must be non-null here.
	 */
	private void deleteProfileAttrOption(Long companyId, ProfileAttributeVo opt, Long userId) {
		List<ProfileAttributeOption> profileAttributeOption = profileAttributeDao
				.findAllByProfileAttributeId(companyId, opt.getId());

		for (ProfileAttributeOption option : profileAttributeOption) {
			Boolean flag = false;
			for (Integer selectedOption : opt.getSelectedOptions()) {
				// Compared as int values, so Integer identity plays no part.
				if (selectedOption.intValue() == option.getId().intValue()) {
					flag = true;
					break;
				}
			}
			if (Boolean.FALSE.equals(flag)) {
				Optional<UserProfileAttribute> upAttribute = userProfileAttribute.findByOptionId(companyId,
						option.getId().intValue(), opt.getId(), userId, new UserProfileAttributeConverterConfig());
				if (upAttribute.isPresent()) {
					userProfileAttribute.delete(companyId, upAttribute.get().getId());
				}
			}
		}
	}

	/**
	 * Saves a history entry only when the value object is flagged for saving, and attaches the
	 * current revision for this company first. The entry is echoed into
	 * userProfileAttributeHistories only when someone other than the user made the edit and the
	 * user may view or edit the attribute.
	 */
	private void saveUserProfileHistory(Long companyId, UserProfileAttributeHistoryVo userProfileAttributeHistory,
			User loggedInUser, User user, List<UserProfileAttributeHistory> userProfileAttributeHistories) {
		if ((userProfileAttributeHistory != null) && Boolean.TRUE.equals(userProfileAttributeHistory.getIsSave())) {
			HistoryRevisionContext historyRevisionContext = HistoryRevisionContext.getInstance();
			HistoryRevision historyRevision = historyRevisionContext.getHistoryRevision(companyId);
			userProfileAttributeHistory.setHistoryRevision(historyRevision);
			UserProfileAttributeHistory savedHist = userProfileAttributeHistoryDao.create(companyId,
					userProfileAttributeHistory);

			if (!loggedInUser.getId().equals(user.getId())) {
				String oldValue = savedHist.getOldValue() != null ? savedHist.getOldValue().trim() : "";
				String newValue = savedHist.getNewValue() != null ? savedHist.getNewValue().trim() : "";
				ProfileAttribute profileAttr = savedHist.getProfileAttribute();
				// Permission is checked as the affected user acting on themself, not as the
				// editor.
				boolean isViewPermission = isEditPermission(user, profileAttr, true, false, false)
						|| isViewPermission(user, profileAttr, true, false, false);
				if (isViewPermission) {
					// A populated copy is trimmed and formatted, so the stored entry keeps its
					// original values.
					UserProfileAttributeHistory updated = UserProfileAttributeHistoryVo.populate(savedHist);
					updated.setOldValue(oldValue);
					updated.setNewValue(newValue);
					CommonUtils.formatUserPickerHistory(updated, savedHist.getProfileAttribute().getType());
					userProfileAttributeHistories.add(updated);
				}
			}
		}
	}

	/**
	 * Validates each submitted attribute in order. The error key names the form field: picker and
	 * list types report under "selectedValue", all others under "userProfileAttrValue". argMap is
	 * shared and carries the error key to the per-attribute check.
	 */
	private void validateUserProfileAttributes(List<ProfileAttributeVo> profileAttributeVo,
			List<Map<String, String>> attributeErrors, Long userId, User loggedInUser, Long companyId,
			Map<String, Object> argMap) {
		for (ProfileAttributeVo opt : profileAttributeVo) {
			String errorKey = (ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() != opt.getType().intValue())
					&& (ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() != opt.getType().intValue())
					&& (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() != opt.getType().intValue())
					&& (ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() != opt.getType().intValue())
					? "userProfileAttrValue"
					: "selectedValue";
			argMap.put("ERROR_KEY", errorKey);
			Optional<ProfileAttribute> profileAttributeOpt = profileAttributeDao.findById(companyId, opt.getId(),
					new ProfileAttributeConverterConfig());
			if (!profileAttributeOpt.isPresent()) {
				// An unknown attribute id still adds one entry, so positions stay aligned.
				attributeErrors.add(Collections.singletonMap(errorKey,
						i18n.getText("com.lantetia.apps.employee.garrison.settings.profileattribute.invalid")));
				continue;
			}

			ProfileAttribute profileAttribute = profileAttributeOpt.get();
			validateUserProfileAttribute(companyId, loggedInUser, userId, opt, argMap, attributeErrors,
					profileAttribute);
		}
	}

	/**
	 * argMap must hold non-null Booleans for IS_SELF, IS_MANAGER and IS_INDIRECT_MANAGER; a
	 * missing one fails on unboxing. The order of checks matters. An unchanged value passes before
	 * the active, derived and permission checks run, so inactive or read-only attributes can be
	 * resubmitted as they are.
	 */
	private void validateUserProfileAttribute(Long companyId, User loggedInUser, Long userId, ProfileAttributeVo opt,
			Map<String, Object> argMap, List<Map<String, String>> attributeErrors, ProfileAttribute profileAttribute) {
		boolean isSelf = (Boolean) argMap.get("IS_SELF");
		boolean isManager = (Boolean) argMap.get("IS_MANAGER");
		boolean isIndirectManager = (Boolean) argMap.get("IS_INDIRECT_MANAGER");
		String errorKey = (String) argMap.get("ERROR_KEY");
		List<UserProfileAttribute> userProfileAttr;

		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value()).equals(profileAttribute.getType())) {
			// A derived attribute's value comes from the attributes it maps to, so the user's rows
			// for those ids are loaded instead of its own.
			Map<Long, List<Long>> map = getDerivedAttributesMap(Arrays.asList(profileAttribute), new ArrayList<>());
			UserProfileAttributeConverterConfig userProfileAttributeConverterConfig = new UserProfileAttributeConverterConfig();
			userProfileAttributeConverterConfig.setProfileAttributeConverterConfig(new ProfileAttributeConverterConfig());
			userProfileAttr = userProfileAttribute.findAllByAttributeAndUserIds(companyId,
					map.get(profileAttribute.getId()), Arrays.asList(userId), userProfileAttributeConverterConfig);
		} else {
			userProfileAttr = userProfileAttribute.findAll(companyId, profileAttribute.getId(), userId,
					new UserProfileAttributeConverterConfig());
			userProfileAttr.forEach(upa -> upa.setProfileAttribute(profileAttribute));
		}

		final Map<Long, ProfileAttributeOption> proAttrOptionMap = getProfileAttributeOptionMap(companyId,
				userProfileAttr);

		populateAtrribute(companyId, userId, profileAttribute, userProfileAttr, proAttrOptionMap, false);
		String dbProfileAttrValue = profileAttribute.getUserProfileAttrValue();
		// Dates are compared in yyyy-MM-dd, the same form the input is parsed with below.
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DATE_PICKER.value())
				.equals(profileAttribute.getType())) {
			dbProfileAttrValue = DateFormatter.formatDate(profileAttribute.getUserProfileAttrDateValue(), "yyyy-MM-dd",
					false);
		}

		// Pickers are never short-circuited here, because their value is a user or a list of users
		// rather than this string. Blank versus null counts as unchanged.
		if (!Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value())
				.equals(profileAttribute.getType())
				&& !Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value())
						.equals(profileAttribute.getType())
				&& (StringUtils.equals(opt.getUserProfileAttrValue(), dbProfileAttrValue)
						|| ((StringUtils.isBlank(opt.getUserProfileAttrValue()) && StringUtils.isBlank(dbProfileAttrValue))))) {
			attributeErrors.add(null);
			return;
		}

		if (isAttributeInactive(profileAttribute, opt)
				|| Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value())
						.equals(profileAttribute.getType())) {
			attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
					"com.lantetia.apps.core.service.directory.user.profile.attribute.inactive.derived",
					profileAttribute.getName())));
			return;
		}

		// After the derived case returns above, only DEFAULT can reach this branch.
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value())
				.equals(profileAttribute.getType())
				|| Integer.valueOf(ProfileAttribute.ProfileAttributeType.DEFAULT.value())
						.equals(profileAttribute.getType())) {
			attributeErrors.add(null);
			return;
		}
		boolean isEditPermission = isEditPermission(loggedInUser, profileAttribute, isSelf, isManager,
				isIndirectManager);
		if (!isEditPermission) {
			attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
					"com.lantetia.apps.core.service.directory.user.profile.attribute.update",
					profileAttribute.getName())));
			return;
		}
		// Multi-line text has no format or length rule and passes once edit permission holds.
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value())
				.equals(profileAttribute.getType())) {
			attributeErrors.add(null);
			return;
		}

		// Each validator acts only on its own type, so exactly one of these normally adds the
		// entry.
		validateNumberField(opt, profileAttribute, errorKey, attributeErrors);
		validateDateField(opt, profileAttribute, errorKey, attributeErrors);
		validateSingleLineTextField(opt, profileAttribute, errorKey, attributeErrors);
		validateSelectField(companyId, opt, profileAttribute, errorKey, attributeErrors);
		validateUserPickerField(companyId, opt, profileAttribute, errorKey, attributeErrors, userId);
	}

	/**
	 * An inactive picker counts as inactive only if its user selection changed. Missing users
	 * compare as id 0 on both sides, so null and null count as unchanged.
	 */
	private boolean isAttributeInactive(ProfileAttribute profileAttribute, ProfileAttributeVo opt) {
		boolean inActive = Boolean.FALSE.equals(profileAttribute.getActive());
		if (inActive) {
			if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value())
					.equals(profileAttribute.getType())) {
				inActive = !(Optional.ofNullable(profileAttribute.getUser())
						.map(User::getId).orElse(0L))
								.equals(Optional.ofNullable(opt.getUser()).map(User::getId).orElse(0L));
			} else if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value())
					.equals(profileAttribute.getType())) {
				inActive = checkUsersChanged(profileAttribute.getUsers(), opt.getUsers());
			}
		}
		return inActive;
	}

	/**
	 * Compares id sets, ignoring order and null entries. [1,2] against [2,1] gives false; [1]
	 * against [1,2] gives true.
	 */
	private boolean checkUsersChanged(List<User> oldUsers, List<User> newUsers) {
		List<Long> oldIds = Optional.ofNullable(oldUsers).orElse(Collections.emptyList()).stream().filter(Objects::nonNull)
				.map(User::getId).collect(Collectors.toList());
		List<Long> newIds = Optional.ofNullable(newUsers).orElse(Collections.emptyList()).stream().filter(Objects::nonNull)
				.map(User::getId).collect(Collectors.toList());
		boolean flag = oldIds.size() != newIds.size();
		if (!flag) {
			flag = !oldIds.containsAll(newIds) || !newIds.containsAll(oldIds);
		}
		return flag;
	}

	private void validateNumberField(ProfileAttributeVo opt, ProfileAttribute profileAttribute, String errorKey,
			List<Map<String, String>> attributeErrors) {
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.NUMBER.value())
				.equals(profileAttribute.getType())) {
			// A null value passes; any non-null text must be a number that NumberUtils.isCreatable
			// accepts, such as "12", "-3.5" or "0x1F".
			if (opt.getUserProfileAttrValue() != null && !NumberUtils.isCreatable(opt.getUserProfileAttrValue())) {
				attributeErrors.add(Collections.singletonMap(errorKey,
						i18n.getText("com.lantetia.apps.core.service.directory.user.profile.attribute.invalid.number")));
			} else {
				attributeErrors.add(null);
			}
		}
	}

	private void validateDateField(ProfileAttributeVo opt, ProfileAttribute profileAttribute, String errorKey,
			List<Map<String, String>> attributeErrors) {
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DATE_PICKER.value())
				.equals(profileAttribute.getType())) {
			if (StringUtils.isNotBlank(opt.getUserProfileAttrValue())) {
				try {
					// A successful parse also stores the Date on opt for saving.
					Date date = DateFormatter.parse(opt.getUserProfileAttrValue(), "yyyy-MM-dd");
					opt.setUserProfileAttrDateValue(date);
					attributeErrors.add(null);
				} catch (Exception e) {
					attributeErrors.add(Collections.singletonMap(errorKey,
							i18n.getText("com.lantetia.apps.core.service.directory.user.profile.attribute.invalid.date")));
				}
			} else {
				attributeErrors.add(null);
			}
		}
	}

	private void validateSingleLineTextField(ProfileAttributeVo opt, ProfileAttribute profileAttribute, String errorKey,
			List<Map<String, String>> attributeErrors) {
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value())
				.equals(profileAttribute.getType())) {
			// The value is trimmed in place before the length check, so surrounding spaces do not
			// count toward the 255 limit and are not saved.
			opt.setUserProfileAttrValue(StringUtils.trim(opt.getUserProfileAttrValue()));
			if (StringUtils.length(opt.getUserProfileAttrValue()) > 255) {
				attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
						"com.lantetia.apps.core.service.directory.user.profile.attribute.cannot.empty.greater.than.255",
						profileAttribute.getName())));
			} else {
				attributeErrors.add(null);
			}
		}
	}

	private void validateSelectField(Long companyId, ProfileAttributeVo opt, ProfileAttribute profileAttribute,
			String errorKey, List<Map<String, String>> attributeErrors) {
		// An empty selection adds no entry for select types.
		if ((Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value())
				.equals(profileAttribute.getType())
				|| Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value())
						.equals(profileAttribute.getType()))
				&& CollectionUtils.isNotEmpty(opt.getSelectedOptions())) {
			// Stops at the first unknown option id and adds only that error.
			for (Integer selectedOption : opt.getSelectedOptions()) {
				Optional<ProfileAttributeOption> profileAttributeOption = profileAttributeDao
						.findProfileAttributeOptionById(companyId, selectedOption.longValue());
				if (!profileAttributeOption.isPresent()) {
					attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
							"com.lantetia.apps.core.service.directory.user.profile.attribute.option.invalid",
							profileAttribute.getName())));
					return;
				}
			}
			attributeErrors.add(null);
		}

	}

	private void validateUserPickerField(Long companyId, ProfileAttributeVo opt, ProfileAttribute profileAttribute,
			String errorKey, List<Map<String, String>> attributeErrors, Long userId) {
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value())
				.equals(profileAttribute.getType())) {
			// No selected user is valid and clears the field.
			boolean isError = opt.getUser() != null && validateSelectedUser(companyId, opt.getUser(), attributeErrors,
					errorKey, userId, profileAttribute);

			if (!isError) {
				attributeErrors.add(null);
			}
		} else if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value())
				.equals(profileAttribute.getType())) {
			if (CollectionUtils.isNotEmpty(opt.getUsers())) {
				for (User user : opt.getUsers()) {
					boolean isError = validateSelectedUser(companyId, user, attributeErrors, errorKey, userId,
							profileAttribute);

					if (isError) {
						return;
					}
				}
			}
			attributeErrors.add(null);
		}
	}

	/**
	 * Adds an error and returns true when the chosen user is the profile owner, does not exist, is
	 * inactive, or would close a cycle. Otherwise it adds nothing and returns false.
	 */
	private boolean validateSelectedUser(Long companyId, User user, List<Map<String, String>> attributeErrors,
			String errorKey, Long userId, ProfileAttribute profileAttribute) {
		String errorMsg = null;
		if (userId.equals(user.getId())) {
			errorMsg = "com.lantetia.apps.core.service.directory.invalid.user.error";
		} else {
			Optional<User> userOpt = dao.findById(companyId, user.getId(), new UserConverterConfig());
			if (!userOpt.isPresent()) {
				errorMsg = "com.lantetia.apps.core.user.provided.user.does.not.exist";
			} else if (!userOpt.get().isActive()) {
				errorMsg = "com.lantetia.apps.core.user.provided.user.disabled.error";
			}
		}

		if (errorMsg != null) {
			attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(errorMsg, user.getDisplayName())));
			return true;
		}

		if (checkCircularDependency(companyId, userId, user.getId(), profileAttribute)) {
			attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
					"com.lantetia.apps.core.service.directory.user.profile.attribute.user.invalid",
					user.getDisplayName())));
			return true;
		}
		return false;
	}

	/**
	 * Follows the same picker attribute from the selected user through each user they point to. It
	 * returns true if the chain reaches userId, as in A picks B and B already picks A. A cycle
	 * that does not pass through userId would recurse without end.
	 */
	private boolean checkCircularDependency(Long companyId, Long userId, Long selectedUserId,
			ProfileAttribute profileAttribute) {
		List<UserProfileAttribute> upas = userProfileAttribute.findAll(companyId, profileAttribute.getId(),
				selectedUserId, new UserProfileAttributeConverterConfig());
		for (UserProfileAttribute upa : upas) {
			if (userId.equals(upa.getLongValue())) {
				return true;
			} else if (upa.getLongValue() != null
					&& checkCircularDependency(companyId, userId, upa.getLongValue(), profileAttribute)) {
				return true;
			}
		}
		return false;
	}

	@Transactional
	@Override
	public Map<String, User> findMapByUserNames(Long companyId, List<String> userNames) {
		Map<String, User> userNamesMap = new HashMap<>();
		UserFilter filter = UserFilter.init().usernames(userNames).build();
		// All matching users are loaded on one page of Integer.MAX_VALUE. If two users share a
		// username, the last one wins.
		List<User> users = findAll(companyId, filter, PageRequest.of(0, Integer.MAX_VALUE), null).getContent();
		for (User user : users) {
			userNamesMap.put(user.getUsername(), user);
		}
		return userNamesMap;
	}

	@Transactional
	@Override
	public ServiceResponse<Page<UserHistoryVo>> getHistory(Long companyId, Long userId, Pageable pageable,
			User loggedinUser) {
		ServiceResponse<Page<UserHistoryVo>> response = ServiceResponse.createInstance();
		// Only the user or an admin may read this user's history.
		if (!userId.equals(loggedinUser.getId()) && !loggedinUser.isAdmin()) {
			return response
					.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}

		return response.setInstance(
				userProfileAttributeHistoryDao.getHistory(companyId, userId, loggedinUser.getId(), pageable));
	}

}
