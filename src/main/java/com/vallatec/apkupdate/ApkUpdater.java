/*
 * Checks for and installs a self-update. check fetches a signed JSON envelope, verifies its RSA
 * signature against the running build's own signing certificate, and compares version codes.
 * install repeats that verification, then downloads to a .part file, checks its size and SHA-256,
 * and renames it. It then confirms the archive's package, version code and certificate before
 * streaming it into a PackageInstaller session. Config is reloaded from manifest meta-data on each
 * call and supplies URLs, headers and the bearer token. The session result reaches
 * InstallResultReceiver, which reads the foreground flag and calls notify and report.
 */
package com.vallatec.apkupdate;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

/**
 * Checks the server's signed manifest, downloads an update, and opens the OS installer.
 *
 * <p>Trust is pinned: the manifest must verify against the build's own signing certificate,
 * and the APK handed to the installer must match the manifest's size and SHA-256 and be
 * signed with the same certificate. Refusals are logged, reported and thrown.
 */
public final class ApkUpdater {

    /**
     * Also used by InstallResultReceiver, so both classes log under one tag.
     */
    static final String TAG = "ApkUpdater";
    /**
     * Prefix of every meta-data key Config.load reads, e.g. META + "MANIFEST_URL".
     */
    static final String META = "com.vallatec.apkupdate.";
    /**
     * Channel id; notify creates the channel on first use on O and later.
     */
    static final String CHANNEL = "apk_updates";

    /**
     * When this property's value starts with TEST_PREFIX, Config.load uses it as the manifest URL
     * and switches to test mode.
     */
    private static final String TEST_PROP = "debug.apkupdate.manifest_url";
    /**
     * Only the exact value "1" lets onAppOpen run the background check and install.
     */
    private static final String TEST_AUTO = "debug.apkupdate.autoinstall";
    /**
     * URLs with this prefix are the only ones get accepts without https, and they are never sent
     * the bearer token.
     */
    private static final String TEST_PREFIX = "http://10.0.2.2:";
    /**
     * Upper bound for the manifest envelope; get throws UpdateError as soon as more bytes than
     * this arrive.
     */
    private static final int MAX_MANIFEST = 64 * 1024;

    /**
     * Decodes the manifest payload and encodes the report body.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Whether the host's UI is visible. */
    private static volatile boolean foreground;

    private ApkUpdater() { }

    /** A refusal, explained in its message. */
    public static final class UpdateError extends Exception {
        /**
         * check and install catch only this type to log, report and rethrow; other exceptions,
         * such as HTTP errors from get, pass out unreported.
         */
        UpdateError(String m) { super(m); }
    }

    /** Set by the host when its UI shows or hides; the installer's result handler reads it to pick the UX. */
    public static void setForeground(boolean visible) { foreground = visible; }

    /**
     * InstallResultReceiver reads this to choose between opening the consent screen and posting a
     * notification.
     */
    static boolean isForeground() { return foreground; }

    /**
     * The signed manifest, positively verified — nothing more. {@code install} re-checks
     * everything, so {@code check} promises no download.
     */
    public static final class Offer {
        /**
         * The verified payload; the public fields below are copied from it.
         */
        final JSONObject manifest;
        public final String version;
        public final long versionCode;
        public final long size;
        /** The version actually running. */
        public final String installed;

        /**
         * getString and getLong throw when a key is missing or not convertible, so an Offer only
         * exists for a manifest with version, version_code and size.
         */
        Offer(JSONObject manifest, String installed) throws Exception {
            this.manifest = manifest;
            this.version = manifest.getString("version");
            this.versionCode = manifest.getLong("version_code");
            this.size = manifest.getLong("size");
            this.installed = installed;
        }
    }

    /** Download progress, called on the downloading thread with the bytes so far and the expected total. */
    public interface Progress {
        /**
         * Called after each stretch of more than 64 KiB and once at the end; total is the cap
         * passed to get, which for the APK is the manifest's size.
         */
        void on(long done, long total);
    }

    /**
     * On a test configuration with the auto-install property set, checks for an update and
     * installs it with no taps:
     *
     * <pre>
     * adb shell setprop debug.apkupdate.autoinstall 1
     * </pre>
     */
    public static void onAppOpen(Activity activity) {
        // Uses the application context so the worker thread does not hold on to the Activity.
        final Context ctx = activity.getApplicationContext();
        Config config = Config.load(ctx);
        // Proceeds only for a loaded config in test mode (debug URL override) with the
        // auto-install property set to "1".
        if (config == null || !config.test || !"1".equals(getprop(TEST_AUTO))) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Offer offer = check(ctx);
                    // The offer only gates the call; install fetches and verifies the manifest
                    // again itself, with no progress callback.
                    if (offer != null) install(ctx, null);
                } catch (Exception e) {
                    // Only logged here, because check and install have already reported any
                    // UpdateError.
                    Log.w(TAG, "autotest: " + e.getMessage());
                }
            }
        }, "apk-update-test").start();
    }

    /**
     * Runs the getprop tool and reads its first output line; blank output or any exception gives
     * null, so an unset property reads as null.
     */
    private static String getprop(String key) {
        try {
            Process p = Runtime.getRuntime().exec(new String[] { "getprop", key });
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String v = r.readLine();
                return v == null || v.trim().length() == 0 ? null : v.trim();
            } finally {
                r.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The version this process is running, or null. */
    public static String installedVersion(Context ctx) {
        // versionName, or null when the lookup throws; report sends it as "installed".
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Asks whether an update is available. Returns an {@link Offer} when a newer signed
     * manifest exists, or null when the installed build is already current or updates are
     * not configured. Throws when anything fails its positive verifications.
     */
    public static Offer check(Context ctx) throws Exception {
        // Loaded fresh on every call, so meta-data and debug-property changes take effect without
        // a restart.
        Config config = Config.load(ctx);
        if (config == null) return null; // not configured in this build
        try {
            // Fetched with signing-certificate flags so signer can extract the certificate that
            // manifest verifies against.
            PackageInfo self = selfInfo(ctx);
            JSONObject m = manifest(ctx, config, signer(self));
            long offered = m.getLong("version_code");
            long installed = code(self);
            File dir = dir(ctx);
            // An equal code counts as current, e.g. installed 42 and offered 42 returns null.
            if (offered <= installed) {
                Log.i(TAG, "up to date: installed " + installed + ", offered " + offered);
                // Nothing newer is offered, so any cached download is stale and is removed.
                clean(dir);
                return null;
            }
            Log.i(TAG, "update available: " + m.getString("version"));
            return new Offer(m, self.versionName);
        } catch (UpdateError e) {
            Log.w(TAG, "update refused: " + e.getMessage());
            // No offered version yet, so the report carries null there.
            report(ctx, config, null, "refused", e.getMessage());
            throw e;
        }
    }

    /**
     * Downloads, verifies, and hands the update to the OS installer. Returns once the
     * installer session is committed — the install itself continues in the system UI. Throws
     * when not configured or when any verification fails.
     */
    public static void install(Context ctx, Progress progress) throws Exception {
        Config config = Config.load(ctx);
        // Unlike check, which returns null, install treats a missing configuration as a refusal.
        if (config == null) throw new UpdateError("updates aren't set up in this app");
        // Declared outside the try so the refusal report can name the offered version once it is
        // known; earlier refusals report null.
        String version = null;
        try {
            PackageInfo self = selfInfo(ctx);
            byte[] selfCert = signer(self);
            JSONObject m = manifest(ctx, config, selfCert);
            long offered = m.getLong("version_code");
            version = m.getString("version");
            // Repeated here because install does not depend on a prior check having succeeded.
            if (offered <= code(self)) throw new UpdateError("this is already the newest version");
            // Lowercased to match the lowercase hex that sha256 produces.
            String sha = m.getString("sha256").toLowerCase();
            long expected = m.getLong("size");

            File dir = dir(ctx);
            // Named by version code, e.g. 43.apk, with 43.part while downloading.
            File apk = new File(dir, offered + ".apk");
            // A download kept from an earlier run is reused only after it verifies again.
            boolean cached = apk.isFile() && apk.length() == expected && sha.equals(sha256(apk));
            if (!cached) {
                // Wipes every file in the directory, including APKs or partials for other
                // versions, before a fresh download.
                clean(dir);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new UpdateError("no room to download the update");
                // Downloading to .part and renaming on success means an interrupted download never
                // appears under the .apk name the cache check looks for.
                File part = new File(dir, offered + ".part");
                Log.i(TAG, "downloading " + version + " (" + expected + " bytes)");
                // The manifest's "url" is resolved against the manifest URL, so relative and
                // absolute forms both work; get enforces the scheme and uses the expected size as
                // its byte cap.
                URL d = new URL(new URL(config.manifestUrl), m.getString("url"));
                get(config, d.toString(), config.token(ctx), expected, part, progress);
                // get only caps the size from above, so a short download is caught here by the
                // length check.
                if (part.length() != expected || !sha.equals(sha256(part))) {
                    part.delete();
                    throw new UpdateError("the download's SHA-256 doesn't match the manifest");
                }
                if (!part.renameTo(apk)) throw new UpdateError("couldn't keep the download");
            }

            // The last stop before the installer: the downloaded APK must carry our package
            // name, the promised version code, and our signing certificate.
            PackageInfo archive = archiveInfo(ctx, apk);
            // Null when the file cannot be parsed as a package; deleting the APK forces a fresh
            // download next time.
            if (archive == null
                    || !ctx.getPackageName().equals(archive.packageName)
                    || code(archive) != offered) {
                apk.delete();
                throw new UpdateError("the download isn't the version the manifest promised");
            }
            byte[] archiveCert = signer(archive);
            // Compares SHA-256 digests of the two certificates with MessageDigest.isEqual; signer
            // returns null for multi-signer packages, which is refused.
            if (archiveCert == null || !MessageDigest.isEqual(digest(archiveCert), digest(selfCert))) {
                apk.delete();
                throw new UpdateError("the download's signing certificate doesn't match this app's");
            }

            Log.i(TAG, "verified " + version + " (signature, sha256, certificate); opening the installer");
            // Returns once the session is committed; the outcome arrives later at
            // InstallResultReceiver.
            session(ctx, apk, version);
        } catch (UpdateError e) {
            Log.w(TAG, "update refused: " + e.getMessage());
            report(ctx, config, version, "refused", e.getMessage());
            throw e;
        }
    }

    /** Fetches the manifest and checks the signature against the build's own certificate. */
    private static JSONObject manifest(Context ctx, Config config, byte[] selfCert) throws Exception {
        // Without the app's own certificate there is no key to verify the manifest against.
        if (selfCert == null) throw new UpdateError("can't read this app's signing certificate");
        // The envelope holds base64 "payload" and "sig"; it is read into memory, capped at
        // MAX_MANIFEST bytes.
        JSONObject envelope = new JSONObject(new String(
                get(config, config.manifestUrl, config.token(ctx), MAX_MANIFEST, null, null), UTF8));
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        byte[] sig = Base64.decode(envelope.getString("sig"), Base64.DEFAULT);
        // The verifying key comes from the running app's own certificate, so only a manifest
        // signed with the app's signing key is accepted.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(selfCert));
        // The signature covers the raw payload bytes, which are parsed as JSON only after they
        // verify.
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(cert.getPublicKey());
        verify.update(payload);
        if (!verify.verify(sig)) throw new UpdateError("the manifest's signature doesn't match this app's key");
        JSONObject m = new JSONObject(new String(payload, UTF8));
        // A correctly signed manifest for a different package is still refused.
        if (!ctx.getPackageName().equals(m.getString("package"))) {
            throw new UpdateError("the manifest is for another app");
        }
        return m;
    }

    /**
     * Abandons this app's earlier sessions, writes the APK into a new full-install session and
     * commits it. The OS installer asks the user to confirm and reports its result to
     * InstallResultReceiver.
     */
    private static void session(Context ctx, File apk, String version) throws Exception {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        // Abandons every session this app created earlier; failures are ignored so a stale session
        // cannot block the new one.
        for (PackageInstaller.SessionInfo s : installer.getMySessions()) {
            try { installer.abandonSession(s.getSessionId()); } catch (Exception e) { /* ignore */ }
        }
        PackageInstaller.SessionParams sp =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(ctx.getPackageName());
        // Declares the exact byte count written below.
        sp.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On S and later the user must confirm, so the receiver gets
            // STATUS_PENDING_USER_ACTION before any result.
            sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        // The session id is also the PendingIntent request code, so each session gets its own
        // broadcast.
        int id = installer.createSession(sp);
        PackageInstaller.Session session = installer.openSession(id);
        try {
            OutputStream out = session.openWrite("base.apk", 0, apk.length());
            InputStream in = new FileInputStream(apk);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Flushes the written bytes to storage before the streams close and the session is
                // committed.
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }
            // The receiver reads "version" back for its log lines, notification text and report.
            Intent status = new Intent(ctx, InstallResultReceiver.class).putExtra("version", version);
            // The installer adds its status extras to this intent when it fires, which needs a
            // mutable PendingIntent on S and later.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(ctx, id, status, flags).getIntentSender());
        } finally {
            session.close();
        }
    }

    // ---- helpers ----

    private static File dir(Context ctx) {
        // Kept in the no-backup directory, so cached APKs are left out of backups.
        return new File(ctx.getNoBackupFilesDir(), "apk-update");
    }

    private static long code(PackageInfo info) {
        // The long version code on P and later; earlier releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static PackageInfo selfInfo(Context ctx) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        }
        @SuppressWarnings("deprecation")
        PackageInfo legacy = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
        return legacy;
    }

    /**
     * On P and later it tries signing-certificate flags first, then falls back to legacy
     * signatures when that yields no info or no single signer.
     */
    private static PackageInfo archiveInfo(Context ctx, File apk) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        }
        if (info == null || signer(info) == null) {
            @SuppressWarnings("deprecation")
            PackageInfo legacy = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            info = legacy;
        }
        return info;
    }

    /**
     * On P and later, multiple signers give null; otherwise the last entry of the rotation
     * history, the current certificate, is used. Legacy signatures are accepted only when there is
     * exactly one.
     */
    private static byte[] signer(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            if (info.signingInfo.hasMultipleSigners()) return null;
            android.content.pm.Signature[] history = info.signingInfo.getSigningCertificateHistory();
            if (history != null && history.length > 0) return history[history.length - 1].toByteArray();
        }
        @SuppressWarnings("deprecation")
        android.content.pm.Signature[] signatures = info.signatures;
        return signatures != null && signatures.length == 1 ? signatures[0].toByteArray() : null;
    }

    /** One HTTPS GET; redirects are not followed, so the token is only ever sent to the checked URL. */
    private static byte[] get(Config config, String url, String token, long maxBytes, File toFile, Progress progress)
            throws Exception {
        if (!url.startsWith("https://") && !url.startsWith(TEST_PREFIX)) {
            throw new UpdateError("not https: " + url);
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s between reads.
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        // A redirect response is not HTTP_OK, so it fails below instead of being followed.
        con.setInstanceFollowRedirects(false);
        if (token != null && url.startsWith("https://")) con.setRequestProperty("Authorization", "Bearer " + token);
        // Applied after Authorization, so a configured header of the same name replaces the token
        // header.
        config.apply(con);
        try {
            int code = con.getResponseCode();
            // Plain Exception, not UpdateError, so check and install rethrow it without reporting.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw new Exception("sign in to check for updates");
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code + " from " + new URL(url).getPath());
            InputStream in = con.getInputStream();
            OutputStream out = toFile != null ? new FileOutputStream(toFile) : new ByteArrayOutputStream();
            try {
                long total = 0, reported = 0;
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Checked before writing, so output never exceeds maxBytes: with a cap of 1000
                    // and 600-byte reads, the second read totals 1200 and throws before it is
                    // written.
                    if (total > maxBytes) throw new UpdateError("the download is bigger than the manifest says");
                    out.write(buf, 0, n);
                    if (progress != null && total - reported > 65536) {
                        reported = total;
                        progress.on(total, maxBytes);
                    }
                }
                // Final call, so listeners always see the end total even when it is below
                // maxBytes.
                if (progress != null) progress.on(total, maxBytes);
            } finally {
                in.close();
                out.close();
            }
            // Bytes in memory mode; null when writing to a file.
            return out instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) out).toByteArray() : null;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Lowercase hex, two characters per byte, 64 characters in all.
     */
    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] digest(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    /** Deletes the update directory's contents. */
    static void clean(File dir) {
        // listFiles is null when the directory is missing; only direct children are deleted, and
        // failed deletes are ignored.
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    /** Best-effort outcome report, posted on a worker thread. */
    static void report(final Context ctx, final Config config, final String version, final String status, final String message) {
        // Test configs clear reportUrl, so test runs never report; a non-https report URL also
        // disables reporting.
        if (config == null || config.reportUrl == null || !config.reportUrl.startsWith("https://")) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // org.json omits keys put with null, so a null offered version or message is
                    // left out of the body.
                    JSONObject body = new JSONObject()
                            .put("installed", installedVersion(ctx))
                            .put("offered", version)
                            .put("status", status)
                            .put("message", message)
                            .put("sdk", Build.VERSION.SDK_INT);
                    HttpURLConnection con = (HttpURLConnection) new URL(config.reportUrl).openConnection();
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(15000);
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    config.apply(con);
                    String token = config.token(ctx);
                    if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
                    OutputStream out = con.getOutputStream();
                    try { out.write(body.toString().getBytes(UTF8)); } finally { out.close(); }
                    // Reading the response code sends the request; the response itself is ignored.
                    con.getResponseCode();
                    con.disconnect();
                } catch (Exception e) { /* best-effort */ }
            }
        }, "apk-update-report").start();
    }

    /** Posts a local notification. */
    static void notify(Context ctx, int id, String title, String text, PendingIntent intent) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created only once; later calls reuse the existing channel.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "App updates",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(ctx, CHANNEL);
        } else {
            @SuppressWarnings("deprecation")
            Notification.Builder legacy = new Notification.Builder(ctx);
            builder = legacy;
        }
        // Uses the host app's icon as the small icon.
        builder.setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (intent != null) builder.setContentIntent(intent);
        try {
            nm.notify(id, builder.build());
        } catch (SecurityException e) {
            // Notifications not permitted — nothing to show; fail soft.
        }
    }

    /** The build-time configuration, read from the host's merged manifest. */
    static final class Config {
        /**
         * Raw meta-data strings; every field except manifestUrl may be null.
         */
        String manifestUrl, tokenPrefs, tokenKey, reportUrl, headers;
        /**
         * True only when the debug manifest-URL override was applied.
         */
        boolean test;

        /** Null when the url is absent or not HTTPS — except on test setups, where the debug property substitutes. */
        static Config load(Context ctx) {
            try {
                ApplicationInfo ai = ctx.getPackageManager()
                        .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = ai.metaData;
                // MANIFEST_URL is the one required key; without it updates are off.
                if (meta == null || meta.getString(META + "MANIFEST_URL") == null) return null;
                Config c = new Config();
                c.manifestUrl = meta.getString(META + "MANIFEST_URL");
                c.tokenPrefs = meta.getString(META + "TOKEN_PREFS");
                c.tokenKey = meta.getString(META + "TOKEN_KEY");
                c.reportUrl = meta.getString(META + "REPORT_URL");
                c.headers = meta.getString(META + "HEADERS");
                String override = getprop(TEST_PROP);
                if (override != null && override.startsWith(TEST_PREFIX)) {
                    c.manifestUrl = override;
                    c.test = true;
                    // Test setups never send reports.
                    c.reportUrl = null;
                }
                // Outside test mode, a non-https manifest URL disables updates entirely.
                return c.manifestUrl.startsWith("https://") || c.test ? c : null;
            } catch (Exception e) {
                // Any lookup failure is treated as not configured.
                return null;
            }
        }

        /** Adds the configured extra headers, given as "Name: value;Name: value". */
        void apply(HttpURLConnection con) {
            if (headers == null) return;
            // "X-A: 1;X-B: b:c" sets X-A to "1" and X-B to "b:c", because only the first colon
            // splits; parts with no colon, or with one at the start, are skipped.
            for (String pair : headers.split(";")) {
                int at = pair.indexOf(':');
                if (at > 0) con.setRequestProperty(pair.substring(0, at).trim(), pair.substring(at + 1).trim());
            }
        }

        String token(Context ctx) {
            // Null when either name is missing or the preference holds no token; requests are then
            // sent without Authorization.
            if (tokenPrefs == null || tokenKey == null) return null;
            return ctx.getSharedPreferences(tokenPrefs, Context.MODE_PRIVATE).getString(tokenKey, null);
        }
    }
}
