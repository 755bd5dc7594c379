/*
 * MapStruct declaration that turns feedback persistence entities (feedback, tags, requests and
 * comments, plus shared users, teams and labels) into value objects. The class-level strategies
 * make a null input give an empty object or an empty collection instead of null. They also
 * null-check every source property before copying it. User, team and label conversions come from
 * the mappers listed in uses.
 */
package com.lantetia.apps.server.mapper;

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

import java.util.List;
import java.util.Set;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper( nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, uses = { TeamMapper.class, DesignationMapper.class, RoleMapper.class, LabelMapper.class } )
public interface FeedbackMapper {

	// Mappers.getMapper loads the implementation class named after this interface with the Impl
	// suffix, so INSTANCE is a FeedbackMapperImpl.
	FeedbackMapper INSTANCE = Mappers.getMapper( FeedbackMapper.class );

	FeedbackTagVo feedbackTagEntityTofeedbackTagVo( FeedbackTagEntity feedbackTag );

	// The list is typed by FeedbackTag, but resultType makes each element a FeedbackTagVo, built
	// by the single-tag method above.
	@BeanMapping( resultType = FeedbackTagVo.class )
	List<FeedbackTag> feedbackTagEntiColleToVo( List<FeedbackTagEntity> entity );

	@Mappings( {
			// ShortUserTranslator selects the qualified user method of a used mapper; the
			// implementation resolves it to TeamMapper.userEntityToVo.
			@Mapping( target = "feedbackFor", qualifiedBy = Qualifiers.ShortUserTranslator.class ),
			@Mapping( target = "reviewer", qualifiedBy = Qualifiers.ShortUserTranslator.class )
	} )
	FeedbackRequestVo feedbackRequestEntityToVo( FeedbackRequestEntity feedbackRequest );

	@Mappings( {
			// The comment's feedback goes through the short variant, which leaves out comments.
			// Mapping the full feedback here would call back into this method and recurse without
			// end whenever a comment's feedback lists that comment.
			@Mapping( target = "feedback", qualifiedBy = Qualifiers.ShortFeedbackTranslator.class )
	} )
	FeedbackCommentVo feedbackCommentEntityToVo( FeedbackCommentEntity feedbackComment );

	@Mappings( {
			@Mapping( target = "creator", qualifiedBy = Qualifiers.ShortUserTranslator.class ),
			@Mapping( target = "receiver", qualifiedBy = Qualifiers.ShortUserTranslator.class )
	} )
	FeedbackVo feedbackEntityToVo( FeedbackEntity feedback );

	@BeanMapping( resultType = UserVo.class, qualifiedBy = Qualifiers.ShortUserTranslator.class)
	Set<UserVo> sharedUsersToVo( UserEntity[] sharedUsers );

	// Only mappings that ask for ShortFeedbackTranslator select this method; it matches
	// feedbackEntityToVo except that feedbackComments is ignored.
	@Qualifiers.ShortFeedbackTranslator
	@Mappings( {
			@Mapping( target = "creator", qualifiedBy = Qualifiers.ShortUserTranslator.class ),
			@Mapping( target = "receiver", qualifiedBy = Qualifiers.ShortUserTranslator.class ),
			@Mapping( target = "feedbackComments", ignore = true )
	} )
	FeedbackVo shortFeedbackEntityToVo( FeedbackEntity feedback );

	Set<LabelVo> labelEntityToVos( LabelEntity[] labels );

	Set<TeamVo> teamEntityToVos( TeamEntity[] sharedTeams );

	@BeanMapping( resultType = FeedbackCommentVo.class)
	List<FeedbackComment> feedbackCommentEntiColleToColle( List<FeedbackCommentEntity> entity );

	Set<FeedbackCommentVo> feedbackCommentEntityToVos( FeedbackCommentEntity[] feedbackComments );

}
