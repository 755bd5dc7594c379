/*
 * Links an objective comment to a user in up_obj_com_sharing, one row per pair. Both references
 * are required, and the comment column is indexed for lookups by comment.
 */
package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.EntityLong;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("up_obj_com_sharing")
@Preload
public interface ObjectiveCommentSharingEntity extends EntityLong {
	@NotNull
	@Indexed
	@Accessor("obj_comment")
	public ObjectiveCommentEntity getObjectiveComment();

	@Mutator("obj_comment")
	public void setObjectiveComment(ObjectiveCommentEntity objectiveComment);

	@NotNull
	public UserEntity getUser();

	public void setUser(UserEntity user);

}
