/*
 * Turns a publish time string such as the YouTube API returns into a date shown in the Taiwan
 * locale pattern "yyyy年MM月dd日".
 */
package tw.com.lanvotix.android.gnntube.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    /**
     * The fractional seconds are required, so a time without the ".SSS" part fails to parse and is
     * shown unchanged.
     */
    private static final String YOUTUBE_PUBLISH_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String SHOW_TIME_FORMAT = "yyyy年MM月dd日";

    public static String getShowTimeText(String publishedTime) {
        Date date = getDateFromString(publishedTime, YOUTUBE_PUBLISH_TIME_FORMAT);
        // Unparseable input is returned as it came rather than as an empty string or null.
        if (date == null) {
            return publishedTime;
        }
        return parseDateToString(date, SHOW_TIME_FORMAT);
    }

    private static String parseDateToString(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.TAIWAN);
        return sdf.format(date);
    }

    private static Date getDateFromString(String dateString, String dateFormat) {
        Calendar calendar = Calendar.getInstance();
        // Parsing uses Locale.US so that the digits and literals are read the same whatever the
        // device locale is.
        DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        formatter.setCalendar(calendar);
        try {
            calendar.setTime(formatter.parse(dateString));
        } catch (ParseException e) {
            return null;
        }
        return calendar.getTime();
    }
}
