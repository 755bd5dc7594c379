/*
 * Turns a Date into day-month-year text for history values, such as 05-03-2024; any other input,
 * including null, yields null.
 */
package com.lantetia.apps.persistence.entity.objective.history.transformer;

import com.lantetia.apps.persistence.dao.history.ValueTransformer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTransformer   implements ValueTransformer {
    private static DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

    @Override
    public String tranform(Object from) {
        String val = null;
        if(from != null && from instanceof Date){
            Date fromDate = (Date) from;
            // SimpleDateFormat is not thread-safe, so the shared static formatter is locked while
            // formatting.
            synchronized (formatter) {
                val= formatter.format(fromDate);
            }

        }
        return val;
    }
}
