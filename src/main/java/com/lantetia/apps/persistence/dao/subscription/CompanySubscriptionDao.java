package com.lantetia.apps.persistence.dao.subscription;

import com.lantetia.apps.persistence.entity.subscription.CompanySubscription;
import com.lantetia.apps.vo.subscription.CompanySubscriptionVo;

/**
 * Dao to store multiple details about subscription
 *
 */
public interface CompanySubscriptionDao <T extends CompanySubscription> {

  /**
   * create new subscription for company
   *
   * @param companyId
   * @param vo
   * @return
   */
  CompanySubscription create(Long companyId, CompanySubscriptionVo vo);

  /**
   * Find subscription info by company id
   *
   * @param companyId
   * @return
   */
  CompanySubscription findByCompanyId(long companyId);

  /**
   * set hostedpage id for company
   *
   * @param companyId
   * @param hostedpageId
   */
  void updateHostedpageId(long companyId, String hostedpageId);

  /**
   * find subscription for company by hostedpage id
   *
   * @param companyId
   * @param hostedpageId
   * @return
   */
  CompanySubscription findByHostedpageId(Long companyId, String hostedpageId);

  /**
   * update subscription for company
   *
   * @param companyId
   * @param vo
   * @return
   */
  CompanySubscription update(Long companyId, CompanySubscriptionVo vo);

}
