/*
 * Date pattern strings; h and hh give a 12-hour clock read together with the a marker, while HH is
 * 24-hour.
 */
package app.network.request;

public interface DateFormats {
    String DATE_TIME_LONG_FORMAT = "dd MMMM yyyy, h:mm a";
    String TIMESTAMP_ZONE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    String ISO_LOCAL_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    String ISO_OFFSET_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+05:30";
    String DATE_TIME_AM_PM_FORMAT = "yyyy-dd-MM hh:mm:ss a";

}
