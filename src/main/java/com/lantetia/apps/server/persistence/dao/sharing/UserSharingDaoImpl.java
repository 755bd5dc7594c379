/*
 * Stores and queries user-sharing rows through ActiveObjects. Each row links a user (USER_ID) to a
 * shared item (SHARED_ID) under a type (TYPE_ID). Methods build SQL where-clauses with ?
 * placeholders and fill the parameter array in the same order. Found entities become UserSharingVo
 * objects, or, for getAllBySharedId, User objects via UserConverter. Only getAllBySharedId joins
 * tables, aliasing the sharing table as us and the user table as u; the other queries filter the
 * sharing table directly.
 */
package com.lantetia.apps.server.persistence.dao.sharing;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.sharing.UserSharingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.sharing.UserSharing;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.sharing.UserSharingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.sharing.UserSharingVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.stereotype.Component;

@Component
public class UserSharingDaoImpl implements UserSharingDao<UserSharing> {

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    /**
     * Placed between column names, so "SHARED_ID" + QUERY_CONSTANT + "TYPE_ID" +
     * QUERY_PARAM_CONSTANT yields "SHARED_ID = ? AND TYPE_ID = ? ".
     */
    static final private String QUERY_CONSTANT = " = ? AND ";
    static final private String QUERY_PARAM_CONSTANT = " = ? ";

    @Inject
    public UserSharingDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
        // ao fails fast on null; authenticationContext is stored as given and read only by create.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }

    @Override
    public UserSharing create(Long companyId, UserSharingVo userSharingVo) {
        // The user id comes from the value object's nested user, so userSharingVo.getUser() must
        // be non-null. Column names are upper-cased to match the queries.
        UserSharingEntity entity = ao.create(
                UserSharingEntity.class,
                new DBParam("user_id".toUpperCase(), userSharingVo.getUser().getId()),
                new DBParam("type_id".toUpperCase(), userSharingVo.getTypeId()),
                new DBParam("shared_id".toUpperCase(), userSharingVo.getSharedId()));
        // Called before conversion so that the returned value object reflects whatever audit
        // values this call sets on the entity.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        return toUserSharingImpl(entity);
    }

    @Override
    public List<User> getAllBySharedId(Long companyId, Long sharedId, Integer type) {

        ArrayList<Object> params = new ArrayList<>();
        params.add(sharedId);
        params.add(type);

        Object[] parameters = Iterables.toArray(params, Object.class);
        final String shareAlias = "us";
        final String userAlias = "u";

        // Selects users joined to their sharing rows on us.USER_ID = u.ID, with sharedId and type
        // filling "us.SHARED_ID = ? AND us.TYPE_ID = ? ".
        Query query = Query.select().alias(UserEntity.class, userAlias).alias(UserSharingEntity.class, shareAlias)
                .join(UserSharingEntity.class, shareAlias + "." + "user_id".toUpperCase() + " = " + userAlias + "." + "id".toUpperCase())
                .where(shareAlias + "." + "shared_id".toUpperCase() + QUERY_CONSTANT + shareAlias + "." + "type_id".toUpperCase() + QUERY_PARAM_CONSTANT, parameters);

        UserEntity[] entities = ao.find(UserEntity.class, query);

        // Going through a Set means the list order follows set iteration, not the order of the
        // database rows.
        Set<User> s = UserConverter.userEntityArrayToUserSet(entities, new UserConverterConfig());
        return new LinkedList<User>(s);
    }

    @Override
    public Optional<UserSharing> findBySharedId(Long companyId, Long sharedId, Long userId, Integer type) {

        ArrayList<Object> params = new ArrayList<>();
        params.add(sharedId);
        params.add(userId);
        params.add(type);

        Object[] parameters = Iterables.toArray(params, Object.class);
        // USER_ID sits on the sharing row itself, so no join is needed. The clause "SHARED_ID = ?
        // AND USER_ID = ? AND TYPE_ID = ? " takes sharedId, userId, type.
        Query query = Query.select()
                .where("shared_id".toUpperCase() + QUERY_CONSTANT + "user_id".toUpperCase() + QUERY_CONSTANT + "type_id".toUpperCase() + QUERY_PARAM_CONSTANT, parameters);
        UserSharingEntity[] entities = ao.find(UserSharingEntity.class, query);

        UserSharing userSharing = null;
        // Only the first match is used; with no rows, the result is Optional.empty().
        if (entities.length > 0) {
            userSharing = toUserSharingImpl(entities[0]);
        }

        return Optional.ofNullable(userSharing);
    }

    @Override
    public void delete(Long companyId, Long id) {
        UserSharingEntity entity = ao.get(UserSharingEntity.class, id);
        ao.delete(entity);
    }

    @Override
    public List<UserSharing> findAllByShareId(Long companyId, Long sharedId, Integer type) {

        ArrayList<Object> params = new ArrayList<>();
        params.add(sharedId);
        params.add(type);

        Object[] parameters = Iterables.toArray(params, Object.class);
        // Unaliased single-table clause "SHARED_ID = ? AND TYPE_ID = ? ", filled with sharedId and
        // then type.
        Query query = Query.select().where("shared_id".toUpperCase() + QUERY_CONSTANT + "type_id".toUpperCase() + QUERY_PARAM_CONSTANT, parameters);

        UserSharingEntity[] entities = ao.find(UserSharingEntity.class, query);
        return toUserSharingImplCollection(Lists.newArrayList(entities));
    }

    @Override
    public List<Long> getSharingIds(Long companyId, Long userId, List<Integer> types) {
        List<Long> sharingId = new ArrayList<Long>();

        // One ? per requested type; for example, types [1, 3] give "?, ?".
        String placeholderTypeIDsCommaList = Joiner.on(", ").join(Iterables.transform(types, Functions.constant("?")));

        // userId comes first for USER_ID, followed by every type in list order for the IN list.
        // For types [1, 3] this gives [userId, 1, 3].
        ArrayList<Object> params = new ArrayList<>();
        params.add(userId);
        params.addAll(types);

        Object[] parameters = Iterables.toArray(params, Object.class);

        // Produces "USER_ID = ? AND TYPE_ID IN ( ?, ? ) " for two types.
        Query query = Query.select().where("user_id".toUpperCase() + QUERY_CONSTANT + "type_id".toUpperCase() + " IN ( " + placeholderTypeIDsCommaList + " ) ", parameters);
        UserSharingEntity[] entities = ao.find(UserSharingEntity.class, query);

        List<UserSharing> userSharingList = toUserSharingImplCollection(Lists.newArrayList(entities));
        // Collects each row's getSharingId() in result order, keeping duplicates.
        for (UserSharing userSharing : userSharingList) {
            sharingId.add(userSharing.getSharingId());
        }
        return sharingId;
    }

    private UserSharing toUserSharingImpl(UserSharingEntity entity) {

        // Builds the value object from the entity's fields, taking the user id through the
        // entity's user relation.
        return new UserSharingVo(null, entity.getId(),
                entity.getSharedId(), entity.getUser().getId(),
                entity.getTypeId(), entity.getCreatedBy(),
                entity.getCreated(), entity.getModifiedBy(), entity.getModified());
    }

    private List<UserSharing> toUserSharingImplCollection(List<UserSharingEntity> userSharings) {
        List<UserSharing> transformed = new ArrayList<UserSharing>();
        // Applies toUserSharingImpl to each entity and appends the result to transformed,
        // preserving the input order.
        CollectionUtils.collect(userSharings, new Transformer() {
            public Object transform(Object input) {
                UserSharingEntity mapping = (UserSharingEntity) input;
                return toUserSharingImpl(mapping);
            }
        }, transformed);
        return transformed;
    }
}
