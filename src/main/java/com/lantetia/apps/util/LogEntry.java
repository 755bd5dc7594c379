package com.lantetia.apps.util;

/**
 * One timed call for TimeLogger: entry and exit times in milliseconds, and optional info.
 */
public class LogEntry {
	private final long entry;
	/**
	 * Stays 0 until setExit is called.
	 */
	private long exit;
	private String info;

	public LogEntry(long entry) {
		this.entry = entry;
	}

	public long getEntry() {
		return entry;
	}

	public long getExit() {
		return exit;
	}

	public String getInfo() {
		return info;
	}

	/**
	 * Exit time and info are always set together, and a second call overwrites both.
	 */
	public void setExit(long exit, String info) {
		this.exit = exit;
		this.info = info;
	}
}
