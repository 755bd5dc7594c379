/*
 * Checks that splitToLongList trims items, drops non-numeric ones and returns an empty list for
 * blank input.
 */
package com.lantetia.apps.util;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StringSplitterTest {
	@Test
	void idListsSkipWhatIsNoNumber() {
		assertEquals(List.of(3L, 7L), StringSplitter.splitToLongList(" 3, x ,7"));
		assertEquals(List.of(), StringSplitter.splitToLongList("  "));
	}
}
