/*
 * Wraps the saved Objective in a one-field response. The objective is stored by reference and may
 * be any Objective implementation, or null when the empty constructor is used.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.objective.Objective;

/**
 * Result of adding an objective: the objective as saved.
 */
public class AddObjectiveResponse {

	private Objective objective;

	public AddObjectiveResponse() {
		super();
	}

	public AddObjectiveResponse(Objective objective) {
		super();
		this.objective = objective;
	}

	public Objective getObjective() {
		return objective;
	}

	public void setObjective(Objective objective) {
		this.objective = objective;
	}
}
