/*
 * Describes a gadget tied to a dashboard id and a company, with a gadget key, a sequence number
 * and a configuration string, plus the audit fields inherited from Auditable.
 */
package com.lantetia.apps.persistence.entity.gadget;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.gadget.GadgetVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * JSON read into this interface type is deserialized into a GadgetVo instance.
 */
@JsonDeserialize(as = GadgetVo.class)
public interface Gadget extends Auditable{
    Long getId();

    void setId(Long id);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    String getGadgetKey();

    void setGadgetKey(String gadgetKey);

    Integer getSequence();

    void setSequence(Integer sequence);

    String getConfiguration();

    void setConfiguration(String configuration);

    Long getDashboardId();

    void setDashboardId(Long dashboardId);
}
