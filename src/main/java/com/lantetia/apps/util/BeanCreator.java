/*
 * Gives static access to Spring beans for code that is not injected itself. Spring calls
 * setApplicationContext when it creates this component, and every static getter reads the context
 * stored at that point. A getter called before that point finds the field null and throws
 * NullPointerException. Lookups by class throw if no single matching bean exists.
 */
package com.lantetia.apps.util;

import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.dateformat.DateFormatService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class BeanCreator implements ApplicationContextAware {
    /**
     * Static, so it is shared by all callers; if more than one instance were created, the last
     * context set would be the one used.
     */
    private static ApplicationContext ac;

    public static SettingService getSettingService() {
        return ac.getBean(SettingService.class);
    }

    public static AuthenticationContext getAuthenticationContext() {
        return ac.getBean(AuthenticationContext.class);
    }

    public static UserService getUserService() {
        return ac.getBean(UserService.class);
    }

    public static TeamService getTeamService() {
        return ac.getBean(TeamService.class);
    }

    public static DateFormatService getDateFormatService() {
        return ac.getBean(DateFormatService.class);
    }

    @Override
    public void setApplicationContext(final ApplicationContext ac) {
        BeanCreator.ac = ac;
    }

    public static <T> T getBean(Class<T> beanClass) {
        return ac.getBean(beanClass);
    }

    public static <T> T getBean(String name, Class<T> beanClass) {
        return ac.getBean(name, beanClass);
    }

    /**
     * Returns a map from bean name to bean, which is empty when no bean matches.
     */
    public static <T> Map<String, T> getBeansOfType(Class<T> beanClass) {
        return ac.getBeansOfType(beanClass);
    }
}
