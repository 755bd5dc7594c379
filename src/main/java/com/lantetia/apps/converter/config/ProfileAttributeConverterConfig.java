/*
 * Carries the option and section configs plus a sortAttributes flag. Lombok adds a no-argument
 * constructor and an all-argument one taking option, section and flag in field order. The section
 * config holds a ProfileAttributeConverterConfig of its own, so the two can be linked both ways.
 */
package com.lantetia.apps.converter.config;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ProfileAttributeConverterConfig {
    ProfileAttributeOptionConverterConfig profileAttributeOptionConverterConfig;
    ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig;
    boolean sortAttributes;

    /**
     * Leaves the section config null, so only options and sorting are configured.
     */
    public ProfileAttributeConverterConfig(ProfileAttributeOptionConverterConfig profileAttributeOptionConverterConfig, boolean sortAttributes) {
        this.profileAttributeOptionConverterConfig = profileAttributeOptionConverterConfig;
        this.sortAttributes = sortAttributes;
    }

}
