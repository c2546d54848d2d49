package it.dispensa.casa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startShowsThePageWithItsThreeBridges() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView page = shadowOf(activity.webView);
    assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
    try (InputStream html = activity.getAssets().open("index.html")) { assertNotNull(html); }
    for (String bridge : new String[] { "Dispensa", "DispensaExtra", "DispensaUpdates" })
      assertNotNull(bridge, page.getJavascriptInterface(bridge));
  }
}
