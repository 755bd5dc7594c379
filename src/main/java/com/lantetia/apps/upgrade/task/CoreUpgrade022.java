/*
 * Upgrade step that adds, for one company, a system view of type 9 shared with all users, but only
 * when the DAO reports that no such view exists. The presence check and the insert run in one
 * transaction, and the view gets a localized title, five fixed columns and default sequence 1.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.view.ViewVo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

//Create view "Show To All User" for Users segment if it does not exists

@Component
public class CoreUpgrade022 extends UpgradeTask {

    private static Logger logger = LoggerFactory.getLogger(CoreUpgrade022.class);

    private UpgradeVersion uv = UpgradeVersion.valueOf(149);

    protected final ViewDao<View> viewDao;
    protected final I18n i18n;

    @Inject
    public CoreUpgrade022(ViewDao<View> viewDao, I18n i18n) {
        this.viewDao = viewDao;
        this.i18n = i18n;
    }
    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    @Transactional
    public void upgrade(Long companyId, UpgradeVersion mv) {
        Boolean isPresent = viewDao.isSystemViewPresent(companyId, 9);
        // Only an explicit FALSE creates the view; a TRUE or a null result leaves the company
        // unchanged.
        if (Boolean.FALSE.equals(isPresent)) {
            // JSON array of five columns with ids -1 to -5, each of type 8, whose names are the
            // message keys for user, role, designation, manager and teams.
            String columns = "[{\"id\":-1,\"name\":\"companyDirectory.users.user\",\"type\":8},{\"id\":-2,\"name\":\"companyDirectory.users.role\",\"type\":8},{\"id\":-3,\"name\":\"companyDirectory.users.designation\",\"type\":8},{\"id\":-4,\"name\":\"companyDirectory.users.manager\",\"type\":8},{\"id\":-5,\"name\":\"companyDirectory.users.teams\",\"type\":8}]";
            // The title is resolved through i18n while the upgrade runs and stored as plain text;
            // the last argument is the numeric id of the all-users sharing option.
            View view = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.core.segment.shared.with.all.users"), 9, null, columns, true, SharedWithOptsEnum.ALL_USERS.getId().intValue());
            view.setDefaultSequence(1);
            viewDao.create(companyId, view);
        }
        logger.error("Upgrade task {} executed successfully", getUpgradeVersion().getVersion());
    }
}
