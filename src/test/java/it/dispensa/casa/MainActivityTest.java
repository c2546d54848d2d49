package it.dispensa.casa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Runs the main looper, 200 ms of its time a round, until the work of other threads shows. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      if (condition.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  /** The page's "Dispensa" bridge, as the activity installed it. */
  public static MainActivity.PageBridge page(MainActivity activity) {
    return (MainActivity.PageBridge) shadowOf(activity.webView).getJavascriptInterface("Dispensa");
  }

  /** The page's "DispensaExtra" bridge, as the activity installed it. */
  public static PantryAndroid extra(MainActivity activity) {
    return (PantryAndroid) shadowOf(activity.webView).getJavascriptInterface("DispensaExtra");
  }

  @Test public void startShowsThePageWithItsThreeBridges() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView page = shadowOf(activity.webView);
    assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
    try (InputStream html = activity.getAssets().open("index.html")) { assertNotNull(html); }
    for (String bridge : new String[] { "Dispensa", "DispensaExtra", "DispensaUpdates" })
      assertNotNull(bridge, page.getJavascriptInterface(bridge));
  }

  // Shaped as the page writes it.
  static final String INVENTORY = "{'version':1,'items':[{'id':'imxq19abnbqlcj0','name':'Latte','unit':'l','location':'Frigo',"
      + "'foodType':'latticini','barcode':'8001234567890','quantity':1,'expiry':'2026-12-17','notifyMode':'custom','notifyDays':3,"
      + "'notifyOnDay':true,'offsets':[7,1],'minimum':2,'image':'data:image/jpeg;base64,AA=='},{'id':'imxq1b0c2','name':'Pasta',"
      + "'unit':'g','location':'Dispensa','foodType':'','barcode':'','quantity':500,'expiry':'','notifyMode':'default','notifyDays':3,"
      + "'notifyOnDay':true}],'shopping':[],'receipts':[],'trash':[],'places':[],"
      + "'settings':{'notifications':false,'days':3,'sameDay':true,'hour':9,'minute':0}}";

  @Test public void inventorySavesReadsBackAndRefusesAnEmptyName() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.PageBridge bridge = page(activity);
    assertEquals("", bridge.load());
    String inventory = INVENTORY.replace('\'', '"');
    assertEquals("", bridge.save(inventory));
    assertEquals(inventory, bridge.load());
    assertEquals("Alimento non valido nel backup", bridge.save(inventory.replace("\"Pasta\"", "\" \"")));
    assertEquals(inventory, bridge.load());
  }
}
