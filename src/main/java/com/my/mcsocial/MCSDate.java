/*
 * Holds a day, month and year as plain numbers, where a year of 0 marks a date without a year, and
 * converts dates to java.util.Date.
 */
package com.my.mcsocial;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date
 *
 * */
public class MCSDate {
    private int mDay;
    private int mMonth;
    private int mYear;

    MCSDate(int day, int month) {
        setDate(day, month);
    }

    MCSDate(int day, int month, int year) {
        setDate(day, month, year);
    }

    public int day() {
        return mDay;
    }

    public int month() {
        return mMonth;
    }

    public int year() {
        return mYear;
    }

    public boolean isComplete() {
        return mDay > 0 && mMonth > 0 && mYear > 0;
    }

    public Date toDate() {
        // Calendar months count from 0, so month 3, day 15, year 1990 becomes 15 March 1990.
        return new GregorianCalendar(mYear, mMonth - 1, mDay).getTime();
    }

    void setDate(int day, int month) {
        setDate(day, month, 0);
    }

    void setDate(int day, int month, int year) {
        mDay = day;
        mMonth = month;
        mYear = year;
    }

    @Override
    public String toString() {
        // A date without a year prints as, for example, "15.3.0".
        return String.format("%d.%d.%d", mDay, mMonth, mYear);
    }
}
