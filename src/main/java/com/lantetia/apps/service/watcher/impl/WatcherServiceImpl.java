/*
 * Manages watches on entities. startWatching validates a WatcherVo before asking WatcherDao to
 * create the watch, stopWatching removes a watch only if one exists, and the two finders delegate
 * to the DAO. Validation failures come back as I18n-translated messages on a ServiceResponse
 * rather than as exceptions. Entity existence is confirmed by every WatcherEntityService bean
 * found at call time.
 */
package com.lantetia.apps.service.watcher.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WatcherConverterConfig;
import com.lantetia.apps.persistence.dao.watcher.WatcherDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.watcher.WatcherEntityService;
import com.lantetia.apps.service.watcher.WatcherService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.watcher.WatcherVo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Component
@Transactional
public class WatcherServiceImpl implements WatcherService {

    private static Logger logger = LoggerFactory.getLogger(WatcherServiceImpl.class);
    private final WatcherDao<Watcher> dao;
    private final UserService userService;
    private final I18n i18n;

    @Inject
    public WatcherServiceImpl(WatcherDao<Watcher> dao, UserService userService, I18n i18n) {
        this.dao = dao;
        this.userService = userService;
        this.i18n = i18n;
    }

    @Override
    public ServiceResponse<Watcher> startWatching(Long companyId, WatcherVo watcherVo, WatcherConverterConfig watcherConverterConfig) {
        ServiceResponse<Watcher> response = new ServiceResponse<>();

        // This lookup takes the company id from watcherVo, while the user lookup and the final
        // save use the companyId argument.
        List<Watcher> watchers = this.dao.findWatcher(watcherVo.getCompanyId(), watcherVo.getEntityId(), watcherVo.getType(), watcherVo.getUser().getId(), new WatcherConverterConfig());
        Optional<User> userOpt = this.userService.findById(companyId, watcherVo.getUser().getId(), new UserConverterConfig());

        if(!userOpt.isPresent()) {
            return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
        }

        if(! CollectionUtils.isEmpty(watchers)) {
            return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.service.directory.team.user.invalid"));
        }

        Map<String, WatcherEntityService> beans = BeanCreator.getBeansOfType(WatcherEntityService.class);
        Collection<WatcherEntityService> services = beans.values();
        // Every bean that answers false adds its own message, so two rejecting beans give two
        // messages; with no beans found, no entity check happens.
        for (WatcherEntityService service : services) {
            boolean isExists = service.isEntityExists(companyId, watcherVo.getEntityId(), watcherVo.getType());
            if(! isExists) {
                response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.service.entity.invalid"));
            }
        }

        // Only when no message was added is the watch saved and its populated form set as the
        // instance.
        if(!response.hasAnyErrors()){
            Watcher watcher = this.dao.startWatching(companyId, watcherVo, watcherConverterConfig);
            response.setInstance(WatcherVo.populate(watcher));
        }
        return response;
    }

    @Override
    public ServiceResponse<Boolean> stopWatching(Long companyId, WatcherVo watcherVo) {
        // A watch that does not exist adds an error and skips deletion; the instance is set to
        // TRUE only after the DAO call.
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        List<Watcher> watchers = this.dao.findWatcher(watcherVo.getCompanyId(), watcherVo.getEntityId(), watcherVo.getType(), watcherVo.getUser().getId(), new WatcherConverterConfig());
        if(CollectionUtils.isEmpty(watchers)) {
            response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.service.directory.team.user.invalid"));
        }
        if(!response.hasAnyErrors()) {
            this.dao.stopWatching(companyId, watcherVo);
            response.setInstance(java.lang.Boolean.TRUE);
        }
        return response;
    }

    @Override
    public List<Watcher> findByEntityIdAndType(Long companyId, Long entityId, Integer type,
            WatcherConverterConfig watcherConverterConfig) {
        return this.dao.findByEntityIdAndType(companyId, entityId, type, watcherConverterConfig);
    }

    @Override
    public List<Watcher> findWatcher(Long companyId, Long entityId, Integer type, Long userId, WatcherConverterConfig watcherConverterConfig) {
        return this.dao.findWatcher(companyId, entityId, type, userId, watcherConverterConfig);
    }
}
