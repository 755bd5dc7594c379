/*
 * Converts dates for JAXB binding. marshal formats with the application's "jira.lf.date.dmy"
 * pattern and drops the time zone, and unmarshal parses one fixed ISO-style pattern.
 */
package com.lantetia.apps.server.rest.migrated.common;

import com.lantetia.apps.server.utils.ObjectiveSearchFilter;
import com.atlassian.jira.component.ComponentAccessor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateFormatAdapter extends XmlAdapter<String, Date> {

    @Override
    public String marshal(Date time) throws Exception {
        // A null date maps to null in both directions.
        if (time == null) {
            return null;
        }
        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        return ObjectiveSearchFilter.formatWithoutTz(time, format);
    }

    @Override
    public Date unmarshal(String time) throws Exception {
        if (time == null) {
            return null;
        }
        try {
            // A new formatter is created on each call, so no SimpleDateFormat is shared across
            // threads. The Z letter takes a zone offset such as +0530, and text that does not fit
            // the pattern falls through to the null below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            return sdf.parse(time);
        } catch (ParseException e) {
            // unparseable input is treated as no date
        }
        return null;
    }
}
