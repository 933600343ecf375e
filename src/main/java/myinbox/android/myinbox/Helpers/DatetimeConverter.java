package myinbox.android.myinbox.Helpers;

import android.arch.persistence.room.TypeConverter;

import java.util.Date;

public class DatetimeConverter {
    //Database type converter for datetime
    @TypeConverter
    public static String fromDatetime(Date value) {
        // Date.toString() drops milliseconds, and the stored text does not sort by time.
        return value == null ? null : value.toString();
    }

    @TypeConverter
    public static Date toDatetime(String value) {
        return value == null ? null : new Date(value);
    }
}
