/*
 * Stores key/value settings rows through Active Objects and serves reads from two cluster caches:
 * one holds the whole key-to-value map under a single fixed key, the other holds one lookup result
 * per setting key. Writes (save, delete, deleteJobRunningSettings) go straight to the database and
 * then call invalidateCache, which clears both caches and the conditions cache so the next reads
 * reload from the rows. The class also inserts sync log rows and pages through them with a
 * caller-supplied sort. None of the queries filter by company, so the companyId arguments do not
 * change any result.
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
import net.java.ao.RawEntity;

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

@Component
public class SettingDaoImpl implements SettingDao<Setting> {

    private static Logger logger = LoggerFactory.getLogger(SettingDaoImpl.class);

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    /**
     * Holds one entry, under CACHE_KEY, that maps every setting key to its value;
     * SettingCacheLoader fills it from all rows on a miss.
     */
    private final Cache<Long,Map<String,String>> cache;
    /**
     * The map cache is keyed by this constant rather than by companyId, so every caller shares the
     * same map.
     */
    private static final Long CACHE_KEY = 0L;
    /**
     * One entry per setting key; a key with no row is stored as Optional.empty, so a miss is
     * cached too until the next invalidation or expiry.
     */
    private final Cache<String,Optional<Setting>> keyValCache;

    private final ConditionsCache conditionsCache;

    @Inject
    public SettingDaoImpl(final ActiveObjects ao, final AuthenticationContext authContext, @ComponentImport final CacheManager cacheManager, ConditionsCache conditionsCache) {
        this.ao = ao;
        this.authContext = authContext;
        this.conditionsCache = conditionsCache;
        // Both caches share these settings: remote, replicated by invalidation, dropped after 24
        // hours without access, and capped at 1000 entries.
        this.cache = cacheManager.getCache(
         SettingDaoImpl.class.getName()+".cache",
         new SettingCacheLoader(),
         new CacheSettingsBuilder()
             .remote()
             .replicateViaInvalidation()
             .expireAfterAccess(24, TimeUnit.HOURS)
             .maxEntries(1000)
             .build());
        this.keyValCache = cacheManager.getCache(
            SettingDaoImpl.class.getName()+".keyval.cache",
            new KeyValCacheLoader(),
            new CacheSettingsBuilder()
                .remote()
                .replicateViaInvalidation()
                .expireAfterAccess(24, TimeUnit.HOURS)
                .maxEntries(1000)
                .build());

    }

    /**
     * Any failure while loading or reading the cache is logged and turns into an empty map, so
     * callers cannot tell a failure apart from having no settings.
     */
    public Map<String,String> findAllSettings(Long companyId){

        try {
            return cache.get(CACHE_KEY);
        } catch(Exception e) {
            logger.error("Failed to get settings from cache", e);
            return Collections.emptyMap();
        }

    }

    /**
     * Loads every row without a filter; used by the map cache loader and by
     * deleteJobRunningSettings.
     */
    public List<Setting> findAll(Long companyId){
        SettingEntity[] settings = ao.find(SettingEntity.class);
        return toSettingImplCollection(Lists.newArrayList(settings));
    }

    @Override
    public Setting save(final Long companyId, final Setting settingVo) {
        Setting saved = null;
        // The column name is upper-cased to match the stored column; when several rows share the
        // key, only the first returned row is updated.
        SettingEntity[] settings = ao.find(SettingEntity.class, Query.select().where("key".toUpperCase()+" = ?", settingVo.getKey()));
        if(settings != null && settings.length > 0) {
            settings[0].setValue(settingVo.getValue());
            // Audit fields are set before save so they are written in the same update.
            AOUtils.setAuditInfoOnModify(settings[0], authContext);
            settings[0].save();
            saved = toSettingImpl(settings[0]);
        } else {
            saved = create(settingVo);
        }
        // Runs on both branches; without it readers would keep the old value until the cache entry
        // expires.
        invalidateCache();
        return saved;
    }

    /**
     * Inserts one row with KEY and VALUE, then stamps audit fields and saves again so they are
     * persisted.
     */
    private Setting create(Setting settingVo) {
        SettingEntity saved
         = ao.create(SettingEntity.class,
          new DBParam("key".toUpperCase(), settingVo.getKey()),
          new DBParam("value".toUpperCase(), settingVo.getValue()));

        AOUtils.setAuditInfoOnCreate(saved, authContext);
        saved.save();

        return toSettingImpl(saved);
    }

    @Override
    public Optional<Setting> findByKey(final Long companyId, final String key) {
        // Starts empty so that a CacheException is answered with Optional.empty instead of being
        // thrown.
        Optional<Setting> saved = Optional.empty();
        try {
            if(keyValCache != null) {
                saved = keyValCache.get(key);
            } else {
                // Without a cache the loader runs directly, giving the same first-row-or-empty
                // result uncached.
                saved = new KeyValCacheLoader().load(key);
            }
        } catch(CacheException e) {
            // a cache failure yields an empty result
        }
        return saved;
    }


    private Setting toSettingImpl(SettingEntity entity) {
        // The second constructor argument is always null here.
        return new SettingVo(entity.getId(),
                null,
                entity.getKey(),
                entity.getValue(),
                entity.getCreatedBy(),
                entity.getCreated(),
                entity.getModifiedBy(),
                entity.getModified());
    }

    private List<Setting> toSettingImplCollection(List<SettingEntity> settings) {

        List<Setting> transformed = new ArrayList<>();

        // collect appends each converted entity to the supplied list, keeping the input order.
        CollectionUtils.collect(settings,
                                new Transformer() {

                                    @Override
                                    public Object transform(Object input) {
                                        SettingEntity mapping = (SettingEntity)input;
                                        return toSettingImpl(mapping);
                                    }
                                },
                                transformed);

        return transformed;

    }

    public Set<Long> findAllCompaniesByTimeZone(Set<String> relatedTimeZone) {
        Set<Long> result = new HashSet<>();
        result.add(null);
        return result;
    }

    /**
     * Returns every row with the given key, in the order the query returns them; the company list
     * is not used, and no match gives an empty list.
     */
    public List<Setting> findByKeyAndCompanyIds(List<Long> companyIds, String key) {

        SettingEntity[] settings = ao.find(SettingEntity.class, Query.select().where("key".toUpperCase()+" = ?", key) );
        List<Setting> list = new ArrayList<>();
        if(settings != null && settings.length > 0) {
            for (int i = 0; i < settings.length; i++) {
                list.add(toSettingImpl(settings[i]));
            }
        }
        return list;
    }

    /**
     * Builds the shared map; with duplicate keys the later row wins, e.g. rows (a,1) then (a,2)
     * give a=2.
     */
    private class SettingCacheLoader implements CacheLoader<Long, Map<String, String>> {

        @Override
        public Map<String, String> load(Long key) {
            List<Setting> settings = findAll(key);
            Map<String, String> settingsMap = new HashMap<>();
            for (Setting setting : settings) {
                settingsMap.put(setting.getKey(), setting.getValue());
            }
            return settingsMap;
        }
    }

    /**
     * Answers per-key lookups with the first row having that key, or Optional.empty when none
     * exists.
     */
    private class KeyValCacheLoader implements CacheLoader<String, Optional<Setting>> {

        @Override
        public Optional<Setting> load(String key) {
            Setting saved = null;
            SettingEntity[] settings = ao.find(SettingEntity.class, Query.select().where("key".toUpperCase()+" = ?", key));
            if(settings != null && settings.length > 0) {
                saved = toSettingImpl(settings[0]);
            }
            return Optional.ofNullable(saved);
        }
    }

    public HrmsSyncLog saveHrmsSyncLog(final Long companyId, final HrmsSyncLogVo hrmsSyncLogVo) {

        // Creates one log row from the value object's fields, using upper-cased column names, then
        // stamps audit fields and saves before converting.
        HrmsSyncLogEntity log
                = ao.create(HrmsSyncLogEntity.class,
                new DBParam("sync_type".toUpperCase(), hrmsSyncLogVo.getSyncType()),
                new DBParam("server".toUpperCase(), hrmsSyncLogVo.getServer()),
                new DBParam("file_name".toUpperCase(), hrmsSyncLogVo.getFileName()),
                new DBParam("file_path".toUpperCase(), hrmsSyncLogVo.getFilePath()),
                new DBParam("total_records".toUpperCase(), hrmsSyncLogVo.getTotalRecords()),
                new DBParam("successful_records".toUpperCase(), hrmsSyncLogVo.getSuccessfulRecords()),
                new DBParam("partial_successful_records".toUpperCase(), hrmsSyncLogVo.getPartialSuccessfulRecords()),
                new DBParam("failed_records".toUpperCase(), hrmsSyncLogVo.getFailedRecords()),
                new DBParam("output_json".toUpperCase(), hrmsSyncLogVo.getOutputJson()));

        AOUtils.setAuditInfoOnCreate(log, authContext);
        log.save();

        return TransformUtils.toHrmsSyncLogImpl(log);
    }

    public Page<HrmsSyncLog> getHrmsSyncLogs(Long companyId, Pageable pageable) {

        // The same Query object is counted first and then given offset, limit and order, so the
        // total counts all rows, not just the page.
        Query q = Query.select();

        // total count before offset and limit are applied
        int total = ao.count(HrmsSyncLogEntity.class, q);

        // The offset comes from the Pageable, e.g. page 2 with size 20 gives offset 40 and limit
        // 20.
        q.offset((int) pageable.getOffset());
        q.limit(pageable.getPageSize());
        Sort sort = pageable.getSort();

        // Without a requested sort, rows come newest first by created.
        if(sort.isUnsorted()) {
            sort = Sort.by(Sort.Direction.DESC, "created");
        }

        StringBuilder orderClause = new StringBuilder();
        for (Sort.Order o : sort) {
            String prop = o.getProperty();
            Sort.Direction dir = o.getDirection();
            // Properties that map to a blank column name are skipped; two mapped orders join as
            // "colA ASC,colB DESC", and if none map, no ORDER BY is set.
            String colName = AOUtils.getFieldName(prop, HrmsSyncLogEntity.class);
            if(StringUtils.isNotBlank(colName)){
                if(orderClause.length() > 0) {
                    orderClause.append(",");
                }
                orderClause.append(colName).append(" ").append(dir.toString().toUpperCase());
            }
        }
        if(orderClause.length() > 0) {
            q.order(orderClause.toString());
        }

        HrmsSyncLogEntity[] logEntities = ao.find(HrmsSyncLogEntity.class, q);

        List<HrmsSyncLogEntity> log = Lists.newArrayList(logEntities);
        List<HrmsSyncLog> content
                = TransformUtils.toHrmsSyncLogImplCollection(log);

        // PageImpl is built as a raw type and cast to the typed page.
        return (Page<HrmsSyncLog>) new PageImpl(content, pageable, total);
    }

    /**
     * Only the four job-running flags are deleted, and only the first row for each key. The caches
     * are invalidated afterwards.
     */
    public void deleteJobRunningSettings(Long companyId) {

        // Scans all rows, then re-queries by key for each match; the four key names are compared
        // exactly, including their mixed letter case.
        List<Setting> settings = findAll(companyId);

        if(!CollectionUtils.isEmpty(settings)) {

            for (Setting setting : settings) {

                if( "limited_rollout_job_running".equals(setting.getKey())
                        || "user_sync_job_running".equals(setting.getKey())
                        || "UNIT_JOB_RUNNING".equals(setting.getKey())
                        || "UNIT_OKR_VISIBILITY_JOB_RUNNING".equals(setting.getKey())){

                    SettingEntity[] settingsEntity =  ao.find(SettingEntity.class, Query.select().where("key".toUpperCase()+" = ?", setting.getKey()));

                    if(settingsEntity != null && settingsEntity.length > 0) {
                        ao.delete(settingsEntity[0]);
                    }
                }
            }
        }
        // Invalidation runs even when nothing was deleted.
        invalidateCache();
    }

    public boolean healthCheck() {

        return false;

    }

    /**
     * Drops the single map entry and every per-key entry, and invalidates the conditions cache,
     * since each write can change what any of them hold.
     */
    private void invalidateCache() {
        if(cache != null) {
            cache.remove(CACHE_KEY);
        }
        if(keyValCache != null) {
            keyValCache.removeAll();
        }
        conditionsCache.invalidateCache();
    }

    /**
     * Deletes only the first row with the key, and invalidates the caches only when such a row
     * existed.
     */
    public void delete(Long companyId, final String key) {
        SettingEntity[] settings = ao.find(SettingEntity.class, Query.select().where("key".toUpperCase()+" = ?", key) );
        if(settings != null && settings.length > 0) {
            ao.delete(settings[0]);
            invalidateCache();
        }
    }
}
