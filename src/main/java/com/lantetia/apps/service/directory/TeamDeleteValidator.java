/*
 * Single check by company and team id that returns a boxed Boolean.
 */
package com.lantetia.apps.service.directory;

public interface TeamDeleteValidator {

    public Boolean validate(Long companyId, Long teamId);
}
