/*
 * ActiveObjects mapping for the up_fb_tag table read and written by FeedbackTagDaoImpl: name,
 * description, integer sequence for display order, colour code and an enabled flag.
 */
package com.lantetia.apps.server.persistence.entity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_fb_tag")
public interface FeedbackTagEntity extends RawEntity<Long>, AuditableEntity {

    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    Long getId();

    /**
     * The DAO compares this column case-insensitively when checking for duplicate names.
     */
    @Accessor("name")
    String getName();

    @Mutator("name")
    void setName(String name);

    @Accessor("description")
    public String getDescription();

    @Mutator("description")
    public void setDescription(String description);

    /**
     * Sort key for every ordered query in FeedbackTagDaoImpl and the source of findMaxSequence.
     */
    @Accessor("sequence")
    public Integer getSequence();

    @Mutator("sequence")
    public void setSequence(Integer sequence);

    @Accessor("color_code")
    String getColorCode();

    @Mutator("color_code")
    void setColorCode(String colorCode);

    /**
     * Filtered on by findAllActive and toggled by enabledDisabled.
     */
    @Accessor("is_enabled")
    Boolean getIsEnabled();

    @Mutator("is_enabled")
    void setIsEnabled(Boolean isEnabled);

}
