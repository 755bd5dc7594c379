package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeOptionConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeSectionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute.ProfileAttributeType;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserLeaveDataService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserProfileVo;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractUserServiceImpl implements UserService {

	protected final UserDao<User> dao;
	protected final I18n i18n;
   protected final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao;
   protected final UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute;
	private final SettingDao<Setting> settingService;
	private final AdfRenderService adfRenderService;

    private Map<Long, ProfileAttributeOption> getProfileAttributeOptionMap(Long companyId,
                                                                           List<UserProfileAttribute> allUserProfileAttribute) {
        // Only single- and multi-select attributes keep an option id in the integer value. The ids
        // from all such rows are looked up in one query so that populateAtrribute can resolve
        // labels from the map without querying per attribute.
        List<Long> proAttrOptionIds = allUserProfileAttribute.stream()
                .filter(attr -> Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value()).equals(attr.getProfileAttribute().getType())
                        || Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value()).equals(attr.getProfileAttribute().getType())
                )
                .filter(attr -> Objects.nonNull(attr.getIntegerValue()))
                .map(UserProfileAttribute::getIntegerValue)
                .map(Integer::longValue)
                .collect(Collectors.toList());

        List<ProfileAttributeOption> proAttrOptions = profileAttributeDao.findOptionsByOptionIds(companyId, proAttrOptionIds);
        // Collectors.toMap throws if the DAO returns two options with the same id.
        return proAttrOptions.stream().collect(Collectors.toMap(ProfileAttributeOption::getId, Function.identity()));
    }

	private List<UserProfileAttribute> getUserProfileAttributesByAttribute(ProfileAttribute attr, List<UserProfileAttribute> thisUserProfileAttributes, Map<Long, List<Long>> derivedAttributeMap) {
        // A derived attribute stores no value of its own, so it is given the stored values of the
        // attributes its formula references, taken from derivedAttributeMap, instead of rows
        // matching its own id.
        if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value()).equals(attr.getType())){
            return thisUserProfileAttributes.stream()
                    .filter(attribute -> derivedAttributeMap.getOrDefault(attr.getId(), Collections.emptyList())
                            .contains(attribute.getProfileAttribute().getId())
                    ).collect(Collectors.toList());
        }
        return thisUserProfileAttributes.stream()
                .filter(attribute -> attr.getId().equals(attribute.getProfileAttribute().getId()))
                .collect(Collectors.toList());
    }

	private Map<Long, List<Long>> getDerivedAttributesMap(List<ProfileAttribute> attributes, List<Long> profileAttributeIds) {
        List<ProfileAttribute> derivedAttributes = new ArrayList<>();
        for (ProfileAttribute attr : attributes) {
            if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value()).equals(attr.getType()))
                derivedAttributes.add(attr);
        }

        Map<Long, List<Long>> idMap = new HashMap<>();
        for (ProfileAttribute attr : derivedAttributes)
            addAssociatedAttributeIds(attr, idMap);

        List<Long> associatedDerivedAttributeIds = idMap.values()
                .stream().flatMap(Collection::stream).collect(Collectors.toList());
        // This adds to the caller's list as a side effect: the ids referenced by DAYSDIFF formulas
        // are appended so the later user-value query also loads the source attributes a derived
        // value is computed from. The list passed in must be mutable. Duplicates are not removed.
        profileAttributeIds.addAll(associatedDerivedAttributeIds);

        return idMap;
    }

    private void addAssociatedAttributeIds(ProfileAttribute attr, Map<Long, List<Long>> idMap) {
        if (StringUtils.isNotEmpty(attr.getFormula()) &&
                attr.getFormula().toUpperCase().startsWith(ProfileAttribute.ProfileAttributeFormulas.DAYSDIFF.value())) {
            // A derived attribute whose formula does not start with DAYSDIFF gets no entry, so it
            // resolves to an empty source list later.
            if (!idMap.containsKey(attr.getId())) {
                idMap.put(attr.getId(), new ArrayList<>());
            }

            // The formula is split on commas, and only the first two parts are read for
            // "att(<id>)" references. A DAYSDIFF formula with no comma fails at array1[1] with an
            // out-of-bounds error. An id that is not numeric becomes 0 through NumberUtils.toLong.
            String[] array1 = attr.getFormula().split(",");
            if (array1[0].toLowerCase().indexOf("att(") != -1) {
                String profileAttributeId = StringUtils.substringBetween(array1[0], "att(", ")");
                idMap.get(attr.getId()).add(NumberUtils.toLong(profileAttributeId));
            }

            if (array1[1].toLowerCase().indexOf("att(") != -1) {
                String profileAttributeId = StringUtils.substringBetween(array1[1], "att(", ")");
                idMap.get(attr.getId()).add(NumberUtils.toLong(profileAttributeId));
            }
        }
    }

	private void setAttributeValue(ProfileAttribute attr, SelectedAttributesVo selectedAttr,
			User loggedInUser, boolean isSelf, boolean isManager, boolean isIndirectManager) {

		if (Boolean.TRUE.equals(attr.getActive())) {
			boolean isViewPermission = this.isViewPermission(loggedInUser, attr, isSelf, isManager, isIndirectManager);
			if (isViewPermission) {
				if (ProfileAttributeType.MULTI_LINE_TEXT.value() == attr.getType()) {
					selectedAttr.setValue(adfRenderService.jsonToText(attr.getUserProfileAttrValue()));
				} else {
				    // A mapped-by attribute shows the users that point to this profile, not its
				    // stored value, so that check comes before the picker-type checks.
				    if (selectedAttr.getIsMappedBy()) {
                        selectedAttr.setUsers(attr.getMappedByUsers());
                    } else if (ProfileAttributeType.SINGLE_USER_PICKER.value() == attr.getType()) {
					    // Arrays.asList of a null user gives a one-element list holding null, not
					    // an empty list.
					    selectedAttr.setUsers(Arrays.asList(attr.getUser()));
					} else if (ProfileAttributeType.MULTI_USER_PICKER.value() == attr.getType()) {
					    selectedAttr.setUsers(attr.getUsers());
					} else {
                        selectedAttr.setValue(attr.getUserProfileAttrValue());
					}
				}
			}
		}
	}

	private boolean checkIsManager(User user, Long loggedInUserId) {
		// This is true only for the direct manager. Indirect managers are checked separately with
		// dao.isIndirectManager.
		return user != null && user.getManager() != null && user.getManager().getId().equals(loggedInUserId);
	}

	@Override
	@Transactional
	public ServiceResponse<UserProfileVo> getUserProfile(final Long companyId, final User loggedInUser,
			final Long id) {
		ServiceResponse<UserProfileVo> response = ServiceResponse.createInstance();
		// check if it is self profile
		if (!DirectoryPermission.hasViewUser(loggedInUser) && !loggedInUser.getId().equals(id)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.user.permission.error"));
			return response;
		}
		final UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		final TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
		userConverterConfig.setTeamConverterConfig(teamConverterConfig);
		final Optional<User> userOption = dao.findById(companyId, id, userConverterConfig);
		if (!userOption.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
			return response;
		}
		UserProfileVo userProfileVo = new UserProfileVo();
		User user = userOption.get();

		// Viewers limited to active users cannot see inactive or deleted profiles, though their
		// own profile is always allowed.
		if (!DirectoryPermission.hasViewAllUser(loggedInUser)
				&& DirectoryPermission.hasViewOnlyAtiveUser(loggedInUser) && !loggedInUser.getId().equals(id)
				&& (user.getStatus().equals(User.INACTIVE) || user.getStatus().equals(User.DELETED))) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.user.permission.error"));
			return response;
		}

		user.setCanEdit(DirectoryPermission.validateEditUser(user, loggedInUser));
		user.setCanEditRole(DirectoryPermission.hasEditUserRole(loggedInUser));

		Optional<Setting> leaveEnabledOpt = settingService.findByKey(companyId,
				SettingsEnum.LEAVE_ENABLED.getSetting());
		// A missing leave setting or a non-"true" value counts as disabled. When enabled, every
		// UserLeaveDataService bean adds its leave data to the same user object.
		if (leaveEnabledOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false)) {
			Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
			Collection<UserLeaveDataService> services = beans.values();
			for (UserLeaveDataService userLeaveDataService : services) {
				userLeaveDataService.setUserLeaveData(companyId, user);
			}
		}
		userProfileVo.setUser(user);

		UserFilter filter = UserFilter.init().managerIds(String.valueOf(id)).build();
		// One page of Integer.MAX_VALUE rows is used so that all direct reports come back in a
		// single result.
		PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE);
		Page<User> directReports = dao.findAll(companyId, filter, pageable, userConverterConfig);
		userProfileVo.setDirectReports(directReports.getContent());

		// Add custom attributes
		setCustomAttributes(companyId, id, userProfileVo, loggedInUser, false);
		response.setInstance(userProfileVo);
		return response;
	}

	@Override
    public Optional<UserProfileVo> getUserDetails(Long companyId, Long id, User loggedInUser) {
        UserProfileVo userProfileVo = null;
        final UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(),
        		new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
        final Optional<User> userOption = dao.findById(companyId, id, userConverterConfig);
        if (userOption.isPresent()) {
            userProfileVo = new UserProfileVo();
            User user = userOption.get();
            user.setCanEdit(DirectoryPermission.validateEditUser(user, loggedInUser));
            user.setCanEditRole(DirectoryPermission.hasEditUserRole(loggedInUser));
            userProfileVo.setUser(user);
            setCustomAttributes(companyId, id, userProfileVo, loggedInUser, true);
        }
        return Optional.ofNullable(userProfileVo);
    }

	 private UserProfileVo setCustomAttributes(Long companyId, Long userId, UserProfileVo userProfileVo, User loggedInUser, boolean fetchEditable) {
	        boolean isSelf = loggedInUser.getId().equals(userId);
			boolean isManager = checkIsManager(userProfileVo.getUser(), loggedInUser.getId());
			boolean isIndirectManager = dao.isIndirectManager(companyId, userId, loggedInUser.getId());
			ProfileAttributeConverterConfig profileAttributeConverterConfig = new ProfileAttributeConverterConfig(new ProfileAttributeOptionConverterConfig(true), true);
			ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig = new ProfileAttributeSectionConverterConfig(profileAttributeConverterConfig);
	        List<ProfileAttributeSection> profileAttributeSections;
	        // Admins and the full profile view both get every section. Only a non-admin editing
	        // view is narrowed to the sections the viewer can edit in their relation to the user.
	        if(fetchEditable && !loggedInUser.isAdmin()) {
                profileAttributeSections = this.profileAttributeDao.findEditableSections(companyId, loggedInUser.getId().equals(userId), isManager, isIndirectManager, profileAttributeSectionConverterConfig);
            } else {
                profileAttributeSections = this.profileAttributeDao.findAllSections(companyId, profileAttributeSectionConverterConfig);
            }
	        List<ProfileAttributeSection> visibleSections = new ArrayList<>();
	        List<ProfileAttribute> attributes = getProfileAttributesFromSections(profileAttributeSections);
            List<Long> profileAttributeIds = attributes.stream().map(ProfileAttribute::getId).collect(Collectors.toList());
            // to get associated derived attribute ids
            Map<Long, List<Long>> derivedAttributeMap = getDerivedAttributesMap(attributes, profileAttributeIds);

            UserProfileAttributeConverterConfig userProfileAttributeConverterConfig = new UserProfileAttributeConverterConfig();
            userProfileAttributeConverterConfig.setProfileAttributeConverterConfig(new ProfileAttributeConverterConfig());

            List<UserProfileAttribute> allUserProfileAttribute = userProfileAttribute.findAllByAttributeAndUserIds(companyId,
                    profileAttributeIds, Arrays.asList(userId), userProfileAttributeConverterConfig);

            Map<Long, ProfileAttributeOption> proAttrOptionMap = getProfileAttributeOptionMap(companyId, allUserProfileAttribute);

            for(ProfileAttributeSection section : Optional.ofNullable(profileAttributeSections).orElse(Collections.emptyList())) {
                List<ProfileAttribute> visibleAttributes = new ArrayList<>();
	            for(ProfileAttribute profileAttr : section.getProfileAttributes()){
                    boolean isViewPermission = this.isViewPermission(loggedInUser, profileAttr, isSelf,
							isManager, isIndirectManager);
                    if (isViewPermission) {
                        // Attributes the viewer may not see are neither populated nor added, so
                        // their values never reach the returned sections.
                        List<UserProfileAttribute> userProfileAttrList = getUserProfileAttributesByAttribute(profileAttr,
							allUserProfileAttribute, derivedAttributeMap);

                        // This populates the attribute's own value first. checkAndSetMappedByUsers
                        // then runs a second pass that fills mapped-by users for picker types
                        // only.
                        populateAtrribute(companyId, userId, profileAttr, userProfileAttrList, proAttrOptionMap,false);

                        // Edit and view flags are set only on active attributes. Inactive ones
                        // stay in the section with their flags untouched.
                        if (Boolean.TRUE.equals(profileAttr.getActive())) {
                            boolean isEditPermission = this.isEditPermission(loggedInUser, profileAttr, isSelf,
									isManager, isIndirectManager);
                            profileAttr.setIsEdit(isEditPermission);
							profileAttr.setIsView(isViewPermission);
                        }
                        visibleAttributes.add(profileAttr);

                        checkAndSetMappedByUsers(companyId, userId, profileAttr, userProfileAttrList,proAttrOptionMap);
                    }
				}
	            // A section is kept only if at least one attribute is visible, and its attribute
	            // list is replaced by the filtered list, which changes the section object in
	            // place.
	            if (!visibleAttributes.isEmpty()) {
                    section.setProfileAttributes(visibleAttributes);
                    visibleSections.add(section);
                }
			}
            userProfileVo.setProfileAttributeSections(visibleSections);
	        return userProfileVo;
	    }

    private void checkAndSetMappedByUsers(Long companyId, Long userId, ProfileAttribute profileAttr,
                                          List<UserProfileAttribute> userProfileAttrList, Map<Long, ProfileAttributeOption> proAttrOptionMap) {
        if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value()).equals(profileAttr.getType())
                || Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value()).equals(profileAttr.getType())) {

            populateAtrribute(companyId, userId, profileAttr, userProfileAttrList, proAttrOptionMap, true);
        }
    }

    private List<ProfileAttribute> getProfileAttributesFromSections(List<ProfileAttributeSection> profileAttributeSections) {
        List<ProfileAttribute> attributes = new ArrayList<>();
        for (ProfileAttributeSection section : Optional.ofNullable(profileAttributeSections).orElse(Collections.emptyList())) {
            attributes.addAll(section.getProfileAttributes());
        }
        return attributes;
    }

    private void populateAtrribute(Long companyId, Long userId, ProfileAttribute profileAttr, List<UserProfileAttribute> userProfileAttr,
                                   Map<Long, ProfileAttributeOption> proAttrOptionMap, boolean isMappedBy) {
        // With isMappedBy true, the method continues even when the user has no stored value,
        // because the mapped-by users are looked up from the other side of the relation. Only the
        // user-picker cases are reached that way, so get(0) is not called on an empty list.
        if(!isMappedBy && CollectionUtils.isEmpty(userProfileAttr)) {
            return;
        }
        // A type code that does not match a known ProfileAttributeType leaves the attribute
        // unpopulated.
        ProfileAttributeType type = ProfileAttributeType.getByValue(profileAttr.getType());
        if (type == null) {
            return;
        }
        switch(type) {
            case SINGLE_LINE_TEXT:
            case MULTI_LINE_TEXT:
                profileAttr.setUserProfileAttrValue(userProfileAttr.get(0).getStringValue());
                break;
            case SINGLE_SELECT_LIST:
                // An option id missing from the map, for example a deleted option, leaves the
                // display value unset instead of failing.
                Optional<ProfileAttributeOption> profileAttributeOption = getProfileAttributeOption(userProfileAttr.get(0).getIntegerValue(),
                                proAttrOptionMap);
                if(profileAttributeOption.isPresent()) {
                    profileAttr.setUserProfileAttrValue(profileAttributeOption.get().getValue());
                    profileAttr.setUserProfileAttr(profileAttributeOption.get());
                }
                break;
            case MULTI_SELECT_LIST:
                List<String> arrayListOptions = new ArrayList<>();
                List<ProfileAttributeOption> profileAttributeOptionList = new ArrayList<>();
                for(UserProfileAttribute userProAttr : userProfileAttr) {
                    Optional<ProfileAttributeOption> profileAttributeOption1 = getProfileAttributeOption(userProAttr.getIntegerValue(),
                            proAttrOptionMap);
                    if(profileAttributeOption1.isPresent()) {
                        arrayListOptions.add(profileAttributeOption1.get().getValue());
                        profileAttributeOptionList.add(profileAttributeOption1.get());
                    }
                }
                // Options that cannot be resolved are skipped, so the joined text and the option
                // list always stay the same length.
                profileAttr.setUserProfileAttrValue(String.join(", ", arrayListOptions));
                profileAttr.setUserProfileAttrList(profileAttributeOptionList);
                break;
            case DATE_PICKER:
                profileAttr.setUserProfileAttrValue(DateFormatter.formatDate(userProfileAttr.get(0).getDatetimeValue(),
                        false));
                profileAttr.setUserProfileAttrDateValue(userProfileAttr.get(0).getDatetimeValue());
                break;
				case NUMBER:
					Double data = userProfileAttr.get(0).getDoubleValue();
					profileAttr.setUserProfileAttrValue(doubleToString(data));
					profileAttr.setUserProfileAttrNumberValue(data);
					break;
            case DERIVED:
                profileAttr.setUserProfileAttrValue(getDerivedValue(profileAttr.getFormula(), userProfileAttr));
                break;
            case SINGLE_USER_PICKER:
                populateUserPickerTypeAttribute(companyId, profileAttr, userProfileAttr, isMappedBy, userId);
                break;
            case MULTI_USER_PICKER:
                populateUserPickerTypeAttribute(companyId, profileAttr, userProfileAttr, isMappedBy, userId);
                break;
            default:
                break;
        }
    }

    private void populateUserPickerTypeAttribute(Long companyId, ProfileAttribute profileAttr, List<UserProfileAttribute> userProfileAttr,
                                                 boolean isMappedBy, Long profileAttributeUserId) {
        if (isMappedBy) {
            List<User> users = dao.getMappedByUsers(companyId, profileAttr.getId(), profileAttributeUserId, new UserConverterConfig());
            profileAttr.setMappedByUsers(users);
        } else {
            // For a single picker only the first resolved user is kept. An empty result sets the
            // user to null.
            List<Long> userIds = userProfileAttr.stream().map(UserProfileAttribute::getLongValue).collect(Collectors.toList());
            List<User> users = dao.getByIds(companyId, userIds, new UserConverterConfig());
            if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value()).equals(profileAttr.getType())) {
                User user = CollectionUtils.isEmpty(users) ? null : users.get(0);
                profileAttr.setUser(user);
            } else {
                profileAttr.setUsers(users);
            }
        }
    }

    private Optional<ProfileAttributeOption> getProfileAttributeOption(Integer optionId, Map<Long, ProfileAttributeOption> proAttrOptionMap) {
        if (optionId != null) {
            return Optional.ofNullable(proAttrOptionMap.get(optionId.longValue()));
        }
        return Optional.empty();
    }
    
	private static String doubleToString(Double d) {
		if (d == null)
			return null;

		// NaN and infinity cannot be turned into a BigDecimal, so they are returned as "NaN" or
		// "Infinity" before that conversion.
		if (d.isNaN() || d.isInfinite())
			return d.toString();

		// Both 0.0 and -0.0 compare equal to 0.0 here, so negative zero also prints "0" and never
		// reaches BigDecimal, which would otherwise keep a sign or scale such as "0.0".
		if (d.doubleValue() == (double) 0.0)
			return "0";
		// Building from d.toString() instead of the double keeps the short decimal form, so 2.50
		// becomes "2.5" and 1.0E10 becomes "10000000000" after stripTrailingZeros and
		// toPlainString, with no binary expansion digits.
		BigDecimal bigdecimal = new BigDecimal(d.toString());
		String str = bigdecimal.stripTrailingZeros().toPlainString();
		return str;
	}
	
	private String getDerivedValue(String formula, List<UserProfileAttribute> userProfileAttributes) {
        // A formula not starting with DAYSDIFF gives an empty string rather than null.
        String value = "";

        // A null formula on a derived attribute throws here.
        if (formula.toUpperCase().startsWith(ProfileAttribute.ProfileAttributeFormulas.DAYSDIFF.value()))
            value = parseAndGetDaysDiff(formula, userProfileAttributes);
        return value;
    }

}
