/*
 * Converts dates for JAXB binding in the same way as DateFormatAdapter. marshal uses the fuller
 * "jira.lf.date.complete" pattern and still drops the time zone, and unmarshal reads the same
 * fixed ISO-style pattern.
 */
package com.lantetia.apps.server.rest.migrated.common;

import com.lantetia.apps.server.utils.ObjectiveSearchFilter;
import com.atlassian.jira.component.ComponentAccessor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateTimeFormatAdapter extends XmlAdapter<String, Date> {

    @Override
    public String marshal(Date time) throws Exception {
        if (time == null) {
            return null;
        }
        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        return ObjectiveSearchFilter.formatWithoutTz(time, format);
    }

    @Override
    public Date unmarshal(String time) throws Exception {
        if (time == null) {
            return null;
        }
        try {
            // A parse failure falls through to the null return below, so bad text and absent text
            // both come back as null. A fresh formatter on each call keeps SimpleDateFormat
            // instances unshared.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            return sdf.parse(time);
        } catch (ParseException e) {
            // unparseable input is treated as no date
        }
        return null;
    }
}
