/*
 * ActiveObjects entity for the ActivityLog table, keyed by Entity's id. Each row records an
 * activity message with a required creation time and creator, plus the category, id, type and
 * parent of the object concerned. @Preload makes ActiveObjects load all columns together when rows
 * are fetched.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ActivityLog")
public interface ActivityLogMapping extends Entity
{
    @NotNull
    public Timestamp getCreated();

    public void setCreated(Timestamp result);

    @NotNull
    public String getCreator();

    public void setCreator(String result);

    /**
     * Unlimited length, so long messages are stored as large text rather than a bounded string
     * column.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getMessage();

    public void setMessage(String result);

    public String getCategory();

    public void setCategory(String result);

    public String getObjectId();

    public void setObjectId(String result);

    public String getObjectType();

    public void setObjectType(String result);

    /**
     * The parent is kept as a plain string id, not an entity reference, so no foreign key ties it
     * to another table.
     */
    public String getObjectParentId();

    public void setObjectParentId(String result);

    @Deprecated
    @StringLength(StringLength.UNLIMITED)
    public String getObjectParentName();

    @Deprecated
    public void setObjectParentName(String result);

    public String getActivity();

    public void setActivity();

    public String getTitle();

    public void setTitle();

    /**
     * Unlimited-length text, unlike the parent id above.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getObjectParent();

    public void setObjectParent(String result);
}
