/*
 * Value object linking an objective to a distribution user with a weightage, implementing
 * DistributionUserObjectives. It holds both the plain ids (objectiveId, distributionUserId) and
 * optional full Objective and DistributionUser objects. The ids are not derived from those
 * objects, so each must be set on its own. The setters for the object references are marked
 * @JsonIgnore for Jackson. A nested distUserObjectives list lets one instance carry a batch of
 * entries.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserObjectives;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DistributionUserObjectivesVo implements DistributionUserObjectives {
	private Long id;
	private Long objectiveId;
	private Long distributionUserId;
	/**
	 * Boxed Double, so it stays null until set through the constructor or setter.
	 */
	private Double weightage;
	private List<DistributionUserObjectivesVo> distUserObjectives;
	private Objective objective;
	private DistributionUser distributionUser;
	private Long companyId;

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public Objective getObjective() {
		return objective;
	}

	@JsonIgnore
	public void setObjective(Objective objective) {
		this.objective = objective;
	}

	@Override
	public DistributionUser getDistributionUser() {
		return distributionUser;
	}

	@JsonIgnore
	public void setDistributionUser(DistributionUser distributionUser) {
		this.distributionUser = distributionUser;
	}

	public DistributionUserObjectivesVo() {
		super();
	}

	/**
	 * Builds a link from ids and weight only; id, companyId and both object references stay null.
	 */
	public DistributionUserObjectivesVo(Long objectiveId, Long distributionUserId, Double weightage) {
		super();
		this.objectiveId = objectiveId;
		this.distributionUserId = distributionUserId;
		this.weightage = weightage;
	}

	public List<DistributionUserObjectivesVo> getDistUserObjectives() {
		return distUserObjectives;
	}

	public void setDistUserObjectives(List<DistributionUserObjectivesVo> distUserObjectives) {
		this.distUserObjectives = distUserObjectives;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getObjectiveId() {
		return objectiveId;
	}

	public void setObjectiveId(Long objectiveId) {
		this.objectiveId = objectiveId;
	}

	public Long getDistributionUserId() {
		return distributionUserId;
	}

	public void setDistributionUserId(Long distributionUserId) {
		this.distributionUserId = distributionUserId;
	}

	public Double getWeightage() {
		return weightage;
	}

	public void setWeightage(Double weightage) {
		this.weightage = weightage;
	}
}
