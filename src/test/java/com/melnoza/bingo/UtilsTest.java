/*
 * Tests Utils' mobile-number and e-mail checks and its two formatters that turn the gap between
 * two Dates into short Chinese text, using fixed Dates counted from the epoch so no result depends
 * on the clock.
 */
package com.melnoza.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnoza.bingo.util.Utils;

import org.junit.Test;

import java.util.Date;

public class UtilsTest {
    private static final long MINUTE = 60 * 1000L;

    @Test
    public void phoneNumbersAndEmailAddressesAreCheckedAsTheFormsNeed() {
        assertTrue(Utils.isMobileNO("13800000001"));
        // An 11-digit number whose second digit is 2 is expected to fail, as are ten digits and a
        // trailing letter on the next lines.
        assertFalse(Utils.isMobileNO("12800000001"));
        assertFalse(Utils.isMobileNO("1380000000"));
        assertFalse(Utils.isMobileNO("1380000000a"));
        assertTrue(Utils.isEmail("user@example.com"));
        assertFalse(Utils.isEmail("user@example"));
        assertFalse(Utils.isEmail("user.example.com"));
    }

    @Test
    public void remainingTimeIsTheDistanceWhicheverOrderTheDatesCome() {
        Date now = new Date(0);
        // This Date is 2 days, 3 hours and 5 minutes after the epoch; the expected text keeps the
        // days and hours and drops the 5 minutes.
        Date end = new Date((2 * 24 * 60 + 3 * 60 + 5) * MINUTE);
        assertEquals("2天3小时", Utils.getSurplusTime(now, end));
        assertEquals("2天3小时", Utils.getSurplusTime(end, now));
        assertEquals("3小时5分钟", Utils.getSurplusTime(now, new Date((3 * 60 + 5) * MINUTE)));
        assertEquals("5分钟", Utils.getSurplusTime(now, new Date(5 * MINUTE)));
    }

    @Test
    public void timeSinceGrowsFromJustNowToMinutesHoursAndDays() {
        Date now = new Date(100L * 24 * 60 * MINUTE);
        assertEquals("刚刚", Utils.getLastTime(new Date(now.getTime() - 30000), now));
        assertEquals("5分钟前", Utils.getLastTime(new Date(now.getTime() - 5 * MINUTE), now));
        // 125 minutes is 2 hours and 5 minutes, and the expected text shows only the whole hours.
        assertEquals("2小时前", Utils.getLastTime(new Date(now.getTime() - 125 * MINUTE), now));
        assertEquals("3天前", Utils.getLastTime(new Date(now.getTime() - 3 * 24 * 60 * MINUTE), now));
    }
}
