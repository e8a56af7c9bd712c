/*
 * Checks LuaRandom's three next forms and TimeUtil.toMinSec. In 300 draws, next(-1, 1) must
 * produce each of -1, 0 and 1, and next(2) each of 1 and 2. next() must stay in [0, 1), and a
 * reversed range must throw IllegalArgumentException.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvenix.TimeUtil;

import org.junit.Test;

import java.util.Set;
import java.util.TreeSet;

/** Job 28: LuaRandom and TimeUtil.toMinSec. */
public class LuaRandomTest {
    @Test
    public void boundsAreInclusive() {
        Set<Integer> seen = new TreeSet<>(), fromOne = new TreeSet<>();
        for (int i = 0; i < 300; i++) {
            seen.add(LuaRandom.next(-1, 1));
            fromOne.add(LuaRandom.next(2));
            double d = LuaRandom.next();
            assertTrue(d >= 0 && d < 1);
        }
        assertEquals(Set.of(-1, 0, 1), seen);
        assertEquals(Set.of(1, 2), fromOne);
        assertThrows(IllegalArgumentException.class, () -> LuaRandom.next(5, 3));
    }

    @Test
    public void toMinSec() {
        // 125000 ms is 125 s, which is 2 minutes and 5 seconds, with the seconds zero-padded.
        assertEquals("2:05", TimeUtil.INSTANCE.toMinSec(125000));
        // 3660999 ms is 3660 s plus 999 ms; the milliseconds are dropped and the minutes go past
        // 59, giving 61:00 rather than an hour field.
        assertEquals("61:00", TimeUtil.INSTANCE.toMinSec(3660999));
    }
}
