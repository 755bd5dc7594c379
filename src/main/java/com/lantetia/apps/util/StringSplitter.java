/*
 * Turns a comma-separated string into a set or list of trimmed strings, longs or ints, and each
 * typed variant is built on splitToList. Blank or null input returns an immutable empty collection
 * from Collections; any other input returns a new mutable collection.
 */
package com.lantetia.apps.util;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StringSplitter {

	private StringSplitter(){}

	public static Set<String> splitToSet(String seq) {
		if (StringUtils.isBlank(seq)) {
			return Collections.emptySet();
		}
		Set<String> result = new HashSet<>();
		// Empty pieces are kept, e.g. "a, ,a" gives {"a", ""} after trimming and removing
		// duplicates.
		Iterable<String> split = Splitter.on(",").trimResults().split(seq);
		for (String val : split) {
			result.add(val);
		}
		return result;
	}

	public static List<String> splitToList(String seq) {
		if (StringUtils.isBlank(seq)) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<>();
		Iterable<String> split = Splitter.on(",").trimResults().split(seq);
		for (String val : split) {
			// Order and duplicates are kept, e.g. " a,b ,a" gives [a, b, a].
			result.add(val.trim());
		}
		return result;
	}

	public static List<Long> splitToLongList(String seq) {
		if (StringUtils.isBlank(seq)) {
			return Collections.emptyList();
		}
		List<Long> result = new ArrayList<>();
		List<String> strLst = splitToList(seq);
		for (String val : strLst) {
			try {
				// Entries that don't parse are dropped without any signal, e.g. "1, x,,3" gives
				// [1, 3].
				result.add(Long.valueOf(val));
			} catch (NumberFormatException e) {

			}
		}
		return result;
	}

	public static List<Integer> splitToIntegerList(String seq) {
		if (StringUtils.isBlank(seq)) {
			return Collections.emptyList();
		}
		List<Integer> result = new ArrayList<>();
		List<String> strLst = splitToList(seq);
		for (String val : strLst) {
			try {
				// Values beyond int range, such as "3000000000", also throw NumberFormatException
				// and are skipped.
				result.add(Integer.valueOf(val));
			} catch (NumberFormatException e) {

			}
		}
		return result;
	}

	public static Set<Integer> splitToIntegerSet(String seq) {
		if (StringUtils.isBlank(seq)) {
			return Collections.emptySet();
		}
		Set<Integer> result = new HashSet<>();
		List<String> strLst = splitToList(seq);
		for (String val : strLst) {
			// Duplicates collapse, e.g. "2,2,5" gives {2, 5}.
			try {
				result.add(Integer.valueOf(val));
			} catch (NumberFormatException e) {

			}
		}
		return result;
	}
}
