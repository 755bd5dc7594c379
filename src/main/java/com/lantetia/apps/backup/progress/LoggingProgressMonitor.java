/*
 * Implements ProgressMonitor by logging each begin and end call at info level with its arguments
 * joined by Arrays.toString, such as Begin [TABLE_DATA, issue]; Spring registers it under an
 * explicit bean name.
 */
package com.lantetia.apps.backup.progress;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes the progress of an export to the log.
 */
@Component("loggingExporterProgressMonitor")
public class LoggingProgressMonitor implements ProgressMonitor {

    private static final Logger logger = LoggerFactory.getLogger(LoggingProgressMonitor.class);

    @Override
    public void begin(Object... args) {
        logger.info("Begin {}", Arrays.toString(args));
    }

    @Override
    public void end(Object... args) {
        logger.info("End {}", Arrays.toString(args));
    }
}
