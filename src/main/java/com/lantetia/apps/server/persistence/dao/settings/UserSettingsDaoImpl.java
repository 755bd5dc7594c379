/*
 * Reads and writes per-user settings rows identified by a user id and a type, through Active
 * Objects, converting entities to value objects with UserColumnsWidthConverter. create inserts a
 * row, while findByUserIdType and update both look up the first row matching the user and type
 * pair. update changes only the value and the modify audit fields, and the companyId argument does
 * not affect the lookup.
 */
package com.lantetia.apps.server.persistence.dao.settings;

import com.lantetia.apps.persistence.dao.settings.UserSettingsDao;
import com.lantetia.apps.persistence.entity.settings.UserSettings;
import com.lantetia.apps.server.converter.UserColumnsWidthConverter;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.settings.UserSettingsEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.UserSettingsVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The {@code UserSettingsDaoImpl} class implements UserSettingsDao with AO.
 *
 */
@Component
public class UserSettingsDaoImpl implements UserSettingsDao<UserSettings>{

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;

    @Inject
    public UserSettingsDaoImpl(final @ComponentImport ActiveObjects ao,final AuthenticationContext authContext) {
        // The Active Objects handle must be non-null; checkNotNull throws at construction
        // otherwise.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authContext;
    }

    @Transactional
    public UserSettings create(final UserSettingsVo userSettingsVo)
    {
        // The user id is read from the value object's user, so that user must be set before
        // calling.
        UserSettingsEntity entity
                = ao.create(UserSettingsEntity.class,
                new DBParam("user_id".toUpperCase(), userSettingsVo.getUser().getId()),
                new DBParam("value".toUpperCase(), userSettingsVo.getValue()),
                new DBParam("type".toUpperCase(), userSettingsVo.getType())
        );
        // Audit fields are set on the entity after the insert.
        AOUtils.setAuditInfoOnCreate(entity, authContext);

        return UserColumnsWidthConverter.userColumnsWidthEntityToVo(entity);
    }

    public Optional<UserSettings> findByUserIdType(final Long companyId, final Long userId, final Long type) {
        UserSettingsEntity entity = null;
        // Matches both user id and type; if several rows match, only the first one returned is
        // used.
        UserSettingsEntity dbColInfo[] =ao.find(UserSettingsEntity.class, "user_id".toUpperCase()+ " = ? AND " + "type".toUpperCase()+" = ?" , userId, type);
        if(dbColInfo != null && dbColInfo.length > 0) {
            entity = dbColInfo[0];
        }
        return Optional.ofNullable(UserColumnsWidthConverter.userColumnsWidthEntityToVo(entity));
    }


    @Transactional
    public UserSettings update(final UserSettingsVo userSettingsVo){
        UserSettingsEntity entity = null;
        // When no row matches, no row is created and the converter receives null.
        UserSettingsEntity dbColInfo[] = ao.find(UserSettingsEntity.class, "user_id".toUpperCase()+ " = ? AND " + "type".toUpperCase()+" = ?" , userSettingsVo.getUser().getId(), userSettingsVo.getType());
        if(dbColInfo != null && dbColInfo.length > 0) {
            entity = dbColInfo[0];
            entity.setValue(userSettingsVo.getValue());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        return UserColumnsWidthConverter.userColumnsWidthEntityToVo(entity);
    }

}
