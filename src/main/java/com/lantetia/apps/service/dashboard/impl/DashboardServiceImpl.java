/*
 * Handles dashboards and their gadgets for a company: it validates and saves dashboard views,
 * loads and picks dashboards, and adds, edits and removes gadgets. Every write path first runs
 * checks that add messages to a ServiceResponse, and it calls the DAOs only when no error was
 * recorded, so callers must inspect the response rather than expect exceptions.
 * validateDashboardOwner is the shared gate: it rejects missing, non-dashboard, system and
 * foreign-owned dashboards, and each gadget operation applies it to the dashboard the gadget
 * belongs to. Successful create, update and get calls also record the dashboard as the user's last
 * viewed one.
 */
package com.lantetia.apps.service.dashboard.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.gadget.GadgetDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.gadget.Gadget;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.dashboard.DashboardService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.dashboard.DashboardVo;
import com.lantetia.apps.vo.gadget.GadgetVo;
import com.lantetia.apps.vo.view.ViewVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Being transactional at class level, each public call runs in one transaction, so a saved view
 * and its last-view record are persisted together.
 */
@Component
@Transactional
public class DashboardServiceImpl implements DashboardService {
    private final I18n i18n;
    private final ViewDao<View> viewDao;
    private final GadgetDao<Gadget> gadgetDao;

    private static final String DASHBOARD_OWNER_ERROR = "com.lantetia.apps.core.dashboard.save.error.owner.invalid";
    private static final String PERMISSION_MSG = "com.lantetia.apps.core.permission.error";
    private static final String GADGET_INVALID_MSG = "com.lantetia.apps.core.gadget.invalid";

    @Inject
    public DashboardServiceImpl(I18n i18n, ViewDao<View> viewDao, GadgetDao<Gadget> gadgetDao) {
        this.i18n = i18n;
        this.viewDao = viewDao;
        this.gadgetDao = gadgetDao;
    }

    @Override
    public ServiceResponse<DashboardVo> create(Long companyId, User loggedInUser, DashboardVo dashboardVo) {
        // Clearing the id forces save onto the create branch and skips the ownership check, even
        // if the client sent an id.
        dashboardVo.setId(null);
        ServiceResponse<DashboardVo> response = validateAndSave(companyId, loggedInUser, dashboardVo);
        if (!response.hasAnyErrors()) {
            DashboardVo view = response.getInstance();
            // The ids come from the saved result, so the new view's generated id is what gets
            // recorded as last viewed.
            viewDao.saveLastView(view.getCompanyId(), view.getOwnerId(), view.getId());
        }
        return response;
    }

    /**
     * The type check runs before any other validation and returns at once, so a wrong type reports
     * only that one error.
     */
    public ServiceResponse<DashboardVo> validateAndSave(Long companyId, User loggedInUser, DashboardVo dashboardVo) {
        ServiceResponse<DashboardVo> response = ServiceResponse.createInstance();
        // 7 is the dashboard view type
        if (!dashboardVo.getType().equals(View.TYPE_DASHBOARD)) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.dashboard.invalid.type"));
            return response;
        }
        return save(companyId, loggedInUser, dashboardVo);
    }

    private ServiceResponse<DashboardVo> save(Long companyId, User loggedInUser, DashboardVo dashboardVo) {
        ServiceResponse<DashboardVo> response = new ServiceResponse<DashboardVo>();
        validateDashboardForm(companyId, loggedInUser, response, dashboardVo);
        if (response.hasAnyErrors()) {
            return response;
        }
        // The logged-in user is passed as the view's owner, and a null system flag counts as
        // false. Sharing settings are copied from the permissions object, which must not be null
        // here.
        View v = new ViewVo(dashboardVo.getId(), dashboardVo.getCompanyId(), loggedInUser, dashboardVo.getName(),
                dashboardVo.getType(), null, null, Boolean.TRUE.equals(dashboardVo.getSystem()), dashboardVo.getPermissions().getSharedWith());
        v.setSharedTeams(dashboardVo.getPermissions().getSharedTeams());
        v.setSharedUsers(dashboardVo.getPermissions().getSharedUsers());
        v.setDescription(dashboardVo.getDescription());
        v.setDefaultSequence(0);
        View vCreated;
        // Only a positive id is treated as an existing dashboard; null, zero or negative ids
        // create a new one.
        if (dashboardVo.getId() != null && dashboardVo.getId() > 0) {
            vCreated = viewDao.update(companyId, v);
        } else {
            vCreated = viewDao.create(companyId, v);
        }
        // The returned owner id is the one the client sent, not one read back from the stored
        // view.
        DashboardVo createdDashView = CommonUtils.toDashboardVo(vCreated, dashboardVo.getOwnerId());
        response.setInstance(createdDashView);
        return response;
    }

    private void validateDashboardForm(Long companyId, User loggedInUser, ServiceResponse<DashboardVo> response, DashboardVo dashboardVo) {
        // Name errors and the duplicate lookup are exclusive: a blank or over-long name skips the
        // database check. A 255-character name passes the length test, while 256 characters fail.
        if (StringUtils.isBlank(dashboardVo.getName()) || dashboardVo.getName().length() > 255) {
            response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
        } else {
            // The dashboard's own id is passed along with owner, name, type and system flag, so
            // the DAO can tell an existing dashboard from a clashing one.
            boolean duplicate = viewDao.checkDuplicateByNameAndOwnerAndType(companyId, dashboardVo.getId(), dashboardVo.getOwnerId(),
                    dashboardVo.getName(), dashboardVo.getType(), dashboardVo.getSystem());
            if (duplicate) {
                response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
            }
        }
        // Ownership is only checked for existing dashboards; new ones have nothing stored to
        // compare against.
        if (dashboardVo.getId() != null && dashboardVo.getId() > 0) {
            validateDashboardOwner(companyId, response, dashboardVo.getId(), loggedInUser);
        }
        // With sharing set to selected users, at least one team or user is required; null and
        // empty lists both count as none. For example, teams [] and users null give an error on
        // the sharedTeams field.
        if (dashboardVo.getPermissions().getSharedWith().intValue() == SharedWithOptsEnum.SELECT_USERS.getId().intValue()
                && (dashboardVo.getPermissions().getSharedTeams() == null || dashboardVo.getPermissions().getSharedTeams().isEmpty())
                && (dashboardVo.getPermissions().getSharedUsers() == null || dashboardVo.getPermissions().getSharedUsers().isEmpty())) {
            response.addError("sharedTeams", i18n.getText("com.lantetia.apps.core.view.shared.not.selected"));
        }
    }

    /**
     * The response is typed as ServiceResponse<?> so dashboard, Boolean and Gadget responses can
     * all share this check. It only adds messages; callers decide whether to stop.
     */
    private void validateDashboardOwner(Long companyId, ServiceResponse<?> response, Long dashboardId, User loggedInUser) {
        ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
        // The owner converter config makes the loaded view carry its owner, which the last check
        // compares with the logged-in user.
        viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        Optional<View> vOpt = viewDao.findById(companyId, dashboardId, viewConverterConfig);
        if (!vOpt.isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.core.dashboard.save.error.not.found"));
        } else {
            View view = vOpt.get();
            if (!Integer.valueOf(View.TYPE_DASHBOARD).equals(view.getType())) {
                response.addErrorMessage(i18n.getText(PERMISSION_MSG));
                return;
            }
            // Any dashboard flagged as system is refused, whatever its owner.
            if (Boolean.TRUE.equals(view.getSystem()) && Integer.valueOf(View.TYPE_DASHBOARD).equals(view.getType())) {
                response.addErrorMessage(i18n.getText(PERMISSION_MSG));
                return;
            }
            // Only a non-system view whose owner is set and differs is rejected, so an ownerless
            // view or a null system flag passes this check.
            if (Boolean.FALSE.equals(view.getSystem()) && view.getOwner() != null && !view.getOwner().getId().equals(loggedInUser.getId())) {
                response.addErrorMessage(i18n.getText(DASHBOARD_OWNER_ERROR));
            }
        }
    }

    @Override
    public ServiceResponse<DashboardVo> update(Long companyId, User loggedInUser, DashboardVo dashboardVo) {
        // Unlike create, the id is kept, so a positive id goes through the ownership check and
        // viewDao.update.
        ServiceResponse<DashboardVo> response = validateAndSave(companyId, loggedInUser, dashboardVo);
        if (!response.hasAnyErrors()) {
            DashboardVo dashboard = response.getInstance();
            viewDao.saveLastView(dashboard.getCompanyId(), dashboard.getOwnerId(), dashboard.getId());
        }
        return response;
    }

    @Override
    public List<DashboardVo> dashboardPicker(Long companyId, Long userId, String query) {
        List<View> views = viewDao.findUserViews(companyId, userId, View.TYPE_DASHBOARD, query);
        List<DashboardVo> dashboardVos = new ArrayList<>();
        for (View v : views) {
            // Views without an owner map to a null owner id rather than failing.
            dashboardVos.add(CommonUtils.toDashboardVo(v, v.getOwner() != null ? v.getOwner().getId() : null));
        }
        return dashboardVos;
    }

    @Override
    public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // Deletion is refused unless the user may edit the dashboard; the DAO's Boolean result is
        // returned as is.
        validateDashboardOwner(companyId, response, id, loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        response.setInstance(viewDao.delete(companyId, id, loggedInUser.getId()));
        return response;
    }

    @Override
    public ServiceResponse<Gadget> addGadget(Long companyId, User loggedInUser, GadgetVo gadgetVo) {
        ServiceResponse<Gadget> response = ServiceResponse.createInstance();
        validateDashboardOwner(companyId, response, gadgetVo.getDashboardId(), loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        int total = gadgetDao.countGadgets(companyId, gadgetVo.getDashboardId());
        // A dashboard holds at most 20 gadgets: with 19 stored the add succeeds and makes the
        // 20th, and with 20 it is refused.
        if (total >= 20) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.gadget.add.limit"));
        }
        int sequence = gadgetDao.getMaxSequence(companyId, gadgetVo.getDashboardId());
        // New gadgets go after the current last one; if the highest stored sequence is 4, the new
        // gadget gets 5.
        gadgetVo.setSequence(sequence + 1);
        Gadget gadget = gadgetDao.add(companyId, gadgetVo);
        return response.setInstance(gadget);
    }

    @Override
    public ServiceResponse<Gadget> updateGadget(Long companyId, User loggedInUser, GadgetVo gadgetVo) {
        ServiceResponse<Gadget> response = ServiceResponse.createInstance();
        Optional<Gadget> gadgetOpt = gadgetDao.findById(companyId, gadgetVo.getId());
        if (!gadgetOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(GADGET_INVALID_MSG));
        }
        // Only the configuration is taken from the request; every other field comes from the
        // stored gadget, and ownership is checked against its stored dashboard, not any dashboard
        // id the client sent.
        Gadget gadget = GadgetVo.populate(gadgetOpt.get());
        validateDashboardOwner(companyId, response, gadget.getDashboardId(), loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        gadget.setConfiguration(gadgetVo.getConfiguration());
        // The cast requires populate to return a GadgetVo.
        Gadget updated = gadgetDao.update(companyId, (GadgetVo) gadget);
        return response.setInstance(updated);
    }

    @Override
    public ServiceResponse<Boolean> deleteGadget(Long companyId, User loggedInUser, Long id) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<Gadget> gadgetOpt = gadgetDao.findById(companyId, id);
        if (!gadgetOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(GADGET_INVALID_MSG));
        }
        Gadget gadget = gadgetOpt.get();
        // The dashboard id is read from the stored gadget, so the caller cannot choose which
        // dashboard the permission check uses.
        validateDashboardOwner(companyId, response, gadget.getDashboardId(), loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        gadgetDao.delete(companyId, id);
        return response.setInstance(Boolean.TRUE);
    }

    @Override
    public ServiceResponse<Boolean> canEditGadget(Long companyId, User loggedInUser, Long id) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<Gadget> gadgetOpt = gadgetDao.findById(companyId, id);
        if (!gadgetOpt.isPresent()) {
            // A missing gadget yields false with no error message, unlike updateGadget and
            // deleteGadget.
            return response.setInstance(false);
        }
        Gadget gadget = gadgetOpt.get();
        validateDashboardOwner(companyId, response, gadget.getDashboardId(), loggedInUser);
        // The answer is true only when the owner check added no errors; any messages it added stay
        // on the response.
        return response.setInstance(!response.hasAnyErrors());
    }

    @Override
    public List<Gadget> getGadgets(Long companyId, Long dashboardId) {
        return gadgetDao.getGadgets(companyId, dashboardId);
    }

    @Override
    public ServiceResponse<DashboardVo> getDashboard(Long companyId, User loggedInUser, Long dashboardId) {
        ServiceResponse<DashboardVo> response = ServiceResponse.createInstance();
        View v = null;
        // A null, zero or negative id falls back to the user's last viewed dashboard.
        if (dashboardId != null && dashboardId > 0) {
            Optional<View> vOpt = viewDao.findByIdForUser(companyId, dashboardId, loggedInUser.getId());
            v = vOpt.orElse(null);
        } else {
            v = viewDao.getLastView(companyId, loggedInUser.getId(), View.TYPE_DASHBOARD);
        }
        if (v == null) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.selected.dashboard.error"));
        }
        // Every successful lookup, including the fallback, is stored again as the user's last
        // viewed dashboard.
        viewDao.saveLastView(companyId, loggedInUser.getId(), v.getId());
        DashboardVo dashboard = CommonUtils.toDashboardVo(v, v.getOwner() != null ? v.getOwner().getId() : null);
        return response.setInstance(dashboard);
    }
}
