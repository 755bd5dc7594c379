/*
 * Merges user records that share the same key by choosing one record per key to keep and handing
 * the other ids to five association services. updateUsers streams the id and key of every user row
 * into a map of key to id list, then keeps only the keys with more than one id. For each such key
 * it reloads the first id's full entity and passes that entity and the remaining ids to the OKR,
 * Feedback, Form, Leave and Core updaters, in that order. Each updater looks up its bean by name
 * and catches its own exceptions, so one failing updater does not stop the rest.
 */
package com.lantetia.apps.server.service.upgrade.impl;

import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.service.upgrade.UpdateDuplicateUserAssociationService;
import com.lantetia.apps.service.upgrade.UpdateDuplicateUserService;
import com.lantetia.apps.util.BeanCreator;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpdateDuplicateUserServiceImpl implements UpdateDuplicateUserService {
    private static final Logger logger = LoggerFactory.getLogger(UpdateDuplicateUserServiceImpl.class);

    private final ActiveObjects ao;

    @Inject
    public UpdateDuplicateUserServiceImpl(ActiveObjects ao){
        this.ao = ao;
    }

    @Override
    public void updateUsers(Long companyId) {
        // Create a query to select only the ID and key columns of all records in the table
        String querySelect = String.join(", ", "id".toUpperCase(), "key".toUpperCase());
        // Only the ID and KEY columns are loaded, to keep the streamed rows small. Ordering by ID
        // first means each key's list fills in rising id order, so the first entry is the lowest
        // id for that key.
        Query q = Query.select(querySelect).order("ID ASC, KEY ASC");

        // Create a map to store the ID and key values from the query results
        Map<String, List<Long>> usersMap = new HashMap<>();
        // The callback groups ids by key. For rows (1,"a"), (2,"b"), (3,"a") the map ends up as
        // {"a":[1,3], "b":[2]}.
        ao.stream(UserEntity.class, q, userEntity -> {
            // The first row seen for a key creates that key's list; later rows with the same key
            // append to it.
            if (!usersMap.containsKey(userEntity.getKey())) {
                usersMap.put(userEntity.getKey(), new ArrayList<>());
            }
            usersMap.get(userEntity.getKey()).add(userEntity.getId());
        });

        // Filter the map to only keep elements with a count greater than 1
        Map<String, List<Long>> duplicateUsersMap = usersMap.entrySet().stream()
                .filter(u -> u.getValue().size() > 1)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Continuing the example, only "a":[1,3] survives the filter, so only that key is
        // processed.
        if(Boolean.FALSE.equals(duplicateUsersMap.isEmpty())) {
            for(Map.Entry<String, List<Long>> entry: duplicateUsersMap.entrySet()) {
                List<Long> userIds = entry.getValue();
                // Repeats the more-than-one check from the filter, so a single-id group is never
                // split into a keeper and an empty removal list.
                if(userIds!=null && Boolean.FALSE.equals(userIds.isEmpty()) && userIds.size()>1) {
                    // The first, lowest id is kept. In the example, 1 is kept and [3] is passed on
                    // as the duplicates.
                    Long keepUserId = userIds.get(0);
                    // Reloads the kept row by id because the streamed entities carried only ID and
                    // KEY.
                    UserEntity keepUserEntity = ao.get(UserEntity.class, keepUserId);
                    logger.error("########### Duplicate user found for key {}", keepUserEntity.getKey());
                    logger.error("########### We are keep user id {}", keepUserEntity.getId());
                    // Removing index 0 changes the same list object held in the map, so
                    // removeUsers is that list minus the kept id, not a copy.
                    userIds.remove(0);
                    List<Long> removeUsers = userIds;
                    String commaSeparatedIds = StringUtils.join(removeUsers, ',');
                    logger.error("########### We are updating user association for this duplicate user ids {}", commaSeparatedIds);
                    // All five updaters get the same keeper and removal list. An exception in one
                    // is logged inside its helper, and the following updaters still run.
                    updateAssociationInOKR(keepUserEntity, removeUsers);
                    updateAssociationInFeedback(keepUserEntity, removeUsers);
                    updateAssociationInForm(keepUserEntity, removeUsers);
                    updateAssociationInLeave(keepUserEntity, removeUsers);
                    updateAssociationInCore(keepUserEntity, removeUsers);
                }
            }
        }
    }

    /**
     * Fetches the OKR updater bean by name through BeanCreator on every call and passes null as
     * its first argument. Any exception, including a failed lookup, is logged and swallowed.
     */
    private void updateAssociationInOKR(UserEntity keepUserEntity, List<Long> removeUsers) {
        try {
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("okrUpdateDuplicateUserAssociationImpl",
                    UpdateDuplicateUserAssociationService.class);
            service.updateDuplicateUserAssociation(null, keepUserEntity, removeUsers);
        } catch (Exception e) {
            logger.error("Error in removeAssociationFromOKR", e);
        }
    }

    /**
     * Same pattern as the OKR helper, using the feedback updater bean.
     */
    private void updateAssociationInFeedback(UserEntity keepUserEntity, List<Long> removeUsers) {
        try {
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("feedbackUpdateDuplicateUserAssociationImpl",
                    UpdateDuplicateUserAssociationService.class);
            service.updateDuplicateUserAssociation(null, keepUserEntity, removeUsers);
        } catch (Exception e) {
            logger.error("Error in removeAssociationFromFeedback", e);
        }

    }

    /**
     * Same pattern, using the form updater bean.
     */
    private void updateAssociationInForm(UserEntity keepUserEntity, List<Long> removeUsers) {
        try {
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("formUpdateDuplicateUserAssociationImpl",
                    UpdateDuplicateUserAssociationService.class);
            service.updateDuplicateUserAssociation(null, keepUserEntity, removeUsers);
        } catch (Exception e) {
            logger.error("Error in updateAssociationInForm", e);
        }
    }

    /**
     * Same pattern, using the leave updater bean.
     */
    private void updateAssociationInLeave(UserEntity keepUserEntity, List<Long> removeUsers) {
        try {
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("leaveUpdateDuplicateUserAssociationImpl",
                    UpdateDuplicateUserAssociationService.class);
            service.updateDuplicateUserAssociation(null, keepUserEntity, removeUsers);
        } catch (Exception e) {
            logger.error("Error in updateAssociationInLeave", e);
        }
    }

    /**
     * Same pattern, using the core updater bean. It runs last in the sequence.
     */
    private void updateAssociationInCore(UserEntity keepUserEntity, List<Long> removeUsers) {
        try {
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("coreUpdateDuplicateUserAssociationImpl",
                    UpdateDuplicateUserAssociationService.class);
            service.updateDuplicateUserAssociation(null, keepUserEntity, removeUsers);
        } catch (Exception e) {
            logger.error("Error in updateAssociationInCore", e);
        }
    }
}
