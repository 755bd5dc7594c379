/*
 * Active Objects entity for the FORM table, keyed by a long id. Each form row points to its
 * workflow, its form template and the user who last changed it. It carries status codes, a
 * description, an archive message and settings text, beside creator and modifier names with
 * timestamps. Removal sets isDeleted rather than deleting the row, so queries that list live forms
 * need to filter on that flag.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A review form of the old tables; removal is a flag, not a delete.
 */
@Preload
@Table("FORM")
public interface FormMapping extends EntityLong {

    public String getName();
    public void setName(String name);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);

    public int getStatus();
    public void setStatus(int status);

    public int getOldStatus();
    public void setOldStatus(int oldStatus);

    @StringLength(StringLength.UNLIMITED)
    public String getArchiveMessage();
    public void setArchiveMessage(String archiveMessage);

    @StringLength(StringLength.UNLIMITED)
    public String getSettings();
    public void setSettings(String settings);

    /**
     * NotNull with Default false makes the column reject null and start as false for new rows, so
     * the boxed value read back is set once the schema carries these constraints.
     */
    @NotNull
    @Default("false")
    public Boolean getIsDeleted();
    public void setIsDeleted(Boolean isDeleted);

    public WorkflowMapping getWorkflow();
    public void setWorkflow(WorkflowMapping workflow);

    public FormTemplateMapping getFormTemplate();
    public void setFormTemplate(FormTemplateMapping formTemplate);

    /**
     * The modifying user is kept twice, as this relation and as the modifiedBy name string below;
     * nothing here keeps the two in step.
     */
    public UserMapping getModifiedByUser();
    public void setModifiedByUser(UserMapping modifiedByUser);

    public String getCreatedBy();
    public void setCreatedBy(String createdBy);

    public Timestamp getCreated();
    public void setCreated(Timestamp created);

    public String getModifiedBy();
    public void setModifiedBy(String modifiedBy);

    public String getOldModifiedBy();
    public void setOldModifiedBy(String oldModifiedBy);

    public Timestamp getModified();
    public void setModified(Timestamp modified);
}
