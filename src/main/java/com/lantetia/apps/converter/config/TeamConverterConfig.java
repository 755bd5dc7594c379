/*
 * Nested settings for a team: parent team, lead, label, users and unit, each null unless set.
 * Lombok supplies no-argument and all-argument constructors, the latter in field order. The three
 * extra constructors each set a single field, and their parameter types differ, so each overload
 * is chosen by the argument's type.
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
public class TeamConverterConfig {
    /**
     * Same type as the enclosing class; a chain of parents ends at the first null.
     */
    TeamConverterConfig parentTeamConverterConfig;
    UserConverterConfig leadConverterConfig;
    LabelConverterConfig labelConverterConfig;
    UserConverterConfig usersConverterConfig;
    UnitConverterConfig unitConverterConfig;

    public TeamConverterConfig(TeamConverterConfig parentTeamConverterConfig) {
        this.parentTeamConverterConfig = parentTeamConverterConfig;
    }

    public TeamConverterConfig(UnitConverterConfig unitConverterConfig) {
        this.unitConverterConfig = unitConverterConfig;
    }

    public TeamConverterConfig(UserConverterConfig leadConverterConfig) {
        this.leadConverterConfig = leadConverterConfig;
    }
}
