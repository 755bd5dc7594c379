/*
 * Manages dashboards and their gadgets within a company: create, update, delete and fetch
 * dashboards, pick them by search text, and add, update, delete and edit-check gadgets. Most
 * operations take the logged-in user and return a ServiceResponse that carries either the result
 * or validation errors. The picker and the gadget listing instead return plain lists, chosen by
 * ids and search text.
 */
package com.lantetia.apps.service.dashboard;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.gadget.Gadget;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.dashboard.DashboardVo;
import com.lantetia.apps.vo.gadget.GadgetVo;

import java.util.List;

public interface DashboardService {
    ServiceResponse<DashboardVo> create(Long companyId, User loggedinUser, DashboardVo dashboard);
    ServiceResponse<DashboardVo> update(Long companyId, User loggedinUser, DashboardVo dashboard);
    List<DashboardVo> dashboardPicker(Long companyId, Long userAccountId, String searchText);
    ServiceResponse<Boolean> delete(Long companyId, User loggedinUser, Long dashboardId);

    ServiceResponse<Gadget> addGadget(Long companyId, User loggedinUser, GadgetVo gadget);

    ServiceResponse<Gadget> updateGadget(Long companyId, User loggedinUser, GadgetVo gadget);

    ServiceResponse<Boolean> deleteGadget(Long companyId, User loggedinUser, Long gadgetId);

    ServiceResponse<Boolean> canEditGadget(Long companyId, User loggedinUser, Long gadgetId);

    List<Gadget> getGadgets(Long companyId, Long dashboardId);

    ServiceResponse<DashboardVo> getDashboard(Long companyId, User loggedinUser, Long dashboardId);
}
