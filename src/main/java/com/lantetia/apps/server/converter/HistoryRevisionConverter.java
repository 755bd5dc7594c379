/*
 * Copies a history revision entity into a HistoryRevisionVo.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.vo.history.HistoryRevisionVo;

public class HistoryRevisionConverter {

    private HistoryRevisionConverter() {
    }

    /**
     * Returns null for a null entity; otherwise only id, created and createdBy are copied, each
     * only when non-null, and the vo's other fields stay at their defaults.
     */
    public static HistoryRevisionVo historyEntityToVo(HistoryRevisionEntity entity) {
        HistoryRevisionVo historyRevisionVo=null;
        if(entity!=null) {
            historyRevisionVo = new HistoryRevisionVo();
            if (entity.getId() != null)
                historyRevisionVo.setId(entity.getId());
            if(entity.getCreated() != null)
                historyRevisionVo.setCreated(entity.getCreated());
            if(entity.getCreatedBy() != null)
                historyRevisionVo.setCreatedBy(entity.getCreatedBy());
        }
        return historyRevisionVo;
    }
}
