/*
 * Gives admin users the company's stored Confluence key, creating and saving one on first request.
 * The encryption key and add-on key are read from configuration once, in the constructor. They are
 * passed to CommonUtils to derive the hash, which ConfluenceDao then stores for the company. The
 * account-based lookup queries by company alone, so the account id does not affect which key is
 * found.
 */
package com.lantetia.apps.service.confluence.impl;

import com.lantetia.apps.persistence.dao.confluence.ConfluenceDao;
import com.lantetia.apps.persistence.entity.confluence.ConfluenceKey;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.confluence.ConfluenceService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.ConfluenceKeyVo;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfluenceServiceImpl implements ConfluenceService {
    private ConfluenceDao dao;
    private I18n i18n;

    /**
     * Both values are read once in the constructor, so later changes to those properties are not
     * picked up.
     */
    String confluenceKey;
    String addonKey;

    @Inject
    public ConfluenceServiceImpl(ConfluenceDao confluenceDao
            , I18n i18n
            , ApplicationPropertiesProvider applicationPropertiesProvider
    ) {
        this.dao = confluenceDao;
        this.i18n = i18n;
        this.confluenceKey = applicationPropertiesProvider.getValue("app.confluence.encrytion.key");
        this.addonKey = applicationPropertiesProvider.getValue("addon.key");
    }

    @Override
    @Transactional
    public ConfluenceKey generateConfluenceHash(Long companyId, String accountId) {
        // Derives the key from the company, the add-on key, the encryption key and the account id.
        Optional<ConfluenceKeyVo> confluenceKeyOpt = CommonUtils.generateConfluenceHash(companyId, this.addonKey, this.confluenceKey, accountId);
        ConfluenceKey confluenceKey = confluenceKeyOpt.get();
        if (confluenceKeyOpt.isPresent()) {
            // The entity returned by the DAO replaces the generated one, so the caller receives
            // what was stored.
            confluenceKey = dao.saveConfluenceKey(confluenceKey.getCompanyId(), confluenceKeyOpt.get());
        }
        return confluenceKey;
    }

    @Override
    @Transactional
    public ConfluenceKey getConfluenceKey(Long companyId, String accountId) {
        // accountId is not used here, and the key is found by company id alone.
        return dao.getConfluenceKey(companyId);
    }
    @Override
    @Transactional
    public ServiceResponse<Map<String, String>> getConfluenceKey(Long companyId, User loggedInUser) {
        ServiceResponse<Map<String, String>> response = ServiceResponse.createInstance();
        // A non-admin gets only an error message and a null instance, and no lookup runs.
        if (!loggedInUser.isAdmin()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.permission.error"));
        }
        // Calls within this class do not pass through the Spring proxy, so the lookup and any save
        // share this method's transaction.
        ConfluenceKey confluenceData = getConfluenceKey(companyId, loggedInUser.getAccountId());
        // With no stored key, one is generated and saved here, so later calls find it instead of
        // generating again.
        if(confluenceData==null){
            confluenceData = generateConfluenceHash(companyId, loggedInUser.getAccountId());
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("confluenceKey", confluenceData.getKey());
        return response.setInstance(result);
    }
}
