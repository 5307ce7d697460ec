/*
 * Produces short day/month/two-digit-year strings, either for today shifted by a day count or by
 * reordering the date part of an ISO-style string.
 */
package com.fennovio.fennovio.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

    public static String getDateAfterDays(int daysAfter) {
        Calendar cal = Calendar.getInstance();
        Date today = new Date();
        cal.setTime(today);

        cal.add(Calendar.DAY_OF_YEAR, daysAfter);
        Date targetDate = cal.getTime();
        return dateFormat.format(targetDate);
    }

    public static String toDisplayDate(String date) {

        String[] parts = date.split("[T-]");

        // A value shaped YYYY-MM-DDThh... splits into year, month and day pieces, emitted as
        // DD/MM/YY; input with fewer than two separators throws an index error.
        String converted = parts[2] + "/" + parts[1] + "/" + parts[0].substring(2,4);

        return converted;
    }
}
