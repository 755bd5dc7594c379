package com.lantetia.apps.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date helpers. Display patterns come from the date format settings (through DateFormatService),
 * with the defaults the initial setup saves: "d/MMM/yy" for dates, "h:mm a" for times, "EEEE h:mm a"
 * for week days and "d/MMM/yy h:mm a" for complete dates.
 */
public class DateFormatter {

	private static final Logger logger = LoggerFactory.getLogger(DateFormatter.class);

	public static final String DEFAULT_DMY_FORMAT = "d/MMM/yy";
	public static final String DEFAULT_TIME_FORMAT = "h:mm a";
	public static final String DEFAULT_DAY_FORMAT = "EEEE h:mm a";
	public static final String DEFAULT_COMPLETE_DATE_FORMAT = "d/MMM/yy h:mm a";

	private DateFormatter() {}

	/**
	 * The pattern saved under settingKey, or defaultVal when there is none or no service yet.
	 */
	public static String getSetting(Long companyId, String settingKey, String defaultVal) {
		try {
			String value = BeanCreator.getDateFormatService().getDateFormat(companyId, settingKey, defaultVal);
			// A blank saved pattern falls back to the default, the same as a missing one.
			return StringUtils.isNotBlank(value) ? value : defaultVal;
		} catch (Exception e) {
			logger.debug("Date format setting {} not available, using {}", settingKey, defaultVal);
			return defaultVal;
		}
	}

	public static String getDMYFormat(Long companyId) {
		return getSetting(companyId, SettingsEnum.DATE_DMY_FORMAT.getSetting(), DEFAULT_DMY_FORMAT);
	}

	public static String getTimeFormat(Long companyId) {
		return getSetting(companyId, SettingsEnum.DATE_TIME_FORMAT.getSetting(), DEFAULT_TIME_FORMAT);
	}

	public static String getDayFormat(Long companyId) {
		return getSetting(companyId, SettingsEnum.DATE_DAY_FORMAT.getSetting(), DEFAULT_DAY_FORMAT);
	}

	public static String getCompleteDateFormat(Long companyId) {
		return getSetting(companyId, SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting(), DEFAULT_COMPLETE_DATE_FORMAT);
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	/**
	 * The date in the date format, followed by the time format when withTime; null for null.
	 */
	public static String formatDate(Date date, boolean withTime) {
		if (date == null) {
			return null;
		}
		String pattern = withTime ? getCompleteDateFormat(null) : getDMYFormat(null);
		// A new SimpleDateFormat per call, as instances are not thread-safe; it uses the JVM's
		// default locale, so "MMM" and "a" follow it.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * As formatDate(date, withTime); when pretty, the relative form of getPrettyTime in the
	 * server's time zone instead.
	 */
	public static String formatDate(Date date, Boolean withTime, Boolean pretty) {
		if (Boolean.TRUE.equals(pretty)) {
			return getPrettyTime(date, null);
		}
		return formatDate(date, Boolean.TRUE.equals(withTime));
	}

	/**
	 * The date in the given pattern, or in the settings' pattern when the pattern is blank.
	 */
	public static String formatDate(Date date, boolean withTime, String pattern) {
		if (StringUtils.isBlank(pattern)) {
			return formatDate(date, withTime);
		}
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The date in the given pattern; null for null.
	 */
	public static String formatDate(Date date, String pattern) {
		return formatDate(date, pattern, false);
	}

	/**
	 * The date in the given pattern, followed by the time format when withTime.
	 */
	public static String formatDate(Date date, String pattern, boolean withTime) {
		if (date == null) {
			return null;
		}
		// E.g. pattern "dd.MM.yyyy" with the default time format becomes "dd.MM.yyyy h:mm a".
		return new SimpleDateFormat(withTime ? pattern + " " + getTimeFormat(null) : pattern).format(date);
	}

	/**
	 * The date in the given pattern in the given time zone (the server's when blank).
	 */
	public static String formatDate(Date date, String pattern, String timeZone) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		if (StringUtils.isNotBlank(timeZone)) {
			// An unknown id gives GMT rather than an error.
			sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		}
		return sdf.format(date);
	}

	public static String formatCompleteDate(Date date) {
		return formatDate(date, true);
	}

	/**
	 * Parses the text in the pattern, strictly. Throws IllegalArgumentException when it does not
	 * match.
	 */
	public static Date parse(String value, String pattern) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Non-lenient, so "31/02/24" for "dd/MM/yy" throws instead of rolling into March.
		sdf.setLenient(false);
		try {
			return sdf.parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date " + value + " for pattern " + pattern, e);
		}
	}

	/** Start of the date's day (00:00:00.000) in the server's time zone. */
	public static Date getFromDate(Date date) {
		return getFromDate(date, TimeZone.getDefault());
	}

	/** Start of the date's day (00:00:00.000) in the given time zone. */
	public static Date getFromDate(Date date, TimeZone tz) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance(tz == null ? TimeZone.getDefault() : tz);
		cal.setTime(date);
		// HOUR_OF_DAY (0-23) is set, not HOUR, which is 12-hour and would keep an afternoon time
		// in PM.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** End of the date's day (23:59:59.999) in the server's time zone. */
	public static Date getToDate(Date date) {
		return getToDate(date, TimeZone.getDefault());
	}

	/** End of the date's day (23:59:59.999) in the given time zone. */
	public static Date getToDate(Date date, TimeZone tz) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance(tz == null ? TimeZone.getDefault() : tz);
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		// 999 ms makes the end cover the whole last second for inclusive comparisons.
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * The date moved so that, read in the server's time zone, it shows the wall-clock time it has
	 * in the user's time zone. A blank zone keeps the date.
	 */
	public static Date getDateInUserTimeZone(Date date, String timeZone) throws ParseException {
		if (date == null || StringUtils.isBlank(timeZone)) {
			return date;
		}
		String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
		SimpleDateFormat userFormat = new SimpleDateFormat(pattern);
		userFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		// The wall-clock text is re-read in the server's zone, giving a different instant. E.g.
		// 12:00 UTC for "Asia/Kolkata" (+05:30) on a UTC server gives 17:30 UTC.
		return new SimpleDateFormat(pattern).parse(userFormat.format(date));
	}

	public static LocalDate getLocalDateInUserTimeZone(Date date, TimeZone tz) {
		// Unlike the other helpers, a null date throws NullPointerException.
		return date.toInstant().atZone((tz == null ? TimeZone.getDefault() : tz).toZoneId()).toLocalDate();
	}

	/**
	 * The zone's current offset from UTC, e.g. "+05:30" ("+00:00" for UTC). Zones with the same
	 * result have the same local time now.
	 */
	public static String getTimeZoneTime(String timeZone) {
		// Taken at this instant, so zones with daylight saving change groups over the year; an
		// unknown id reads as GMT, "+00:00".
		ZoneOffset offset = TimeZone.getTimeZone(timeZone).toZoneId().getRules().getOffset(Instant.now());
		// ZoneOffset.UTC has the id "Z", so it is spelled out to match the other offsets' form.
		return ZoneOffset.UTC.equals(offset) ? "+00:00" : offset.getId();
	}

	/**
	 * Ids of all time zones whose current offset equals that of tz (tz's own id included).
	 */
	public static Set<String> getRelatedTimeZones(TimeZone tz) {
		String time = getTimeZoneTime(tz.getID());
		Set<String> zones = new TreeSet<>();
		// Added so tz's own id is kept even when it is not among the available ids.
		zones.add(tz.getID());
		for (String id : TimeZone.getAvailableIDs()) {
			if (time.equals(getTimeZoneTime(id))) {
				zones.add(id);
			}
		}
		return zones;
	}

	/**
	 * The date for display in the user's time zone (the server's when blank): "Today", "Yesterday"
	 * or "Tomorrow" with the time, the week day and time within a week, else the complete date.
	 */
	public static String getPrettyTime(Date date, String timeZone) {
		if (date == null) {
			return null;
		}
		TimeZone tz = StringUtils.isNotBlank(timeZone) ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
		ZoneId zone = tz.toZoneId();
		// Counts calendar days in the user's zone, not 24-hour spans: 23:50 yesterday seen at
		// 00:10 today gives -1, "Yesterday".
		long days = ChronoUnit.DAYS.between(LocalDate.now(zone), date.toInstant().atZone(zone).toLocalDate());
		String pattern;
		String prefix = "";
		if (days == 0) {
			prefix = "Today ";
			pattern = getTimeFormat(null);
		} else if (days == -1) {
			prefix = "Yesterday ";
			pattern = getTimeFormat(null);
		} else if (days == 1) {
			prefix = "Tomorrow ";
			pattern = getTimeFormat(null);
		} else if (Math.abs(days) < 7) {
			pattern = getDayFormat(null);
		} else {
			pattern = getCompleteDateFormat(null);
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(tz);
		return prefix + sdf.format(date);
	}

	/**
	 * The time from one date to the other in its largest whole unit: "N years", "N months" or
	 * "N days".
	 */
	public static String getDaysDiff(Date from, Date to) {
		LocalDate start = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate end = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		if (end.isBefore(start)) {
			LocalDate tmp = start;
			start = end;
			end = tmp;
		}
		Period period = Period.between(start, end);
		// Smaller units are dropped, not rounded: 15 Jan 2023 to 20 Mar 2024 gives "1 year". Equal
		// dates give "0 days".
		if (period.getYears() > 0) {
			return period.getYears() + (period.getYears() == 1 ? " year" : " years");
		}
		if (period.getMonths() > 0) {
			return period.getMonths() + (period.getMonths() == 1 ? " month" : " months");
		}
		return period.getDays() + (period.getDays() == 1 ? " day" : " days");
	}
}
