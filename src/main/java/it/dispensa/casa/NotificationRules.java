package it.dispensa.casa;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date arithmetic for the expiry reminders. Dates are "yyyy-MM-dd" strings, as the page's date
 * input gives them; day numbers count days from 1970-01-01.
 */
public final class NotificationRules {
  private NotificationRules() { }

  /** Long.MIN_VALUE for null, empty, another shape or a date that does not exist (2026-02-30). */
  public static long dayNumber(String date) {
    if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return Long.MIN_VALUE;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    format.setLenient(false);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return format.parse(date).getTime() / 86_400_000L;
    } catch (ParseException error) {
      return Long.MIN_VALUE;
    }
  }

  /** The device's local date. */
  public static String today() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  /** The next local hour:minute strictly after now: today if still ahead, else tomorrow. */
  public static long nextTime(long now, int hour, int minute) {
    Calendar next = Calendar.getInstance();
    next.setTimeInMillis(now);
    next.set(Calendar.HOUR_OF_DAY, hour);
    next.set(Calendar.MINUTE, minute);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    if (next.getTimeInMillis() <= now) next.add(Calendar.DAY_OF_MONTH, 1);
    return next.getTimeInMillis();
  }

  /**
   * "soon" from 1 to days days before the expiry, "today" on the expiry day when sameDay is on,
   * otherwise "" (nothing due, or a date that does not parse).
   */
  public static String phase(String expiry, String today, int days, boolean sameDay) {
    long expiryDay = dayNumber(expiry), todayNumber = dayNumber(today);
    if (expiryDay == Long.MIN_VALUE || todayNumber == Long.MIN_VALUE) return "";
    long left = expiryDay - todayNumber;
    if (left == 0) return sameDay ? "today" : "";
    return left >= 1 && left <= days ? "soon" : "";
  }
}
