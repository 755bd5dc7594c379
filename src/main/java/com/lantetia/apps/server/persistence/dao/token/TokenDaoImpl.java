/*
 * Stores tokens made of account id, state value and type, and finds or removes them by state and
 * type, with an optional account filter for reads. Each query builds its WHERE clause from
 * uppercase column names with ? placeholders, so values are bound in order rather than spliced
 * into the SQL. Reads build a TokenVo from the first matching row and return null when nothing
 * matches.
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

    @Override
    public void save(Long companyId, Token token) {
        // ActiveObjects expects column names in uppercase
        ao.create(TokenEntity.class, new DBParam[] { new DBParam("account_id".toUpperCase(), token.getAccountId()),
                new DBParam("state_value".toUpperCase(), token.getStateValue()),
                new DBParam("type".toUpperCase(), token.getType()) });
    }

    /**
     * Removes every row matching both state and type; when nothing matches, no delete is issued.
     */
    public void delete(Long companyId, String state, int type) {
        StringBuilder qStr = new StringBuilder();
        qStr.append("state_value".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("type".toUpperCase()).append(" = ?");

        // Parameters bind in placeholder order: state goes to STATE_VALUE, then type to TYPE.
        Query q = Query.select().from(TokenEntity.class).where(qStr.toString(), state, type);
        TokenEntity[] entities = ao.find(TokenEntity.class, q);
        if (entities != null && entities.length > 0) {
            ao.delete(entities);
        }
    }

    @Override
    public Token get(Long companyId, String state, int type) {
        // Stays null when no row matches, so callers get null instead of an exception.
        TokenVo vo = null;
        StringBuilder qStr = new StringBuilder();
        qStr.append("state_value".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("type".toUpperCase()).append(" = ?");

        Query q = Query.select().from(TokenEntity.class).where(qStr.toString(), state, type);
        TokenEntity[] entities = ao.find(TokenEntity.class, q);
        if (entities != null && entities.length > 0) {
            TokenEntity entity = entities[0];
            // The second constructor argument is always null here; only id, account, state and
            // type come from the row.
            vo = new TokenVo(entity.getId(),
                    null,
                    entity.getAccountId(),
                    entity.getStateValue(),
                    entity.getType());
        }

        // The cast only succeeds because TokenVo is a Token at runtime; a null passes through the
        // cast unchanged.
        return (Token) vo;
    }

    @Override
    public Token get(Long companyId, String accountId, String state, int type) {
        TokenVo vo = null;

        StringBuilder qStr = new StringBuilder();
        qStr.append("account_id".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("state_value".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("type".toUpperCase()).append(" = ?");

        // Binds account, state, then type to match the three placeholders; when several rows
        // match, only the first is returned.
        Query q = Query.select().from(TokenEntity.class).where(qStr.toString(), accountId, state, type);
        TokenEntity[] entities = ao.find(TokenEntity.class, q);
        if (entities != null && entities.length > 0) {
            TokenEntity entity = entities[0];
            vo = new TokenVo(entity.getId(),
                    null,
                    entity.getAccountId(),
                    entity.getStateValue(),
                    entity.getType());
        }

        return (Token) vo;
    }

}
