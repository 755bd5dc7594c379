package com.lantetia.apps.persistence.entity.distribution;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter of distribution lists: by form, by status and by date range.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DistributionFilter {
	/**
	 * Lombok's all-args constructor takes the fields in this order, so reordering them changes its
	 * parameters. Any field may be null.
	 */
	private List<Integer> formIds;
	private List<Integer> statusIds;
	private Date startDate;
	private Date endDate;
}
