/*
 * Represents a comment on an objective or key result. It implements ObjectiveComment and is
 * written to JSON by ObjectiveCommentSerializer instead of default bean mapping. populate copies
 * the scalar fields from any ObjectiveComment and converts the linked objective, key result,
 * author and shared users into their Vo forms, skipping links that are null. The setters that take
 * entity interfaces convert the same way, so the stored objective, key result and user are Vo
 * types, while setSharedUsers casts instead. The access and system-event flags start as FALSE, and
 * the display date is computed from the creation date each time it is read.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.ObjectiveCommentSerializer;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@JsonSerialize(using = ObjectiveCommentSerializer.class)
public class ObjectiveCommentVo extends AuditableVo implements ObjectiveComment {
    private static final long serialVersionUID = 1L;
    public static final String UI_PARAM_COMMENT = "comment";
    public static final String UI_PARAM_PROGRESS = "progress";
    public static final String UI_PARAM_SELECTED_USERS = "selectedUsers";
    /**
     * String keys; no method of this class reads them.
     */
    public static final String UI_PARAM_CURRENT_METRIC = "currentMetricValue";

    private Long id;
    private String comment;
    private ObjectiveVo objective;
    private KeyResultVo keyResult;
    private Long sharedWith;
    private Long event;
    private Long krType;
    private UserVo user;
    private Set<UserVo> sharedUsers;
    /**
     * Starting these wrappers at FALSE makes their getters return false, not null, until a setter
     * changes them; a setter can still store null.
     */
    private Boolean hasEditAccess = Boolean.FALSE;
    private Boolean hasDeleteAccess = Boolean.FALSE;
    private Boolean isSystemEvent = Boolean.FALSE;
    private String displayDate;
    private Long companyId;

    @Override
    public Long getCompanyId() {
        return this.companyId;
    }

    @Override
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public ObjectiveCommentVo() {
    }

    /**
     * Stores sharedUsers by reference and does not pass any audit values to AuditableVo.
     */
    public ObjectiveCommentVo(Long id, String comment, ObjectiveVo objective, KeyResultVo keyResult, Long sharedWith, Long event,
            Long krType, UserVo user, Set<UserVo> sharedUsers) {
        this.id = id;
        this.comment = comment;
        this.objective = objective;
        this.keyResult = keyResult;
        this.sharedWith = sharedWith;
        this.event = event;
        this.krType = krType;
        this.sharedUsers = sharedUsers;
        this.user = user;
    }

    /**
     * Passes the audit values to AuditableVo. It leaves sharedUsers null, so addSharedUser creates
     * the set later if needed.
     */
    public ObjectiveCommentVo(Long id, String comment, ObjectiveVo objective, KeyResultVo keyResult, Long sharedWith, Long event,
            Long krType, UserVo user, String createdBy, Date created, String modifiedBy, Date modified) {
        super(createdBy, created, modifiedBy, modified);
        this.id = id;
        this.comment = comment;
        this.objective = objective;
        this.keyResult = keyResult;
        this.sharedWith = sharedWith;
        this.event = event;
        this.krType = krType;
        this.user = user;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getComment() {
        return this.comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public ObjectiveVo getObjective() {
        return this.objective;
    }

    @Override
    public KeyResultVo getKeyResult() {
        return this.keyResult;
    }

    @Override
    public Long getSharedWith() {
        return this.sharedWith;
    }

    @Override
    public void setSharedWith(Long sharedWith) {
        this.sharedWith = sharedWith;
    }

    @Override
    public Long getEvent() {
        return this.event;
    }

    @Override
    public void setEvent(Long event) {
        this.event = event;
    }

    @Override
    public Long getKrType() {
        return this.krType;
    }

    @Override
    public void setKrType(Long krType) {
        this.krType = krType;
    }

    @Override
    public UserVo getUser() {
        return this.user;
    }

    @Override
    public Set<UserVo> getSharedUsers() {
        return this.sharedUsers;
    }

    /**
     * The cast is unchecked and the elements are not verified here. Callers must pass UserVo
     * elements for getSharedUsers to return what its type promises.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setSharedUsers(Set<? extends User> sharedUsers) {
        this.sharedUsers = (Set<UserVo>) sharedUsers;
    }

    /**
     * Creates a HashSet on first use, so duplicates by UserVo equality are kept once. If the set
     * came from setSharedUsers, this adds to that caller's set.
     */
    public void addSharedUser(UserVo user) {
        if (this.sharedUsers == null) {
            this.sharedUsers = new HashSet<>();
        }
        this.sharedUsers.add(user);
    }

    /**
     * A null argument gives an empty Vo whose flags are FALSE. hasEditAccess, hasDeleteAccess,
     * isSystemEvent, companyId and the audit fields are not copied. An empty shared-user set in
     * the source leaves sharedUsers null rather than empty, because addSharedUser never runs.
     */
    public static ObjectiveCommentVo populate(ObjectiveComment objectiveComment) {

        ObjectiveCommentVo objectiveCommentVo = new ObjectiveCommentVo();
        if (objectiveComment != null) {
            objectiveCommentVo.setId(objectiveComment.getId());
            objectiveCommentVo.setComment(objectiveComment.getComment());
            objectiveCommentVo.setSharedWith(objectiveComment.getSharedWith());
            objectiveCommentVo.setEvent(objectiveComment.getEvent());
            objectiveCommentVo.setKrType(objectiveComment.getKrType());

            // Linked objects are converted only when present; otherwise the Vo fields stay null.
            if (null != objectiveComment.getObjective()) {
                objectiveCommentVo.setObjective(ObjectiveVo.populate(objectiveComment.getObjective()));
            }
            if (null != objectiveComment.getKeyResult()) {
                objectiveCommentVo.setKeyResult(KeyResultVo.populate(objectiveComment.getKeyResult()));
            }
            if (null != objectiveComment.getUser()) {
                objectiveCommentVo.setUser(UserVo.populate(objectiveComment.getUser()));
            }
            if (objectiveComment.getSharedUsers() != null) {
                for (User user : objectiveComment.getSharedUsers()) {
                    objectiveCommentVo.addSharedUser(UserVo.populate(user));
                }
            }
        }
        return objectiveCommentVo;
    }

    /**
     * Stores the result of ObjectiveVo.populate rather than the argument, which keeps the field
     * typed as ObjectiveVo.
     */
    @Override
    public void setObjective(Objective objective) {
        this.objective = ObjectiveVo.populate(objective);
    }

    @Override
    public void setKeyResult(KeyResult keyResult) {
        this.keyResult = KeyResultVo.populate(keyResult);
    }

    @Override
    public void setUser(User user) {
        this.user = UserVo.populate(user);
    }

    @Override
    public Boolean getHasEditAccess() {
        return this.hasEditAccess;
    }

    @Override
    public void setHasEditAccess(Boolean hasEditAccess) {
        this.hasEditAccess = hasEditAccess;
    }

    @Override
    public Boolean getHasDeleteAccess() {
        return this.hasDeleteAccess;
    }

    @Override
    public void setHasDeleteAccess(Boolean hasDeleteAccess) {
        this.hasDeleteAccess = hasDeleteAccess;
    }

    /**
     * Formats the creation date inherited from AuditableVo through
     * DateFormatter.formatCompleteDate on every call.
     */
    @Override
    public String getDisplayDate() {
        return DateFormatter.formatCompleteDate(getCreated());
    }

    @Override
    public void setDisplayDate(String displayDate) {
        this.displayDate = displayDate;
    }

    @Override
    public Boolean getIsSystemEvent() {
        return this.isSystemEvent;
    }

    @Override
    public void setIsSystemEvent(Boolean isSystemEvent) {
        this.isSystemEvent = isSystemEvent;
    }
}
