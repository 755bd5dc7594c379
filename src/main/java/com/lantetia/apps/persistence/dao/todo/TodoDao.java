package com.lantetia.apps.persistence.dao.todo;

import com.lantetia.apps.persistence.entity.todo.ToDoExcludedItem;

/**
 * DAO to store multiple details about items that use can todo from application
 *
 */
public interface TodoDao {

  /**
   * Remove Item between currently logged in user and 'toAdd'
   *
   * @param userId
   * @param milestoneId
   * @param issueId
   * @param projectId
   * @return
   */
  ToDoExcludedItem removeItem(Long userId, Long milestoneId, Long issueId, Long projectId);
}
