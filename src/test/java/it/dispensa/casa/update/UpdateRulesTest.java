package it.dispensa.casa.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
  @Test public void shouldOffer() {
    assertTrue(UpdatePolicy.shouldOffer(10, 12, 11, true, false));
    assertFalse(UpdatePolicy.shouldOffer(10, 12, 12, true, false));
    assertTrue(UpdatePolicy.shouldOffer(10, 12, 12, true, true));
    assertFalse(UpdatePolicy.shouldOffer(10, 12, 0, false, false));
    assertTrue(UpdatePolicy.shouldOffer(10, 12, 0, false, true));
    assertFalse(UpdatePolicy.shouldOffer(12, 12, 0, true, true));
    assertFalse(UpdatePolicy.shouldOffer(13, 12, 0, true, true));
  }

  @Test public void providerRefusesAllButVerifiedApksReadOnly() throws Exception {
    UpdatePackageProvider provider = Robolectric.setupContentProvider(UpdatePackageProvider.class, "it.dispensa.casa.updates");
    String hash = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    Uri good = Uri.parse("content://it.dispensa.casa.updates/verified/" + hash + ".apk");
    assertEquals(UpdatePackageProvider.MIME_TYPE, provider.getType(good));
    for (String uri : new String[] { "content://other.updates/verified/" + hash + ".apk", "file://it.dispensa.casa.updates/verified/" + hash + ".apk",
        "content://it.dispensa.casa.updates/" + hash + ".apk", "content://it.dispensa.casa.updates/cache/" + hash + ".apk",
        "content://it.dispensa.casa.updates/verified/x/" + hash + ".apk", "content://it.dispensa.casa.updates/verified/../" + hash + ".apk",
        "content://it.dispensa.casa.updates/verified/" + hash.toUpperCase() + ".apk", "content://it.dispensa.casa.updates/verified/download-1.apk" }) {
      try {
        provider.query(Uri.parse(uri), null, null, null, null);
        fail(uri);
      } catch (IllegalArgumentException expected) { }
    }
    for (String mode : new String[] { "w", "rw", "wt" }) {
      try {
        provider.openFile(good, mode);
        fail(mode);
      } catch (FileNotFoundException expected) { }
    }
    try {
      provider.delete(good, null, null);
      fail();
    } catch (UnsupportedOperationException expected) { }
  }
}
