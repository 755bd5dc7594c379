package com.lantetia.apps.util;

import com.lantetia.apps.enums.StatsFilterTypeEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackUserVo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;

/**
 * Helpers of the feedback statistics: the date range of a stats filter type (StatsFilterTypeEnum,
 * in the user's time zone) and the ranking of the top users by count.
 */
public class FeedbackUtil {

	/** How many distinct counts the top users ranking keeps (users with equal counts share a rank). */
	public static final int TOP_RANKS = 3;

	/**
	 * No instances are made; every member of this class is static.
	 */
	private FeedbackUtil() {}

	/**
	 * Statistics across users need the permission to view any feedback.
	 */
	public static <T> void checkFeedbackAnyPermission(ServiceResponse<T> response, User loggedInUser) {
		if (loggedInUser == null || !FeedbackPermission.hasViewFeedbackForAny(loggedInUser)) {
			// The error is only added to the response and nothing is thrown, so the caller must
			// check the response before it goes on.
			response.addErrorMessage(BeanCreator.getBean(I18n.class).getText("com.lantetia.apps.core.view.permission.error"));
		}
	}

	/**
	 * A filter for the logged-in user with the date range of the filter type: the current quarter
	 * or month up to today, the whole last quarter, the last 30 days (today included), or no
	 * dates for all time.
	 */
	public static FeedbackFilter.FeedbackFilterBuilder buildDateFilter(User loggedInUser, Integer filterType) {
		// The user's zone decides which day counts as today. Near midnight, a user ahead of or
		// behind the server can get a different range.
		ZoneId zone = zone(loggedInUser);
		LocalDate today = LocalDate.now(zone);
		LocalDate start = null;
		LocalDate end = today;
		// Example: on 17 May the month is 5, and (5 - 1) / 3 * 3 + 1 = 4, so the quarter starts on
		// 1 April. The day is set to 1 before the month, so withMonth never has to shorten a day
		// such as 31.
		LocalDate quarterStart = today.withDayOfMonth(1).withMonth(((today.getMonthValue() - 1) / 3) * 3 + 1);
		if (StatsFilterTypeEnum.CURRENT_QUARTER.getType().equals(filterType)) {
			start = quarterStart;
		} else if (StatsFilterTypeEnum.LAST_QUARTER.getType().equals(filterType)) {
			// On 17 May this gives 1 January to 31 March. In January the start moves back to 1
			// October of the previous year.
			start = quarterStart.minusMonths(3);
			end = quarterStart.minusDays(1);
		} else if (StatsFilterTypeEnum.CURRENT_MONTH.getType().equals(filterType)) {
			start = today.withDayOfMonth(1);
		} else if (StatsFilterTypeEnum.LAST_30_DAYS.getType().equals(filterType)) {
			// 29 days back plus today makes 30 days, for example 2 March to 31 March.
			start = today.minusDays(29);
		} else {
			// Any other value, including null or an unknown type, means all time, so neither date
			// is set.
			end = null;
		}
		FeedbackFilter.FeedbackFilterBuilder builder = FeedbackFilter.init().loggedInUser(UserVo.populate(loggedInUser));
		if (start != null) {
			// Each date becomes the start of its day in the user's zone.
			builder.startDate(Date.from(start.atStartOfDay(zone).toInstant()));
		}
		if (end != null) {
			// The end is midnight at the start of the end day, so a moment later that same day
			// lies after endDate.
			builder.endDate(Date.from(end.atStartOfDay(zone).toInstant()));
		}
		return builder;
	}

	/**
	 * The start date, or for all time the earliest date.
	 */
	public static Date getAllTimeStartDate(Long companyId, User loggedInUser, Date start, Integer filterType) {
		if (StatsFilterTypeEnum.ALL_TIME.getType().equals(filterType) || start == null) {
			// A null start is also treated as all time and becomes the epoch, 1 January 1970 UTC.
			return new Date(0L);
		}
		return start;
	}

	/**
	 * The end date, or for all time now.
	 */
	public static Date getAllTimeEndDate(Date end, Integer filterType) {
		if (StatsFilterTypeEnum.ALL_TIME.getType().equals(filterType) || end == null) {
			// A null end becomes the current moment, read when this method is called.
			return new Date();
		}
		return end;
	}

	/**
	 * Adds a page of users, ordered by count descending, to the ranking (count to users). Returns
	 * whether the next page may still hold users of a kept rank.
	 */
	public static boolean populateTopUsers(Map<Integer, List<FeedbackUserVo>> topUsers, Page<FeedbackUserVo> users) {
		for (FeedbackUserVo user : users.getContent()) {
			// A null count ranks as 0.
			Integer count = user.getFeedbackCount() == null ? 0 : user.getFeedbackCount();
			if (topUsers.containsKey(count)) {
				// A user whose count is already kept joins that rank, even when all TOP_RANKS
				// ranks are full.
				topUsers.get(count).add(user);
			} else if (topUsers.size() < TOP_RANKS) {
				topUsers.put(count, new ArrayList<>(List.of(user)));
			} else {
				// The page is ordered by count descending, so the first count past TOP_RANKS means
				// every later user is lower too. With counts 9, 9, 7, 5, 4 the ranks 9, 7 and 5
				// are kept, and 4 stops the paging.
				return false;
			}
		}
		// Every user on this page fitted, so paging goes on only if another page exists.
		return users.hasNext();
	}

	/**
	 * The ranking as a list, highest count first: each entry holds the rank, the count and the
	 * users.
	 */
	public static List<Map<String, Object>> formatTopUsersResult(Map<Integer, List<FeedbackUserVo>> topUsers) {
		List<Map<String, Object>> result = new ArrayList<>();
		List<Integer> counts = new ArrayList<>(topUsers.keySet());
		// The map's key order is not relied on; the counts are sorted here, highest first.
		counts.sort(Comparator.reverseOrder());
		int rank = 1;
		for (Integer count : counts) {
			Map<String, Object> entry = new HashMap<>();
			// Ranks are dense. Counts 9, 7 and 5 get ranks 1, 2 and 3, however many users share
			// each count.
			entry.put("rank", rank++);
			entry.put("count", count);
			entry.put("users", topUsers.get(count));
			result.add(entry);
		}
		return result;
	}

	private static ZoneId zone(User user) {
		// A null user or a blank zone falls back to the server zone. TimeZone.getTimeZone maps an
		// unknown id to GMT instead of failing.
		return user != null && StringUtils.isNotBlank(user.getTimeZone())
				? TimeZone.getTimeZone(user.getTimeZone()).toZoneId() : ZoneId.systemDefault();
	}
}
