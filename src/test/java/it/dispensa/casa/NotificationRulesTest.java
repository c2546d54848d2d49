package it.dispensa.casa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Calendar;

import org.junit.Test;

public class NotificationRulesTest {
  @Test public void dayNumberRefusesImpossibleAndMalformedDates() {
    assertEquals(0, NotificationRules.dayNumber("1970-01-01"));
    assertEquals(20_513, NotificationRules.dayNumber("2026-03-01"));
    for (String date : new String[] { null, "", "2026-02-30", "2026-13-01", "2026-1-05", "05/01/2026", "2026-01-05x" })
      assertEquals(date, Long.MIN_VALUE, NotificationRules.dayNumber(date));
  }

  @Test public void phaseEdges() {
    String today = "2026-03-10";
    assertEquals("", NotificationRules.phase("2026-03-09", today, 3, true));
    assertEquals("", NotificationRules.phase("2026-03-10", today, 3, false));
    assertNotEquals("", NotificationRules.phase("2026-03-10", today, 3, true));
    assertNotEquals("", NotificationRules.phase("2026-03-13", today, 3, true));
    assertNotEquals(NotificationRules.phase("2026-03-10", today, 3, true), NotificationRules.phase("2026-03-13", today, 3, true));
    assertEquals("", NotificationRules.phase("2026-03-14", today, 3, true));
    assertEquals("", NotificationRules.phase("soon", today, 3, true));
  }

  @Test public void nextTimeIsStrictlyAfterNow() {
    Calendar now = Calendar.getInstance();
    now.set(2026, Calendar.MARCH, 10, 8, 30, 15);
    long next = NotificationRules.nextTime(now.getTimeInMillis(), 9, 0);
    Calendar expected = (Calendar) now.clone();
    expected.set(Calendar.HOUR_OF_DAY, 9); expected.set(Calendar.MINUTE, 0); expected.set(Calendar.SECOND, 0); expected.set(Calendar.MILLISECOND, 0);
    assertEquals(expected.getTimeInMillis(), next);
    expected.add(Calendar.DAY_OF_MONTH, 1);
    assertEquals(expected.getTimeInMillis(), NotificationRules.nextTime(next, 9, 0));
    now.set(Calendar.HOUR_OF_DAY, 14);
    assertEquals(expected.getTimeInMillis(), NotificationRules.nextTime(now.getTimeInMillis(), 9, 0));
  }
}
