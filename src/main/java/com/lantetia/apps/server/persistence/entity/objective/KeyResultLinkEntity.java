/*
 * Stores a directed pair of key results in up_obj_kr_links, one at the source end and one at the
 * link end, with a soft-delete flag.
 */
package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("up_obj_kr_links")
@Preload
public interface KeyResultLinkEntity extends RawEntity<Long>, AuditableEntity {
	@PrimaryKey("id")
	@AutoIncrement
	@NotNull
	Long getId();

	@Accessor("source")
	@NotNull
	KeyResultEntity getSourceKeyResult();

	@Mutator("source")
	void setSourceKeyResult(KeyResultEntity sourceKeyResult);

	@Accessor("link")
	@NotNull
	KeyResultEntity getLinkKeyResult();
	
	@Mutator("link")
	void setLinkKeyResult(KeyResultEntity linkKeyResult);
	
	/**
	 * Nullable flag: a link with null here has never been marked either way.
	 */
	@Accessor("is_deleted")
	Boolean getIsDeleted();
	
	@Mutator("is_deleted")
	void setIsDeleted(Boolean isDeleted);
}
