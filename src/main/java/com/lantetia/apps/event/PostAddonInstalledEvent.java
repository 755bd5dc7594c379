/*
 * Spring event whose source is a company id, exposed as a Long through the narrowed getSource and
 * through getCompanyId.
 */
package com.lantetia.apps.event;

import org.springframework.context.ApplicationEvent;

public class PostAddonInstalledEvent extends ApplicationEvent {

    private static final long serialVersionUID = -5958701085909714736L;

    public PostAddonInstalledEvent(Long companyId) {
        super(companyId);
    }

    @Override
    public Long getSource() {
        return (Long) super.getSource();
    }

    public Long getCompanyId() {
        return getSource();
    }
}
