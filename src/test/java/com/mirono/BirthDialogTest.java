/*
 * Tests the birthday dialog under Robolectric. pick() opens a BirthDialog on the activity and
 * idles the main looper so the MaterialDatePicker fragment is attached. It then hands a date
 * straight to the picker's positive-button listeners as UTC-midnight epoch milliseconds and
 * returns the text of the latest dialog. The single test pins the default time zone, compares
 * whole messages for an ordinary birthday and for 29 February, and then checks a zone west of UTC.
 * The finally block restores the zone it saved.
 */
package com.mirono;

import static java.time.temporal.ChronoUnit.DAYS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

/** Job 13. */
@RunWith(RobolectricTestRunner.class)
public class BirthDialogTest {
    @Test
    public void pickedDateShowsLunarDateAndDays() throws Exception {
        // Kept so the finally block can put it back; TimeZone.setDefault changes the whole JVM and
        // would otherwise leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            LuaActivity a = Robolectric.buildActivity(Main.class).setup().get();
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            // The next birthday starts in the current year; when today is the birthday, isBefore
            // is false, so next equals today and the expected count is 0.
            LocalDate birth = LocalDate.of(2000, 2, 5), next = birth.withYear(today.getYear());
            if (next.isBefore(today)) next = next.plusYears(1);
            assertEquals("您的生日是2000年2月5日\n农历：2000年正月初一 庚辰 属龙\n您已经活了：" + DAYS.between(birth, today)
                    + "天\n距离下一个生日还有：" + DAYS.between(today, next) + "天", pick(a, birth));

            // 29 February counts to the next 29 February still to come (0 on the day)
            birth = LocalDate.of(2000, 2, 29);
            // Finds the first leap year whose 29 February is today or later; on 1 March 2024 it
            // passes over 2024, 2025, 2026 and 2027 and settles on 2028.
            int leap = today.getYear();
            while (!Year.isLeap(leap) || LocalDate.of(leap, 2, 29).isBefore(today)) leap++;
            long toLeap = DAYS.between(today, LocalDate.of(leap, 2, 29));
            assertEquals("您的生日是2000年2月29日\n农历：2000年正月廿五 庚辰 属龙\n您已经活了：" + DAYS.between(birth, today)
                    + "天\n距离下一个生日还有：" + toLeap + "天", pick(a, birth));

            // West of UTC the picker's UTC midnight is still the chosen day
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-10"));
            birth = LocalDate.of(2000, 2, 5);
            // Only the text before the first "天" is compared, so the check ends at the days-lived
            // count, which must be measured from the GMT-10 calendar date.
            assertEquals("您的生日是2000年2月5日\n农历：2000年正月初一 庚辰 属龙\n您已经活了："
                    + DAYS.between(birth, LocalDate.now(ZoneOffset.ofHours(-10))), pick(a, birth).split("天")[0]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @SuppressWarnings("unchecked")
    private static String pick(LuaActivity a, LocalDate date) throws Exception {
        // Each call shows a new dialog; the looper must idle before the picker fragment appears in
        // the fragment manager.
        new BirthDialog(a);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = a.getSupportFragmentManager().getFragments();
        // Takes the picker to be the fragment most recently added, so any other fragment added
        // after it would break the cast.
        MaterialDatePicker<Long> picker = (MaterialDatePicker<Long>) shown.get(shown.size() - 1);
        // The listener list is read reflectively by this field name, which stands in for pressing
        // the picker's confirm button; if the library renames the field, getDeclaredField throws
        // NoSuchFieldException.
        Field f = MaterialDatePicker.class.getDeclaredField("onPositiveButtonClickListeners");
        f.setAccessible(true);
        for (Object l : (Iterable<?>) f.get(picker)) {
            ((MaterialPickerOnPositiveButtonClickListener<Long>) l)
                    .onPositiveButtonClick(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        }
        // A second idle lets the dialog that the listener posts be shown before ShadowDialog is
        // asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
