/*
 * Holds two optional Boolean filter flags for custom fields, active and options. Because they are
 * wrapper types, null means the flag was not supplied, which is different from false.
 */
package com.lantetia.apps.vo.objective;

public class CustomFieldFilterVo {

    private Boolean isActive;
    private Boolean isOptions;

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getIsOptions() {
        return isOptions;
    }

    public void setIsOptions(Boolean isOptions) {
        this.isOptions = isOptions;
    }

}
