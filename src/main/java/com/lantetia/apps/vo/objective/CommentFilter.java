/*
 * Holds the criteria for selecting comments: shared-user ids, an objective id, a key-result id and
 * the current user's id. It is built through a fluent builder from init() and is read-only
 * afterwards. Any criterion left unset stays null. The shared-user list is kept by reference, not
 * copied.
 */
package com.lantetia.apps.vo.objective;

import java.util.List;

public class CommentFilter {

    private final List<Long> sharedUserIds;
    private final Long objectiveId;
    private final Long keyResultId;
    private final Long loggedInUserId;

    private CommentFilter(CommentFilterBuilder builder) {
        this.sharedUserIds = builder.sharedUserIds;
        this.objectiveId = builder.objectiveId;
        this.keyResultId = builder.keyResultId;
        this.loggedInUserId = builder.loggedInUserId;
    }

    /**
     * The builder has no explicit constructor, so it can also be created with new as well as
     * through init().
     */
    public static class CommentFilterBuilder {
        private List<Long> sharedUserIds;
        private Long objectiveId;
        private Long keyResultId;
        private Long loggedInUserId;

        /**
         * This stores the caller's list as it is; a later change to that list is visible in any
         * filter built from this builder.
         */
        public CommentFilterBuilder sharedUserIds(List<Long> sharedUserIds) {
            this.sharedUserIds = sharedUserIds;
            return this;
        }

        public CommentFilterBuilder objectiveId(Long objectiveId) {
            this.objectiveId = objectiveId;
            return this;
        }

        public CommentFilterBuilder keyResultId(Long keyResultId) {
            this.keyResultId = keyResultId;
            return this;
        }

        public CommentFilterBuilder loggedInUserId(Long loggedInUserId) {
            this.loggedInUserId = loggedInUserId;
            return this;
        }

        /**
         * Each build() makes a new filter from the current builder values, so one builder can
         * produce several filters.
         */
        public CommentFilter build() {
            return new CommentFilter(this);
        }

    }

    public static CommentFilterBuilder init() {
        return new CommentFilterBuilder();
    }

    public List<Long> getSharedUserIds() {
        return sharedUserIds;
    }

    public Long getObjectiveId() {
        return objectiveId;
    }

    public Long getKeyResultId() {
        return keyResultId;
    }

    public Long getLoggedInUserId() {
        return loggedInUserId;
    }

}
