package it.dispensa.casa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static it.dispensa.casa.MainActivityTest.extra;
import static it.dispensa.casa.MainActivityTest.page;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  final Application app = RuntimeEnvironment.getApplication();
  final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

  @Before public void grant() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

  static String day(int fromToday) {
    Calendar date = Calendar.getInstance();
    date.add(Calendar.DAY_OF_MONTH, fromToday);
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
  }

  static String item(String name, int expiresIn, String more) {
    return "{'id':'" + name + "','name':'" + name + "','quantity':1,'unit':'pz','location':'Frigo','expiry':'" + day(expiresIn) + "'" + more + "}";
  }

  static String inventory(String settings, String... items) {
    return "{'version':1,'items':[" + String.join(",", items) + "],'shopping':[],'receipts':[],'trash':[],'places':[],"
        + "'settings':{'days':3,'sameDay':true,'hour':0,'minute':0" + settings + "}}";
  }

  void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  void remind() { broadcast(new Intent("it.dispensa.casa.REMIND").setClass(app, ReminderReceiver.class)); }

  @Test public void summaryListsDueItemsOnceAndOpensThePageOnThem() throws Exception {
    Store.write(app, inventory(",'notifications':true", item("Latte", 0, ""), item("Pane", 2, ""),
        item("Uova", 1, ",'notifyMode':'off'"), item("Yogurt", -1, "")));
    remind();
    Notification summary = notifications.getNotification(100);
    assertEquals("2 alimenti da ricordare", summary.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Latte \u00b7 oggi \u00b7 Frigo\nPane \u00b7 tra 2 giorni \u00b7 Frigo", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(2, app.getSharedPreferences("reminders", Context.MODE_PRIVATE).getAll().size());

    Intent open = shadowOf(summary.contentIntent).getSavedIntent();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
    assertEquals("file:///android_asset/index.html#due", shadowOf(activity.webView).getLastLoadedUrl());

    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    remind();
    assertNull(notifications.getNotification(100));
  }

  void assertOneAlarmAt(long earliest, long latest) {
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
    assertEquals(1, scheduled.size());
    long at = scheduled.get(0).getTriggerAtMs();
    assertTrue(earliest + " <= " + at + " <= " + latest, earliest <= at && at <= latest);
    assertEquals(ReminderReceiver.alarmIntent(app), scheduled.get(0).operation);
  }

  @Test public void saveBootAndRemindKeepOneAlarm() {
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
    broadcast(boot);
    assertEquals(0, alarms.getScheduledAlarms().size());

    MainActivity.PageBridge page = page(Robolectric.buildActivity(MainActivity.class).setup().get());
    long before = System.currentTimeMillis();
    assertEquals("", page.save(inventory(",'notifications':true", item("Latte", 0, ""))));
    // 0:00 has always passed today, and Latte is due: fifteen seconds ahead.
    assertOneAlarmAt(before + 15_000, System.currentTimeMillis() + 15_000);

    remind();
    long midnight = NotificationRules.nextTime(System.currentTimeMillis(), 0, 0);
    assertOneAlarmAt(midnight, midnight);
    broadcast(boot);
    assertOneAlarmAt(midnight, midnight);

    assertEquals("", page.save(inventory(",'notifications':false", item("Latte", 0, ""))));
    assertEquals(0, alarms.getScheduledAlarms().size());
  }

  @Test public void testNotificationLeavesTheSummaryAlone() throws Exception {
    Store.write(app, inventory(",'notifications':true", item("Latte", 0, "")));
    remind();
    page(Robolectric.buildActivity(MainActivity.class).setup().get()).testNotification();
    assertEquals("Dispensa \u00e8 pronta", notifications.getNotification(101).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Un alimento da ricordare", notifications.getNotification(100).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void lowStockPostsOneNotificationPerMessage() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    PantryAndroid extra = extra(activity);
    extra.lowStock("Latte: restano 1 l (minimo 2).");
    extra.lowStock("Pasta: restano 100 g (minimo 500).");
    Notification latte = notifications.getNotification("Latte: restano 1 l (minimo 2).", 107);
    assertEquals("stock", latte.getChannelId());
    assertEquals("Latte: restano 1 l (minimo 2).", latte.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(2, notifications.getAllNotifications().size());
  }

  @Test public void withoutPermissionNothingIsPosted() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Store.write(app, inventory(",'notifications':true", item("Latte", 0, "")));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    remind();
    page(activity).testNotification();
    extra(activity).lowStock("Latte");
    assertEquals(0, notifications.getAllNotifications().size());
  }

  @Test public void dueRules() throws Exception {
    // Global offsets fire only on an exact day: 7 and 1, not 3 (which the days window would take).
    Store.write(app, inventory(",'notifications':true,'offsets':[7,1]", item("a", 7, ""), item("b", 1, ""), item("c", 3, "")));
    assertEquals("[\"a\",\"b\"]", names(PantryAndroid.due(app)));
    // The food type's offsets win over the global ones; a custom item's own offsets win over both.
    Store.write(app, inventory(",'notifications':true,'offsets':[7],'typeOffsets':{'latte':[2]}",
        item("a", 2, ",'foodType':'latte'"), item("b", 7, ",'foodType':'latte'"),
        item("c", 5, ",'foodType':'latte','notifyMode':'custom','offsets':[5]"), item("d", 2, ",'foodType':'latte','notifyMode':'custom','offsets':[5]")));
    assertEquals("[\"a\",\"c\"]", names(PantryAndroid.due(app)));
    // A custom item without offsets uses its own days and same-day choice.
    Store.write(app, inventory(",'notifications':true,'days':1", item("a", 4, ",'notifyMode':'custom','notifyDays':4"),
        item("b", 5, ",'notifyMode':'custom','notifyDays':4"), item("c", 0, ",'notifyMode':'custom','notifyDays':4,'notifyOnDay':false")));
    assertEquals("[\"a\"]", names(PantryAndroid.due(app)));
    // Once notified an item stays quiet, until its expiry changes.
    remind();
    assertEquals("[]", names(PantryAndroid.due(app)));
    Store.write(app, inventory(",'notifications':true,'days':1", item("a", 3, ",'notifyMode':'custom','notifyDays':4")));
    assertEquals("[\"a\"]", names(PantryAndroid.due(app)));
  }

  static String names(JSONArray due) throws Exception {
    JSONArray names = new JSONArray();
    for (int index = 0; index < due.length(); index++) names.put(due.getJSONObject(index).getString("name"));
    return names.toString();
  }
}
