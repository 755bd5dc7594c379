// Stand-in for the host's start of the static component lookup: hands the Spring context to ComponentAccessor before any other bean is made.
package com.atlassian.jira.component;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** A BeanFactoryPostProcessor is made before the ordinary beans, so their constructors may already use ComponentAccessor. */
@Component
public class ComponentAccessorInitializer implements ApplicationContextAware, BeanFactoryPostProcessor, DisposableBean {
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		ComponentAccessor.setApplicationContext(applicationContext);
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
	}

	@Override
	public void destroy() {
		ComponentAccessor.setApplicationContext(null);
	}
}
