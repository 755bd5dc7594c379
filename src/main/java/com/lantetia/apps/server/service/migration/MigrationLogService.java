/*
 * Appends migration messages, each prefixed with a timestamp, to migration.log in the data/upraise
 * directory under the Jira home. The directory and file are created when the service is built and
 * again whenever the file is requested. Each write opens the file in append mode and closes it
 * again. If a write fails, the message goes to the SLF4J logger instead.
 */
package com.lantetia.apps.server.service.migration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MigrationLogService {

    String logFileDirPath;
    String logFilePath;
    private static final Logger logger = LoggerFactory.getLogger(MigrationLogService.class);
    /**
     * Timestamp pattern with the year first and a 24-hour clock, placed before every line written
     * to the file.
     */
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    @Inject
    public MigrationLogService() {
        // The Jira home is looked up at construction, so building this service needs Jira's
        // component registry to be available.
        final JiraHome jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class);
        final String jiraHomePath = jiraHome.getHomePath();
        logFileDirPath = jiraHomePath + File.separator + "data" + File.separator + "upraise";
        logFilePath = logFileDirPath + File.separator + "migration.log";
        createDirectoryIfNotExists();
    }

    private void createDirectoryIfNotExists(){
        try {
            File dataHome = new File(logFileDirPath);
            if (!dataHome.exists()) {
                dataHome.mkdirs();
            }

            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                if (logFile.createNewFile()) {
                    logger.error("### New log file created for migration");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void writeToLogFile(String message) throws IOException {
        // The true argument makes FileWriter append, so earlier log lines are kept.
        try (FileWriter fileWritter = new FileWriter(logFilePath, true)) {
            fileWritter.write(dtf.format(LocalDateTime.now())+" "+message + "\n");
        }
    }

    public synchronized void log(String message) {
        try {
            writeToLogFile(message);
        } catch (IOException e) {
            // On IOException the message goes to the logger at error level, without a timestamp.
            logger.error(message);
        }
    }

    /**
     * Renders the stack trace into a string and passes it on to log(String); the lock is
     * reentrant, so the nested synchronized call does not block.
     */
    public synchronized void log(String message , Exception e){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        this.log(String.format("message = %s Exception is = %s",message , sw.toString()));
    }

    public File getFileData(){
        // Recreates a missing directory or file first, so the returned File normally exists.
        createDirectoryIfNotExists();
        return new File(logFilePath);
    }
}
