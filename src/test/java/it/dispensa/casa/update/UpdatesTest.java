package it.dispensa.casa.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static it.dispensa.casa.MainActivityTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import it.dispensa.casa.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdatesTest.SignedArchives.class)
public class UpdatesTest {
  /**
   * The device's part that Robolectric lacks: an archive's signer certificates, read with JarFile
   * as the platform reads a v1-signed APK.
   */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class SignedArchives extends ShadowApplicationPackageManager {
    @Implementation protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
      if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
      try (JarFile jar = new JarFile(path)) {
        JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
        try (InputStream input = jar.getInputStream(manifest)) { input.readAllBytes(); }
        Certificate[] signers = manifest.getCertificates();
        info.signatures = new Signature[signers == null ? 0 : signers.length];
        for (int index = 0; index < info.signatures.length; index++) info.signatures[index] = new Signature(signers[index].getEncoded());
        return info;
      } catch (Exception error) {
        return null;
      }
    }
  }

  static final String CHANGES = "Promemoria per tipo di alimento.";
  final Application app = RuntimeEnvironment.getApplication();
  final ProxySelector original = ProxySelector.getDefault();
  UpdateServer server;
  int port;
  Path apk;

  @Before public void route() throws Exception {
    KeyStore keys = UpdateServer.keyStore();
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    // The setting that points https://updates.example at the stand-in on this machine.
    ProxySelector.setDefault(new ProxySelector() {
      @Override public List<Proxy> select(URI uri) {
        return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
      }
      @Override public void connectFailed(URI uri, SocketAddress address, IOException error) { }
    });
    // Installed from the release key, as a device has it.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] { new Signature(keys.getCertificate(UpdateServer.ALIAS).getEncoded()) };
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
  }

  @After public void stop() throws IOException {
    ProxySelector.setDefault(original);
    if (server != null) server.close();
  }

  void serve(String name, int versionCode, PrivateKey signer) throws Exception {
    apk = Files.createTempFile("release-", ".apk");
    Files.copy(new File("target/update/" + name).toPath(), apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    server = new UpdateServer(apk.toFile(), versionCode, "2.0", CHANGES, signer).start(0);
    port = server.port();
  }

  ActivityController<MainActivity> start(boolean automatic) {
    app.getSharedPreferences("dispensa_updates", 0).edit().putBoolean("automatic", automatic).commit();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static UpdateBridge updates(MainActivity activity) {
    WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return (UpdateBridge) shadowOf(page).getJavascriptInterface("DispensaUpdates");
  }

  static AlertDialog dialog(String title) throws InterruptedException {
    await(() -> {
      AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
      return latest != null && latest.isShowing() && title.equals(String.valueOf(shadowOf(latest).getTitle()));
    });
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void toast(String text) throws InterruptedException { await(() -> ShadowToast.showedToast(text)); }

  static boolean offerShown() {
    return ShadowAlertDialog.getLatestAlertDialog() != null;
  }

  @Test public void automaticCheckOffersTheSignedRelease() throws Exception {
    serve("dispensa-2.apk", 2, null);
    start(true);
    AlertDialog offer = dialog("Dispensa 2.0 disponibile");
    assertEquals(5, shadowOf(offer).getItems().length);
  }

  @Test public void automaticCheckOffStaysSilent() throws Exception {
    serve("dispensa-2.apk", 2, null);
    start(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(offerShown());
  }

  @Test public void manualCheckOffersSkippedReleaseReportsNoneNewerAndUnreachable() throws Exception {
    serve("dispensa-2.apk", 2, null);
    app.getSharedPreferences("dispensa_updates", 0).edit().putInt("skipped", 2).commit();
    UpdateBridge bridge = updates(start(false).get());
    bridge.check();
    dialog("Dispensa 2.0 disponibile");
    server.close();
    serve("dispensa-2.apk", 1, null);
    bridge.check();
    toast("Dispensa è già aggiornata.");
    server.close();
    bridge.check();
    toast("Impossibile verificare gli aggiornamenti. Riprova più tardi.");
  }

  @Test public void choicesShowChangesSkipAndTurnOffAutomaticChecks() throws Exception {
    serve("dispensa-2.apk", 2, null);
    ActivityController<MainActivity> first = start(true);
    shadowOf(dialog("Dispensa 2.0 disponibile")).clickOnItem(1);
    AlertDialog changes = dialog("Novità di 2.0");
    assertEquals(CHANGES, shadowOf(changes).getMessage().toString());
    click(changes, DialogInterface.BUTTON_POSITIVE);
    shadowOf(dialog("Dispensa 2.0 disponibile")).clickOnItem(2);
    toast("Ti avviseremo quando uscirà una versione successiva.");
    updates(first.get()).check();
    shadowOf(dialog("Dispensa 2.0 disponibile")).clickOnItem(4);
    toast("Controllo automatico spento. Puoi riattivarlo in Impostazioni.");
    assertFalse(updates(first.get()).automaticEnabled());
    first.pause().stop().destroy();

    // The skipped version is not offered by the next automatic check.
    ShadowAlertDialog.reset();
    app.getSharedPreferences("dispensa_updates", 0).edit().putBoolean("automatic", true).commit();
    UpdateBridge second = updates(Robolectric.buildActivity(MainActivity.class).setup().get());
    // A manual check starts only once the automatic one has delivered its result.
    await(() -> { second.check(); return ShadowToast.showedToast("Cerco aggiornamenti…"); });
    assertFalse(offerShown());
  }

  Intent install(MainActivity activity) throws InterruptedException {
    await(() -> {
      Intent started = shadowOf(activity).peekNextStartedActivity();
      return started != null && Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction());
    });
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test public void installDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
    serve("dispensa-2.apk", 2, null);
    MainActivity activity = start(true).get();
    shadowOf(dialog("Dispensa 2.0 disponibile")).clickOnItem(0);
    Uri uri = install(activity).getData();
    byte[] served = Files.readAllBytes(apk);
    assertTrue(uri.toString(), uri.toString().matches("content://it\\.dispensa\\.casa\\.updates/verified/[0-9a-f]{64}\\.apk"));
    try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(served.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    try (InputStream input = app.getContentResolver().openInputStream(uri)) { assertArrayEquals(served, input.readAllBytes()); }
  }

  @Test public void installWithoutPermissionOpensSettingsThenOffersTheDownload() throws Exception {
    serve("dispensa-2.apk", 2, null);
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    ActivityController<MainActivity> controller = start(true);
    shadowOf(dialog("Dispensa 2.0 disponibile")).clickOnItem(0);
    click(dialog("Consenti l’aggiornamento"), DialogInterface.BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(controller.get()).getNextStartedActivity().getAction());
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    controller.pause().resume();
    click(dialog("Installa l’aggiornamento"), DialogInterface.BUTTON_POSITIVE);
    install(controller.get());
  }

  void refused(MainActivity activity, String message) throws Exception {
    toast(message);
    File[] cached = new File(app.getCacheDir(), "updates").listFiles();
    if (cached != null) for (File file : cached) assertFalse(file.getName(), file.getName().matches(UpdatePackageProvider.APK_NAME));
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test public void refusesForgedEnvelopeAlteredApkAndForeignSigner() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    serve("dispensa-2.apk", 2, generator.generateKeyPair().getPrivate());
    MainActivity activity = start(false).get();
    updates(activity).check();
    refused(activity, "Impossibile verificare gli aggiornamenti. Riprova più tardi.");
    server.close();

    serve("dispensa-2.apk", 2, null);
    byte[] altered = Files.readAllBytes(apk);
    altered[altered.length / 2] ^= 1;
    Files.write(apk, altered);
    updates(activity).check();
    shadowOf(dialog("Dispensa 2.0 disponibile")).clickOnItem(0);
    refused(activity, "Aggiornamento non scaricato o non verificato. Riprova da Impostazioni.");
    server.close();
    ShadowToast.reset();

    serve("other-key-2.apk", 2, null);
    updates(activity).check();
    shadowOf(dialog("Dispensa 2.0 disponibile")).clickOnItem(0);
    refused(activity, "Aggiornamento non scaricato o non verificato. Riprova da Impostazioni.");
  }
}
