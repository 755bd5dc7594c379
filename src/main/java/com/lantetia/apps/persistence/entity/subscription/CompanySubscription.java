/*
 * Ties a company to subscription, customer and hosted page ids and a reason. Through this
 * interface only the hosted page id and the reason can be set.
 */
package com.lantetia.apps.persistence.entity.subscription;

import com.lantetia.apps.persistence.entity.Auditable;

public interface CompanySubscription extends Auditable {

    String ENTITY_NAME = "up_sa_comp_subs";
    String ID = "id";
    String COMPANY_ID = "company_id";
    String SUBSCRIPTION_ID = "subscription_id";
    String CUSTOMER_ID = "customer_id";
    String HOSTEDPAGE_ID = "hostedpage_id";
    String REASON = "reason";

    Long getId();

    void setId(Long id);

    String getSubscriptionId();

    void setHostedpageId(String hostedpageId);

    String getHostedpageId();

    Long getCompanyId();

    void setReason(String reason);
}
