package com.lantetia.apps.util;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A period from start to end, both inclusive.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DateRange {
	private Date start;
	private Date end;
}
