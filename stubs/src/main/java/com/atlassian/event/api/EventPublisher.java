// Stand-in for the host's event publisher: calls the @EventListener methods of registered objects whose parameter takes the event.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

@Component
public class EventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(EventPublisher.class);

    private final Map<Object, List<Method>> listeners = new ConcurrentHashMap<>();

    public void register(Object listener) {
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        ReflectionUtils.doWithMethods(ClassUtils.getUserClass(listener), m -> {
            if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1
                    && seen.add(m.getName() + m.getParameterTypes()[0].getName())) {
                m.setAccessible(true);
                methods.add(m);
            }
        });
        // A listener with no @EventListener method is only logged here; the host's publisher
        // rejects it with IllegalArgumentException.
        if (methods.isEmpty()) {
            logger.warn("No @EventListener method on {}", listener.getClass().getName());
        }
        listeners.put(listener, methods);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        for (Map.Entry<Object, List<Method>> e : listeners.entrySet()) {
            for (Method m : e.getValue()) {
                if (m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(e.getKey(), event);
                    } catch (InvocationTargetException ex) {
                        logger.error("Listener {} failed on {}", m, event, ex.getCause());
                    } catch (IllegalAccessException ex) {
                        logger.error("Listener {} not callable", m, ex);
                    }
                }
            }
        }
    }
}
