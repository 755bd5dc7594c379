// Stand-in for the host's static component lookup: each getter returns the Spring bean of that type.
package com.atlassian.jira.component;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.plugin.PluginAccessor;

import org.springframework.context.ApplicationContext;

public final class ComponentAccessor {
	private static volatile ApplicationContext context;

	private ComponentAccessor() {
	}

	/** Set by {@link ComponentAccessorInitializer} when the host's Spring context starts (null clears it). */
	static void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	/** The bean of the type; fails when the context is not started or has no such bean. */
	public static <T> T getComponent(Class<T> type) {
		if (context == null) {
			throw new IllegalStateException("The host's Spring context is not started");
		}
		return context.getBean(type);
	}

	public static <T> T getComponentOfType(Class<T> type) {
		return getComponent(type);
	}

	public static ApplicationProperties getApplicationProperties() {
		return getComponent(ApplicationProperties.class);
	}

	public static JiraAuthenticationContext getJiraAuthenticationContext() {
		return getComponent(JiraAuthenticationContext.class);
	}

	public static CommentManager getCommentManager() {
		return getComponent(CommentManager.class);
	}

	public static GlobalPermissionManager getGlobalPermissionManager() {
		return getComponent(GlobalPermissionManager.class);
	}

	public static LocaleManager getLocaleManager() {
		return getComponent(LocaleManager.class);
	}

	public static UserPreferencesManager getUserPreferencesManager() {
		return getComponent(UserPreferencesManager.class);
	}

	public static I18nHelper.BeanFactory getI18nHelperFactory() {
		// A new factory on every call, not a bean from the context; in Jira this returns the
		// registered I18nHelper.BeanFactory component.
		return new I18nHelper.BeanFactory();
	}

	public static PluginAccessor getPluginAccessor() {
		return getComponent(PluginAccessor.class);
	}

	public static MailQueue getMailQueue() {
		return getComponent(MailQueue.class);
	}
}
