package com.lantetia.apps.server.service.external.impl;

import org.apache.log4j.Logger;

/**
 * A named log4j logger outside the log4j hierarchy, handed to the host's thread clean-up calls
 * that want one.
 */
public class DummyLogger extends Logger {

    /**
     * Calls log4j's protected constructor directly, so LogManager never holds this instance.
     */
    public DummyLogger(String name) {
        super(name);
    }
}
