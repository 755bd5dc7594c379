/*
 * Passes each token save, delete and lookup straight to TokenDao with the same arguments, adding
 * no logic of its own.
 */
package com.lantetia.apps.service.token.impl;

import com.lantetia.apps.persistence.dao.token.TokenDao;
import com.lantetia.apps.persistence.entity.token.Token;
import com.lantetia.apps.service.token.TokenService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class TokenServiceImpl implements TokenService {

    private final TokenDao<Token> tokenDao;

    @Inject
    public TokenServiceImpl(TokenDao<Token> tokenDao) {
        this.tokenDao = tokenDao;
    }

    @Override
    public void save(Long companyId, Token token) {
        this.tokenDao.save(companyId, token);
    }

    @Override
    public void delete(Long companyId, String state, int tokenTypeId) {
        this.tokenDao.delete(companyId, state, tokenTypeId);
    }

    @Override
    public Token get(Long companyId, String state, int type) {
        return this.tokenDao.get(companyId, state, type);
    }

    /**
     * This lookup additionally narrows by accountId.
     */
    @Override
    public Token get(Long companyId, String accountId, String state, int type) {
        return this.tokenDao.get(companyId, accountId, state, type);
    }

}
