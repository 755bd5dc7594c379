/*
 * Builds DistributionUserCommentVo objects from comment entities, one at a time or for a list. The
 * single conversion copies audit fields, the id and the comment text when they are non-null. It
 * then calls a private helper that attaches the commenting user through UserConverter, but only
 * when the config carries a user sub-config. The list method reuses the single conversion for
 * every element and keeps input order.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.DistributionUserCommentConverterConfig;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserComment;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserCommentEntity;
import com.lantetia.apps.vo.DistributionUserCommentVo;

import java.util.ArrayList;
import java.util.List;

public class DistributionUserCommentConverter {
	private DistributionUserCommentConverter() {
	}
	
	/**
	 * Returns an empty VO for a null entity. For any non-null entity the config must be non-null,
	 * because setUser reads its user sub-config before it checks the entity's user.
	 */
	public static DistributionUserCommentVo distributionUserCommentEntityToVo(DistributionUserCommentEntity distributionUserComment, DistributionUserCommentConverterConfig distributionUserCommentConverterConfig) {
		DistributionUserCommentVo distributionUserCommentVo = new DistributionUserCommentVo();

		if (distributionUserComment != null) {
			if (distributionUserComment.getCreatedBy() != null) {
				distributionUserCommentVo.setCreatedBy(distributionUserComment.getCreatedBy());
			}

			if (distributionUserComment.getCreated() != null) {
				distributionUserCommentVo.setCreated(distributionUserComment.getCreated());
			}

			if (distributionUserComment.getModifiedBy() != null) {
				distributionUserCommentVo.setModifiedBy(distributionUserComment.getModifiedBy());
			}

			if (distributionUserComment.getModified() != null) {
				distributionUserCommentVo.setModified(distributionUserComment.getModified());
			}

			if (distributionUserComment.getId() != null) {
				distributionUserCommentVo.setId(distributionUserComment.getId());
			}

			if (distributionUserComment.getComment() != null) {
				distributionUserCommentVo.setComment(distributionUserComment.getComment());
			}

			// Runs last and only for a non-null entity, so setUser can read the entity without its
			// own null check.
			setUser(distributionUserCommentConverterConfig, distributionUserCommentVo, distributionUserComment);
		}

		return distributionUserCommentVo;

	}

	/**
	 * The config check comes first in the condition, so the config is dereferenced even when the
	 * comment has no user.
	 */
	private static void setUser(DistributionUserCommentConverterConfig distributionUserCommentConverterConfig,
			DistributionUserCommentVo distributionUserCommentVo, DistributionUserCommentEntity distributionUserComment) {
		if (distributionUserCommentConverterConfig.getUserConverterConfig() != null
				&& distributionUserComment.getUser() != null) {
			distributionUserCommentVo.setUser(
					UserConverter.userEntityToVo(distributionUserComment.getUser(), distributionUserCommentConverterConfig.getUserConverterConfig()));
		}
	}
	
	/**
	 * A null list yields a new empty list. Otherwise the result holds one VO per input element, in
	 * order, with null elements turned into empty VOs. The list is presized to the input size so
	 * it never has to grow.
	 */
	public static List<DistributionUserComment> distUserCommEntiColleToColle(List<DistributionUserCommentEntity> entity, DistributionUserCommentConverterConfig distributionUserCommentConverterConfig) {
		if (entity == null) {
			return new ArrayList<DistributionUserComment>();
		}

		List<DistributionUserComment> list = new ArrayList<DistributionUserComment>(entity.size());
		for (DistributionUserCommentEntity distributionUserCommentEntity : entity) {
			list.add(DistributionUserCommentConverter.distributionUserCommentEntityToVo(distributionUserCommentEntity, distributionUserCommentConverterConfig));
		}

		return list;
	}	
}
