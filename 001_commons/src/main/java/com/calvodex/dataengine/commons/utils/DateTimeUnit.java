package com.calvodex.dataengine.commons.utils;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.field.DividedDateTimeField;
import org.joda.time.field.OffsetDateTimeField;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The time intervals of date histograms (the names the controller sends as time_interval); each
 * gives the Joda field whose roundFloor starts its bucket.
 */
public enum DateTimeUnit {

    HOUR {
        @Override
        public DateTimeField field(DateTimeZone timeZone) {
            // Buckets start on the hour in the given zone, not in UTC.
            return ISOChronology.getInstance(timeZone).hourOfDay();
        }
    },
    DAY {
        @Override
        public DateTimeField field(DateTimeZone timeZone) {
            // roundFloor of dayOfMonth gives local midnight, so DST days still start at 00:00
            // local time.
            return ISOChronology.getInstance(timeZone).dayOfMonth();
        }
    },
    MONTH {
        @Override
        public DateTimeField field(DateTimeZone timeZone) {
            return ISOChronology.getInstance(timeZone).monthOfYear();
        }
    },
    QUARTERLY {
        @Override
        public DateTimeField field(DateTimeZone timeZone) {
            return monthGroup(ISOChronology.getInstance(timeZone), 3);
        }
    },
    HALFYEARLY {
        @Override
        public DateTimeField field(DateTimeZone timeZone) {
            return monthGroup(ISOChronology.getInstance(timeZone), 6);
        }
    },
    YEAR {
        @Override
        public DateTimeField field(DateTimeZone timeZone) {
            // roundFloor gives January 1, 00:00 in the given zone.
            return ISOChronology.getInstance(timeZone).year();
        }
    };

    /**
     * No zone is set on the formatter, so print uses the JVM's default zone. Joda formatters are
     * immutable, so one static instance serves all threads.
     */
    private static final DateTimeFormatter TODAY_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");

    public abstract DateTimeField field(DateTimeZone timeZone);

    /**
     * Groups of months counted from January (quarters, half years): months are made 0-based, divided,
     * then made 1-based again, so roundFloor gives the first day of the group.
     */
    private static DateTimeField monthGroup(Chronology chronology, int months) {
        // August: 8 - 1 = 7. Divided by 3 that is 2, so the group starts at 0-based month 6, which
        // is July 1; get reports 2 + 1 = 3. With 6, May gives 4 / 6 = 0, which is January 1.
        DateTimeField zeroBasedMonth = new OffsetDateTimeField(chronology.monthOfYear(), -1);
        return new OffsetDateTimeField(new DividedDateTimeField(zeroBasedMonth, DateTimeFieldType.monthOfYear(), months), 1);
    }

    /**
     * Matches the name ignoring case.
     */
    public static DateTimeUnit get(String interval) {
        // Only the constant names are accepted, such as "quarterly" or "HalfYearly". Null or any
        // other text throws IllegalArgumentException.
        for (DateTimeUnit unit : values()) {
            if (unit.name().equalsIgnoreCase(interval)) {
                return unit;
            }
        }
        throw new IllegalArgumentException("Unsupported time interval '" + interval + "'!");
    }

    /**
     * The local date of the given time as yyyyMMdd.
     */
    public static String getTodayDate(long timeMillis) {
        return TODAY_FORMAT.print(timeMillis);
    }
}
