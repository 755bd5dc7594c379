/*
 * ActiveObjects mapping for the up_fb_format table: a named message with unlimited length, an
 * integer feedback type, an integer sequence and a default_format flag.
 */
package com.lantetia.apps.server.persistence.entity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_fb_format")
public interface FeedbackFormatEntity extends RawEntity<Long>, AuditableEntity {

    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    public Long getId();

    @Accessor("name")
    public String getName();

    @Mutator("name")
    public void setName(String name);

    /**
     * UNLIMITED lets the message exceed the default string column length.
     */
    @StringLength(StringLength.UNLIMITED)
    @Accessor("message")
    public String getMessage();

    @Mutator("message")
    public void setMessage(String message);

    @Accessor("feedback_type")
    public Integer getFeedbackType();

    @Mutator("feedback_type")
    public void setFeedbackType(Integer feedbackType);

    /**
     * Nullable Integer; no ordering logic over this column appears here.
     */
    @Accessor("sequence")
    public Integer getSequence();

    @Mutator("sequence")
    public void setSequence(Integer sequence);

    @Accessor("default_format")
    public Boolean getDefaultFormat();

    @Mutator("default_format")
    public void setDefaultFormat(Boolean defaultFormat);


}
