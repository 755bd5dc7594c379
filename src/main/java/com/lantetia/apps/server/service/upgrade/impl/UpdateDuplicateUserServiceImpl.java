/*
 * Finds user rows that share the same key and passes each group's extra IDs to per-area
 * association updaters. updateUsers streams every user's ID and key and groups the IDs by key. It
 * keeps only keys seen more than once. For each group it keeps the lowest ID and hands the other
 * IDs, with the kept entity, to five updaters looked up by bean name. Each updater call has its
 * own try/catch, so a failure in one area is logged and the next area still runs.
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
    /**
     * ActiveObjects handle used both to stream the user table and to reload the kept user by ID.
     */
    private final ActiveObjects ao;

    @Inject
    public UpdateDuplicateUserServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void updateUsers(Long companyId) {
        // Builds the select list "ID, KEY", so the streamed entities carry only these two columns.
        String querySelect = String.join(", ", "id".toUpperCase(), "key".toUpperCase());
        // Ordering by ID first means each key's list is filled in ascending ID order, which makes
        // index 0 the lowest ID. For example, rows for key "a" with IDs 9, 3 and 7 arrive as 3, 7,
        // 9.
        Query q = Query.select(querySelect)
                .order("ID ASC, KEY ASC");
        // Key to every user ID that has that key, in streaming order.
        Map<String, List<Long>> usersMap = new HashMap<>();
        // The callback runs once per row as it is streamed, creating the list on the first sight
        // of a key and appending the ID after that.
        ao.stream(UserEntity.class, q, userEntity -> {
            if (!usersMap.containsKey(userEntity.getKey())) {
                usersMap.put(userEntity.getKey(), new ArrayList<>());
            }
            usersMap.get(userEntity.getKey()).add(userEntity.getId());
        });

        // Drops keys with a single ID. The lists kept here are the same list objects held in
        // usersMap.
        Map<String, List<Long>> duplicateUsersMap = usersMap.entrySet().stream().filter(u -> u.getValue().size() > 1)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        if (duplicateUsersMap.isEmpty() == Boolean.FALSE) {
            for (Map.Entry<String, List<Long>> entry : duplicateUsersMap.entrySet()) {
                List<Long> userIds = entry.getValue();
                if ((userIds != null) && userIds.isEmpty() == Boolean.FALSE && userIds.size() > 1) {
                    // The lowest ID survives. With the lists 3, 7, 9 from the example, user 3 is
                    // kept.
                    Long keepUserId = userIds.get(0);
                    // Reloads the kept user by ID, because the streamed entity was read with only
                    // ID and KEY selected.
                    UserEntity keepUserEntity = ao.get(UserEntity.class, keepUserId);
                    logger.error("########### Duplicate user found for key {}", keepUserEntity.getKey());
                    logger.error("########### We are keep user id {}", keepUserEntity.getId());
                    // Removing index 0 changes the list in place, leaving only the IDs to merge, 7
                    // and 9 in the example.
                    userIds.remove(0);
                    List<Long> removeUsers = userIds;
                    // Joins the IDs for the log line only, giving "7,9" in the example.
                    String commaSeparatedIds = StringUtils.join(removeUsers, ',');
                    logger.error("########### We are updating user association for this duplicate user ids {}", commaSeparatedIds);

                    // All five areas get the same kept entity and the same list of removed IDs, in
                    // this order: OKR, feedback, form, leave, core.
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
     * Looks up the OKR updater by bean name on each call and passes null as the first argument.
     * Any exception from the lookup or the update is logged and swallowed, so the caller goes on
     * to the next area.
     */
    private void updateAssociationInOKR(UserEntity keepUserEntity, List<Long> removeUsers) {
        try {
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("okrUpdateDuplicateUserAssociationImpl", UpdateDuplicateUserAssociationService.class);
            service.updateDuplicateUserAssociation(null, keepUserEntity, removeUsers);
        } catch (Exception e) {
            logger.error("Error in removeAssociationFromOKR", e);
        }
    }

    /**
     * Same pattern as the OKR step, using the feedback updater bean.
     */
    private void updateAssociationInFeedback(UserEntity keepUserEntity, List<Long> removeUsers) {
        try {
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("feedbackUpdateDuplicateUserAssociationImpl", UpdateDuplicateUserAssociationService.class);
            service.updateDuplicateUserAssociation(null, keepUserEntity, removeUsers);
        } catch (Exception e) {
            logger.error("Error in removeAssociationFromFeedback", e);
        }
    }

    /**
     * Same pattern, using the form updater bean. Its failures are logged under
     * updateAssociationInForm.
     */
    private void updateAssociationInForm(UserEntity keepUserEntity, List<Long> removeUsers) {
        try {
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("formUpdateDuplicateUserAssociationImpl", UpdateDuplicateUserAssociationService.class);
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
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("leaveUpdateDuplicateUserAssociationImpl", UpdateDuplicateUserAssociationService.class);
            service.updateDuplicateUserAssociation(null, keepUserEntity, removeUsers);
        } catch (Exception e) {
            logger.error("Error in updateAssociationInLeave", e);
        }
    }
    /**
     * Same pattern, using the core updater bean. This is the last area updated for each duplicate
     * group.
     */
    private void updateAssociationInCore(UserEntity keepUserEntity, List<Long> removeUsers) {
        try {
            UpdateDuplicateUserAssociationService<UserEntity> service = BeanCreator.getBean("coreUpdateDuplicateUserAssociationImpl", UpdateDuplicateUserAssociationService.class);
            service.updateDuplicateUserAssociation(null, keepUserEntity, removeUsers);
        } catch (Exception e) {
            logger.error("Error in updateAssociationInCore", e);
        }
    }

}
