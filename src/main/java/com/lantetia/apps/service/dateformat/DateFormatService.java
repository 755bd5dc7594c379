/*
 * Contract for formatting date strings for a timezone, optionally per company, and for getting a
 * company's default TimeZone.
 */
package com.lantetia.apps.service.dateformat;

import java.util.TimeZone;

public interface DateFormatService {

    String getDateFormat(String timezone, String dateFormatVo);

    String getDateFormat(Long companyId, String timezone, String date);

    TimeZone getDefaultTz(Long companyId);
}
