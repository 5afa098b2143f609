package kd.epm.epbs.common.util;

/**
 * A calendar day as year, month (1-12) and day of month.
 */
public class DateBean {

    private final int year;

    private final int month;

    private final int day;

    /**
     * Values are stored unchecked; the month is 1-based.
     */
    public DateBean(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
