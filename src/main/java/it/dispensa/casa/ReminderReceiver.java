/*
 * Runs the daily expiry reminder by keeping a single exact alarm that fires this receiver. On the
 * reminder action it posts one summary notification for the items due and records their keys, then
 * sets the next alarm; any other broadcast only sets the alarm and may bring the first one forward
 * to a few seconds ahead. Scheduling and checking read the inventory through Store and the due
 * list through PantryAndroid.due, and they stop quietly on any failure.
 */
package it.dispensa.casa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;

public class ReminderReceiver extends BroadcastReceiver {
  static final String CHANNEL = "expiry";

  @Override public void onReceive(Context context, Intent intent) {
    // Only the reminder action checks and notifies; any other broadcast just reschedules, allowing
    // an early first reminder.
    boolean remind = "it.dispensa.casa.REMIND".equals(intent.getAction());
    if (remind) check(context);
    schedule(context, !remind);
  }

  /**
   * The same request code, action and component always give an equal PendingIntent, so cancel in
   * schedule finds the alarm set before.
   */
  static PendingIntent alarmIntent(Context context) {
    return PendingIntent.getBroadcast(context, 41, new Intent(context, ReminderReceiver.class)
        .setAction("it.dispensa.casa.REMIND"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void schedule(Context context, boolean firstReminderExpected) {
    try {
      AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      PendingIntent pending = alarmIntent(context);
      // The alarm is cancelled first, so a missing inventory, reminders turned off or any
      // exception leave no alarm set.
      alarms.cancel(pending);
      String content = Store.read(context);
      if (content.isEmpty()) return;
      org.json.JSONObject state = new org.json.JSONObject(content);
      org.json.JSONObject settings = state.getJSONObject("settings");
      if (!settings.optBoolean("notifications")) return;
      long now = System.currentTimeMillis();
      long next = NotificationRules.nextTime(now, settings.optInt("hour", 9), settings.optInt("minute", 0));
      Calendar local = Calendar.getInstance();
      // True once local time has reached the reminder time, e.g. 10:30 against 9:00 compares 630
      // to 540.
      boolean today = local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE)
          >= settings.optInt("hour", 9) * 60 + settings.optInt("minute", 0);
      // When today's reminder time has already passed and items are due, the first alarm fires in
      // 15 seconds rather than at the next scheduled time.
      long first = firstReminderExpected && today && due(context).length() > 0 ? now + 15_000L : next;
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, first, pending);
    } catch (Exception ignored) { }
  }

  static Notification.Builder builder(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = new NotificationChannel(CHANNEL, "Scadenze degli alimenti", NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription("Promemoria per gli alimenti con una data di scadenza");
      manager.createNotificationChannel(channel);
    }
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
    Intent open = new Intent(context, MainActivity.class).putExtra("due", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return builder.setSmallIcon(R.drawable.ic_notification).setColor(0xFF27624A).setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_SOUND)
        .setContentIntent(PendingIntent.getActivity(context, 42, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
  }

  static boolean permitted(Context context) {
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) return false;
    // A channel that does not exist yet counts as allowed, because builder creates it; only a
    // channel the user blocked stops reminders.
    return Build.VERSION.SDK_INT < 26 || manager.getNotificationChannel(CHANNEL) == null
        || manager.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  static void check(Context context) {
    if (!permitted(context)) return;
    try {
      JSONArray due = due(context);
      if (due.length() == 0) return;
      StringBuilder body = new StringBuilder();
      String today = NotificationRules.today();
      for (int index = 0; index < due.length(); index++) {
        org.json.JSONObject item = due.getJSONObject(index);
        long days = NotificationRules.dayNumber(item.optString("expiry")) - NotificationRules.dayNumber(today);
        // At most eight items are listed in the body, while the title counts all of them.
        if (index < 8) body.append(item.optString("name")).append(days == 0 ? " \u00b7 oggi" : " \u00b7 tra " + days + " giorni")
            .append(" \u00b7 ").append(item.optString("location")).append("\n");
      }
      String title = due.length() == 1 ? "Un alimento da ricordare" : due.length() + " alimenti da ricordare";
      Notification notification = builder(context).setContentTitle(title).setContentText(body.toString().trim())
          .setStyle(new Notification.BigTextStyle().bigText(body.toString().trim())).build();
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(100, notification);
      SharedPreferences.Editor editor = context.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit();
      // Each key sent is stored with the current time, so due leaves those reminders out on later
      // checks.
      for (int index = 0; index < due.length(); index++)
        editor.putLong(due.getJSONObject(index).getString("_key"), System.currentTimeMillis());
      editor.apply();
    } catch (Exception ignored) { }
  }

  static void test(Context context) {
    if (!permitted(context)) return;
    Notification notification = builder(context).setContentTitle("Dispensa \u00e8 pronta")
        .setContentText("Questa \u00e8 una notifica di prova. I promemoria seguiranno le tue impostazioni.").build();
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(101, notification);
  }

  /**
   * Rethrows the checked exceptions of PantryAndroid.due undeclared; schedule and check catch
   * them.
   */
  static JSONArray due(Context context) {
    try {
      return PantryAndroid.due(context);
    } catch (Exception error) {
      throw sneakyThrow(error);
    }
  }

  // Rethrows a checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
