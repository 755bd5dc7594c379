// Stand-in for the host's file-name helper: gives a file name the ".zip" ending.
package com.atlassian.core.util;

public final class DataUtils {
	private DataUtils() {
	}

	public static String getZipFilename(String name) {
		return name.toLowerCase().endsWith(".zip") ? name : name + ".zip";
	}
}
