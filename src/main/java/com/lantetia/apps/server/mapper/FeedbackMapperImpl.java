/*
 * Implements FeedbackMapper by copying entity properties into new value objects one at a time.
 * Each single mapping creates its target first and fills it only when the source is not null,
 * copying each property only when that property is non-null, so a null input yields an empty VO
 * and never null. Collection mappings return an empty collection for null and otherwise convert
 * element by element, through the single mappings here or through TeamMapper and LabelMapper. A
 * comment's feedback is mapped with the short form, which skips comments, so nesting stops after
 * one level.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.server.persistence.entity.FeedbackCommentEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackRequestEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackTagEntity;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mapstruct.factory.Mappers;

public class FeedbackMapperImpl implements FeedbackMapper {

	/**
	 * Obtained from Mappers.getMapper rather than injected; converts every user reference
	 * (creator, receiver, reviewer, feedbackFor, shared users) and every shared team.
	 */
	private final TeamMapper teamMapper = Mappers.getMapper( TeamMapper.class );

	/**
	 * Converts each label of a feedback.
	 */
	private final LabelMapper labelMapper = Mappers.getMapper( LabelMapper.class );

	@Override
	public FeedbackTagVo feedbackTagEntityTofeedbackTagVo( FeedbackTagEntity feedbackTag ) {
		FeedbackTagVo feedbackTagVo = new FeedbackTagVo();
		// A null tag still yields a new FeedbackTagVo with nothing set, matching the
		// RETURN_DEFAULT strategy.
		if( feedbackTag != null ) {
			if ( feedbackTag.getModifiedBy() != null ) {
				feedbackTagVo.setModifiedBy( feedbackTag.getModifiedBy() );
			}
			if ( feedbackTag.getModified() != null ) {
				feedbackTagVo.setModified( feedbackTag.getModified() );
			}
			if ( feedbackTag.getId() != null ) {
				feedbackTagVo.setId( feedbackTag.getId() );
			}
			if ( feedbackTag.getName() != null ) {
				feedbackTagVo.setName( feedbackTag.getName() );
			}
			if ( feedbackTag.getDescription() != null ) {
				feedbackTagVo.setDescription( feedbackTag.getDescription() );
			}
			if ( feedbackTag.getSequence() != null ) {
				feedbackTagVo.setSequence( feedbackTag.getSequence() );
			}
			if ( feedbackTag.getColorCode() != null ) {
				feedbackTagVo.setColorCode( feedbackTag.getColorCode() );
			}
			if ( feedbackTag.getIsEnabled() != null ) {
				feedbackTagVo.setIsEnabled( feedbackTag.getIsEnabled() );
			}
			if ( feedbackTag.getCreatedBy() != null ) {
				feedbackTagVo.setCreatedBy( feedbackTag.getCreatedBy() );
			}
			if ( feedbackTag.getCreated() != null ) {
				feedbackTagVo.setCreated( feedbackTag.getCreated() );
			}
		}

		return feedbackTagVo;
	}

	@Override
	public List<FeedbackTag> feedbackTagEntiColleToVo( List<FeedbackTagEntity> entity ) {
		if ( entity == null ) {
			return new ArrayList<>();
		}

		List<FeedbackTag> list = new ArrayList<>( entity.size() );
		for ( FeedbackTagEntity feedbackTagEntity : entity ) {
			list.add( feedbackTagEntityTofeedbackTagVo( feedbackTagEntity ) );
		}

		return list;
	}

	@Override
	public FeedbackRequestVo feedbackRequestEntityToVo( FeedbackRequestEntity feedbackRequest ) {
		FeedbackRequestVo feedbackRequestVo = new FeedbackRequestVo();
		if( feedbackRequest != null ) {
			if ( feedbackRequest.getCreatedBy() != null ) {
				feedbackRequestVo.setCreatedBy( feedbackRequest.getCreatedBy() );
			}
			if ( feedbackRequest.getCreated() != null ) {
				feedbackRequestVo.setCreated( feedbackRequest.getCreated() );
			}
			if ( feedbackRequest.getModifiedBy() != null ) {
				feedbackRequestVo.setModifiedBy( feedbackRequest.getModifiedBy() );
			}
			if ( feedbackRequest.getModified() != null ) {
				feedbackRequestVo.setModified( feedbackRequest.getModified() );
			}
			if ( feedbackRequest.getId() != null ) {
				feedbackRequestVo.setId( feedbackRequest.getId() );
			}
			if ( feedbackRequest.getMessage() != null ) {
				feedbackRequestVo.setMessage( feedbackRequest.getMessage() );
			}
			if ( feedbackRequest.getResourceId() != null ) {
				feedbackRequestVo.setResourceId( feedbackRequest.getResourceId() );
			}
			if ( feedbackRequest.getResourceType() != null ) {
				feedbackRequestVo.setResourceType( feedbackRequest.getResourceType() );
			}
			if ( feedbackRequest.getTriggerSourceType() != null ) {
				feedbackRequestVo.setTriggerSourceType( feedbackRequest.getTriggerSourceType() );
			}
			if ( feedbackRequest.getFeedbackFor() != null ) {
				feedbackRequestVo.setFeedbackFor( teamMapper.userEntityToVo( feedbackRequest.getFeedbackFor() ) );
			}
			if ( feedbackRequest.getReviewer() != null ) {
				feedbackRequestVo.setReviewer( teamMapper.userEntityToVo( feedbackRequest.getReviewer() ) );
			}
		}

		return feedbackRequestVo;
	}

	@Override
	public FeedbackCommentVo feedbackCommentEntityToVo( FeedbackCommentEntity feedbackComment ) {
		FeedbackCommentVo feedbackCommentVo = new FeedbackCommentVo();
		if( feedbackComment != null ) {
			if ( feedbackComment.getModifiedBy() != null ) {
				feedbackCommentVo.setModifiedBy( feedbackComment.getModifiedBy() );
			}
			if ( feedbackComment.getModified() != null ) {
				feedbackCommentVo.setModified( feedbackComment.getModified() );
			}
			if ( feedbackComment.getId() != null ) {
				feedbackCommentVo.setId( feedbackComment.getId() );
			}
			if ( feedbackComment.getParentId() != null ) {
				feedbackCommentVo.setParentId( feedbackComment.getParentId() );
			}
			if ( feedbackComment.getComment() != null ) {
				feedbackCommentVo.setComment( feedbackComment.getComment() );
			}
			if ( feedbackComment.getCreatedBy() != null ) {
				feedbackCommentVo.setCreatedBy( feedbackComment.getCreatedBy() );
			}
			if ( feedbackComment.getCreated() != null ) {
				feedbackCommentVo.setCreated( feedbackComment.getCreated() );
			}
			if ( feedbackComment.getIsSystemEvent() != null ) {
				feedbackCommentVo.setIsSystemEvent( feedbackComment.getIsSystemEvent() );
			}
			// With feedbackEntityToVo here, a comment would map its feedback, whose comments would
			// map that feedback again, looping whenever the entities refer back to each other.
			if ( feedbackComment.getFeedback() != null ) {
				feedbackCommentVo.setFeedback( shortFeedbackEntityToVo( feedbackComment.getFeedback() ) );
			}
		}

		return feedbackCommentVo;
	}

	@Override
	public FeedbackVo feedbackEntityToVo( FeedbackEntity feedback ) {
		FeedbackVo feedbackVo = new FeedbackVo();
		if( feedback != null ) {
			if ( feedback.getCreatedBy() != null ) {
				feedbackVo.setCreatedBy( feedback.getCreatedBy() );
			}
			if ( feedback.getCreated() != null ) {
				feedbackVo.setCreated( feedback.getCreated() );
			}
			if ( feedback.getModifiedBy() != null ) {
				feedbackVo.setModifiedBy( feedback.getModifiedBy() );
			}
			if ( feedback.getModified() != null ) {
				feedbackVo.setModified( feedback.getModified() );
			}
			Set<? extends Label> labelVos = labelEntityToVos( feedback.getLabels() );
			if ( labelVos != null ) {
				feedbackVo.setLabels( labelVos );
			}
			else {
				feedbackVo.setLabels( new HashSet<>() );
			}
			Set<? extends User> sharedUserVos = sharedUsersToVo( feedback.getSharedUsers() );
			if ( sharedUserVos != null ) {
				feedbackVo.setSharedUsers( sharedUserVos );
			}
			else {
				feedbackVo.setSharedUsers( new HashSet<>() );
			}
			Set<? extends Team> sharedTeamVos = teamEntityToVos( feedback.getSharedTeams() );
			if ( sharedTeamVos != null ) {
				feedbackVo.setSharedTeams( sharedTeamVos );
			}
			else {
				feedbackVo.setSharedTeams( new HashSet<>() );
			}
			// Each comment carries its own short copy of the feedback, not this VO instance, so a
			// feedback with 5 comments builds 5 extra FeedbackVo objects.
			Set<? extends FeedbackComment> commentVos = feedbackCommentEntityToVos( feedback.getFeedbackComments() );
			if ( commentVos != null ) {
				feedbackVo.setFeedbackComments( commentVos );
			}
			else {
				feedbackVo.setFeedbackComments( new HashSet<>() );
			}
			if ( feedback.getFeedbackRequest() != null ) {
				// The request's feedbackFor and reviewer are mapped again through TeamMapper,
				// separately from creator and receiver below.
				feedbackVo.setFeedbackRequest( feedbackRequestEntityToVo( feedback.getFeedbackRequest() ) );
			}
			if ( feedback.getResourceId() != null ) {
				feedbackVo.setResourceId( feedback.getResourceId() );
			}
			if ( feedback.getResourceType() != null ) {
				feedbackVo.setResourceType( feedback.getResourceType() );
			}
			if ( feedback.getCreator() != null ) {
				feedbackVo.setCreator( teamMapper.userEntityToVo( feedback.getCreator() ) );
			}
			if ( feedback.getReceiver() != null ) {
				feedbackVo.setReceiver( teamMapper.userEntityToVo( feedback.getReceiver() ) );
			}
			if ( feedback.getFeedbackTag() != null ) {
				feedbackVo.setFeedbackTag( feedbackTagEntityTofeedbackTagVo( feedback.getFeedbackTag() ) );
			}
			if ( feedback.getVisibility() != null ) {
				feedbackVo.setVisibility( feedback.getVisibility() );
			}
			if ( feedback.getId() != null ) {
				feedbackVo.setId( feedback.getId() );
			}
			if ( feedback.getMessage() != null ) {
				feedbackVo.setMessage( feedback.getMessage() );
			}
			if ( feedback.getTriggerSourceType() != null ) {
				feedbackVo.setTriggerSourceType( feedback.getTriggerSourceType() );
			}
		}

		return feedbackVo;
	}

	@Override
	public Set<UserVo> sharedUsersToVo( UserEntity[] sharedUsers ) {
		// A null array returns an empty set rather than null.
		if ( sharedUsers == null ) {
			return new HashSet<>();
		}

		// Capacity is sized so that all elements fit under HashSet's 0.75 load factor without a
		// resize, with 16 as the floor: 30 users give (int)(30 / 0.75) + 1 = 41, while 3 users
		// give 5, raised to 16.
		Set<UserVo> set = new HashSet<>( Math.max( (int) ( sharedUsers.length / .75f ) + 1, 16 ) );
		// VOs that are equal under UserVo's equals and hashCode are kept once, so the set may be
		// smaller than the array.
		for ( UserEntity userEntity : sharedUsers ) {
			set.add( teamMapper.userEntityToVo( userEntity ) );
		}

		return set;
	}

	@Override
	public FeedbackVo shortFeedbackEntityToVo( FeedbackEntity feedback ) {
		FeedbackVo feedbackVo = new FeedbackVo();
		if( feedback != null ) {
			if ( feedback.getCreatedBy() != null ) {
				feedbackVo.setCreatedBy( feedback.getCreatedBy() );
			}
			if ( feedback.getCreated() != null ) {
				feedbackVo.setCreated( feedback.getCreated() );
			}
			if ( feedback.getModifiedBy() != null ) {
				feedbackVo.setModifiedBy( feedback.getModifiedBy() );
			}
			if ( feedback.getModified() != null ) {
				feedbackVo.setModified( feedback.getModified() );
			}
			Set<? extends Label> labelVos = labelEntityToVos( feedback.getLabels() );
			if ( labelVos != null ) {
				feedbackVo.setLabels( labelVos );
			}
			else {
				feedbackVo.setLabels( new HashSet<>() );
			}
			Set<? extends User> sharedUserVos = sharedUsersToVo( feedback.getSharedUsers() );
			if ( sharedUserVos != null ) {
				feedbackVo.setSharedUsers( sharedUserVos );
			}
			else {
				feedbackVo.setSharedUsers( new HashSet<>() );
			}
			Set<? extends Team> sharedTeamVos = teamEntityToVos( feedback.getSharedTeams() );
			if ( sharedTeamVos != null ) {
				feedbackVo.setSharedTeams( sharedTeamVos );
			}
			else {
				feedbackVo.setSharedTeams( new HashSet<>() );
			}
			// Comments are skipped between shared teams and the request, so feedbackComments keeps
			// whatever a new FeedbackVo holds.
			if ( feedback.getFeedbackRequest() != null ) {
				feedbackVo.setFeedbackRequest( feedbackRequestEntityToVo( feedback.getFeedbackRequest() ) );
			}
			if ( feedback.getResourceId() != null ) {
				feedbackVo.setResourceId( feedback.getResourceId() );
			}
			if ( feedback.getResourceType() != null ) {
				feedbackVo.setResourceType( feedback.getResourceType() );
			}
			if ( feedback.getCreator() != null ) {
				feedbackVo.setCreator( teamMapper.userEntityToVo( feedback.getCreator() ) );
			}
			if ( feedback.getReceiver() != null ) {
				feedbackVo.setReceiver( teamMapper.userEntityToVo( feedback.getReceiver() ) );
			}
			if ( feedback.getFeedbackTag() != null ) {
				feedbackVo.setFeedbackTag( feedbackTagEntityTofeedbackTagVo( feedback.getFeedbackTag() ) );
			}
			if ( feedback.getVisibility() != null ) {
				feedbackVo.setVisibility( feedback.getVisibility() );
			}
			if ( feedback.getId() != null ) {
				feedbackVo.setId( feedback.getId() );
			}
			if ( feedback.getMessage() != null ) {
				feedbackVo.setMessage( feedback.getMessage() );
			}
			if ( feedback.getTriggerSourceType() != null ) {
				feedbackVo.setTriggerSourceType( feedback.getTriggerSourceType() );
			}
		}

		return feedbackVo;
	}

	@Override
	public Set<LabelVo> labelEntityToVos( LabelEntity[] labels ) {
		if ( labels == null ) {
			return new HashSet<>();
		}

		Set<LabelVo> set = new HashSet<>( Math.max( (int) ( labels.length / .75f ) + 1, 16 ) );
		for ( LabelEntity labelEntity : labels ) {
			set.add( labelMapper.labelEntityToVo( labelEntity ) );
		}

		return set;
	}

	@Override
	public Set<TeamVo> teamEntityToVos( TeamEntity[] sharedTeams ) {
		if ( sharedTeams == null ) {
			return new HashSet<>();
		}

		Set<TeamVo> set = new HashSet<>( Math.max( (int) ( sharedTeams.length / .75f ) + 1, 16 ) );
		for ( TeamEntity teamEntity : sharedTeams ) {
			set.add( teamMapper.teamEnityToVo( teamEntity ) );
		}

		return set;
	}

	@Override
	public List<FeedbackComment> feedbackCommentEntiColleToColle( List<FeedbackCommentEntity> entity ) {
		if ( entity == null ) {
			return new ArrayList<>();
		}

		List<FeedbackComment> list = new ArrayList<>( entity.size() );
		for ( FeedbackCommentEntity feedbackCommentEntity : entity ) {
			list.add( feedbackCommentEntityToVo( feedbackCommentEntity ) );
		}

		return list;
	}

	@Override
	public Set<FeedbackCommentVo> feedbackCommentEntityToVos( FeedbackCommentEntity[] feedbackComments ) {
		if ( feedbackComments == null ) {
			return new HashSet<>();
		}

		Set<FeedbackCommentVo> set = new HashSet<>( Math.max( (int) ( feedbackComments.length / .75f ) + 1, 16 ) );
		for ( FeedbackCommentEntity feedbackCommentEntity : feedbackComments ) {
			set.add( feedbackCommentEntityToVo( feedbackCommentEntity ) );
		}

		return set;
	}
}
