/*
 * Maps a work log from JSON into a WorkLog implementation, from one of two sources: a webhook
 * event through getWorkLog, or a plain API response through getWorkLogFromApiRes. Both keep the
 * JSON id as workLogId, clear id, reduce author and updateAuthor to their accountId strings and
 * stamp the given companyId. Only the webhook path fills timestamp and webhookEvent. Only the API
 * path fills dateStarted, through the shared formatter, and renders the comment node to text
 * through AdfRenderService.
 */
package com.lantetia.apps.vo.jira;

import com.lantetia.apps.persistence.entity.worklog.WorkLog;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

public class WorkLogVo implements WorkLog {
    private Timestamp timestamp;
    private String webhookEvent;
    private Long id;
    private Long companyId;
    private Long workLogId;
    private Long issueId;
    private String workLogAuthor;
    private String updateWorkLogAuthor;
    private String comment;
    private String created;
    private String updated;
    private String started;
    private String timeSpent;
    private Long timeSpentSeconds;
    private Date dateStarted;
    private Issue issue;
    /**
     * One shared SimpleDateFormat. The class is not thread-safe, so parses synchronize on
     * this instance. The pattern expects offsets such as +0000,
     * e.g. 2021-03-04T10:15:30.000+0000.
     */
    private static final SimpleDateFormat dataFormat =   new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    @Override
    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getWebhookEvent() {
        return webhookEvent;
    }

    @Override
    public void setWebhookEvent(String webhookEvent) {
        this.webhookEvent = webhookEvent;

    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getIssueId() {
        return issueId;
    }

    @Override
    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    @Override
    public String getWorkLogAuthor() {
        return workLogAuthor;
    }

    @Override
    public void setWorkLogAuthor(String author) {
        workLogAuthor = author;
    }

    @Override
    public String getWorkLogUpdateAuthor() {
        return updateWorkLogAuthor;
    }

    @Override
    public void setWorkLogUpdateAuthor(String updateAuthor) {
        updateWorkLogAuthor = updateAuthor;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String getCreated() {
        return created;
    }

    @Override
    public void setCreated(String created) {
        this.created = created;
    }

    @Override
    public String getUpdated() {
        return updated;
    }

    @Override
    public void setUpdated(String updated) {
        this.updated = updated;
    }

    @Override
    public String getStarted() {
        return started;
    }

    @Override
    public void setStarted(String started) {
        this.started = started;
    }

    @Override
    public String getTimeSpent() {
        return timeSpent;
    }

    @Override
    public void setTimeSpent(String timeSpent) {
        this.timeSpent = timeSpent;
    }

    @Override
    public Long getTimeSpentSeconds() {
        return timeSpentSeconds;
    }

    @Override
    public void setTimeSpentSeconds(Long timeSpentInSeconds) {
        this.timeSpentSeconds = timeSpentInSeconds;
    }

    @Override
    public Long getWorkLogId() {
        return workLogId;
    }

    @Override
    public void setWorkLogId(Long workLogId) {
        this.workLogId = workLogId;
    }

    @Override
    public Long getCompanyId() {
        return companyId;
    }

    @Override
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    @Override
    public Date getDateStarted() {
        return dateStarted;
    }

    @Override
    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    /**
     * Returns empty when the event is null or has no worklog key. Otherwise the worklog node is
     * serialized back to text and bound to a WorkLogVo by CustomObjectMapper, and the fields below
     * are then overwritten.
     */
    public static Optional<WorkLogVo> getWorkLog(JsonNode webHookEventJson, Long companyId) {
        return Optional.ofNullable(webHookEventJson)
                .map(n-> n.get("worklog"))
                .map(workLog-> {
                    String text = workLog.toString();
                    WorkLogVo wl = CustomObjectMapper.getObject(text, WorkLogVo.class);
                    // Author objects are reduced to accountId. A missing author gives null, but an
                    // author node without accountId makes get return null, and asText then throws
                    // a NullPointerException.
                    wl.setWorkLogAuthor(Optional.ofNullable(workLog.get("author"))
                                    .map(author -> author.get("accountId").asText())
                                    .orElse(null)
                            );
                    wl.setWorkLogUpdateAuthor(Optional.ofNullable(workLog.get("updateAuthor"))
                            .map(author -> author.get("accountId").asText())
                            .orElse(null)
                    );
                    // The bound id is the payload's work log id; moving it to workLogId and
                    // clearing id leaves id null on the returned object.
                    wl.setWorkLogId(wl.getId());
                    wl.setId(null);
                    wl.setCompanyId(companyId);
                    // toString writes JSON text, so a text node abc is stored as "abc" with its
                    // quotes; a missing webhookEvent key throws a NullPointerException here.
                    wl.setWebhookEvent(webHookEventJson.get("webhookEvent").toString());

                    // timestamp is read as epoch milliseconds for the Timestamp constructor; for
                    // example, 1000 gives one second after the epoch.
                    wl.setTimestamp(new Timestamp(webHookEventJson.get("timestamp").asLong()));
                    return wl;
                });
    }

    /**
     * Returns null, not an empty Optional, when the response is null.
     */
    public static WorkLogVo getWorkLogFromApiRes(JsonNode apiResponse, Long companyId) {
        return Optional.ofNullable(apiResponse).map(workLog -> {
            // Looked up through BeanCreator on each call, because a static method has no injected
            // fields.
            AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);
            WorkLogVo wl = new WorkLogVo();
            JsonNode comment = workLog.get("comment");
            // The comment node is optional. When present, its JSON text goes to jsonToText and the
            // result is stored; otherwise comment stays null.
            if(comment != null) {
                wl.setComment(adfRenderService.jsonToText(comment.toString()));
            }
            // These keys are required: if any is missing, get returns null and the chained call
            // throws a NullPointerException, which aborts the whole conversion. asLong also turns
            // numeric text into a number, so "10001" becomes 10001, and gives 0 for text that is
            // not a number.
            wl.setUpdated(workLog.get("updated").asText());
            wl.setCreated(workLog.get("created").asText());
            wl.setStarted(workLog.get("started").asText());
            wl.setIssueId(workLog.get("issueId").asLong());
            wl.setTimeSpent(workLog.get("timeSpent").asText());
            wl.setTimeSpentSeconds(workLog.get("timeSpentSeconds").asLong());
            wl.setWorkLogAuthor(Optional.ofNullable(workLog.get("author"))
                    .map(author -> author.get("accountId").asText())
                    .orElse(null)
            );
            wl.setWorkLogUpdateAuthor(Optional.ofNullable(workLog.get("updateAuthor"))
                    .map(author -> author.get("accountId").asText())
                    .orElse(null)
            );
            // Unlike the webhook path, this path reads the id straight into workLogId; id is then
            // cleared to match the webhook path.
            wl.setWorkLogId(workLog.get("id").asLong());
            wl.setId(null);
            wl.setCompanyId(companyId);
            try {
                synchronized (dataFormat) {
                    wl.setDateStarted(dataFormat.parse(wl.getStarted()));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return wl;
        }).orElse(null);
    }
}
