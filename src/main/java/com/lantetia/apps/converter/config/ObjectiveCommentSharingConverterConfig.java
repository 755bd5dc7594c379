/*
 * Combines a comment config with a user config for a comment-sharing record. The comment config
 * reaches further into objective and key result configs, so one reference here can bring in a
 * large nested graph.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveCommentSharingConverterConfig {

    ObjectiveCommentConverterConfig objectiveCommentConverterConfig;

    /**
     * Separate from any user config inside the nested comment config, so the two may differ.
     */
    UserConverterConfig userConverterConfig;

    public ObjectiveCommentConverterConfig getObjectiveCommentConverterConfig() {
        return objectiveCommentConverterConfig;
    }

    public void setObjectiveCommentConverterConfig(ObjectiveCommentConverterConfig objectiveCommentConverterConfig) {
        this.objectiveCommentConverterConfig = objectiveCommentConverterConfig;
    }

    public UserConverterConfig getUserConverterConfig() {
        return userConverterConfig;
    }

    public void setUserConverterConfig(UserConverterConfig userConverterConfig) {
        this.userConverterConfig = userConverterConfig;
    }
}
