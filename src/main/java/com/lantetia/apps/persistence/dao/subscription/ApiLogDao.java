package com.lantetia.apps.persistence.dao.subscription;

import com.lantetia.apps.persistence.entity.subscription.ApiLog;

/**
 * Dao to store multiple details about api log
 *
 */
public interface ApiLogDao <T extends ApiLog> {

  /**
   * add API log for company
   *
   * @param url
   * @param httpMethod
   * @param request
   * @param response
   * @param companyId
   * @param userId
   */
  void addLog(String url, String httpMethod, String request, String response, long companyId, long userId);

}
