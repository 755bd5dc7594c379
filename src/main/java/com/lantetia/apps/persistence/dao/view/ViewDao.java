package com.lantetia.apps.persistence.dao.view;

import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.persistence.dao.BaseDao;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.vo.view.ViewFilter;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * DAO to store multiple view details in database
 *
 */
public interface ViewDao<T extends View> extends BaseDao {

  /**
   * Find views which user has saved like favorite views
   *
   * @param companyId
   * @param userId
   * @return list of saved views by user
   */
  List<T> findUserViews(Long companyId, Long userId, int type , String viewName);

  /**
   * Find view by its id
   *
   * @param companyId
   * @param id view id
   * @return view
   */
  Optional<T> findById(Long companyId, Long id, ViewConverterConfig config);

  /**
   * Looks up a view by id scoped to both company and user, returning empty when no match exists
   * instead of null.
   */
  Optional<T> findByIdForUser(Long companyId , Long viewId, Long userId);

  /**
   * Get all views by type in company
   *
   * @param companyId
   * @param pageRequest
   * @param type
   * @param filter
   * @param config
   * @return
   */
  Page<T> getAllViewsByType(Long companyId, Pageable pageRequest, int type, ViewFilter filter, ViewConverterConfig config);

  /**
   * Create view
   *
   * @param companyId
   * @param brd
   * @return created view
   */
  T create(Long companyId, T brd);

  /**
   * Update view
   *
   * @param companyId
   * @param board
   * @return updated view
   */
  T update(Long companyId, T board);

  /**
   * Delete view
   *
   * @param companyId
   * @param userId
   * @param id
   * @return
   */
  boolean delete(Long companyId, Long userId, Long id);

  /**
   * Set last view
   *
   * @param companyId
   * @param userId
   * @param viewId
   */
  void saveLastView(Long companyId, Long userId, Long viewId);

  /**
   * Type is a boxed Integer, so callers may pass null; how null is treated depends on the
   * implementation.
   */
  T getLastView(Long companyId, Long userId, Integer type);

  /**
   * Duplicate check by name, owner and entity type; originalViewId lets an update skip the view
   * being edited, and excludeDashboard narrows which views count.
   */
  boolean checkDuplicateByNameAndOwnerAndType(Long companyId,
                                              Long originalViewId, Long userId, String name, Integer entityType, Boolean excludeDashboard);

  /**
   * Overrides the BaseDao contract, so callers holding a BaseDao reach this same check.
   */
  @Override
  boolean checkDuplicateByName(Long companyId, Long userId, String name);

  /**
   * Returns the raw View type rather than T, so callers get the base entity even on a typed DAO.
   */
  Optional<View> findFilterView(Long companyId, Long userId, Integer entityType,
      ViewConverterConfig config);

  /**
   * Boxed Boolean return, so callers should not unbox it without allowing for null.
   */
  Boolean isSystemViewPresent(Long companyId, Integer type);

  /**
   * Sets the ordering position of a default view and returns the updated entity.
   */
  View updateDefaultViewSequence(Long companyId, Long viewId, int sequence);

  List<View> findSystemViewsByType(Long companyId, Integer type);

  /**
   * Empty when the company has no sequence to read, so callers must supply their own starting
   * value.
   */
  Optional<Integer> findMaxSequence(Long companyId);

  Page<View> getAllViews(Long companyId, Pageable pageRequest, ViewConverterConfig config);

  /**
   * Removes the view for every user in the company, unlike delete, which is scoped to one user.
   */
  void deleteViewForAllUsers(Long companyId, Long viewId);


}
