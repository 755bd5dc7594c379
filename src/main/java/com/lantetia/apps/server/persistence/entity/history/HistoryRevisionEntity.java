/*
 * Records a revision in up_history_rev: a database-generated id, the id of the creating user and a
 * creation timestamp. Neither column is marked @NotNull, so either may be left empty.
 */
package com.lantetia.apps.server.persistence.entity.history;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_history_rev")
public interface HistoryRevisionEntity extends RawEntity<Long>
{
    @NotNull @AutoIncrement @PrimaryKey("id") Long getId();

    @Accessor("created_by") Long getCreatedBy();
    @Mutator("created_by") void setCreatedBy(Long createdBy);

    @Accessor("created") Date getCreated();
    @Mutator("created") void setCreated(Date created);
}
