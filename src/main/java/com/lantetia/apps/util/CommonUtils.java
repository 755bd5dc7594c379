package com.lantetia.apps.util;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.calendar.CalendarDataService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.ConfluenceKeyVo;
import com.lantetia.apps.vo.calendar.CalResourceAvailResponse;
import com.lantetia.apps.vo.calendar.CalendarDataVo;
import com.lantetia.apps.vo.calendar.CalendarFilter;
import com.lantetia.apps.vo.dashboard.DashboardVo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Shared helpers. The bean (injected or from BeanCreator) gives the plug-in key that every job id
 * and job runner key starts with; everything else is static.
 */
@Component
public class CommonUtils {

	private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);

	/** Key of this plug-in suite; job ids and job runner keys start with it. */
	public static final String PLUGIN_KEY = "lantetia-upraise";

	private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Calendar data beans (component ids) that answer holidays and weekly offs. */
	private static final String HOLIDAY_DATA_BEAN = "holiday_event_data_bean";
	private static final String LEAVE_DATA_BEAN = "leave_event_data_bean";

	private static final Gson GSON = new Gson();

	public String getPluginKey() {
		return PLUGIN_KEY;
	}

	/**
	 * Reads JSON text into the given (Gson) type.
	 */
	public <T> T jsonStringToObject(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	/**
	 * 200 with the instance as JSON, or 400 with the validation result as JSON when the response
	 * has errors.
	 */
	public static <T> Response getResponse(ServiceResponse<T> response) {
		// Errors take precedence over any instance that is also set.
		if (response.hasAnyErrors()) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	/**
	 * Replaces every occurrence of the placeholder, when the text has one; a null replacement
	 * counts as empty.
	 */
	public static String replaceIfExists(String text, String placeholder, String replacement) {
		if (text != null && placeholder != null && text.contains(placeholder)) {
			// Plain text replacement with no regex, so special characters in the placeholder need
			// no escaping.
			return text.replace(placeholder, replacement == null ? "" : replacement);
		}
		return text;
	}

	/**
	 * Content of a class path resource as UTF-8 text, or null when it cannot be read.
	 */
	public static String getFileContent(String path) {
		// A path without a leading "/" is resolved against this class's package.
		try (InputStream in = CommonUtils.class.getResourceAsStream(path)) {
			if (in == null) {
				logger.error("Resource {} not found", path);
				return null;
			}
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("Failed to read resource {}", path, e);
			return null;
		}
	}

	public static String getStackTraceString(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static <F, T> List<T> transform(Collection<F> from, Function<? super F, ? extends T> function) {
		List<T> list = new ArrayList<>(from.size());
		for (F f : from) {
			list.add(function.apply(f));
		}
		return list;
	}

	/**
	 * The list cut into consecutive chunks of at most size elements.
	 */
	public static <T> List<List<T>> getTypeChunkList(List<T> list, int size) {
		List<List<T>> chunks = new ArrayList<>();
		// Size must be greater than zero, since with zero i never advances. Five elements with
		// size 2 give chunks of 2, 2 and 1.
		for (int i = 0; i < list.size(); i += size) {
			// Copied so each chunk no longer depends on the source list.
			chunks.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return chunks;
	}

	/**
	 * Initials of a level name: the first letters of its first two words, upper case ("Company"
	 * gives "C", "Business Unit" gives "BU").
	 */
	public static String getLevelInitials(String name) {
		if (StringUtils.isBlank(name)) {
			return "";
		}
		// Trimming first keeps the split from producing an empty first word, so "  business unit"
		// gives "BU".
		String[] words = name.trim().split("\\s+");
		StringBuilder initials = new StringBuilder();
		for (int i = 0; i < words.length && i < 2; i++) {
			initials.append(words[i].charAt(0));
		}
		return initials.toString().toUpperCase();
	}

	public static boolean isFeatureEnabled(String feature, User user) {
		// With no user, the setting is looked up with a null company.
		return BeanCreator.getSettingService().isFeatureEnable(user == null ? null : user.getCompanyId(), feature);
	}

	/**
	 * Whether a project gets the feature: the default, turned around for the projects listed in
	 * the exceptions setting (a JSON array of {"value": projectId, ...}).
	 */
	public static boolean isProjectSettingAccess(Long projectId, String exceptionsJson, Boolean defaultEnabled,
			Logger log) {
		// A null default counts as disabled.
		boolean enabled = Boolean.TRUE.equals(defaultEnabled);
		// The setting may be stored as a JSON empty string, which means no exceptions.
		if (projectId == null || StringUtils.isBlank(exceptionsJson) || "\"\"".equals(exceptionsJson)) {
			return enabled;
		}
		try {
			for (JsonElement e : JsonParser.parseString(exceptionsJson).getAsJsonArray()) {
				// An entry is either an object carrying "value" or a bare id.
				JsonElement value = e.isJsonObject() ? e.getAsJsonObject().get("value") : e;
				// Ids are compared as text, so 42 and "42" both match. A nested object or array as
				// value throws, which ends the search and falls back to the default.
				if (value != null && !value.isJsonNull() && projectId.toString().equals(value.getAsString())) {
					// A listed project gets the opposite of the default.
					return !enabled;
				}
			}
		} catch (Exception e) {
			(log != null ? log : logger).error("Invalid project exceptions setting {}", exceptionsJson, e);
		}
		return enabled;
	}

	/**
	 * Whether the editor content (document JSON, or plain text) holds no text, mention or emoji.
	 */
	public static boolean checkIsEditorInputBlank(String input) {
		if (StringUtils.isBlank(input)) {
			return true;
		}
		JsonElement doc;
		try {
			doc = JsonParser.parseString(input);
		} catch (Exception e) {
			// Text that is not JSON is plain text and counts as content.
			return false;
		}
		if (!doc.isJsonObject() && !doc.isJsonArray()) {
			// A JSON string or number counts as blank only when its text is blank.
			return doc.isJsonNull() || StringUtils.isBlank(doc.getAsString());
		}
		return !hasContent(doc);
	}

	private static boolean hasContent(JsonElement node) {
		if (node.isJsonArray()) {
			for (JsonElement e : node.getAsJsonArray()) {
				if (hasContent(e)) {
					return true;
				}
			}
			return false;
		}
		if (!node.isJsonObject()) {
			return false;
		}
		JsonObject obj = node.getAsJsonObject();
		String type = obj.has("type") ? obj.get("type").getAsString() : "";
		if ("text".equals(type)) {
			return obj.has("text") && StringUtils.isNotBlank(obj.get("text").getAsString());
		}
		// Mentions, emoji and media count as content even without text.
		if ("mention".equals(type) || "emoji".equals(type) || "mediaSingle".equals(type) || "media".equals(type)) {
			return true;
		}
		// Container nodes such as paragraphs count only through their children.
		return obj.has("content") && hasContent(obj.get("content"));
	}

	/**
	 * Ids of the users mentioned in the editor content (the attrs.id of its mention nodes).
	 */
	public static List<Long> getTaggedUsers(String input) {
		List<Long> ids = new ArrayList<>();
		if (StringUtils.isBlank(input)) {
			return ids;
		}
		try {
			collectMentions(JsonParser.parseString(input), ids);
		} catch (Exception e) {
			// Ids found before a parse failure are still returned.
			logger.debug("Editor content is not a document: {}", e.getMessage());
		}
		// Duplicates are dropped, keeping the order of first mention.
		return ids.stream().distinct().collect(Collectors.toList());
	}

	private static void collectMentions(JsonElement node, List<Long> ids) {
		if (node.isJsonArray()) {
			node.getAsJsonArray().forEach(e -> collectMentions(e, ids));
		} else if (node.isJsonObject()) {
			JsonObject obj = node.getAsJsonObject();
			if (obj.has("type") && "mention".equals(obj.get("type").getAsString()) && obj.has("attrs")) {
				JsonElement id = obj.getAsJsonObject("attrs").get("id");
				if (id != null && !id.isJsonNull() && checkIsInteger(id.getAsString())) {
					ids.add(Long.valueOf(id.getAsString()));
				}
			}
			if (obj.has("content")) {
				collectMentions(obj.get("content"), ids);
			}
		}
	}

	/**
	 * A locale from text such as "en_US" or "en-US"; the default locale for blank or bad text.
	 */
	public static Locale getLocale(String locale) {
		if (StringUtils.isBlank(locale)) {
			return Locale.getDefault();
		}
		try {
			// LocaleUtils expects underscores, so "en-US" becomes "en_US".
			return LocaleUtils.toLocale(locale.replace('-', '_'));
		} catch (IllegalArgumentException e) {
			return Locale.getDefault();
		}
	}

	/**
	 * Whether the profile attribute's visible-to or editable-to flags (ProfileAttribute's
	 * VisibleToPerm / EditableToPerm values) let this user see (isView) or edit it. Derived values
	 * are never edited by hand.
	 */
	public static boolean getEditViewPermission(List<Integer> permissions, boolean isView, int type, boolean isSelf,
			boolean isManager, boolean isIndirectManager) {
		// Null permissions grant nothing.
		if (permissions == null || (!isView && ProfileAttribute.ProfileAttributeType.DERIVED.value() == type)) {
			return false;
		}
		for (Integer p : permissions) {
			// Skipped so the comparisons below do not unbox a null.
			if (p == null) {
				continue;
			}
			// PUBLIC grants viewing only. The self, manager and indirect manager flags grant
			// viewing and editing alike.
			if ((isView && p == ProfileAttribute.ProfileAttributeVisibleToPerm.PUBLIC.value())
					|| (isSelf && p == ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value())
					|| (isManager && p == ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value())
					|| (isIndirectManager && p == ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For user picker attributes, turns the history values (JSON arrays of users as written by
	 * User.toJsonForHistory) into comma separated display names.
	 */
	public static void formatUserPickerHistory(UserProfileAttributeHistory history, int type) {
		if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == type
				|| ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == type) {
			history.setOldValue(userNames(history.getOldValue()));
			history.setNewValue(userNames(history.getNewValue()));
		}
	}

	private static String userNames(String value) {
		if (StringUtils.isBlank(value)) {
			return value;
		}
		try {
			JsonElement json = JsonParser.parseString(value);
			// A single user object is treated as a one-element list. Any other JSON value yields
			// no names.
			JsonArray users = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
			if (json.isJsonObject()) {
				users.add(json);
			}
			List<String> names = new ArrayList<>();
			for (JsonElement u : users) {
				JsonElement name = u.isJsonObject() ? u.getAsJsonObject().get("displayName") : null;
				if (name != null && !name.isJsonNull()) {
					names.add(name.getAsString());
				}
			}
			return String.join(", ", names);
		} catch (Exception e) {
			// Values that are not JSON are kept as they are.
			return value;
		}
	}

	public static JsonObject parseJson(String json) {
		try {
			JsonElement e = JsonParser.parseString(json);
			// Arrays and primitives give null, just like unparsable text.
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean checkIsInteger(String value) {
		if (StringUtils.isBlank(value)) {
			return false;
		}
		try {
			// Surrounding spaces are allowed. Decimals and values outside the long range are
			// rejected.
			Long.parseLong(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean checkIsDouble(String value) {
		if (StringUtils.isBlank(value)) {
			return false;
		}
		try {
			Double.parseDouble(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String getAlphaNumericString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// With 62 symbols each character carries about 5.95 bits, so 32 characters give about
			// 190 bits.
			sb.append(ALPHA_NUMERIC.charAt(RANDOM.nextInt(ALPHA_NUMERIC.length())));
		}
		return sb.toString();
	}

	/**
	 * Start of a relative date search. The condition is a day count n: n >= 0 means the last n days
	 * (today included), n < 0 the next -n days. isIn false means outside that window: before it
	 * for the past, after it for the future. Days are the user's days.
	 */
	public static Calendar getSearchFromCalendar(String condition, User user, boolean isIn) {
		// The condition must be a whole number of days. Other text throws NumberFormatException.
		int days = Integer.parseInt(condition.trim());
		Calendar today = today(user);
		if (days >= 0) {
			if (!isIn) {
				// Null means no lower bound: everything before the window.
				return null;
			}
			// For n = 7 this is today - 7. The result keeps the current time of day in the user's
			// zone, not midnight.
			today.add(Calendar.DAY_OF_MONTH, -days);
			return today;
		}
		if (isIn) {
			return today;
		}
		// Outside a future window starts the day after it ends. For n = -3 the window is today to
		// today + 3, so this gives today + 4.
		today.add(Calendar.DAY_OF_MONTH, -days + 1);
		return today;
	}

	/**
	 * End of a relative date search; see getSearchFromCalendar.
	 */
	public static Calendar getSearchToCalendar(String condition, User user, boolean isIn) {
		int days = Integer.parseInt(condition.trim());
		Calendar today = today(user);
		if (days >= 0) {
			if (!isIn) {
				// Outside a past window ends the day before it starts. For n = 7 the window starts
				// at today - 7, so this gives today - 8.
				today.add(Calendar.DAY_OF_MONTH, -days - 1);
			}
			return today;
		}
		if (!isIn) {
			// Null means no upper bound: everything after the window.
			return null;
		}
		today.add(Calendar.DAY_OF_MONTH, -days);
		return today;
	}

	private static Calendar today(User user) {
		TimeZone tz = user != null && StringUtils.isNotBlank(user.getTimeZone())
				? TimeZone.getTimeZone(user.getTimeZone()) : TimeZone.getDefault();
		return Calendar.getInstance(tz);
	}

	/**
	 * A new dashboard view of the given view, for the given owner.
	 */
	public static DashboardVo toDashboardVo(View view, Long ownerId) {
		DashboardVo dashboard = new DashboardVo();
		dashboard.setId(view.getId());
		dashboard.setCompanyId(view.getCompanyId());
		dashboard.setOwnerId(ownerId);
		dashboard.setName(view.getName());
		dashboard.setDescription(view.getDescription());
		dashboard.setType(view.getType());
		dashboard.setSystem(view.getSystem());
		dashboard.getPermissions().setSharedWith(view.getSharedWith());
		dashboard.getPermissions().setSharedUsers(view.getSharedUsers());
		dashboard.getPermissions().setSharedTeams(view.getSharedTeams());
		return dashboard;
	}

	/**
	 * A new Confluence access key for the company: its id (0 for the host's single company)
	 * encrypted with the app's Confluence encryption key (the Confluence macro sends it back as
	 * "akk"), made by the given account.
	 */
	public static Optional<ConfluenceKeyVo> generateConfluenceHash(Long companyId, String addonKey,
			String encryptionKey, String accountId) {
		try {
			ConfluenceKeyVo key = new ConfluenceKeyVo();
			key.setCompanyId(companyId);
			// A null company is encrypted as "0".
			key.setKey(AESEncryption.getEncryptedData(String.valueOf(companyId == null ? 0L : companyId), encryptionKey));
			key.setKeyActive(Boolean.TRUE);
			key.setCreator(accountId);
			key.setUserSecret(getAlphaNumericString(32));
			return Optional.of(key);
		} catch (Exception e) {
			logger.error("Failed to generate confluence key for {} of {}", companyId, addonKey, e);
			return Optional.empty();
		}
	}

	/**
	 * Adds the users' holidays (from the holiday calendar data bean) to their resource
	 * availability data.
	 */
	public static void setHolidayResAvailData(Long companyId, User loggedInUser, List<CalResourceAvailResponse> result,
			CalendarFilter filter, Map<Long, List<CalendarDataVo>> userCalendarDataMap, Connection connection) {
		CalendarDataService service = calendarDataService(HOLIDAY_DATA_BEAN);
		if (service != null) {
			addResAvailData(service.getHolidayResAvailData(companyId, loggedInUser, filter, connection), result,
					userCalendarDataMap);
		}
	}

	/**
	 * Adds the users' weekly offs (from the leave calendar data bean) to their resource
	 * availability data.
	 */
	public static void setWeeklyOffResAvailData(Long companyId, User loggedInUser, List<CalResourceAvailResponse> result,
			CalendarFilter filter, Map<Long, List<CalendarDataVo>> userCalendarDataMap, Connection connection) {
		CalendarDataService service = calendarDataService(LEAVE_DATA_BEAN);
		if (service != null) {
			addResAvailData(service.getWorkweekOffsResAvailData(companyId, loggedInUser, filter, connection), result,
					userCalendarDataMap);
		}
	}

	private static CalendarDataService calendarDataService(String name) {
		try {
			// Without the bean this returns null, and the caller skips the step.
			return BeanCreator.getBean(name, CalendarDataService.class);
		} catch (Exception e) {
			logger.debug("No calendar data bean {}", name);
			return null;
		}
	}

	private static void addResAvailData(List<CalendarDataVo> dataList, List<CalResourceAvailResponse> result,
			Map<Long, List<CalendarDataVo>> userCalendarDataMap) {
		if (dataList == null) {
			return;
		}
		for (CalendarDataVo data : dataList) {
			// The map is shared across calls, so holidays and weekly offs for the same user end up
			// in one list.
			userCalendarDataMap.computeIfAbsent(data.getUserId(), k -> new ArrayList<>()).add(data);
		}
		for (CalResourceAvailResponse res : result) {
			// Each response gets the map's list itself, not a copy. Users with no data get null.
			res.setCalendarData(userCalendarDataMap.get(res.getUserId()));
		}
	}
}
