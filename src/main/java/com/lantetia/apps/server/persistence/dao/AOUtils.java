/*
 * Static helpers for Active Objects entities. Two of them stamp audit fields with the current time
 * and the acting user's key, falling back to "System", and then save the entity. A third maps a
 * bean property name to the upper-cased column name taken from its @Accessor annotation.
 */
package com.lantetia.apps.server.persistence.dao;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.service.common.AuthenticationContext;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import net.java.ao.Accessor;
import net.java.ao.RawEntity;

/**
 * The <tt>AOUtils</tt> is
 * Utils of Active Objects operations
 *
 */
public class AOUtils {

    public static void setAuditInfoOnCreate(AuditableEntity entity, AuthenticationContext authContext) {
        // This value is kept when there is no context or no signed-in user.
        String userKey = "System";
        if (authContext != null && authContext.getUser() != null) {
            userKey = authContext.getUser().getKey();
        }
        // getTimeInMillis gives epoch milliseconds, which are the same instant whatever zone the
        // calendar uses.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        entity.setCreated(current);
        entity.setCreatedBy(userKey);
        entity.setModified(current);
        entity.setModifiedBy(userKey);
        // Any failure on save is passed on to the caller as an unchecked exception, so the caller
        // knows the audit values were not stored.
        try {
            // Only Active Objects entities are saved here; any other AuditableEntity just gets its
            // fields set.
            if (entity instanceof RawEntity) {
                RawEntity<?> e = (RawEntity<?>) entity;
                e.save();
            }
        } catch (Throwable e) {
            throw new RuntimeException("Failed to save audit info on create", e);
        }
    }

    public static void setAuditInfoOnModify(AuditableEntity entity, AuthenticationContext authContext) {
        String userKey = "System";
        if (authContext != null && authContext.getUser() != null) {
            userKey = authContext.getUser().getKey();
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        entity.setModified(current);
        entity.setModifiedBy(userKey);
        try {
            if (entity instanceof RawEntity) {
                RawEntity<?> e = (RawEntity<?>) entity;
                e.save();
            }
        } catch (Throwable e) {
            throw new RuntimeException("Failed to save audit info on modify", e);
        }
    }

    /**
     * Get column field name of an Active Object entity by java accessor name
     */
    public static String getFieldName(String columnName, Class clazz) {
        // Any case of "id" maps straight to "ID" without looking up an accessor.
        if (columnName.equalsIgnoreCase("id")) {
            return columnName.toUpperCase();
        }
        String fieldName = null;
        try {
            // PropertyDescriptor needs both a getter and a setter, such as getName or isName
            // together with setName for "name". If either is missing it throws, and the method
            // returns null.
            Method getter = new PropertyDescriptor(columnName, clazz).getReadMethod();
            if (getter != null) {
                Accessor accessor = getter.getAnnotation(Accessor.class);
                if (accessor != null) {
                    fieldName = accessor.value();
                }

            }
        } catch (IntrospectionException e) {
            // ignore
        }
        // The result is null when the getter lacks @Accessor; for example, @Accessor("Name") gives
        // "NAME".
        return fieldName != null ? fieldName.toUpperCase() : null;
    }


}
