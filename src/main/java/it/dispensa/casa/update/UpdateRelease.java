/*
 * Fetches the latest release description, checks its RSA signature against a public key read from
 * the given stream, and parses the signed payload into a record that UpdateBridge uses to decide,
 * download and check an APK. The constructor rejects any payload whose fields fall outside fixed
 * bounds, and request gives every connection to the fixed site the same settings.
 */
package it.dispensa.casa.update;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateRelease {
    static final String SITE = "https://updates.example";
    static final String API = "/api/v1/updates/latest";
    /**
     * 64 MiB, 67,108,864 bytes; fetchApk also stops once a download passes the signed size.
     */
    static final long MAX_APK_BYTES = 64L * 1024L * 1024L;
    final int versionCode;
    final String versionName, changes, sha256;
    final long size;

    private UpdateRelease(JSONObject release, String packageName) throws Exception {
        versionCode = release.getInt("versionCode");
        versionName = release.getString("versionName");
        changes = release.getString("changes");
        size = release.getLong("size");
        sha256 = release.getString("sha256");
        // Every get call above throws on a missing or mistyped field before these checks run; they
        // require schema 1, this app's package, this site as origin, and a bounded name, notes,
        // size and hash.
        if (release.getInt("schema") != 1 || !packageName.equals(release.getString("packageName"))
                || !SITE.equals(release.getString("origin")) || versionCode <= 0
                || !versionName.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,39}") || changes.trim().isEmpty() || changes.length() > 6000
                || size <= 0 || size > MAX_APK_BYTES || !sha256.matches("[0-9a-f]{64}")
                || !apkPath().equals(release.getString("apkPath"))) {
            throw new IOException("Dati aggiornamento non validi");
        }
    }

    /**
     * Built from the signed code and hash, so the payload's apkPath must equal it: versionCode 12
     * gives /apk/12-<sha256>.apk.
     */
    String apkPath() { return "/apk/" + versionCode + "-" + sha256 + ".apk"; }

    static HttpsURLConnection request(String path, int timeout) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SITE + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(timeout);
        // Redirects are not followed, so a 3xx reply arrives as a code other than 200 and both
        // callers throw.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Asks for an unencoded body so the bytes read are the ones counted and hashed against
        // size and sha256.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    // The release data is trusted only if its payload is signed with the bundled RSA key.
    static UpdateRelease fetch(InputStream publicKey, String packageName) throws Exception {
        HttpsURLConnection connection = request(API, 5000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Servizio non disponibile");
            byte[] response;
            // The response is capped at 16 KiB here and the key at 2 KiB below.
            try (InputStream stream = connection.getInputStream()) { response = readLimited(stream, 16384); }
            JSONObject envelope = new JSONObject(new String(response, StandardCharsets.UTF_8));
            String payload = envelope.getString("payload");
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readLimited(publicKey, 2048))));
            // The signature covers the payload string's UTF-8 bytes exactly as sent; the payload
            // is parsed into fields only after verification succeeds.
            verifier.update(payload.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) throw new IOException("Firma aggiornamento non valida");
            return new UpdateRelease(new JSONObject(payload), packageName);
        } finally { connection.disconnect(); }
    }

    private static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // A body of exactly limit bytes passes and one byte more throws: with limit 16384, a
            // total of 16385 fails.
            if (output.size() + read > limit) throw new IOException("Risposta troppo grande");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
