/*
 * Mutable holder for three doubles: a score sum, a weightage sum and a score. The constructor sets
 * all three, and each has a getter and setter. Nothing here derives the score from the two sums,
 * so callers must keep them consistent.
 */
package com.lantetia.apps.service.impl.response;

public class GroupScoreData {

	double scoreSum;
	double weightageSum;
	double score;
	
	public GroupScoreData(double scoreSum, double weightageSum, double score) {
		this.scoreSum = scoreSum;
		this.weightageSum = weightageSum;
		this.score = score;
	}

	public double getScoreSum() {
		return scoreSum;
	}

	public void setScoreSum(double scoreSum) {
		this.scoreSum = scoreSum;
	}

	public double getWeightageSum() {
		return weightageSum;
	}

	public void setWeightageSum(double weightageSum) {
		this.weightageSum = weightageSum;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}
	
	
}
