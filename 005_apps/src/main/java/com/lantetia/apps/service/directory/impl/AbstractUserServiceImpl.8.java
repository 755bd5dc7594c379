package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractUserServiceImpl implements UserService {

	
	protected Logger logger = LoggerFactory.getLogger(AbstractUserServiceImpl.class);
	
	protected final UserDao<User> dao;
	protected final JiraService jiraService;

	protected final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection,
			ProfileAttributeOption> profileAttributeDao;
	protected final UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute;
	
	@Override
	@Transactional
	public Set<String> getUserTimeZones() {
		return dao.getUserTimeZones();
	}

	@Override
	public Optional<User> getSystemUser() {
		
		return dao.getSystemUser();
	}
	
	
	@Override
	@Transactional
	public String getMentionPicker(Long companyId, String query, List<Integer> statusIds, List<Long> units,boolean checkUnit, Pageable pageable){
		// Users with the NO_ACCESS role are passed to the search so they can be kept out of the
		// mention results.
		List<String> roleList= new ArrayList<>();
		roleList.add("NO_ACCESS");
		List<User> users=  dao.searchUsersForPicker(companyId, query, statusIds,
				pageable, roleList, units,checkUnit,false,false,null);
		Set<String> userAccountIds = users.stream().map(User::getAccountId).collect(Collectors.toSet());
		JsonObject resultObject = new JsonObject();
		JsonArray usersArray = new JsonArray();
		//fetch user from jira and set the avatar url for each user
		Set<User> bulkUsers = jiraService.getUsers(companyId, userAccountIds);
		for (User user : users) {
			JsonObject userObject = new JsonObject();

			if(bulkUsers!= null && !bulkUsers.isEmpty()){
				bulkUsers.forEach(ele ->{
					if(ele.getAvatarUrls() != null && user.getAccountId().equals(ele.getAccountId())){
						String userAvatarUrl = ele.getAvatarUrls().getSize24();
						userObject.addProperty("avatarUrl", userAvatarUrl);
					}
				});
			}
			// The id is written as a string.
			userObject.addProperty("id", "" + user.getId());
			userObject.addProperty("name", user.getDisplayName());

			usersArray.add(userObject);
		}
		resultObject.add("mentions", usersArray);
		return resultObject.toString();
	}


	@Override
	public List<UserProfileAttribute> findDatePickerByAttributeIdAndUserIds(Long companyId, Long profileAttributeId,
			List<Long> userIds, Date startDate, Date endDate,List<Integer> userStatus, List<Long> teamIds,boolean isSelectAll) {

		return userProfileAttribute.findDatePickerByAttributeIdAndUserIds(companyId,profileAttributeId,userIds,
				startDate,endDate,userStatus,teamIds,isSelectAll);
	}

	@Override
	public boolean isEditPermission(User loggedinUser, ProfileAttribute attr, boolean isSelf, boolean isManager,
			boolean isIndirectManager) {

		// Admins always pass. Everyone else is checked against the attribute's editable-to
		// settings, where the false flag marks this as an edit check.
		boolean isEditPermission = loggedinUser.isAdmin();

		if(!isEditPermission) {

			isEditPermission = CommonUtils.getEditViewPermission(attr.getEditableToPermissions(),
					false, attr.getType(), isSelf, isManager, isIndirectManager);

		}

		return isEditPermission;

	}

	@Override
	public boolean isViewPermission(User loggedinUser, ProfileAttribute attr, boolean isSelf, boolean isManager,
			boolean isIndirectManager) {

		// The same check as for edit, but using the visible-to settings and the true flag for
		// view.
		boolean isViewPermission = loggedinUser.isAdmin();

		if(!isViewPermission) {

			isViewPermission = CommonUtils.getEditViewPermission(attr.getVisibleToPermissions(),
					true, attr.getType(), isSelf, isManager, isIndirectManager);

		}

		return isViewPermission;

	}

	@Override
	public Map<Long, Long> getUserManagerMap(Long companyId) {
		return dao.getUserManagerMap(companyId);
	}

	@Override
	public Long findCountByStatus(Long companyId, Set<Integer>userStatuses) {
		return dao.findCountByStatus(companyId,userStatuses);
	}
	/**Will compare user old values with new values and create audit logs if values differ
	 * @param companyId
	 * @param loggedInUser
	 * @param oldUser
	 * @param updatedUser
	 * @return
	 */
	private List<UserProfileAttributeHistory> buildUserProfileAttributeHistoryList(Long companyId,User loggedInUser, User oldUser, User updatedUser) {
		List<UserProfileAttributeHistory> historyList = new ArrayList<>();
		Optional<User> old = Optional.ofNullable(oldUser);
		// A missing old user becomes empty strings, so every field the updated user has set shows
		// up as a change from "".
		String oldRoleName = old.map(User::getRoleLabel).orElse("");
		String oldDesignationName = old.map(User::getDesignation).map(Designation::getName).orElse("");
		String oldManagerName = old.map(User::getManager).map(User::getDisplayName).orElse("");
		// Team names are sorted and then collected into a Set, which drops both the order and any
		// duplicate names. The joined string's order therefore depends on the Set, and equal team
		// lists still compare equal only if the Set iterates them the same way.
		String oldTeamsName = old.map(User::getTeams).map(teams -> teams.stream().map(Team::getName)
				.sorted().collect(Collectors.toSet())).map(teams -> String.join(", ", teams)).orElse("");

		String newTeamsName = Optional.ofNullable(updatedUser.getTeams()).map(teams -> teams.stream()
				.map(Team::getName).sorted().collect(Collectors.toSet())).map(teams -> String.join(", ", teams)).orElse("");

		// The role label is used as-is, without defaulting to "". If it is null, the equals check
		// below reports a change against any old role.
		String newRoleName = updatedUser.getRoleLabel();
		String newDesignationName = updatedUser.getDesignation()!=null?updatedUser.getDesignation().getName():"";
		String newManagerName = updatedUser.getManager()!=null?updatedUser.getManager().getDisplayName():"";
		// Each changed field gets its own history entry. These entries carry only a company id and
		// a label, not a stored attribute, and populate is passed null so it does not overwrite
		// that label.
		UserProfileAttributeHistoryVo history = null;

		if (!oldRoleName.equals(newRoleName)) {
			history = new UserProfileAttributeHistoryVo();
			populate(history, oldRoleName, newRoleName, updatedUser, loggedInUser, null);
			history.setProfileAttribute(new ProfileAttributeVo(companyId, "Role"));
			historyList.add(history);
		}

		if (!oldDesignationName.equals(newDesignationName)) {
			history = new UserProfileAttributeHistoryVo();
			populate(history, oldDesignationName, newDesignationName, updatedUser, loggedInUser, null);
			history.setProfileAttribute(new ProfileAttributeVo(companyId, "Designation"));
			historyList.add(history);
		}

		if (!oldManagerName.equals(newManagerName)) {
			history = new UserProfileAttributeHistoryVo();
			populate(history, oldManagerName, newManagerName, updatedUser, loggedInUser, null);
			history.setProfileAttribute(new ProfileAttributeVo(companyId, "Manager"));
			historyList.add(history);
		}

		if (!oldTeamsName.equals(newTeamsName)) {
			history = new UserProfileAttributeHistoryVo();
			populate(history, oldTeamsName, newTeamsName, updatedUser, loggedInUser, null);
			history.setProfileAttribute(new ProfileAttributeVo(companyId, "Teams"));
			historyList.add(history);
		}

		return historyList;
	}

	/**
	 * Builds a single history entry for one custom attribute and sets isSave only when the old and
	 * new values differ. The type checks do not overlap, so at most one helper runs. A type that
	 * matches none of them leaves isSave false.
	 */
	private UserProfileAttributeHistoryVo createUserProfileAttributeHistory(Long companyId, User updatedUser, User loggedInUser,
			ProfileAttributeVo pa, UserProfileAttribute uAttr, List<UserProfileAttribute> uAttrs) {
		UserProfileAttributeHistoryVo uAttrHistory = new UserProfileAttributeHistoryVo();
		Boolean isSave = false;
		if (ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value() == pa.getType().intValue()
				|| ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == pa.getType().intValue()
				|| ProfileAttribute.ProfileAttributeType.NUMBER.value() == pa.getType().intValue()) {
			isSave = createSingleMultiLineTextAndNumberAttrHistory(pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);
		}

		// A single-select with no option chosen is skipped, so clearing the selection never
		// produces history.
		if (ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() == pa.getType().intValue() && CollectionUtils.isNotEmpty(pa.getSelectedOptions())) {
			isSave = createSingleSelectListAttrHistory(companyId, pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);

		}

		if (ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == pa.getType().intValue()) {
			isSave = createMultiSelectListAttrHistory(companyId, uAttrs, pa, uAttrHistory, loggedInUser, updatedUser, isSave);

		}

		if (ProfileAttribute.ProfileAttributeType.DATE_PICKER.value() == pa.getType().intValue()) {
			isSave = createDatePickerAttrHistory(pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);
		}
		//for SINGLE_USER_PICKER
		if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == pa.getType().intValue()) {
			// Arrays.asList wraps a null uAttr in a list holding null. The helper filters that
			// out, so it becomes "no old users".
			isSave = createUserPickerAttrHistory(companyId, pa, uAttrHistory, Arrays.asList(uAttr), loggedInUser, updatedUser, isSave);
		}
		//for MULTI_USER_PICKER
		if (ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == pa.getType().intValue()) {
			isSave = createUserPickerAttrHistory(companyId, pa, uAttrHistory, uAttrs, loggedInUser, updatedUser, isSave);
		}

		uAttrHistory.setIsSave(isSave);
		return uAttrHistory;
	}

	/**
	 * oldUserIds comes from the stored long values, and the old users are loaded from those ids.
	 * Values are stored as JSON arrays, and a side with no users is stored as null rather than
	 * "[]".
	 */
	private Boolean createUserPickerAttrHistory(Long companyId, ProfileAttributeVo pa, UserProfileAttributeHistoryVo uAttrHistory, List<UserProfileAttribute> uAttrs, User loggedInUser, User updatedUser, Boolean isSave) {
		List<Long> oldUserIds = Optional.ofNullable(uAttrs).orElse(Collections.emptyList()).stream().filter(Objects::nonNull).map(UserProfileAttribute::getLongValue).collect(Collectors.toList());
		List<User> newUsers;
		if (ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == pa.getType().intValue())
			newUsers = pa.getUsers();
		else
			newUsers = Arrays.asList(pa.getUser());
		List<User> oldUsers = dao.getByIds(companyId, oldUserIds, new UserConverterConfig());
		boolean shouldSave = checkUsersChanged(oldUsers, newUsers);
		if (shouldSave) {
			List<JsonObject> oldValue = Optional.ofNullable(oldUsers).orElse(Collections.emptyList()).stream().filter(Objects::nonNull).map(User::toJsonForHistory).collect(Collectors.toList());
			List<JsonObject> newValue = Optional.ofNullable(newUsers).orElse(Collections.emptyList()).stream().filter(Objects::nonNull).map(User::toJsonForHistory).collect(Collectors.toList());
			String oldVal = oldValue.isEmpty() ? null : oldValue.toString();
			String newVal = newValue.isEmpty() ? null : newValue.toString();
			populate(uAttrHistory, oldVal, newVal, updatedUser, loggedInUser, pa);
			isSave = true;
		}
		return isSave;
	}

	private Boolean createSingleMultiLineTextAndNumberAttrHistory(ProfileAttributeVo pa,
			UserProfileAttributeHistoryVo uAttrHistory, UserProfileAttribute uAttr, User loggedInUser, User updatedUser,
			Boolean isSave) {
		String oldValue = null,newValue  = null;
		newValue = Optional.ofNullable(pa.getUserProfileAttrValue()).map(String::trim).orElse(null);
		if (uAttr != null) {
			// For NUMBER, the old value comes from the stored double, so 5 becomes "5.0". It is
			// compared numerically below, so "5" and "5.0" do not count as a change.
			oldValue = Integer.valueOf(ProfileAttribute.ProfileAttributeType.NUMBER.value()).equals(pa.getType()) ? Optional.ofNullable(uAttr.getDoubleValue()).map(Double::doubleValue).map(String::valueOf).orElse(null) : Optional.ofNullable(uAttr.getStringValue()).map(String::trim).orElse(null);
		}
		boolean valueChanged = Integer.valueOf(ProfileAttribute.ProfileAttributeType.NUMBER.value()).equals(pa.getType()) ? checkDoubleValueChanged(oldValue, newValue) : !StringUtils.equals(oldValue, newValue);
		if (valueChanged) {
			isSave = true;
			populate(uAttrHistory, oldValue, newValue, updatedUser, loggedInUser, pa);
		}
		return isSave;
	}

	private boolean checkDoubleValueChanged(String oldValue, String newValue) {
		double oldVal = NumberUtils.toDouble(oldValue);
		double newVal = NumberUtils.toDouble(newValue);
		return oldVal != newVal;
	}

	private Boolean createDatePickerAttrHistory(ProfileAttributeVo pa, UserProfileAttributeHistoryVo uAttrHistory,
			UserProfileAttribute uAttr, User loggedInUser, User updatedUser, Boolean isSave) {
		// For a date picker, a null value and an empty value are handled the same way. An existing
		// stored date produces "old -> null". A missing row produces an entry whose old and new
		// values are both null, and it is still saved.
		if (pa.getUserProfileAttrValue() != null) {
			isSave = createHistoryForNotNullAttrValue(pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);

		} else {
			if (uAttr != null && uAttr.getId() != null) {
				if (uAttr.getDatetimeValue() != null) {
					isSave = true;
					populate(uAttrHistory, DateFormatter.formatDate(uAttr.getDatetimeValue(), false), null, updatedUser,
							loggedInUser, pa);
				}
			} else {
				isSave = true;
				populate(uAttrHistory, null, null, updatedUser, loggedInUser, pa);
			}
		}
		return isSave;
	}

	private Boolean createHistoryForNotNullAttrValue(ProfileAttributeVo pa,
			UserProfileAttributeHistoryVo uAttrHistory, UserProfileAttribute uAttr, User loggedInUser, User updatedUser,
			Boolean isSave) {
		if (!pa.getUserProfileAttrValue().equals("")) {
			isSave = setDatePickerAttrValue(pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);
		} else {
			if (uAttr != null && uAttr.getId() != null) {
				if (uAttr.getDatetimeValue() != null) {
					isSave = true;
					populate(uAttrHistory, DateFormatter.formatDate(uAttr.getDatetimeValue(), false), null, updatedUser,
							loggedInUser, pa);
				}
			} else {
				isSave = true;
				populate(uAttrHistory, null, null, updatedUser, loggedInUser, pa);
			}
		}
		return isSave;
	}

	/**
	 * Parses the value as yyyy-MM-dd and compares it after both dates go through DateFormatter, so
	 * only the formatted day matters. If parsing fails, the error is logged and isSave stays as it
	 * came in, so nothing is recorded.
	 */
	private Boolean setDatePickerAttrValue(ProfileAttributeVo pa, UserProfileAttributeHistoryVo uAttrHistory,
			UserProfileAttribute uAttr, User loggedInUser, User updatedUser, Boolean isSave) {
		Date date1 = new Date();
		try {
			date1 = new SimpleDateFormat("yyyy-MM-dd").parse(pa.getUserProfileAttrValue());
			if (uAttr != null && uAttr.getId() != null) {
				if (uAttr.getDatetimeValue() == null) {
					isSave = true;
					populate(uAttrHistory, null, DateFormatter.formatDate(date1, false), updatedUser, loggedInUser, pa);
				} else if (!(DateFormatter.formatDate(uAttr.getDatetimeValue(), false))
						.equals(DateFormatter.formatDate(date1, false))) {
					isSave = true;
					populate(uAttrHistory, DateFormatter.formatDate(uAttr.getDatetimeValue(), false),
							DateFormatter.formatDate(date1, false), updatedUser, loggedInUser, pa);
				}
			} else {
				isSave = true;
				populate(uAttrHistory, null, DateFormatter.formatDate(date1, false), updatedUser, loggedInUser, pa);
			}
		} catch (ParseException e) {
			logger.error(e.getMessage());
		}
		return isSave;
	}

	private Boolean createMultiSelectListAttrHistory(Long companyId, List<UserProfileAttribute> uAttrs,
			ProfileAttributeVo pa, UserProfileAttributeHistoryVo uAttrHistory, User loggedInUser, User updatedUser,
			Boolean isSave) {
		List<Integer> secondList = pa.getSelectedOptions();
		List<String> arrayListOptions = new ArrayList<>();
		getAttrSelectOptions(companyId, secondList, arrayListOptions);
		if (CollectionUtils.isEmpty(uAttrs)) {
			if (CollectionUtils.isNotEmpty(arrayListOptions)) {
				isSave = true;
				populate(uAttrHistory, null, String.join(", ", arrayListOptions), updatedUser, loggedInUser, pa);
			}
		} else {
			Map<String , Object> dataMap = new HashMap<>();
			dataMap.put("loggedInUserOpt", loggedInUser);
			dataMap.put("updatedUser", updatedUser);
			isSave = checkChangeAndCreateMultiSelectListAttrHistory(companyId, pa, uAttrHistory, isSave, arrayListOptions,
					uAttrs, dataMap);
		}
		return isSave;
	}

	/**
	 * The two users are passed in through dataMap under the keys "loggedInUserOpt" and
	 * "updatedUser". The caller must put both in before calling.
	 */
	private Boolean checkChangeAndCreateMultiSelectListAttrHistory(Long companyId, ProfileAttributeVo pa,
			UserProfileAttributeHistoryVo uAttrHistory, Boolean isSave, List<String> arrayListOptions,
			List<UserProfileAttribute> uAttrList,Map<String , Object> dataMap) {
		User loggedInUserOpt = (User) dataMap.get("loggedInUserOpt");
		User updatedUser = (User) dataMap.get("updatedUser");

		List<Integer> secondList=Optional.ofNullable(pa.getSelectedOptions()).orElse(Collections.emptyList());

		//checks the size of 'selected options' and 'values of user profile attributes'... if sizes are same then further processing
		Boolean isChanged =uAttrList.size()!=secondList.size();
		if(Boolean.FALSE.equals(isChanged)){
			//if sizes are same then further processing to find whether the values are identical or not
			Set<Integer> oldUserProfileAttributes =uAttrList.stream().map(UserProfileAttribute::getIntegerValue).collect(Collectors.toSet());
			oldUserProfileAttributes.removeAll(secondList);
			isChanged= CollectionUtils.isNotEmpty(oldUserProfileAttributes);
		}

		if(Boolean.TRUE.equals(isChanged)){
			List<String> arrayListOptions1 = new ArrayList<>();
			// Old option ids with no matching option are left out of the old text. New ids are
			// handled the same way in getAttrSelectOptions.
			for (UserProfileAttribute oldUserProfileAttribute : uAttrList) {
				Optional<ProfileAttributeOption> paOption = profileAttributeDao.findProfileAttributeOptionById(companyId,
						oldUserProfileAttribute.getIntegerValue().longValue());
				ProfileAttributeOption pAttrOption = paOption.isPresent() ? paOption.get() : null;
				if (pAttrOption != null) {
					arrayListOptions1.add(pAttrOption.getValue());
				}
			}
			isSave = true;
			populate(uAttrHistory, String.join(", ", arrayListOptions1), String.join(", ", arrayListOptions), updatedUser,
					loggedInUserOpt, pa);
		}
		return isSave;
	}

	/**
	 * Resolves selected option ids to their display values and appends them to arrayListOptions,
	 * in the same order. Ids that are unknown are skipped. A null list adds nothing.
	 */
	private void getAttrSelectOptions(Long companyId, List<Integer> secondList, List<String> arrayListOptions) {
		if(secondList != null){
			for(Integer selectedOption : secondList){
				Optional<ProfileAttributeOption> paOption = profileAttributeDao.findProfileAttributeOptionById(
						companyId, selectedOption.longValue());
				ProfileAttributeOption pAttrOption = paOption.isPresent() ? paOption.get() : null;
				if(pAttrOption!=null){
					arrayListOptions.add(pAttrOption.getValue());
				}
			}
		}
	}

	private Boolean createSingleSelectListAttrHistory(Long companyId, ProfileAttributeVo pa,
			UserProfileAttributeHistoryVo uAttrHistory, UserProfileAttribute uAttr, User loggedInUser, User updatedUser,
			Boolean isSave) {
		// Looks up only the first selected option. If that option no longer exists, or the old
		// option cannot be found, no history is written.
		Optional<ProfileAttributeOption> paOption = profileAttributeDao.findProfileAttributeOptionById(companyId,
				pa.getSelectedOptions().get(0).longValue());
		if (paOption.isPresent()) {
			ProfileAttributeOption pAttrOption = paOption.get();
			if (uAttr != null && uAttr.getId() != null) {
				if (!uAttr.getIntegerValue().equals(pa.getSelectedOptions().get(0))) {
					Optional<ProfileAttributeOption> paOption1 = profileAttributeDao.findProfileAttributeOptionById(companyId,
							uAttr.getIntegerValue().longValue());
					ProfileAttributeOption pAttrOption1 = paOption1.isPresent() ? paOption1.get() : null;
					if (pAttrOption1 != null) {
						isSave = true;
						populate(uAttrHistory, pAttrOption1.getValue(), pAttrOption.getValue(), updatedUser, loggedInUser,
								pa);
					}
				}
			} else {
				isSave = true;
				populate(uAttrHistory, null, pAttrOption.getValue(), updatedUser, loggedInUser, pa);
			}
		}
		return isSave;
	}

	/**
	 * Values are trimmed, and null arguments leave the existing fields unchanged, so a null never
	 * erases a value. The created time is taken from the updated user's modified time, so that
	 * time must be set before this is called.
	 */
	private void populate(UserProfileAttributeHistoryVo to, String oldValue, String newValue, User updatedUser,
						  User loggedInUser, ProfileAttributeVo profileAttribute) {
		if (oldValue != null)
			to.setOldValue(oldValue.trim());

		if (newValue != null)
			to.setNewValue(newValue.trim());

		if (updatedUser != null)
			to.setUser(updatedUser);

		if (loggedInUser != null)
			to.setCreatedBy(loggedInUser);

		if (profileAttribute != null)
			to.setProfileAttribute(profileAttribute);
		if(updatedUser!=null&& updatedUser.getModified()!=null){
			to.setCreated(updatedUser.getModified());
		}
	}

	@Override
	public List<User> getManagers(Long companyId) {
		return dao.getManagers(companyId);
	}
}
