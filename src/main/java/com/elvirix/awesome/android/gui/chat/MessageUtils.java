/*
 * Formats message times relative to the current date, using the default time zone and locale. A
 * different year gives day, month, year and time, another day of this year gives day, month and
 * time, and today gives only hours and minutes. A null Date gives an empty string.
 */
package com.elvirix.awesome.android.gui.chat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MessageUtils {

    private static final DateFormat fullDateFormat =
                new SimpleDateFormat("dd MMM yyyy, HH:mm");
    private static final DateFormat dayTimeFormat =
    		new SimpleDateFormat("dd MMM, HH:mm");
    private static final DateFormat timeOnlyFormat =
    		new SimpleDateFormat("HH:mm");

    public static String getFormattedDate(Date date) {
        return (date == null) ? "" : MessageUtils.getFormattedDate(date.getTime());
    }

    public static String getFormattedDate(long date) {
        Calendar now = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(date);

        String dateStr;
        // Example: a message from the previous calendar year, even if only a day old, still shows
        // the year.
        if (now.get(Calendar.YEAR) != d.get(Calendar.YEAR)) {
            dateStr = MessageUtils.fullDateFormat.format(new Date(date));
        } else {
            // Same year
            if (now.get(Calendar.MONTH) != d.get(Calendar.MONTH) ||
                now.get(Calendar.DAY_OF_MONTH) != d.get(Calendar.DAY_OF_MONTH)) {
                dateStr = MessageUtils.dayTimeFormat.format(new Date(date));
            } else {
                // Same day
                dateStr = MessageUtils.timeOnlyFormat.format(new Date(date));
            }
        }
        return dateStr;
    }

}
