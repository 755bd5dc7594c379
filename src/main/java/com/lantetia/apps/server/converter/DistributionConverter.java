/*
 * Maps a stored distribution entity onto a DistributionVo through one static method. Each plain
 * field is copied only when it is non-null, so unset values on the new VO keep their defaults.
 * Related workflow and form objects are converted in short form by WorkflowConverter and
 * FormConverter. That happens only when the matching sub-config on DistributionConverterConfig is
 * present, so the config decides how far the object graph is followed.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.vo.DistributionVo;

public class DistributionConverter {
	private DistributionConverter() {
	}

	/**
	 * Returns a new VO even for a null entity, which then stays empty, so callers never receive
	 * null. The config is read only after a workflow or form is found on the entity, so a null
	 * config is tolerated when neither is set.
	 */
	public static DistributionVo distributionEntityToDistributionVo(DistributionEntity entity, 
			DistributionConverterConfig distributionConverterConfig) {
		DistributionVo distributionVo = new DistributionVo();

		if (entity != null) {
			if (entity.getCreatedBy() != null) {
				distributionVo.setCreatedBy(entity.getCreatedBy());
			}

			if (entity.getCreated() != null) {
				distributionVo.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				distributionVo.setModifiedBy(entity.getModifiedBy());
			}

			if (entity.getModified() != null) {
				distributionVo.setModified(entity.getModified());
			}

			if (entity.getId() != null) {
				distributionVo.setId(entity.getId());
			}

			if (entity.getTitle() != null) {
				distributionVo.setTitle(entity.getTitle());
			}

			if (entity.getDescription() != null) {
				distributionVo.setDescription(entity.getDescription());
			}

			if (entity.getEndDate() != null) {
				distributionVo.setEndDate(entity.getEndDate());
			}

			if (entity.getStartDate() != null) {
				distributionVo.setStartDate(entity.getStartDate());
			}

			if (entity.getScheduleDate() != null) {
				distributionVo.setScheduleDate(entity.getScheduleDate());
			}

			if (entity.getReviewPeriodEnd() != null) {
				distributionVo.setReviewPeriodEnd(entity.getReviewPeriodEnd());
			}

			if (entity.getReviewPeriodStart() != null) {
				distributionVo.setReviewPeriodStart(entity.getReviewPeriodStart());
			}

			if (entity.getStatus() != null) {
				distributionVo.setStatus(entity.getStatus());
			}

			if (entity.getReasonForArchival() != null) {
				distributionVo.setReasonForArchival(entity.getReasonForArchival());
			}

			if (entity.getOpenTill() != null) {
				distributionVo.setOpenTill(entity.getOpenTill());
			}

			if (entity.getIsAutoClose() != null) {
				distributionVo.setIsAutoClose(entity.getIsAutoClose());
			}

			// The deleted flag, and isResponseView further down, are copied without a null check,
			// unlike the other fields.
			distributionVo.setDeleted(entity.isDeleted());
			if (entity.getAnonymity() != null) {
				distributionVo.setAnonymity(entity.getAnonymity());
			}
			// The workflow sub-config works only as a switch here: it is not passed to
			// WorkflowConverter, unlike the form sub-config below.
			if (entity.getWorkflow() != null && distributionConverterConfig.getWorkflowConverterConfig() != null) {
				distributionVo.setWorkflow(
						WorkflowConverter.workflowEntityToWorkflowVoShort(entity.getWorkflow()));
			}

			if (entity.getForm() != null && distributionConverterConfig.getFormConverterConfig() != null) {
				distributionVo.setForm(
						FormConverter.formEntityToFormVoShort(entity.getForm(), distributionConverterConfig.getFormConverterConfig()));
			}
			distributionVo.setIsResponseView(entity.getIsResponseView());
		}

		return distributionVo;

	}
}
