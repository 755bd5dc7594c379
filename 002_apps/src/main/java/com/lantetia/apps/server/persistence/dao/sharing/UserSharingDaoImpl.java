/*
 * Stores and looks up user sharing records through ActiveObjects, each linking a user to a shared
 * id under a type id. It follows the same pattern as the team sharing DAO above: create writes
 * three columns and then records audit data, and lookups fill "?" placeholders by position from an
 * Object array. getAllBySharedId joins to the user table to return users, while the other lookups
 * query the sharing table alone and convert rows with toUserSharingImpl. getSharingIds filters
 * directly on the user id and a list of type ids, with no team resolution step.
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
     * Suffix that closes one equality condition and opens the next; QUERY_PARAM_CONSTANT closes
     * the final one.
     */
    private static final String QUERY_CONSTANT = " = ? AND ";
    private static final String QUERY_PARAM_CONSTANT = " = ? ";

    @Inject
    public UserSharingDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
        // Only the ActiveObjects handle is null-checked; the authentication context is used solely
        // by create.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }

    @Override
    public UserSharing create(final Long companyId, final UserSharingVo userSharingVo) {

        // The user id is taken from the value object's nested user, so that user must be set.
        final UserSharingEntity entity = ao.create(UserSharingEntity.class,
                new DBParam("user_id".toUpperCase(), userSharingVo.getUser().getId()),
                new DBParam("type_id".toUpperCase(), userSharingVo.getTypeId()),
                new DBParam("shared_id".toUpperCase(), userSharingVo.getSharedId()));
        // Conversion follows this call, so the returned value reflects whatever the audit helper
        // set on the entity.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        return toUserSharingImpl(entity);
    }

    @Override
    public List<User> getAllBySharedId(final Long companyId, final Long sharedId, final Integer type) {
        List params = new ArrayList();

        params.add(sharedId);
        params.add(type);

        Object[] parameters  = Iterables.toArray(params, Object.class);
        String shareAlias = "us";
        String userAlias = "u" ;
        // Returns users rather than sharing rows: the join us.USER_ID = u.ID links each user to
        // its sharing rows, which are filtered by shared id and then type, in that placeholder
        // order.
        final Query query = Query.select()
                .alias(UserEntity.class, userAlias)
                .alias(UserSharingEntity.class, shareAlias)
                .join(UserSharingEntity.class, shareAlias + "." + "user_id".toUpperCase() + " = " + userAlias +
                        "." + "id".toUpperCase())
                .where(shareAlias + "." + "shared_id".toUpperCase() +QUERY_CONSTANT + shareAlias + "." +
                        "type_id".toUpperCase() +QUERY_PARAM_CONSTANT, parameters) ;
        final UserEntity[] entities  = ao.find(UserEntity.class, query);
        // The converter yields a Set, and the list copy keeps that set's iteration order.
        Set<User> s = UserConverter.userEntityArrayToUserSet(entities, new UserConverterConfig());
        return new LinkedList<>(s);
    }

    @Override
    public Optional<UserSharing> findBySharedId(final Long companyId, final Long sharedId, final Long userId, final Integer type) {

        List params = new ArrayList();

        params.add(sharedId);
        params.add(userId);
        params.add(type);

        Object[] parameters  = Iterables.toArray(params, Object.class);
        // Unlike the team lookup there is no join here: USER_ID is compared on the sharing table
        // itself, with sharedId, userId and type filling the placeholders in that order.
        final Query query = Query.select().where("shared_id".toUpperCase() +QUERY_CONSTANT + "user_id".toUpperCase()
                +QUERY_CONSTANT + "type_id".toUpperCase() +QUERY_PARAM_CONSTANT, parameters);
        final UserSharingEntity[] entities =ao.find(UserSharingEntity.class, query);
        UserSharing userSharing = null;
        // Only the first matching row is used; no match gives an empty Optional.
        if (entities.length > 0){
             userSharing = toUserSharingImpl(entities[0]);
        }
        return Optional.ofNullable(userSharing);
    }

    @Override
    public void delete(final Long companyId, final Long id) {
        final UserSharingEntity entity = ao.get(UserSharingEntity.class, id);
        ao.delete(entity);
    }

    @Override
    public List<UserSharing> findAllByShareId(final Long companyId, final Long sharedId, final Integer type) {

        List params = new ArrayList();

        params.add(sharedId);
        params.add(type);

        Object[] parameters  = Iterables.toArray(params, Object.class);
        // Both filters are on the sharing table, so sharedId fills the first placeholder and type
        // the second.
        final Query query = Query.select().where("shared_id".toUpperCase() +QUERY_CONSTANT +
                "type_id".toUpperCase() +QUERY_PARAM_CONSTANT, parameters);
        final UserSharingEntity[] entities =this.ao.find(UserSharingEntity.class, query);

        return toUserSharingImplCollection(Lists.newArrayList(entities));
    }

    @Override
    public List<Long> getSharingIds(final Long companyId, final Long userId, final List<Integer> types) {

        List<Long> sharingId = new ArrayList<>();

        // One placeholder per type; for example, types [1, 3] give "?, ?" and the condition
        // "USER_ID = ? AND TYPE_ID IN ( ?, ? ) ", filled with [userId, 1, 3].
        String placeholderTypeIDsCommaList = Joiner.on(", ").join(Iterables.transform(types, Functions.constant("?")));
        List params = new ArrayList();

        // userId must come first because USER_ID precedes the IN list in the condition.
        params.add(userId);
        params.addAll(types);

        Object[] parameters  = Iterables.toArray(params, Object.class);

       final Query query = Query.select().where("user_id".toUpperCase() +QUERY_CONSTANT + "type_id".toUpperCase() +
               " IN ( " + placeholderTypeIDsCommaList + " ) ", parameters);

        final UserSharingEntity[] entities =this.ao.find(UserSharingEntity.class, query);

        List<UserSharing> userSharingList = toUserSharingImplCollection(Lists.newArrayList(entities));

        // Collects the sharing id of each match in query order, without removing duplicates.
        for (UserSharing userSharing : userSharingList) {
            sharingId.add(userSharing.getSharingId());
        }

        return sharingId;
    }

    /**
     * Copies the entity's fields into a new value object with null as the first value; the user id
     * comes from the linked user entity.
     */
    private UserSharing toUserSharingImpl(UserSharingEntity entity){
        UserSharing s = new UserSharingVo(
                null,
                entity.getId(),
                entity.getSharedId(),
                entity.getUser().getId(),
                entity.getTypeId(),
                entity.getCreatedBy(),
                entity.getCreated(),
                entity.getModifiedBy(),
                entity.getModified());
        return s;
    }

    /**
     * Applies toUserSharingImpl to each entity and appends the results, in input order, to a new
     * list; an empty input gives an empty list.
     */
    private List<UserSharing> toUserSharingImplCollection(List<UserSharingEntity> userSharings) {
        List<UserSharing> transformed = new ArrayList<>();
        CollectionUtils.collect(userSharings, new Transformer() {
            public Object transform(Object input) {
                UserSharingEntity mapping = (UserSharingEntity) input;
                return toUserSharingImpl(mapping);
            }
        }, transformed);
        return transformed;
    }
}
