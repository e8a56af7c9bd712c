// Stands in for LunarCalendar of com.github.heqiao2010:lunar (no registry serves it here): solar-to-lunar
// conversion from the standard 1900-2100 lunar year table, and the year's stem-branch and zodiac names.
package com.github.heqiao2010.lunar;

import java.util.Calendar;

/**
 * Unlike the library's LunarCalendar, which extends GregorianCalendar, this stub is not a
 * Calendar: it holds only the lunar year, month, day and leap flag, and solar2Lunar is the only
 * way to make one.
 */
public class LunarCalendar {

    // One entry per lunar year from 1900: bits 15..4 set for months 1..12 of 30 days (else 29),
    // bits 3..0 the leap month (0 for none), bit 16 set for a 30-day leap month.
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
            0x0d520                                                                                      // 2100
    };
    private static final int MIN_YEAR = 1900;
    // Lunar 1900-01-01 fell on 1900-01-31.
    private static final long BASE_DAY = epochDay(1900, 1, 31);

    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String ANIMALS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String DIGITS = "一二三四五六七八九十";
    private static final String TENS = "初十廿三";

    private final int lunarYear;
    private final int lunarMonth;
    private final int lunarDay;
    private final boolean leapMonth;

    private LunarCalendar(int lunarYear, int lunarMonth, int lunarDay, boolean leapMonth) {
        this.lunarYear = lunarYear;
        this.lunarMonth = lunarMonth;
        this.lunarDay = lunarDay;
        this.leapMonth = leapMonth;
    }

    public int getLunarYear() {
        return lunarYear;
    }

    /** The lunar date of the calendar's year, month and day, as read in the calendar's own time zone. */
    public static LunarCalendar solar2Lunar(Calendar solar) {
        long offset = epochDay(solar.get(Calendar.YEAR), solar.get(Calendar.MONTH) + 1,
                solar.get(Calendar.DAY_OF_MONTH)) - BASE_DAY;
        // Dates before lunar 1900 or after lunar 2100 throw IllegalArgumentException in this stub,
        // whose table covers only those years, while the library converts years from 1850 to 2150.
        if (offset < 0) {
            throw new IllegalArgumentException("date before 1900-01-31");
        }
        int year = MIN_YEAR;
        while (offset >= yearDays(year)) {
            offset -= yearDays(year);
            year++;
            if (year - MIN_YEAR >= LUNAR_INFO.length) {
                throw new IllegalArgumentException("date after the lunar year 2100");
            }
        }
        int leap = LUNAR_INFO[year - MIN_YEAR] & 0xf;
        int month = 1;
        boolean isLeap = false;
        while (true) {
            int days = isLeap ? leapDays(year) : monthDays(year, month);
            if (offset < days) {
                break;
            }
            offset -= days;
            if (!isLeap && month == leap) {
                isLeap = true;
            } else {
                isLeap = false;
                month++;
            }
        }
        return new LunarCalendar(year, month, (int) offset + 1, isLeap);
    }

    /** The year's stem-branch name, e.g. 甲子. */
    public static String getTraditionalYearName(int lunarYear) {
        return "" + STEMS.charAt(Math.floorMod(lunarYear - 4, 10)) + BRANCHES.charAt(Math.floorMod(lunarYear - 4, 12));
    }

    /** The year's zodiac animal, e.g. 鼠. */
    public static String getAnimalYearName(int lunarYear) {
        return String.valueOf(ANIMALS.charAt(Math.floorMod(lunarYear - 4, 12)));
    }

    /** The lunar date, e.g. 2024年正月初一 or 2023年闰二月三十. */
    @Override
    public String toString() {
        String day;
        if (lunarDay == 20) {
            day = "二十";
        } else if (lunarDay == 30) {
            day = "三十";
        } else {
            day = "" + TENS.charAt((lunarDay - 1) / 10) + DIGITS.charAt((lunarDay - 1) % 10);
        }
        return lunarYear + "年" + (leapMonth ? "闰" : "") + MONTHS[lunarMonth - 1] + "月" + day;
    }

    private static int yearDays(int year) {
        int days = 348 + leapDays(year);
        for (int month = 1; month <= 12; month++) {
            days += monthDays(year, month) - 29;
        }
        return days;
    }

    private static int monthDays(int year, int month) {
        return (LUNAR_INFO[year - MIN_YEAR] & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    private static int leapDays(int year) {
        int info = LUNAR_INFO[year - MIN_YEAR];
        if ((info & 0xf) == 0) {
            return 0;
        }
        return (info & 0x10000) != 0 ? 30 : 29;
    }

    // Days since 1970-01-01 of a proleptic Gregorian date.
    private static long epochDay(int year, int month, int day) {
        long y = month <= 2 ? year - 1 : year;
        long era = Math.floorDiv(y, 400);
        long yoe = y - era * 400;
        long doy = (153L * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }
}
