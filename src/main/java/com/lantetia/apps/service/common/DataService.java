/*
 * Supplies pie chart data for one gadget type and id within a company, for a given user.
 */
package com.lantetia.apps.service.common;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.PieChartVo;

public interface DataService {
    public ServiceResponse<PieChartVo> getPieChartData(Long companyId, User loggedinUser, String gadgetType, Long gadgetTypeId);
}
