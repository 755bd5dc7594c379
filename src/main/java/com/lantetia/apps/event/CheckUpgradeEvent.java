/*
 * Spring event whose source is a company id, exposed as a Long through the narrowed getSource and
 * through getCompanyId.
 */
package com.lantetia.apps.event;

import org.springframework.context.ApplicationEvent;

public class CheckUpgradeEvent extends ApplicationEvent {

    private static final long serialVersionUID = -5958701085909714736L;

    public CheckUpgradeEvent(Long companyId) {
        super(companyId);
    }

    /**
     * Covariant override that narrows the return type to Long. The cast holds because the
     * constructor accepts only a Long.
     */
    @Override
    public Long getSource() {
        return (Long) super.getSource();
    }

    public Long getCompanyId() {
        return getSource();
    }
}
