/*
 * Combines an accumulated FieldStats result with one more item into a FieldStats.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.vo.FieldStats;

interface Merge {
	FieldStats merge(FieldStats result, FieldStats item);
}
