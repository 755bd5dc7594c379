// Stand-in for the scheduler's schedule: run once, a fixed interval (0 = once), or a cron expression in a time zone.
package com.atlassian.scheduler.config;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.scheduling.support.CronExpression;

public final class Schedule {

    private static final Pattern DAY_NUMBER = Pattern.compile("(?<![/#\\d])\\d+");

    private final Date firstRun;
    private final long interval;
    private final CronExpression cron;
    private final TimeZone timeZone;

    private Schedule(Date firstRun, long interval, CronExpression cron, TimeZone timeZone) {
        this.firstRun = firstRun;
        this.interval = interval;
        this.cron = cron;
        this.timeZone = timeZone;
    }

    public static Schedule runOnce(Date runTime) {
        return new Schedule(runTime, 0, null, null);
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("interval must not be negative: " + intervalInMillis);
        }
        return new Schedule(firstRunTime, intervalInMillis, null, null);
    }

    /**
     * Takes the 6- or 7-field form with seconds first ("0 30 6 * * ?", "0 0 0/6 ? * * *"): a year field
     * of '*' or '?' is dropped and day-of-week numbers 1-7 (Sunday first) become 0-6; an invalid
     * expression throws IllegalArgumentException here.
     */
    public static Schedule forCronExpression(String cronExpression, TimeZone timeZone) {
        String[] fields = cronExpression.trim().split("\\s+");
        // A year other than '*' or '?' stays as a seventh field, which Spring's six-field parser
        // rejects, though the host's cron accepts years.
        if (fields.length == 7 && (fields[6].equals("*") || fields[6].equals("?"))) {
            fields = Arrays.copyOf(fields, 6);
        }
        if (fields.length == 6) {
            Matcher m = DAY_NUMBER.matcher(fields[5]);
            StringBuilder dow = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(dow, String.valueOf(Integer.parseInt(m.group()) - 1));
            }
            fields[5] = m.appendTail(dow).toString();
        }
        return new Schedule(null, 0, CronExpression.parse(String.join(" ", fields)),
                timeZone != null ? timeZone : TimeZone.getDefault());
    }

    /** The first run time of a job scheduled at {@code now}. */
    public Date firstRunTime(Date now) {
        if (cron != null) {
            return nextRunTime(now);
        }
        return firstRun != null ? firstRun : now;
    }

    /** The run after the one due at {@code previous}; null when the schedule runs only once. */
    public Date nextRunTime(Date previous) {
        if (cron != null) {
            ZonedDateTime next = cron.next(ZonedDateTime.ofInstant(previous.toInstant(), timeZone.toZoneId()));
            return next == null ? null : Date.from(next.toInstant());
        }
        return interval > 0 ? new Date(previous.getTime() + interval) : null;
    }
}
