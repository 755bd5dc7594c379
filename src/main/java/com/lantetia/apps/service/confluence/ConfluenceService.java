package com.lantetia.apps.service.confluence;

import com.lantetia.apps.persistence.entity.confluence.ConfluenceKey;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;

import java.util.Map;

/**
 * Keys are stored per company; generate saves one, and get looks one up.
 */
public interface ConfluenceService {

    /*
        Generate Confluence Key and store it in DB for further use.
    */
    public ConfluenceKey generateConfluenceHash(Long companyId, String userId);

     /*
        Get Confluence Key
    */
    public ConfluenceKey getConfluenceKey(Long companyId, String userId);
    public ServiceResponse<Map<String, String>> getConfluenceKey(Long companyId, User loggedInUser);
}
