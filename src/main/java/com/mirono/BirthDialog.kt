/*
 * Asks for a birth date with a Material date picker as soon as it is constructed, then shows an
 * alert with that date, its lunar-calendar form, the days lived and the days until the next
 * birthday. The picker result becomes a local Calendar. That Calendar feeds the lunar conversion
 * and diffTime, while daysUntilNextBirthdayOrLeap uses only its year, month and day. A 29 February
 * birth counts to the next 29 February through daysUntilNextLeapYear.
 */
package com.mirono

import com.github.heqiao2010.lunar.LunarCalendar
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Calendar
import java.util.Date

class BirthDialog(private val mContext: LuaActivity) {

    init {
        // MaterialDatePicker
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("请选择您的出生日期")
            .build()

        datePicker.addOnPositiveButtonClickListener { selection ->
            if (selection != null) {
                val calendar: Calendar = Calendar.getInstance()
                // The picker returns UTC midnight of the chosen day; less the zone's offset it is
                // local midnight of that day, so the fields below give the chosen date.
                calendar.setTime(Date(selection - calendar.timeZone.getOffset(selection)))

                val year = calendar.get(Calendar.YEAR)
                // Calendar months are zero-based, so 1 is added for display;
                // daysUntilNextBirthdayOrLeap subtracts it again.
                val month = calendar.get(Calendar.MONTH) + 1
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                val lunarCalendar = LunarCalendar.solar2Lunar(calendar)
                val yearStr = LunarCalendar.getTraditionalYearName(lunarCalendar.lunarYear)
                val animal = LunarCalendar.getAnimalYearName(lunarCalendar.lunarYear)
                val daysToBirthday = daysUntilNextBirthdayOrLeap(year, month, day)
                // Counts from local midnight of the birth date to now, truncated: born 1 June, at
                // 18:00 on 3 June this gives 2.
                val daysLived = diffTime(Calendar.getInstance(), calendar)

               MaterialAlertDialogBuilder(mContext)
                    .setTitle("我活了多久")
                    .setMessage("您的生日是${year}年${month}月${day}日\n农历：${lunarCalendar} ${yearStr} 属${animal}\n您已经活了：${daysLived}天\n距离下一个生日还有：${daysToBirthday}天")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }

        // The picker is shown from the constructor, so creating a BirthDialog is all a caller
        // needs to do.
        datePicker.show(mContext.supportFragmentManager, datePicker.toString())
    }

    /**
     * 判断该年份是否为闰年
     */
    private fun isLeapYear(year: Int): Boolean {
        // 1900 is not a leap year because it is divisible by 100 but not by 400; 2000 is a leap
        // year.
        return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)
    }

    /**
     * 计算用户的下一个生日或下一个闰年2月29日的日期差
     */
    private fun daysUntilNextBirthdayOrLeap(birthYear: Int, birthMonth: Int, birthDay: Int): Long {
        val today = Calendar.getInstance()
        // nextBirthday is created after today and keeps the current time of day, so on the
        // birthday itself it is not before today and the result is 0; a birthday already past
        // moves to next year.
        val nextBirthday =
            Calendar.getInstance().apply { set(today.get(Calendar.YEAR), birthMonth - 1, birthDay)}

        // 如果当前日期已经过了今年的生日，计算下一个生日
        if (nextBirthday.before(today)) {
            nextBirthday.add(Calendar.YEAR, 1)
        }

        // 特殊情况：如果是闰年2月29日生日
        if (isLeapYear(birthYear) && birthMonth == 2 && birthDay == 29) {
            // 如果当前年份不是闰年，等待下一个闰年
            // For a 29 February birth, this skips the birthday calculation and counts to the next
            // 29 February still to come. It gives 0 on 29 February itself.
            return daysUntilNextLeapYear(today)
        }

        // 计算当前日期和下一个生日之间的天数差
        val diffInMillis = nextBirthday.timeInMillis - today.timeInMillis
        // Truncating division: a birthday 36 hours away gives 1.
        return diffInMillis / (1000 * 60 * 60 * 24)
    }

    /**
     * 计算距离下一个闰年2月29日的天数（如果今天就是2月29日，则返回0）
     */
    private fun daysUntilNextLeapYear(today: Calendar): Long {
        val currentYear = today.get(Calendar.YEAR)

        // 如果今天就是闰年的2月29日（一年中的第60天），直接返回0
        if (isLeapYear(currentYear) && today.get(Calendar.DAY_OF_YEAR) == 60) {
            return 0
        }

        // 否则找到下一个闰年（过了2月就从明年找起）
        val nextLeapYear = generateSequence(currentYear + if (today.get(Calendar.MONTH) > Calendar.FEBRUARY) 1 else 0) { it + 1 }
            .first { year -> isLeapYear(year) }

        // 计算下一个闰年的2月29日和当前时间的时间差
        val nextLeapYearDate = Calendar.getInstance().apply { set(nextLeapYear, Calendar.FEBRUARY, 29) }
        // nextLeapYearDate is created just after today with the same time of day, so truncation
        // yields whole days; on 10 March 2025 the search starts at 2026 and stops at 2028.
        return diffTime(nextLeapYearDate, today)
    }

    private fun diffTime(end: Calendar, start: Calendar) : Long{
        val diffTimeInMillis = end.timeInMillis - start.timeInMillis
        // Truncates toward zero: 90,000,000 ms gives 1. A negative result means end is earlier.
        return diffTimeInMillis / (1000 * 60 * 60 * 24)
    }
}
