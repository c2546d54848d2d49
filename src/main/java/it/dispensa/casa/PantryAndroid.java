/*
 * Bridges the web page to Android for picking food photos, posting low-stock alerts and listing
 * items whose expiry reminders are due. Page scripts call photo, which either opens the gallery
 * picker, opens CameraActivity, or first asks for camera permission; the host then hands the
 * permission outcome and activity results to the static permission and result methods. result
 * decodes, downsizes and rotates the image on the host's worker and sends it back as a JPEG data
 * URL in a foodImage event. due reads the stored inventory and the reminders preferences that
 * ReminderReceiver.check fills, so items already announced are skipped.
 */
package it.dispensa.casa;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PantryAndroid {
  /**
   * Request codes that let permission and result act only on requests started here and ignore
   * every other code.
   */
  private static final int PHOTO = 71, GALLERY = 72, CAMERA_PERMISSION = 73;
  private final MainActivity host;

  private PantryAndroid(MainActivity host) { this.host = host; }

  public static void install(MainActivity host, WebView webView) {
    webView.addJavascriptInterface(new PantryAndroid(host), "DispensaExtra");
  }

  @JavascriptInterface public void photo(boolean camera) {
    // WebView calls bridge methods on a background thread, so the permission request and activity
    // launches are moved to the UI thread.
    host.runOnUiThread(() -> {
      try {
        // Without camera permission only the request is made; the camera opens later from
        // permission if it is granted.
        if (camera && host.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          host.requestPermissions(new String[] { android.Manifest.permission.CAMERA }, CAMERA_PERMISSION);
        } else if (camera) openCamera(host);
        else host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), GALLERY);
      } catch (Exception error) { host.error("Selezione immagine non disponibile."); }
    });
  }

  private static void openCamera(MainActivity host) {
    host.startActivityForResult(new Intent(host, CameraActivity.class)
      .putExtra("receipt", true).putExtra("foodIcon", true), PHOTO);
  }

  /**
   * An empty or denied grant falls back to suggesting the gallery instead of opening the camera.
   */
  public static void permission(MainActivity host, int requestCode, int[] grantResults) {
    if (requestCode != CAMERA_PERMISSION) return;
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCamera(host);
    else host.error("Accesso alla fotocamera non consentito. Puoi scegliere una foto dalla galleria.");
  }

  public static void result(MainActivity host, int requestCode, int resultCode, Intent data) {
    // Cancelled pickers, foreign request codes and results without data are ignored silently.
    if ((requestCode != PHOTO && requestCode != GALLERY) || resultCode != Activity.RESULT_OK || data == null) return;
    String photoPath = data.getStringExtra("photo");
    // A camera result carries a file path in the photo extra; a gallery result, or a camera result
    // without that extra, uses the returned content URI.
    Uri source = requestCode == PHOTO && photoPath != null ? Uri.fromFile(new File(photoPath)) : data.getData();
    if (source == null) return;
    // Decoding runs on the host's worker, so large images never block the UI thread.
    host.worker.execute(() -> {
      try {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream input = host.getContentResolver().openInputStream(source)) { BitmapFactory.decodeStream(input, null, bounds); }
        // A zero size from the bounds-only pass means the stream is not a decodable image, which
        // is reported through the catch below.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException();
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1600) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap decoded;
        // The stream is opened again because the bounds pass has already consumed the first one.
        try (InputStream input = host.getContentResolver().openInputStream(source)) { decoded = BitmapFactory.decodeStream(input, null, bounds); }
        if (decoded == null) throw new IOException();
        // Building ExifInterface from a stream needs API 24, so older devices keep the image
        // exactly as decoded.
        if (Build.VERSION.SDK_INT >= 24) {
          int orientation = ExifInterface.ORIENTATION_NORMAL;
          // Missing or unreadable EXIF data leaves the image unrotated.
          try (InputStream exif = host.getContentResolver().openInputStream(source)) {
            orientation = new ExifInterface(exif).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          } catch (Exception ignored) { }
          Matrix matrix = new Matrix();
          // setRotate replaces the matrix, so at most one rotation applies; the mirrored
          // orientations then add a horizontal flip after it, e.g. FLIP_VERTICAL becomes a 180
          // degree turn plus a mirror.
          if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.setRotate(180f);
          if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSPOSE) matrix.setRotate(90f);
          if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_TRANSVERSE) matrix.setRotate(270f);
          if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL ||
            orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE) matrix.postScale(-1f, 1f);
          if (!matrix.isIdentity())
            decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        }
        // The bitmap is recycled once it has been compressed, since only the JPEG bytes are used
        // after this.
        ByteArrayOutputStream output = new ByteArrayOutputStream(); decoded.compress(Bitmap.CompressFormat.JPEG, 86, output); decoded.recycle();
        host.event("foodImage", new JSONObject().put("src", "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)));
      } catch (Exception error) { host.error("Impossibile aprire questa immagine."); }
    });
  }

  @JavascriptInterface public void lowStock(String message) {
    try {
      NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
      // Without notification permission on API 33 and later the alert is dropped and the page is
      // not told.
      if (Build.VERSION.SDK_INT >= 33 && host.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
      Notification.Builder builder;
      if (Build.VERSION.SDK_INT >= 26) {
        // Creating the channel on every call is harmless because an existing channel keeps its
        // user settings.
        manager.createNotificationChannel(new NotificationChannel("stock", "Scorte minime", NotificationManager.IMPORTANCE_DEFAULT));
        builder = new Notification.Builder(host, "stock");
      } else builder = new Notification.Builder(host);
      builder.setSmallIcon(R.drawable.ic_notification).setContentTitle("Scorta sotto il minimo").setContentText(message)
        .setStyle(new Notification.BigTextStyle().bigText(message)).setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(host, 75,
          new Intent(host, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      // The message acts as the tag under a fixed id, so different messages show side by side
      // while the same text replaces its earlier alert.
      manager.notify(message, 107, builder.build());
    } catch (RuntimeException ignored) { }
  }

  /**
   * Returns copies of items due a reminder today, each with a _key that check later records so the
   * same reminder is not sent twice.
   */
  public static JSONArray due(Context context) throws Exception {
    JSONObject state = new JSONObject(Store.read(context));
    JSONObject settings = state.getJSONObject("settings");
    JSONArray due = new JSONArray();
    // With reminders switched off the list is empty; an absent flag counts as off.
    if (!settings.optBoolean("notifications")) return due;
    JSONArray items = state.getJSONArray("items");
    SharedPreferences notified = context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    long today = NotificationRules.dayNumber(NotificationRules.today());
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.getJSONObject(index);
      String mode = item.optString("notifyMode", "default");
      if ("off".equals(mode) || item.optDouble("quantity", 0) <= 0) continue;
      String expiry = item.optString("expiry");
      long expiryDay = NotificationRules.dayNumber(expiry);
      // Items with a missing or unparseable expiry are skipped.
      if (expiryDay == Long.MIN_VALUE) continue;
      long days = expiryDay - today;
      JSONArray alertDays = settings.optJSONArray("offsets");
      JSONObject typeRules = settings.optJSONObject("typeOffsets");
      // Alert offsets are chosen from the global list, then the list for the item's foodType, then
      // the item's own list in custom mode, each overriding the one before.
      if (typeRules != null && typeRules.optJSONArray(item.optString("foodType")) != null) alertDays = typeRules.optJSONArray(item.optString("foodType"));
      if ("custom".equals(mode)) alertDays = item.optJSONArray("offsets");
      if (alertDays != null) {
        // An item matches only when today is exactly one of its offsets from expiry, e.g. offsets
        // 7, 3 and 0 fire 7 days, 3 days and on the day, each once.
        for (int value = 0; value < alertDays.length(); value++) if (alertDays.optInt(value, -1) == days) {
          String key = item.optString("id") + "|" + expiry + "|offset:" + days;
          // The item is copied before _key is added, so the parsed state is left as it was.
          if (!notified.contains(key)) due.put(new JSONObject(item.toString()).put("_key", key));
          break;
        }
        continue;
      }
      // Without offsets the reminder depends on a days window and a same-day flag, taken from the
      // item in custom mode and from settings otherwise.
      int itemDays = "custom".equals(mode) ? item.optInt("notifyDays", 3) : settings.optInt("days", 3);
      boolean itemSameDay = "custom".equals(mode) ? item.optBoolean("notifyOnDay", true) : settings.optBoolean("sameDay", true);
      String phase = NotificationRules.phase(expiry, NotificationRules.today(), itemDays, itemSameDay);
      // The key holds the window, flag and phase, so changing any of them allows a new reminder
      // for the same item and expiry.
      String key = item.optString("id") + "|" + expiry + "|" + itemDays + "|" + itemSameDay + "|" + phase;
      if (!phase.isEmpty() && !notified.contains(key))
        due.put(new JSONObject(item.toString()).put("_key", key));
    }
    return due;
  }
}
