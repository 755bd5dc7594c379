/*
 * Implements the sync log mapping by plain field copying, with no conversion or defaulting of
 * values. The list method delegates each element to the single-object method, so both produce
 * identical VOs. A null input gives null back at both levels, and a null field in the entity
 * becomes null in the VO.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.HrmsSyncLog;
import com.lantetia.apps.server.persistence.entity.directory.HrmsSyncLogEntity;
import com.lantetia.apps.vo.directory.HrmsSyncLogVo;

import java.util.ArrayList;
import java.util.List;

public class HrmsSyncLogMapperImpl implements HrmsSyncLogMapper {

    @Override
    public HrmsSyncLogVo hrmsSyncLogEntityToHrmsSyncLogVo(HrmsSyncLogEntity hrmsSyncLog) {
        // A null entity maps to null, not to an empty VO, because this mapper sets no null-value
        // strategy.
        if ( hrmsSyncLog == null ) {
            return null;
        }

        HrmsSyncLogVo hrmsSyncLogVo = new HrmsSyncLogVo();

        // Each getter result is passed straight through, so null audit fields or counters stay
        // null in the VO.
        hrmsSyncLogVo.setCreatedBy( hrmsSyncLog.getCreatedBy() );
        hrmsSyncLogVo.setCreated( hrmsSyncLog.getCreated() );
        hrmsSyncLogVo.setModifiedBy( hrmsSyncLog.getModifiedBy() );
        hrmsSyncLogVo.setModified( hrmsSyncLog.getModified() );
        hrmsSyncLogVo.setId( hrmsSyncLog.getId() );
        hrmsSyncLogVo.setSyncType( hrmsSyncLog.getSyncType() );
        hrmsSyncLogVo.setServer( hrmsSyncLog.getServer() );
        hrmsSyncLogVo.setFileName( hrmsSyncLog.getFileName() );
        hrmsSyncLogVo.setFilePath( hrmsSyncLog.getFilePath() );
        hrmsSyncLogVo.setTotalRecords( hrmsSyncLog.getTotalRecords() );
        hrmsSyncLogVo.setSuccessfulRecords( hrmsSyncLog.getSuccessfulRecords() );
        hrmsSyncLogVo.setPartialSuccessfulRecords( hrmsSyncLog.getPartialSuccessfulRecords() );
        hrmsSyncLogVo.setFailedRecords( hrmsSyncLog.getFailedRecords() );
        hrmsSyncLogVo.setOutputJson( hrmsSyncLog.getOutputJson() );

        return hrmsSyncLogVo;
    }

    @Override
    public List<HrmsSyncLog> hrmsSyncLogEntiColleToHrmsSyncLogVoColle(List<HrmsSyncLogEntity> entity) {
        if ( entity == null ) {
            return null;
        }

        // Presized to the source size; a null element produces a null entry. Adding HrmsSyncLogVo
        // to a List<HrmsSyncLog> compiles only because the VO is a subtype of HrmsSyncLog.
        List<HrmsSyncLog> list = new ArrayList<HrmsSyncLog>( entity.size() );
        for ( HrmsSyncLogEntity hrmsSyncLogEntity : entity ) {
            list.add( hrmsSyncLogEntityToHrmsSyncLogVo( hrmsSyncLogEntity ) );
        }

        return list;
    }
}
