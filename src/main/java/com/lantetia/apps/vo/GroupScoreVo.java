/*
 * Holds one question group's score: its id, company, group id, numeric score and owning
 * SectionScore, as a plain serializable bean.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.persistence.entity.response.SectionScore;

import java.io.Serializable;

/**
 * Score of one question group within a section score.
 */
public class GroupScoreVo implements GroupScore, Serializable {

	private static final long serialVersionUID = 8118291461140669045L;

	private Long id;
	private Long companyId;
	/**
	 * Holds the parent object itself rather than its id. Java serialization of this object also
	 * serializes the SectionScore, and fails with NotSerializableException if that instance is not
	 * Serializable.
	 */
	private SectionScore sectionScore;
	private Integer groupId;
	/**
	 * Boxed, so null is distinct from a score of 0.0; unboxing null throws.
	 */
	private Double score;

	public GroupScoreVo() {
		super();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public SectionScore getSectionScore() {
		return sectionScore;
	}

	public void setSectionScore(SectionScore sectionScore) {
		this.sectionScore = sectionScore;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

}
