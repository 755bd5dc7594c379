/*
 * Holds the score of one form section as a plain bean implementing the SectionScore entity
 * interface. It is tied to its Response and to the section by sectionId. The per-group scores sit
 * in groupScores, which starts null rather than empty. Nothing here adds them up, so score is
 * whatever the caller sets.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.SectionScore;

import java.io.Serializable;
import java.util.List;

/**
 * Score of one section of a form response, with the scores of its groups.
 */
public class SectionScoreVo implements SectionScore, Serializable {

	private static final long serialVersionUID = 8118674054742181104L;

	private Long id;
	private Long companyId;
	private Response response;
	/**
	 * An Integer, the same type as SectionVo.id, while this record's own id is a Long.
	 */
	private Integer sectionId;
	private Double score;
	private List<GroupScore> groupScores;

	public SectionScoreVo() {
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

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Integer getSectionId() {
		return sectionId;
	}

	public void setSectionId(Integer sectionId) {
		this.sectionId = sectionId;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public List<GroupScore> getGroupScores() {
		return groupScores;
	}

	public void setGroupScores(List<GroupScore> groupScores) {
		this.groupScores = groupScores;
	}

}
