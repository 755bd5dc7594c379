/*
 * Immutable filter of an optional objective id, key result id and type, built through
 * HistoryFilterBuilder. init() returns a fresh builder, its chained setters record values, and
 * build() copies them into final fields. Any value never set stays null.
 */
package com.lantetia.apps.vo.objective;

public class HistoryFilter {

	private final Long objectiveId;
	private final Long keyResultId;
	private final Long type;

	private HistoryFilter(HistoryFilterBuilder builder) {
		this.objectiveId = builder.objectiveId;
		this.keyResultId = builder.keyResultId;
		this.type = builder.type;
	}

	public static class HistoryFilterBuilder {
		private Long objectiveId;
		private Long keyResultId;
		private Long type;

		public HistoryFilterBuilder objectiveId(Long val) {
			objectiveId = val;
			return this;
		}

		public HistoryFilterBuilder keyResultId(Long val) {
			keyResultId = val;
			return this;
		}

		public HistoryFilterBuilder type(Long val) {
			type = val;
			return this;
		}

		/**
		 * Each call creates a new filter from the builder's current values, so later setter calls
		 * never change filters already built.
		 */
		public HistoryFilter build() {
			return new HistoryFilter(this);
		}
	}

	public static HistoryFilterBuilder init() {
		return new HistoryFilterBuilder();
	}

	public Long getObjectiveId() {
		return objectiveId;
	}

	public Long getKeyResultId() {
		return keyResultId;
	}

	public Long getType() {
		return type;
	}

}
