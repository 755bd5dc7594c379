package com.lantetia.apps.service.token;

import com.lantetia.apps.persistence.entity.token.Token;

/**
 * Provides data save, delete and retrieval related abstract facility for Token
 * of {@link Token} entity.
 *
 */
public interface TokenService {

    /**
     * Saves the {@link Token}.
     * 
     * @param token
     *            {@link Token} object,
     */
    void save(Long companyId, Token token);

    /**
     * Delete matching {@link Token} for the {@code state} and
     * {@code tokenTypeId} from persistence store.
     * 
     * @param state
     *            corresponding tenant's state.
     * @param tokenTypeId
     *            Token Type identifier.
     */
    void delete(Long companyId, String state, int tokenTypeId);

    /**
     * Retrieves matching {@link Token} for the {@code state} and {@code type}
     * from persistence store.
     * 
     * @param state
     *            corresponding tenant's state.
     * @param type
     *            Token Type identifier.
     * @return retrieved {@link Token}.
     */
    Token get(Long companyId, String state, int type);

    /**
     * Retrieves matching {@link Token} for the {@code accountId}, {@code state}
     * and {@code type} from persistence store.
     * 
     * @param state
     *            corresponding tenant's state.
     * @param type
     *            Token Type identifier.
     * @return retrieved {@link Token}.
     */
    Token get(Long companyId, String accountId, String state, int type);

}
