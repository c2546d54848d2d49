/*
 * Connects a WebView page to an in-app updater and drives it from the host activity's lifecycle.
 * The page calls the JavaScript-exposed methods to read or switch automatic checks and to start a
 * manual check, and the first resume starts an automatic one. Network and file work runs on one
 * background thread, and each of its results comes back through deliver on the UI thread, held in
 * onReturn while the activity is paused. A check can lead to the offer dialog, then to a round
 * trip through Android's install-permission settings, then to a download checked by size, hash and
 * signing certificate, and finally to the system installer, which reads the file through
 * UpdatePackageProvider.
 */
package it.dispensa.casa.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Registered for the whole application, so each lifecycle callback first filters on the host
 * activity. The flags below are only changed on the UI thread; worker jobs reach them solely
 * through deliver.
 */
public final class UpdateBridge implements Application.ActivityLifecycleCallbacks {
    private final Activity host;
    private final SharedPreferences preferences;
    /**
     * A single thread, so a check and a download never run at once and queued jobs run in order;
     * shutdownNow on destroy interrupts the running job, which the download loop notices.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True between onActivityResumed and onActivityPaused; while false, results wait and dialogs
     * and toasts are dropped.
     */
    private boolean resumed;
    private boolean started;
    /**
     * Set on destroy and never cleared; after that every delivered result, dialog and message is
     * dropped.
     */
    private boolean closed;
    /**
     * Set when a job goes to the worker and cleared only when its result runs inside deliver, so
     * new checks and downloads are ignored in between.
     */
    private boolean busy;
    /**
     * Holds at most one postponed result; a later postponement overwrites it.
     */
    private Runnable onReturn;
    /**
     * The dialog on screen, if any; show dismisses it before opening the next one.
     */
    private AlertDialog dialog;
    /**
     * The release the user was sent to Android settings for; it is checked again on the next
     * resume.
     */
    private UpdateRelease permissionRequest;

    private UpdateBridge(Activity host) {
        this.host = host;
        // Private preferences holding the "automatic" switch and the "skipped" version code.
        preferences = host.getSharedPreferences("dispensa_updates", Activity.MODE_PRIVATE);
    }

    public static void attach(Activity host, WebView view) {
        UpdateBridge bridge = new UpdateBridge(host);
        host.getApplication().registerActivityLifecycleCallbacks(bridge);
        // The page's JavaScript sees the bridge under this name; only methods marked
        // @JavascriptInterface are reachable from it.
        view.addJavascriptInterface(bridge, "DispensaUpdates");
    }

    @JavascriptInterface
    public boolean automaticEnabled() {
        // Defaults to true when the user never set it; JavaScript calls this from a WebView
        // background thread, not the UI thread.
        return preferences.getBoolean("automatic", true);
    }

    @JavascriptInterface
    public void setAutomatic(boolean enabled) {
        preferences.edit().putBoolean("automatic", enabled).apply();
    }

    @JavascriptInterface
    public void check() {
        // Posted to the UI thread because the flags checkForUpdate reads are only touched there.
        host.runOnUiThread(() -> checkForUpdate(true));
    }

    private void checkForUpdate(boolean manual) {
        // Automatic checks also stop when the switch is off; a manual check while paused or busy
        // is dropped silently, with no toast.
        if (closed || !resumed || busy || (!manual && !automaticEnabled())) return;
        busy = true;
        if (manual) message("Cerco aggiornamenti…");
        worker.execute(() -> {
            try (InputStream keyInput = host.getAssets().open("update-public.der")) {
                // A failure to read the installed version ends in the catch below, just like a
                // network error.
                int installed = installedPackage(0).versionCode;
                UpdateRelease release = UpdateRelease.fetch(keyInput, host.getPackageName());
                // The decision runs later on the UI thread, so it reads the skipped code and the
                // switch as they are when the result is shown.
                deliver(() -> {
                    if (UpdatePolicy.shouldOffer(
                            installed,
                            release.versionCode,
                            preferences.getInt("skipped", 0),
                            automaticEnabled(),
                            manual
                    )) offer(release);
                    else if (manual) message("Dispensa è già aggiornata.");
                });
            } catch (Exception error) {
                // Automatic checks fail quietly; only a manual check reports the error.
                deliver(() -> {
                    if (manual) message("Impossibile verificare gli aggiornamenti. Riprova più tardi.");
                });
            }
        });
    }

    /**
     * Called with flags 0 for the version code and with GET_SIGNATURES from verifyApk.
     */
    private PackageInfo installedPackage(int flags) throws PackageManager.NameNotFoundException {
        return host.getPackageManager().getPackageInfo(host.getPackageName(), flags);
    }

    // Runs the result on the UI thread, or postpones it until the activity is resumed again.
    private void deliver(Runnable action) {
        // busy is cleared only when the action actually runs, so while paused further jobs stay
        // blocked, and after destroy it is never cleared.
        host.runOnUiThread(() -> {
            if (closed) return;
            if (resumed) {
                busy = false;
                action.run();
            } else {
                onReturn = () -> {
                    busy = false;
                    action.run();
                };
            }
        });
    }

    private void show(AlertDialog.Builder builder) {
        // A dialog needs a visible activity, so a request made while paused or closed is dropped
        // rather than queued.
        if (closed || !resumed) return;
        if (dialog != null) dialog.dismiss();
        dialog = builder.show();
    }

    private void offer(UpdateRelease release) {
        // Item positions are the switch cases below, so reordering this array changes what each
        // item does.
        String[] choices = {
                "Scarica e aggiorna",
                "Vedi le novità",
                "Aspetta una versione successiva",
                "Ricordamelo al prossimo avvio",
                "Disattiva il controllo automatico"
        };
        show(new AlertDialog.Builder(host)
                .setTitle("Dispensa " + release.versionName + " disponibile")
                .setItems(choices, (d, choice) -> {
                    // Choice 3, like any index without a case, only closes the list, so the
                    // release is offered again when a later check finds it.
                    switch (choice) {
                        case 0 -> prepareInstall(release);
                        // The back button reopens the offer with the same release object, without
                        // fetching again.
                        case 1 -> show(new AlertDialog.Builder(host)
                                .setTitle("Novità di " + release.versionName)
                                .setMessage(release.changes)
                                .setPositiveButton("Indietro", (dialog, which) -> offer(release)));
                        case 2 -> {
                            // With this code stored, UpdatePolicy hides automatic offers until a
                            // higher code appears; manual checks still show it.
                            preferences.edit().putInt("skipped", release.versionCode).apply();
                            message("Ti avviseremo quando uscirà una versione successiva.");
                        }
                        case 4 -> {
                            setAutomatic(false);
                            message("Controllo automatico spento. Puoi riattivarlo in Impostazioni.");
                        }
                        default -> {
                        }
                    }
                }));
    }

    // canRequestPackageInstalls exists only from API 26, so it is looked up by reflection.
    private boolean canInstall() throws ReflectiveOperationException {
        // Below API 26 there is no per-app install permission to ask, so installing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT < 26) return true;
        Method method = PackageManager.class.getMethod("canRequestPackageInstalls");
        // A null result or any value other than true counts as not allowed.
        return Boolean.TRUE.equals(method.invoke(host.getPackageManager()));
    }

    private void prepareInstall(UpdateRelease release) {
        try {
            if (!canInstall()) {
                show(new AlertDialog.Builder(host)
                        .setTitle("Consenti l’aggiornamento")
                        .setMessage("Nelle impostazioni di Android, consenti a Dispensa prova di installare app da questa origine. Poi torna qui.")
                        .setPositiveButton("Apri impostazioni", (d, which) -> {
                            // The package: URI opens the settings page for this app instead of the
                            // general list.
                            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + host.getPackageName()));
                            try {
                                // Set before leaving so onActivityResumed can pick up the release
                                // on return; cleared again if settings cannot be opened.
                                permissionRequest = release;
                                host.startActivity(settings);
                            } catch (RuntimeException error) {
                                permissionRequest = null;
                                message("Apri le impostazioni di Android per consentire l’installazione.");
                            }
                        })
                        .setNegativeButton("Annulla", null));
                return;
            }
        } catch (ReflectiveOperationException error) {
            message("Non riesco a controllare il permesso di installazione.");
            return;
        }
        download(release);
    }

    private void download(UpdateRelease release) {
        // Returns without feedback if another job is still outstanding.
        if (closed || busy) return;
        busy = true;
        // Not cancelable; it stays until openInstaller or the failure branch dismisses it, or show
        // replaces it.
        show(new AlertDialog.Builder(host)
                .setTitle("Scarico l’aggiornamento…")
                .setMessage("Al termine potrai confermare l’installazione in Android.")
                .setCancelable(false));
        worker.execute(() -> {
            try {
                File apk = fetchApk(release);
                deliver(() -> openInstaller(apk));
            } catch (Exception error) {
                deliver(() -> {
                    if (dialog != null) dialog.dismiss();
                    message("Aggiornamento non scaricato o non verificato. Riprova da Impostazioni.");
                });
            }
        });
    }

    // Downloads into a temporary file, checks size, hash and signature, then keeps only the verified APK.
    private File fetchApk(UpdateRelease release) throws Exception {
        // The same folder UpdatePackageProvider.resolve serves from.
        File directory = new File(host.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cache non disponibile");
        // The final name is the expected hash plus .apk, matching the provider's APK_NAME; the
        // temporary name does not match, so the provider never serves a partial file.
        File result = new File(directory, release.sha256 + ".apk");
        File partial = File.createTempFile("download-", ".apk", directory);
        HttpsURLConnection connection = null;
        try {
            // The 15-second limit applies to each read; the connection timeout stays at 5 seconds.
            connection = UpdateRelease.request(release.apkPath(), 15000);
            if (connection.getResponseCode() != 200) throw new IOException("APK non disponibile");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Overall cap of three minutes of elapsed real time, separate from the per-read
            // timeout.
            long total = 0, deadline = SystemClock.elapsedRealtime() + 180000L;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Size is checked before writing, so a body longer than promised stops at the
                    // first excess chunk: with size 1000, a 1024-byte read makes total 1024 > 1000
                    // and throws. The interrupt comes from shutdownNow on destroy.
                    if (Thread.currentThread().isInterrupted() || total > release.size || SystemClock.elapsedRealtime() > deadline) throw new IOException("Download interrotto");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            // A short body fails here: total 900 against size 1000 throws even though the stream
            // ended normally. hex yields lowercase digits, the same form the constructor requires
            // of sha256.
            if (total != release.size || !release.sha256.equals(hex(digest.digest()))) throw new IOException("Dimensione o hash non corrispondente");
            verifyApk(partial, release);
            if (!partial.renameTo(result)) throw new IOException("Salvataggio APK non riuscito");
            File[] cached = directory.listFiles();
            // Removes APKs kept from earlier updates and revokes any read grant given for them;
            // the new file and temporary files do not match and are left.
            if (cached != null) for (File old : cached) if (!old.equals(result) && old.getName().matches(UpdatePackageProvider.APK_NAME)) {
                host.revokeUriPermission(apkUri(old), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                old.delete();
            }
            return result;
        } finally {
            if (connection != null) connection.disconnect();
            // Runs on every path; after a successful rename the temporary file no longer exists,
            // so on success nothing is deleted here.
            partial.delete();
        }
    }

    private void verifyApk(File file, UpdateRelease release) throws Exception {
        // Signatures are requested on both sides so the archive's signers can be compared with the
        // installed app's.
        PackageInfo installed = installedPackage(PackageManager.GET_SIGNATURES);
        PackageInfo archive = host.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects an archive for another package, a version code other than the signed one, a
        // version that is not newer than the installed one, or signers that differ in any element
        // or order; an installed app with no signatures fails too.
        if (archive == null || !host.getPackageName().equals(archive.packageName)
                || archive.versionCode != release.versionCode || archive.versionCode <= installed.versionCode
                || installed.signatures == null || installed.signatures.length == 0
                || !Arrays.equals(installed.signatures, archive.signatures)) {
            throw new IOException("APK incompatibile o firma diversa");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Each byte becomes two lowercase digits, high nibble first; & 0xff prevents sign
            // extension, so byte -1 gives "ff" and 0x3a gives "3a".
            builder.append(Character.forDigit((value & 0xff) >>> 4, 16));
            builder.append(Character.forDigit(value & 0xf, 16));
        }
        return builder.toString();
    }

    private Uri apkUri(File file) {
        // Must match what UpdatePackageProvider.resolve accepts: the <package>.updates authority
        // and exactly the path verified/<name>.
        return Uri.parse("content://" + host.getPackageName() + ".updates/verified/" + file.getName());
    }

    private void openInstaller(File file) {
        if (dialog != null) dialog.dismiss();
        Uri uri = apkUri(file);
        Intent request = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        request.setDataAndType(uri, UpdatePackageProvider.MIME_TYPE);
        // The ClipData also carries the URI, so the read-permission flag covers it as well as the
        // data URI.
        request.setClipData(ClipData.newRawUri("Aggiornamento Dispensa", uri));
        request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { host.startActivity(request); }
        catch (RuntimeException error) { message("Non riesco ad aprire l’installatore di Android."); }
    }

    private void message(String text) {
        // Toasts appear only while the activity is visible; otherwise the text is dropped.
        if (resumed && !closed) Toast.makeText(host, text, Toast.LENGTH_LONG).show();
    }

    @Override public void onActivityResumed(Activity activity) {
        if (activity != host) return;
        resumed = true;
        // Only the first resume seen by this bridge starts the automatic check; later resumes do
        // not repeat it.
        if (!started) {
            started = true;
            checkForUpdate(false);
        }
        if (onReturn != null) {
            // Taken and cleared before it runs, so the postponed result runs only once.
            Runnable next = onReturn;
            onReturn = null;
            next.run();
        }
        // Back from settings: the permission is checked again and, if granted, the user confirms
        // the download instead of it starting on its own.
        if (permissionRequest != null) {
            UpdateRelease release = permissionRequest;
            permissionRequest = null;
            try {
                if (canInstall()) show(new AlertDialog.Builder(host)
                        .setTitle("Installa l’aggiornamento")
                        .setMessage("Dispensa " + release.versionName + " è pronta per il download.")
                        .setPositiveButton("Scarica e aggiorna", (d, which) -> download(release))
                        .setNegativeButton("Annulla", null));
                else message("Permesso non concesso. Puoi continuare a usare Dispensa.");
            } catch (ReflectiveOperationException error) {
                message("Non riesco a controllare il permesso di installazione.");
            }
        }
    }
    /**
     * Without this, deliver would run results and show dialogs while the activity is in the
     * background.
     */
    @Override public void onActivityPaused(Activity activity) { if (activity == host) resumed = false; }
    @Override public void onActivityDestroyed(Activity activity) {
        if (activity != host) return;
        // From here on every delivered result is dropped; shutdownNow interrupts the worker and
        // unregistering stops callbacks to this bridge.
        closed = true;
        if (dialog != null) dialog.dismiss();
        worker.shutdownNow();
        host.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
    /**
     * Unused; only resume, pause and destroy matter to the bridge.
     */
    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
}
