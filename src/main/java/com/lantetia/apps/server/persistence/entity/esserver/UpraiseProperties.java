/*
 * Active Objects entity for UPRAISE_PROPERTIES, a key-value store where the key column is non-null
 * and the value column has unlimited length, so long text fits.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The UpraiseProperties class stores the key and value pair.
 *
 */

@Preload
@Table("UPRAISE_PROPERTIES")
public interface UpraiseProperties extends Entity {

    @NotNull
    String getKey();

    void setKey(String key);

    @StringLength(StringLength.UNLIMITED)
    String getValue();

    void setValue(String value);
}
