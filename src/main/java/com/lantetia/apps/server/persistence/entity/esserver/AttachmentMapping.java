/*
 * ActiveObjects entity for the ATTACHMENT table, describing an uploaded file by its name, MIME
 * type, size in a Long, creator and creation time. Every column is required. The owner is given by
 * a parent id plus a parent type string, so one table can serve owners of different kinds.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("ATTACHMENT")
public interface AttachmentMapping extends EntityLong {
  /**
   * A plain id rather than an entity reference, read together with getParentType to find the
   * owner.
   */
  @NotNull
  public Long getParentId();

  public void setParentId(Long result);

  @NotNull
  public String getParentType();

  public void setParentType(String result);

  @NotNull
  public String getCreator();

  public void setCreator(String result);

  @NotNull
  public Timestamp getCreated();

  public void setCreated(Timestamp result);

  @NotNull
  public String getFileName();

  public void setFileName(String result);

  @NotNull
  public String getMimeType();

  public void setMimeType(String result);

  @NotNull
  public Long getSize();

  public void setSize(Long result);

}
