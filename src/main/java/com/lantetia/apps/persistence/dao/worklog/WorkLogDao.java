package com.lantetia.apps.persistence.dao.worklog;

import com.lantetia.apps.persistence.entity.worklog.WorkLog;
import com.lantetia.apps.vo.jira.WorkLogDetails;
import com.lantetia.apps.vo.jira.WorkLogFilter;
import com.lantetia.apps.vo.jira.WorkLogSummary;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Work log DAO; most methods take companyId to scope the lookup, but delete(WorkLog) does not.
 */
public interface WorkLogDao {

  /**
   * Find work log summary
   *
   * @param userId
   * @param filer
   * @return list of summary
   */
  List<WorkLogSummary> find(Long userId, WorkLogFilter filer);

  /**
   * Find details of work log
   *
   * @param userId
   * @param starts
   * @param ends
   * @return {@link WorkLogDetails}
   */
  WorkLogDetails findDetails(Long userId, Date starts, String ends);

  /**
   * Empty when no work log with this id exists in the company.
   */
  Optional<WorkLog> findById(Long companyId, Long workLogId);

  WorkLog create(Long companyId, WorkLog workLog);

  void update(Long companyId, WorkLog workLog);

  /**
   * Overload with no company scope; the boolean result reports whether the delete took place.
   */
  boolean delete(WorkLog workLog);
  
  /**
   * Deletes by id without loading the entity first, so nothing is returned.
   */
  void deleteByWorkLogId(Long companyId, Long id);

  boolean delete(Long companyId, WorkLog worklog);

}
