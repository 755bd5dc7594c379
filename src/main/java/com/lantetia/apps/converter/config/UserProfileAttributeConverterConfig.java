/*
 * Pairs a profile attribute config with a user config; Lombok supplies both constructors, the
 * accessors, and the argument order attribute then user.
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
public class UserProfileAttributeConverterConfig {
    ProfileAttributeConverterConfig profileAttributeConverterConfig;
    UserConverterConfig userConverterConfig;
}
