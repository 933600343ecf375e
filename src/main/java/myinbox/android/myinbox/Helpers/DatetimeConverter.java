package myinbox.android.myinbox.Helpers;

import android.arch.persistence.room.TypeConverter;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DatetimeConverter {
    //Database type converter for datetime
    @TypeConverter
    public static String fromDatetime(Date value) {
        // UTC with milliseconds, so the stored text sorts by time and reads back exactly.
        return value == null ? null : format().format(value);
    }

    @TypeConverter
    public static Date toDatetime(String value) {
        return value == null ? null : format().parse(value, new ParsePosition(0));
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
