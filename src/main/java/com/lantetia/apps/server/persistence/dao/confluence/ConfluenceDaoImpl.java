/*
 * Spring component for Confluence keys whose lookup returns null and whose save hands back the
 * passed value object, which is therefore a ConfluenceKey.
 */
package com.lantetia.apps.server.persistence.dao.confluence;

import com.lantetia.apps.persistence.dao.confluence.ConfluenceDao;
import com.lantetia.apps.persistence.entity.confluence.ConfluenceKey;
import com.lantetia.apps.vo.ConfluenceKeyVo;

import org.springframework.stereotype.Component;

@Component
public class ConfluenceDaoImpl implements ConfluenceDao {

    @Override
    public ConfluenceKey getConfluenceKey(Long companyId) {
        return null;
    }

    @Override
    public ConfluenceKey saveConfluenceKey(Long companyId, ConfluenceKeyVo confluenceKey) {
        // Neither companyId nor any store is touched here.
        return confluenceKey;
    }
}
