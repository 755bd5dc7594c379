/*
 * Records wall-clock start and end times for each named block in a static map shared by all
 * callers, and reports the latest or the average duration through the debug log. Callers pair
 * logEntry(head) with a later logExit(head), then call printLast or printAverage to get the
 * formatted lines, which are also logged. All recording and printing is skipped unless debug
 * logging is enabled for this class, and the print methods then return empty lists.
 */
package com.lantetia.apps.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeLogger {
	private static final Logger LOG = LoggerFactory.getLogger(TimeLogger.class);
	/**
	 * Insertion order makes reports list heads in the order they were first seen; each list holds
	 * one LogEntry per logEntry call and nothing in the class removes entries.
	 */
	private static Map<String, ArrayList<LogEntry>> times = new LinkedHashMap<>();

	private TimeLogger() {}
	
	public static void logEntry(String head) {
		if (LOG.isDebugEnabled()) {
			times.computeIfAbsent(head, k -> new ArrayList<>());
			ArrayList<LogEntry> timeLogs = times.get(head);
			// Each call appends a new entry, so repeated calls for one head build the history that
			// printAverage averages over.
			timeLogs.add(new LogEntry(System.currentTimeMillis()));
		}
	}
	
	public static void logExit(String head) {
		logExit(head, null);
	}

	public static void logExit(String head, String info) {
		if (LOG.isDebugEnabled()) {
			// Without an earlier logEntry for this head there is nothing to close, so only a
			// warning is logged.
			if (times.get(head) == null) {
				LOG.debug("Warning entry log time was not logged for head {}", head);
				return;
			}
			ArrayList<LogEntry> timeLogs = times.get(head);
			// Always closes the newest entry for the head; a second logExit without a new logEntry
			// overwrites that same entry's exit time and info.
			LogEntry log = timeLogs.get(timeLogs.size()-1);
			log.setExit(System.currentTimeMillis(), info);
		}
	}
	
	public static List<String> printLast() {
		List<String> logMsgs = new ArrayList<>();
		if (LOG.isDebugEnabled()) {
			LOG.debug("################################################################# Last call timer logs");
			for (Entry<String, ArrayList<LogEntry>> entry : times.entrySet()) {
				ArrayList<LogEntry> timeLogs = entry.getValue();
				if (timeLogs != null && !timeLogs.isEmpty()) {
					String lmsg = getMessage(timeLogs, entry);
					LOG.debug(lmsg);
					logMsgs.add(lmsg);
				}
			}
			LOG.debug("#################################################################");
		}
		return logMsgs;
	}

	private static String getMessage(ArrayList<LogEntry> timeLogs, Entry<String, ArrayList<LogEntry>> entry) {
		String lmsg = "";
		LogEntry logEntry = timeLogs.get(timeLogs.size()-1);
		// An exit of zero or less marks an entry that is still open; e.g. entry 1000 and exit 1250
		// yield "Time taken for head = 250", while an open entry reports the time elapsed up to
		// now.
		if (logEntry.getExit() > 0) {
			StringBuilder stmt = new StringBuilder("Time taken for ").append(entry.getKey()).append(" = ")
					.append(logEntry.getExit() - logEntry.getEntry());
			if (logEntry.getInfo() != null) {
				stmt.append(" with info = "+logEntry.getInfo());
			}
			lmsg= stmt.toString();
		} else {
			StringBuilder stmt = new StringBuilder("Still executing, time taken so for ").append(entry.getKey()).append(" = ")
					.append((System.currentTimeMillis()-logEntry.getEntry()));
			lmsg = stmt.toString();
		}
		return lmsg;
	}

	public static List<String> printAverage() {
		List<String> logMsgs = new ArrayList<>();
		if (LOG.isDebugEnabled()) {
			LOG.debug("################################################################# Average timer logs");
			for (Entry<String, ArrayList<LogEntry>> entry : times.entrySet()) {
				ArrayList<LogEntry> timeLogs = entry.getValue();
				if (timeLogs != null) {
					StringBuilder lmsg = getPrintAverageMessage(timeLogs, entry);
					LOG.debug(lmsg.toString());
					logMsgs.add(lmsg.toString());
				}
			}
			LOG.debug("#################################################################");
		}
		return logMsgs;
	}

	private static StringBuilder getPrintAverageMessage(ArrayList<LogEntry> timeLogs, Entry<String, ArrayList<LogEntry>> entry) {
		long totalTime = 0;
		int timeLogsSize = 0;
		int inProgress = 0;
		for (LogEntry log : timeLogs) {
			// Open entries count toward inProgress and are left out of the average; e.g. durations
			// 100 and 300 plus one open entry give 400 / 2 = 200.0 and "execution still in
			// progress for 1".
			if(log == null || log.getExit() <= 0) {
				inProgress++;
			} else {
				totalTime += (log.getExit() - log.getEntry());
				timeLogsSize++;
			}
		}
		// With no completed entries the average falls back to totalTime, which is then 0, so no
		// division by zero occurs.
		double avgTime = timeLogsSize > 0 ? Double.valueOf(totalTime) / timeLogsSize : Double.valueOf(totalTime);
		StringBuilder lmsg = new StringBuilder("Avg time taken for ");
		lmsg.append(entry.getKey()).append(" for last ").append(timeLogsSize).append(" calls = ").append(avgTime);
		if(inProgress > 0) {
			lmsg.append(", execution still in progress for ").append(inProgress);
		}
		return lmsg;
	}

	public static void debugLog(String info) {
		LOG.debug(info);
	}
}
