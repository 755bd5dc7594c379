/*
 * Stores key/value settings and HRMS sync log rows through ActiveObjects, with two cluster caches
 * in front of setting reads. findAllSettings reads one cached map of every setting, which
 * SettingCacheLoader builds from findAll. findByKey reads a per-key cache that KeyValCacheLoader
 * fills. Every setting write path (save, delete, deleteJobRunningSettings) ends in
 * invalidateCache, which clears both caches and the conditions cache so that later reads reload
 * from the database. Sync logs skip the caches and are written and paged straight from their
 * table.
 */
package com.lantetia.apps.server.persistence.dao.settings;

import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.HrmsSyncLog;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.jira.conditions.ConditionsCache;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.HrmsSyncLogEntity;
import com.lantetia.apps.server.persistence.entity.settings.SettingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.directory.HrmsSyncLogVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheException;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Implements the DAO Interface {@link SettingDao}
 */
@Component
public class SettingDaoImpl implements SettingDao<Setting>
{
    private static Logger logger = LoggerFactory.getLogger(SettingDaoImpl.class);

    private final ActiveObjects ao;

    private final AuthenticationContext authContext;

    /**
     * Holds at most one entry, stored under CACHE_KEY, which maps every setting key to its value.
     */
    private final Cache<Long, Map<String,String>> cache;

    /**
     * The only key used in the all-settings cache, so the company ids given to findAllSettings
     * play no part in it.
     */
    private static final Long CACHE_KEY = 0L;

    /**
     * Maps a setting key to its first matching row. Keys with no row are cached as an empty
     * Optional, so a miss is not queried again until invalidation.
     */
    private final Cache<String, Optional<Setting>> keyValCache;

    private final ConditionsCache conditionsCache;

    @Inject
    public SettingDaoImpl(final ActiveObjects ao, final AuthenticationContext authContext,
            @ComponentImport final CacheManager cacheManager, final ConditionsCache conditionsCache)
    {
        this.ao = ao;
        this.authContext = authContext;
        this.conditionsCache = conditionsCache;

        // Both caches are remote, replicate by invalidation, drop an entry 24 hours after its last
        // access and keep at most 1000 entries. On a get with no entry, the given loader fills it.
        this.cache = cacheManager.getCache(
                SettingDaoImpl.class.getName() + ".cache",
                new SettingCacheLoader(),
                new CacheSettingsBuilder().remote().replicateViaInvalidation().
                        expireAfterAccess(24, TimeUnit.HOURS).maxEntries(1000).build());

        this.keyValCache = cacheManager.getCache(
                SettingDaoImpl.class.getName() + ".keyval.cache",
                new KeyValCacheLoader(),
                new CacheSettingsBuilder().remote().replicateViaInvalidation().
                        expireAfterAccess(24, TimeUnit.HOURS).maxEntries(1000).build());
    }

    /**
     * Ignores companyId and returns the whole cached map. If loading or the cache throws, the
     * error is logged and an empty map is returned, so callers cannot tell a failure from having
     * no settings.
     */
    @Override
    public Map<String, String> findAllSettings(final Long companyId)
    {
        try
        {
            return cache.get(CACHE_KEY);
        } catch (Exception e)
        {
            logger.error("Failed to get settings from cache", e);
        }
        return Collections.emptyMap();
    }

    /**
     * Reads every setting row with no filter; companyId is not used.
     */
    @Override
    public List<Setting> findAll(final Long companyId)
    {
        SettingEntity[] settings = ao.find(SettingEntity.class);
        return toSettingImplCollection(Lists.<SettingEntity>newArrayList(settings));
    }

    /**
     * Upserts by key: the first row whose KEY column equals the given key gets the new value and
     * modify audit info, and otherwise a new row is created. The caches are cleared after either
     * branch so that neither the cached map nor the per-key entries keep the old value.
     */
    @Override
    public Setting save(final Long companyId, final Setting settingVo)
    {
        Setting saved = null;
        SettingEntity[] settings = ao.find(SettingEntity.class,
                Query.select().where("key".toUpperCase() + " = ?", settingVo.getKey()));
        if (settings != null && settings.length > 0)
        {
            settings[0].setValue(settingVo.getValue());
            AOUtils.setAuditInfoOnModify(settings[0], this.authContext);
            settings[0].save();
            saved = toSettingImpl(settings[0]);
        } else
        {
            saved = create(settingVo);
        }

        // Invalidate cache
        invalidateCache();

        return saved;
    }

    /**
     * Inserts KEY and VALUE, then sets create audit info and saves again so that the audit data is
     * persisted.
     */
    private Setting create(final Setting settingVo)
    {
        SettingEntity saved = ao.create(SettingEntity.class,
                new DBParam("key".toUpperCase(), settingVo.getKey()),
                new DBParam("value".toUpperCase(), settingVo.getValue()));
        AOUtils.setAuditInfoOnCreate(saved, this.authContext);
        saved.save();
        return toSettingImpl(saved);
    }

    /**
     * Returns an empty Optional when no row matches and also when the cache throws a
     * CacheException, which is swallowed. When keyValCache is null it calls the loader directly
     * and uses no cache.
     */
    @Override
    public Optional<Setting> findByKey(final Long companyId, final String key)
    {
        Optional<Setting> saved = Optional.empty();
        try
        {
            if (keyValCache != null)
            {
                saved = keyValCache.get(key);
            } else
            {
                saved = new KeyValCacheLoader().load(key);
            }
        } catch (CacheException e)
        {
        }
        return saved;
    }

    /**
     * Queries the KEY column and wraps the first match, or null, in an Optional, so absent keys
     * are cached as empty.
     */
    private class KeyValCacheLoader implements CacheLoader<String, Optional<Setting>>
    {

        @Override
        public Optional<Setting> load(final String key)
        {
            Setting saved = null;
            SettingEntity[] settings = ao.find(SettingEntity.class, Query.select().where("key".toUpperCase() + " = ?", key));
            if (settings != null && settings.length > 0)
            {
                saved = toSettingImpl(settings[0]);
            }
            return Optional.ofNullable(saved);
        }
    }

    /**
     * The second SettingVo argument is always null here. Id, key, value and the four audit fields
     * are copied from the entity.
     */
    private Setting toSettingImpl(final SettingEntity entity)
    {
        return new SettingVo(entity.getId(), null, entity.getKey(), entity.getValue(),
                entity.getCreatedBy(), entity.getCreated(), entity.getModifiedBy(), entity.getModified());
    }

    private List<Setting> toSettingImplCollection(final List<SettingEntity> settings)
    {
        List<Setting> transformed = new ArrayList<>();

        // CollectionUtils.collect appends each converted entity to transformed in input order.
        CollectionUtils.collect(settings, new Transformer()
        {
            @Override
            public Object transform(final Object input)
            {
                SettingEntity mapping = (SettingEntity) input;
                return toSettingImpl(mapping);
            }
        }, transformed);
        return transformed;
    }

    /**
     * Passes its cache key to findAll, which does not use it, and builds a key-to-value map. If
     * two rows share a key, the row read later overwrites the earlier one in the map.
     */
    private class SettingCacheLoader implements CacheLoader<Long, Map<String,String>>
    {

        @Override
        public Map<String, String> load(final Long key)
        {
            List<Setting> settings = findAll(key);
            Map<String, String> settingsMap = new HashMap<>();
            for(Setting setting : settings)
            {
                settingsMap.put(setting.getKey(), setting.getValue());
            }
            return settingsMap;
        }
    }

    /**
     * Ignores the given time zones and returns a set whose single element is null.
     */
    @Override
    public Set<Long> findAllCompaniesByTimeZone(final Set<String> relatedTimeZone) {
        Set<Long> result = new HashSet<Long>();
        result.add(null);
        return result;
    }

    /**
     * Ignores companyIds and returns every row with the given key in the order ActiveObjects
     * returns them, or an empty list when none match.
     */
    @Override
    public List<Setting> findByKeyAndCompanyIds(final List<Long> companyIds, final String key) {
        SettingEntity[] settings = ao.find(SettingEntity.class,
                Query.select().where("key".toUpperCase() + " = ?", key));
        List<Setting> list = new ArrayList<>();
        if(settings != null && settings.length > 0){
            for(int i=0;i<settings.length;i++){
                list.add(toSettingImpl(settings[i]));
            }
        }
        return list;
    }

    /**
     * Invalidates the settings caches and the conditions cache.
     */
    private void invalidateCache()
    {
        // Removing CACHE_KEY makes the next findAllSettings reload the whole map. removeAll drops
        // every per-key entry, including cached empty results.
        if (cache != null)
        {
            cache.remove(CACHE_KEY);
        }
        if (keyValCache != null)
        {
            keyValCache.removeAll();
        }
        conditionsCache.invalidateCache();
    }

    /**
     * Inserts one sync log row with nine VO fields as columns, then sets create audit info, saves
     * and converts the entity through TransformUtils.
     */
    @Override
    public HrmsSyncLog saveHrmsSyncLog(final Long companyId, final HrmsSyncLogVo hrmsSyncLogVo)
    {
        HrmsSyncLogEntity log = ao.create(HrmsSyncLogEntity.class,
                new DBParam("sync_type".toUpperCase(), hrmsSyncLogVo.getSyncType()),
                new DBParam("server".toUpperCase(), hrmsSyncLogVo.getServer()),
                new DBParam("file_name".toUpperCase(), hrmsSyncLogVo.getFileName()),
                new DBParam("file_path".toUpperCase(), hrmsSyncLogVo.getFilePath()),
                new DBParam("total_records".toUpperCase(), hrmsSyncLogVo.getTotalRecords()),
                new DBParam("successful_records".toUpperCase(), hrmsSyncLogVo.getSuccessfulRecords()),
                new DBParam("partial_successful_records".toUpperCase(), hrmsSyncLogVo.getPartialSuccessfulRecords()),
                new DBParam("failed_records".toUpperCase(), hrmsSyncLogVo.getFailedRecords()),
                new DBParam("output_json".toUpperCase(), hrmsSyncLogVo.getOutputJson()));

        AOUtils.setAuditInfoOnCreate(log, this.authContext);
        log.save();
        return TransformUtils.toHrmsSyncLogImpl(log);

    }

    @Override
    public Page<HrmsSyncLog> getHrmsSyncLogs(final Long companyId, final Pageable pageable) {
        Query q = Query.select();
        // The total is counted before the offset and limit are set, so it covers the whole table
        // and PageImpl can work out the page count. Example: 45 rows, page size 20, page index 2
        // give offset 40, up to 5 rows returned and a total of 45.
        int total = ao.count(HrmsSyncLogEntity.class, q);

        q.offset((int)pageable.getOffset());
        q.limit(pageable.getPageSize());

        Sort sort = pageable.getSort();
        // With no requested sort, the newest logs come first, ordered by created descending.
        if (sort.isUnsorted())
        {
            sort = Sort.by(Sort.Direction.DESC, "created");
        }
        StringBuilder orderClause = new StringBuilder();
        for (Sort.Order o : sort)
        {
            String prop = o.getProperty();
            Sort.Direction dir = o.getDirection();

            // Each sort property is mapped to its column name, and properties with no column are
            // skipped. The orders are comma-joined with their direction upper-cased, so columns C1
            // ascending then C2 descending give "C1 ASC,C2 DESC".
            String colName = AOUtils.getFieldName(prop, HrmsSyncLogEntity.class);
            if (StringUtils.isNotBlank(colName))
            {
                if (orderClause.length() > 0)
                {
                    orderClause.append(",");
                } orderClause.append(colName).append(" ").append(dir.toString().toUpperCase());
            }
        }
        // An ORDER is applied only when at least one property resolved; otherwise the query is
        // left unordered.
        if (orderClause.length() > 0)
        {
            q.order(orderClause.toString());
        }
        HrmsSyncLogEntity[] logEntities = ao.find(HrmsSyncLogEntity.class, q);
        List<HrmsSyncLogEntity> log = Lists.newArrayList(logEntities);
        List<HrmsSyncLog> content = TransformUtils.toHrmsSyncLogImplCollection(log);
        return new PageImpl<>(content, pageable, total);
    }

    @Override
    public void delete(final Long companyId, final String key) {
        // Only the first matching row is deleted, and the setting caches are then invalidated.
        SettingEntity[] settings = ao.find(SettingEntity.class, Query.select().where("key".toUpperCase() + " = ?", key));
        // When no row matches, nothing is deleted and the caches are left as they are.
        if(settings != null && settings.length > 0){
            ao.delete(settings[0]);
            invalidateCache();
        }
    }

    /**
     * Deletes the first row for each of four job-running flag keys found among all settings,
     * matching keys case-sensitively with equals. The caches are cleared once whenever any
     * settings exist, even if no flag key matched.
     */
    @Override
    public void deleteJobRunningSettings(final Long companyId) {
        List<Setting> settings = findAll(companyId);
        if(!CollectionUtils.isEmpty(settings)){
            for(Setting setting : settings){
                if("limited_rollout_job_running".equals(setting.getKey()) || "user_sync_job_running".equals(setting.getKey()) || "UNIT_JOB_RUNNING".equals(setting.getKey())
                 || "UNIT_OKR_VISIBILITY_JOB_RUNNING".equals(setting.getKey())){
                    // Re-queries by key because the deletion needs the entity, not the converted
                    // Setting.
                    SettingEntity[] settingsEntity = ao.find(SettingEntity.class, Query.select().where("key".toUpperCase() + " = ?", setting.getKey()));
                    if(settingsEntity != null && settingsEntity.length > 0) {
                        ao.delete(settingsEntity[0]);
                    }
                }
            }
            invalidateCache();
        }
    }

    @Override
    public boolean healthCheck() {
        // Always reports unhealthy by returning false.
        return false;
    }
}
