/*
 * Spring component implementing ConfluenceDao with no storage access: the lookup returns null for
 * every company, and the save returns the given ConfluenceKeyVo as it was passed in.
 */
package com.lantetia.apps.server.persistence.dao.confluence;

import com.lantetia.apps.persistence.dao.confluence.ConfluenceDao;
import com.lantetia.apps.persistence.entity.confluence.ConfluenceKey;
import com.lantetia.apps.vo.ConfluenceKeyVo;

import org.springframework.stereotype.Component;

@Component
public class ConfluenceDaoImpl implements ConfluenceDao {

    @Override
    public ConfluenceKey getConfluenceKey(Long companyId){
       return null;
    }

    @Override
    public ConfluenceKey saveConfluenceKey(Long companyId, ConfluenceKeyVo confluenceKey) {
        return confluenceKey;
    }
}
