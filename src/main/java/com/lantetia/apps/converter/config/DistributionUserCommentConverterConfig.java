/*
 * Wraps the user converter config for a distribution user comment, which can be supplied at
 * construction or set later through the setter.
 */
package com.lantetia.apps.converter.config;

public class DistributionUserCommentConverterConfig {

    private UserConverterConfig userConverterConfig;
    
    /**
     * This constructor leaves the user config null until setUserConverterConfig is called.
     */
    public DistributionUserCommentConverterConfig() {}

    public DistributionUserCommentConverterConfig(UserConverterConfig userConverterConfig) {
        this.userConverterConfig = userConverterConfig;
    }
    
    public UserConverterConfig getUserConverterConfig() {
        return userConverterConfig;
    }

    public void setUserConverterConfig(UserConverterConfig userConverterConfig) {
        this.userConverterConfig = userConverterConfig;
    }
    
}
