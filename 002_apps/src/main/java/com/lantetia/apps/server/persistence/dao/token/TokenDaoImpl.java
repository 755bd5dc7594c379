/*
 * Stores and looks up token rows in ActiveObjects, each keyed by a state value and an integer type
 * and optionally tied to an account id. save inserts a row, get reads one back as a TokenVo, and
 * delete removes every row that matches a state and type. Column names are built by upper-casing
 * lowercase literals, so every insert and query refers to ACCOUNT_ID, STATE_VALUE and TYPE.
 */
package com.lantetia.apps.server.persistence.dao.token;

import com.lantetia.apps.persistence.dao.token.TokenDao;
import com.lantetia.apps.persistence.entity.token.Token;
import com.lantetia.apps.server.persistence.entity.token.TokenEntity;
import com.lantetia.apps.vo.token.TokenVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class TokenDaoImpl implements TokenDao<Token> {
    private final ActiveObjects ao;

    @Inject
    public TokenDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Save.
     *
     * @param companyId the company id
     * @param token     the token
     */
    @Override
    public void save(Long companyId, Token token) {

        // Each call inserts a new row, so saving the same state and type twice leaves two rows,
        // and get then returns whichever of them comes first.
        ao.create(TokenEntity.class,
                new DBParam("account_id".toUpperCase(), token.getAccountId()),
                new DBParam("state_value".toUpperCase(), token.getStateValue()),
                new DBParam("type".toUpperCase(), token.getType())

        );

    }

    /**
     * Delete.
     *
     * @param companyId the company id
     * @param state     the state
     * @param type      the type
     */
    @Override
    public void delete(Long companyId, String state, int type) {
        StringBuilder qStr = new StringBuilder();
        // Builds the clause "STATE_VALUE = ? AND TYPE = ?"; state and type bind to the two
        // placeholders in that order, so the argument order passed to where must match.
        qStr.append("state_value".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("type".toUpperCase()).append(" = ?");

        Query q = Query.select().from(TokenEntity.class);
        q = q.where((qStr.toString()), state, type);
        TokenEntity[] entities = ao.find(TokenEntity.class, q);
        // All matching rows are deleted in one call; with no match nothing is removed and no error
        // is raised.
        if (entities != null && entities.length > 0) {
            ao.delete(entities);
        }
    }

    /**
     * Gets the.
     *
     * @param companyId the company id
     * @param state     the state
     * @param type      the type
     * @return the token
     */
    @Override
    public Token get(Long companyId, String state, int type) {
        Token token = null;
        StringBuilder qStr = new StringBuilder();
        qStr.append("state_value".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("type".toUpperCase()).append(" = ?");

        Query q = Query.select().from(TokenEntity.class);
        q = q.where((qStr.toString()), state, type);
        TokenEntity[] entities = ao.find(TokenEntity.class, q);
        // Returns null when no row matches; when several match, the first in the result array is
        // used, and the query sets no order.
        if (entities != null && entities.length > 0) {
            TokenEntity entity = entities[0];
            // The VO gets the row id, null for its second argument, and the stored type unboxed
            // with intValue, so the row's type must be non-null to be read.
            token = new TokenVo(entity.getId(), null, entity.getAccountId(), entity.getStateValue(), entity.getType().intValue());
        }
        return token;
    }

    /**
     * Gets the.
     *
     * @param companyId the company id
     * @param accountId the account id
     * @param state     the state
     * @param type      the type
     * @return the token
     */
    @Override
    public Token get(Long companyId, String accountId, String state, int type) {
        Token token = null;
        StringBuilder qStr = new StringBuilder();
        // Same lookup as the two-key get, narrowed by ACCOUNT_ID; the three values bind in the
        // order account id, state, type.
        qStr.append("account_id".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("state_value".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("type".toUpperCase()).append(" = ?");

        Query q = Query.select().from(TokenEntity.class);
        q = q.where((qStr.toString()), accountId, state, type);
        TokenEntity[] entities = ao.find(TokenEntity.class, q);
        if (entities != null && entities.length > 0) {
            TokenEntity entity = entities[0];
            token = new TokenVo(entity.getId(), null, entity.getAccountId(), entity.getStateValue(), entity.getType().intValue());
        }
        return token;
    }
}
