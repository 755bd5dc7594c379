/*
 * Active Objects entity for the STORED_FILTER table. Each row holds a filter a user saved as JSON,
 * along with its page, type, name and a default flag. Rows of two sharing entities refer back to
 * it through getStoredFilter, and @Preload loads its columns eagerly.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The StoredFilterMapping class stores the objective filters search for filter name and type.
 *
 */

@Preload
@Table("STORED_FILTER")
public interface StoredFilterMapping extends Entity {
    @NotNull
    Integer getPage();

    void setPage(Integer value);

    /**
     * Unlimited length lets the filter JSON grow past the normal string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    String getFilterJson();

    void setFilterJson(String value);

    @NotNull
    String getUser();

    void setUser(String value);

    @NotNull
    @Default("false")
    boolean getIsDefault();

    void setIsDefault(boolean value);

    @NotNull
    @Default("NA")
    String getType();

    void setType(String value);

    String getName();

    void setName(String value);

    /**
     * Annotations on the setter still define the column: it is non-null with a database default of
     * 1.
     */
    @NotNull
    @Default("1")
    void setSharedWith(int sharedWith);

    int getSharedWith();

    @OneToMany(reverse = "getStoredFilter")
    SFSharingMapping[] getSFSharingMapping();

    @OneToMany(reverse = "getStoredFilter")
    SFTeamSharingMapping[] getSFTeamSharingMapping();
}
