/*
 * Writes a Permissions entity to JSON by hand as one object with its id, a permission flag, and
 * each linked role, module and option reduced to its id. Module and option ids also appear as flat
 * permModuleId and permOptsId fields. A missing link writes null for both the nested and the flat
 * form, so the output always has the same keys.
 */
package com.lantetia.apps.vo.permission;

import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class PermissionSerializer extends StdSerializer<Permissions> {
    private static final long serialVersionUID = 7330154482484603622L;

    protected PermissionSerializer(Class<Permissions> t) {
	super(t);
    }

    /**
     * Passes a null handled type up to StdSerializer.
     */
    public PermissionSerializer() {
	this(null);
    }

    @Override
    public void serialize(Permissions permission, JsonGenerator gen, SerializerProvider provider)
	    throws IOException {
        gen.writeStartObject();
        gen.writeNumberField("id", permission.getId());
        // Boolean.TRUE.equals turns a null permission into false rather than failing on unboxing.
        gen.writeBooleanField("permission", Boolean.TRUE.equals(permission.getPermission()));
        
        if (permission.getRole() != null) {
            gen.writeFieldName("role");
            gen.writeStartObject();
            gen.writeNumberField("id", permission.getRole().getId());
            gen.writeEndObject();
        } else {
            gen.writeNullField("role");
        }
        if (permission.getPermModule() != null) {
            gen.writeFieldName("permModule");
            gen.writeStartObject();
            gen.writeStringField("id", permission.getPermModule().getId());

            gen.writeEndObject();
            // Written after the nested object closes, so it becomes a sibling field at the top
            // level.
            gen.writeStringField("permModuleId", permission.getPermModule().getId());
        } else {
            gen.writeNullField("permModule");
            gen.writeNullField("permModuleId");
        }
        if (permission.getPermOpts() != null) {
            gen.writeFieldName("permOpts");
            gen.writeStartObject();
            gen.writeStringField("id", permission.getPermOpts().getId());
            gen.writeEndObject();
            gen.writeStringField("permOptsId", permission.getPermOpts().getId());
        } else {
            gen.writeNullField("permOpts");
            gen.writeNullField("permOptsId");
        }

        gen.writeEndObject();
    }
}
