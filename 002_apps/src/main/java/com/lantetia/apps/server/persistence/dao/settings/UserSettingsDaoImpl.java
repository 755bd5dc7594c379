/*
 * Persists per-user settings rows through ActiveObjects, each identified by user id and type and
 * holding one value. create inserts a row, findByUserIdType reads the first row for a user and
 * type, and update changes the value of that same first row. All three hand the entity to
 * UserColumnsWidthConverter to build the returned object.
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

@Component
public class UserSettingsDaoImpl implements UserSettingsDao<UserSettings>
{
    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    @Inject
    public UserSettingsDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authContext)
    {
        // ao is required, and a null one fails here with a NullPointerException; authContext is
        // not checked.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authContext;
    }

    @Transactional
    @Override
    public UserSettings create(final UserSettingsVo userSettingsVo) {
        UserSettingsEntity entity = ao.create(UserSettingsEntity.class,
                new DBParam("user_id".toUpperCase(), userSettingsVo.getUser().getId()),
                new DBParam("value".toUpperCase(), userSettingsVo.getValue()),
                new DBParam("type".toUpperCase(), userSettingsVo.getType()));
        AOUtils.setAuditInfoOnCreate(entity, this.authContext);
        return UserColumnsWidthConverter.userColumnsWidthEntityToVo(entity);
    }

    @Override
    public Optional<UserSettings> findByUserIdType(final Long companyId, final Long userId, final Long type) {
        UserSettingsEntity entity = null;
        UserSettingsEntity[] dbColInfo = ao.find(UserSettingsEntity.class,
                "user_id".toUpperCase() + " = ? AND " + "type".toUpperCase() + " = ?",
                userId, type);
        if(dbColInfo != null && dbColInfo.length > 0)
        {
            entity = dbColInfo[0];
        }
        return Optional.ofNullable(UserColumnsWidthConverter.userColumnsWidthEntityToVo(entity));
    }

    @Transactional
    @Override
    public UserSettings update(final UserSettingsVo userSettingsVo) {
        UserSettingsEntity entity = null;
        UserSettingsEntity[] dbColInfo = ao.find(UserSettingsEntity.class,
                "user_id".toUpperCase() + " = ? AND " + "type".toUpperCase() + " = ?",
                userSettingsVo.getUser().getId(), userSettingsVo.getType());
        if(dbColInfo != null && dbColInfo.length > 0)
        {
            entity = dbColInfo[0];
            entity.setValue(userSettingsVo.getValue());
            AOUtils.setAuditInfoOnModify(entity, this.authContext);
            entity.save();
        }
        return UserColumnsWidthConverter.userColumnsWidthEntityToVo(entity);
    }
}
