/*
 * Turns distribution-user entities into DistributionUserVo objects, in a full variant, a short
 * variant, and for lists. Both variants copy the same plain and audit fields when non-null, and
 * fetch the workflow entry id through a private lookup. Both also convert the reviewer, user, HR
 * user and assigned-to user through UserConverter, each only when its own sub-config on
 * DistributionUserConverterConfig is non-null. The full variant additionally nests the
 * distribution through DistributionConverter and the form through FormConverter's short
 * conversion; the short variant leaves both unset. The list method uses the full variant.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;
import com.lantetia.apps.vo.DistributionUserVo;

import java.util.ArrayList;
import java.util.List;

public class DistributionUserConverter {
	private DistributionUserConverter() {
	}

	/**
	 * Returns an empty VO when the entity is null. With a non-null entity the config must be
	 * non-null, since its workflow-entry sub-config is read before any other check. Each nested
	 * user conversion gets its own sub-config, so the reviewer, user, HR user and assigned-to user
	 * can be rendered with different settings.
	 */
	public static DistributionUserVo distUserEntityToDistUserVO(DistributionUserEntity entity, DistributionUserConverterConfig distributionUserConverterConfig) {
		DistributionUserVo distributionUserVo = new DistributionUserVo();

		if (entity != null) {
			if (entity.isClosed() != null) {
				distributionUserVo.setIsClosed(entity.isClosed());
			}

			// This sub-config is only a switch. Its contents are not used; the id is read straight
			// from the linked workflow entry instead of converting the entry itself.
			if(distributionUserConverterConfig.getWorkflowEntryIdConverterConfig() != null) {
				Long WorkflowEntryId = entityWorkflowEntryId(entity);

				// A missing entry or id leaves the VO's workflowEntryId unset rather than writing
				// null.
				if(WorkflowEntryId != null) {
					distributionUserVo.setWorkflowEntryId(WorkflowEntryId);
				}
			}

			if (entity.getId() != null) {
				distributionUserVo.setId(entity.getId());
			}

			if (entity.getReviewerEmail() != null) {
				distributionUserVo.setReviewerEmail(entity.getReviewerEmail());
			}

			if (entity.getReviewer() != null && distributionUserConverterConfig.getReviewerConverterConfig() != null) {
				distributionUserVo.setReviewer(UserConverter.userEntityToVo(
						entity.getReviewer(), distributionUserConverterConfig.getReviewerConverterConfig()));
			}

			if (entity.getStatus() != null) {
				distributionUserVo.setStatus(entity.getStatus());
			}

			if (entity.getUser() != null && distributionUserConverterConfig.getUserConverterConfig() != null) {
				distributionUserVo.setUser(UserConverter.userEntityToVo(entity.getUser(), distributionUserConverterConfig.getUserConverterConfig()));
			}

			// Converting the distribution may go on to convert its workflow and form, depending on
			// the distribution sub-config. Leaving that sub-config null stops the nesting at this
			// level.
			if (entity.getDistribution() != null && distributionUserConverterConfig.getDistributionConverterConfig() != null) {
				distributionUserVo.setDistribution(
						DistributionConverter.distributionEntityToDistributionVo(entity.getDistribution(), distributionUserConverterConfig.getDistributionConverterConfig()));
			}

			if (entity.getOpenTill() != null) {
				distributionUserVo.setOpenTill(entity.getOpenTill());
			}

			if (entity.getAboutUserStatus() != null) {
				distributionUserVo.setAboutUserStatus(entity.getAboutUserStatus());
			}

			if (entity.getReviewerStatus() != null) {
				distributionUserVo.setReviewerStatus(entity.getReviewerStatus());
			}

			// shareWithAbout, and deleted at the end, are copied without a null check, so the VO
			// holds whatever the entity holds.
			distributionUserVo.setShareWithAbout(entity.getShareWithAbout());

			if (entity.getResponderType() != null) {
				distributionUserVo.setResponderType(entity.getResponderType());
			}

			if (entity.getCreatedBy() != null) {
				distributionUserVo.setCreatedBy(entity.getCreatedBy());
			}

			if (entity.getCreated() != null) {
				distributionUserVo.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				distributionUserVo.setModifiedBy(entity.getModifiedBy());
			}

			if (entity.getModified() != null) {
				distributionUserVo.setModified(entity.getModified());
			}

			// This form is read from the distribution-user entity itself, separate from any form
			// on the nested distribution.
			if (entity.getForm() != null && distributionUserConverterConfig.getFormConverterConfig() != null) {
				distributionUserVo.setForm(
						FormConverter.formEntityToFormVoShort(entity.getForm(), distributionUserConverterConfig.getFormConverterConfig()));
			}
			if(entity.getHrUser() != null && distributionUserConverterConfig.getHrUserConverterConfig()!=null) {
				distributionUserVo.setHrUser(UserConverter.userEntityToVo(entity.getHrUser(),distributionUserConverterConfig.getHrUserConverterConfig()));
			}
			
			if(entity.getAssignedToUser()!= null && distributionUserConverterConfig.getAssignedToUserConverterConfig()!= null) {
				distributionUserVo.setAssignedToUser(UserConverter.userEntityToVo(entity.getAssignedToUser(), distributionUserConverterConfig.getAssignedToUserConverterConfig()));
			}
			
			distributionUserVo.setDeleted(entity.isDeleted());
		}

		return distributionUserVo;

	}

	/**
	 * Performs the same mapping as the full variant but omits the distribution and form, so
	 * callers can skip those graphs even when the config enables them. Any change to a shared
	 * field has to be made in both methods for the two to stay alike.
	 */
	public static DistributionUserVo distUserEntityToDistUserVOShort(DistributionUserEntity entity,
			DistributionUserConverterConfig distributionUserConverterConfig) {
		DistributionUserVo distributionUserVo = new DistributionUserVo();

		if (entity != null) {
			if (entity.isClosed() != null) {
				distributionUserVo.setIsClosed(entity.isClosed());
			}

			if(distributionUserConverterConfig.getWorkflowEntryIdConverterConfig() != null) {
				Long WorkflowEntryId = entityWorkflowEntryId(entity);

				if(WorkflowEntryId != null) {
					distributionUserVo.setWorkflowEntryId(WorkflowEntryId);
				}	
			}
			
			if (entity.getId() != null) {
				distributionUserVo.setId(entity.getId());
			}

			if (entity.getReviewerEmail() != null) {
				distributionUserVo.setReviewerEmail(entity.getReviewerEmail());
			}

			if (entity.getReviewer() != null && distributionUserConverterConfig.getReviewerConverterConfig() != null) {
				distributionUserVo.setReviewer(UserConverter.userEntityToVo(
						entity.getReviewer(), distributionUserConverterConfig.getReviewerConverterConfig()));
			}

			if (entity.getStatus() != null) {
				distributionUserVo.setStatus(entity.getStatus());
			}

			if (entity.getUser() != null && distributionUserConverterConfig.getUserConverterConfig() != null) {
				distributionUserVo.setUser(UserConverter.userEntityToVo(entity.getUser(), distributionUserConverterConfig.getUserConverterConfig()));
			}

			if (entity.getOpenTill() != null) {
				distributionUserVo.setOpenTill(entity.getOpenTill());
			}

			if (entity.getAboutUserStatus() != null) {
				distributionUserVo.setAboutUserStatus(entity.getAboutUserStatus());
			}

			if (entity.getReviewerStatus() != null) {
				distributionUserVo.setReviewerStatus(entity.getReviewerStatus());
			}

			distributionUserVo.setShareWithAbout(entity.getShareWithAbout());

			if (entity.getResponderType() != null) {
				distributionUserVo.setResponderType(entity.getResponderType());
			}

			if (entity.getCreatedBy() != null) {
				distributionUserVo.setCreatedBy(entity.getCreatedBy());
			}

			if (entity.getCreated() != null) {
				distributionUserVo.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				distributionUserVo.setModifiedBy(entity.getModifiedBy());
			}

			if (entity.getModified() != null) {
				distributionUserVo.setModified(entity.getModified());
			}
			if(entity.getHrUser() != null && distributionUserConverterConfig.getHrUserConverterConfig()!=null) {
				distributionUserVo.setHrUser(UserConverter.userEntityToVo(entity.getHrUser(),distributionUserConverterConfig.getHrUserConverterConfig()));
			}
			if(entity.getAssignedToUser()!= null && distributionUserConverterConfig.getAssignedToUserConverterConfig()!= null) {
				distributionUserVo.setAssignedToUser(UserConverter.userEntityToVo(entity.getAssignedToUser(), distributionUserConverterConfig.getAssignedToUserConverterConfig()));
			}
			
			distributionUserVo.setDeleted(entity.isDeleted());
		}

		return distributionUserVo;
	}

	/**
	 * A null list gives a new empty list. Otherwise each element, null ones included, becomes one
	 * full-variant VO, in order. Adding these to a List<DistributionUser> relies on
	 * DistributionUserVo being assignable to DistributionUser.
	 */
	public static List<DistributionUser> toDistributionUserColl(List<DistributionUserEntity> entity,DistributionUserConverterConfig distributionUserConverterConfig) {
		if (entity == null) {
			return new ArrayList<DistributionUser>();
		}

		List<DistributionUser> list = new ArrayList<DistributionUser>(entity.size());
		for (DistributionUserEntity distUserEntity : entity) {
			list.add(DistributionUserConverter.distUserEntityToDistUserVO(distUserEntity,distributionUserConverterConfig));
		}

		return list;
	}

	/**
	 * Walks from the entity to its workflow entry and then to the entry's id, returning null at
	 * the first missing link. For example, an entity whose workflow entry exists but has no id yet
	 * yields null.
	 */
	private static Long entityWorkflowEntryId(DistributionUserEntity distributionUserEntity) {
		if(distributionUserEntity == null) {
			return null;
		}

		WorkflowEntryEntity workflowEntry = distributionUserEntity.getWorkflowEntry();

		if(workflowEntry == null) {
			return null;
		}

		Long id = workflowEntry.getId();
		if(id == null) {
			return null;
		}

		return id;
	}
}
