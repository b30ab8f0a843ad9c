/*
 * Exercises the in-app update flow end to end under Robolectric. Each test starts a local site
 * server, signs the app with one of that server's certificates, launches the main activity and
 * calls plugin methods through its bridge the way the page would. call sends JSON to a plugin
 * method, and rejects turns an expected rejection into checks on its code and message. The tests
 * read back what a call left behind in two places: the token in the app's private preferences and
 * the downloads in the no-backup apk-update directory. Installer answers are replayed by sending
 * the receiver's PendingIntent by hand.
 */
package com.vallatec.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.Launch;
import site.PanelServer;

/** The page's update and FleetApp calls, through MainActivity's bridge, against the site. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

    /**
     * A valid token for setUpdateToken. The first test shows that empty, missing and
     * 4001-character tokens are rejected instead.
     */
    static final String TOKEN = "upd-7f3c9a21d4";

    PanelServer server;
    Application app;
    ActivityController<?> main;
    Bridge bridge;
    /**
     * Holds every "progress" event from the ApkUpdate plugin, in order. The install tests read the
     * last event for done and total, and clear the list between installs.
     */
    final List<JSObject> progress = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        server = PanelServer.start();
        app = RuntimeEnvironment.getApplication();
        Launch.sign(app, server.certificate("release"));
        main = Launch.start(null, null);
        bridge = Launch.bridge(main);
        bridge.getPlugin("ApkUpdate").addListener("progress", progress::add);
    }

    @After
    public void stop() {
        // Each test's launch starts a new server, so the old one must be stopped here.
        server.stop();
    }

    JSObject call(String plugin, String method, String json) throws Exception {
        return Launch.call(bridge, plugin, method, new JSObject(json));
    }

    /**
     * A null code is still compared, so it asserts that the rejection has no code. A null message
     * skips the message check. For example, rejects("refused", null, ...) checks only the code.
     * The AssertionError from fail is not a Rejection, so a call that resolves fails the test.
     */
    void rejects(String code, String message, String plugin, String method, String json) throws Exception {
        try {
            call(plugin, method, json);
            fail(method + " resolved");
        } catch (PluginCall.Rejection r) {
            assertEquals(code, r.code);
            if (message != null) assertEquals(message, r.getMessage());
        }
    }

    /**
     * Downloads land here named by version code, such as 2.apk when finished or 7.part when
     * partial.
     */
    File dir() {
        return new File(app.getNoBackupFilesDir(), "apk-update");
    }

    String storedToken() {
        return app.getSharedPreferences("panel.update", Context.MODE_PRIVATE).getString("token", null);
    }

    @Test
    public void setUpdateTokenStoresWhatCheckSends() throws Exception {
        // None of these three invalid tokens is stored: empty, missing and too long.
        rejects(null, "bad token", "FleetApp", "setUpdateToken", "{\"token\":\"\"}");
        rejects(null, "bad token", "FleetApp", "setUpdateToken", "{}");
        rejects(null, "bad token", "FleetApp", "setUpdateToken", "{\"token\":\"" + "x".repeat(4001) + "\"}");
        assertNull(storedToken());
        call("FleetApp", "setUpdateToken", "{\"token\":\"" + TOKEN + "\"}");
        assertEquals(TOKEN, storedToken());
        // Once the token is stored, check can reach the server and sees the newer version.
        assertTrue(call("ApkUpdate", "check", "{}").getBoolean("available"));
    }

    @Test
    public void infoAndTheAutoInstallGuard() throws Exception {
        // The package, version and kit string come from the running build and do not depend on the
        // server.
        JSObject info = call("FleetApp", "info", "{}");
        assertEquals("com.vallatec.panel", info.getString("package"));
        assertEquals("1.0", info.getString("version"));
        assertEquals("native-app-kit/1", info.getString("kit"));
        // onAppOpen ran at launch: on this build it starts nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) assertFalse(t.getName().equals("apk-update-test"));
    }

    @Test
    public void checkOffersANewerVersionOnly() throws Exception {
        call("FleetApp", "setUpdateToken", "{\"token\":\"" + TOKEN + "\"}");
        JSObject offer = call("ApkUpdate", "check", "{}");
        assertEquals("1.0", offer.getString("installed"));
        assertTrue(offer.getBoolean("available"));
        assertEquals("1.1", offer.getString("version"));
        assertEquals(server.apk().length(), offer.getLong("size"));

        // This places a stale partial download. Then the manifest's version_code is lowered to 1,
        // which is not newer than the installed build. The check must report nothing available and
        // empty the directory.
        dir().mkdirs();
        assertTrue(new File(dir(), "7.part").createNewFile());
        server.update().put("version_code", 1);
        assertFalse(call("ApkUpdate", "check", "{}").getBoolean("available"));
        assertEquals(0, dir().list().length);
    }

    @Test
    public void checkRefusalsAreReported() throws Exception {
        // Without a token the check fails before any request is made. The later count of exactly
        // three reports shows this failure sends none.
        rejects("failed", "sign in to check for updates", "ApkUpdate", "check", "{}");
        call("FleetApp", "setUpdateToken", "{\"token\":\"" + TOKEN + "\"}");
        // Signing with the server's TLS certificate instead of the release one makes the signature
        // mismatch, so the check is refused.
        Launch.sign(app, server.certificate("tls"));
        rejects("refused", null, "ApkUpdate", "check", "{}");
        Launch.sign(app, server.certificate("release"));
        server.update().put("package", "com.example.other");
        rejects("refused", "the manifest is for another app", "ApkUpdate", "check", "{}");
        // With no signing certificate the app can't compare, and that is a refusal too.
        Launch.sign(app, null);
        rejects("refused", "can't read this app's signing certificate", "ApkUpdate", "check", "{}");
        // Reports can arrive after the calls return, so the test waits for all three before
        // counting them.
        server.awaitReports(3);
        assertEquals(3, server.reports.size());
        for (org.json.JSONObject r : server.reports) assertEquals("refused", r.getString("status"));
    }

    @Test
    public void installDownloadsVerifiesAndCommitsOneSession() throws Exception {
        call("FleetApp", "setUpdateToken", "{\"token\":\"" + TOKEN + "\"}");
        // This offers version code 2 of the app's own package, signed with the release
        // certificate, which is the combination install accepts.
        Launch.offer(app, server, "com.vallatec.panel", 2, server.certificate("release"));
        call("ApkUpdate", "install", "{}");
        JSObject last = progress.get(progress.size() - 1);
        // The last progress event must show the whole archive, with done equal to total equal to
        // the file size.
        assertEquals(server.apk().length(), last.getLong("total"));
        assertEquals(last.getLong("total"), last.getLong("done"));
        assertEquals(server.apk().length(), new File(dir(), "2.apk").length());
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getMySessions();
        assertEquals(1, sessions.size());
        // A status PendingIntent exists only if install committed this session with that session
        // id as its request code.
        assertTrue(status(sessions.get(0).getSessionId()) != null);

        progress.clear();
        // A second install of the same offer emits no progress and opens no new session.
        call("ApkUpdate", "install", "{}");
        assertTrue(progress.isEmpty());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());
    }

    @Test
    public void installRefusesAnArchiveThatIsNotTheOffer() throws Exception {
        call("FleetApp", "setUpdateToken", "{\"token\":\"" + TOKEN + "\"}");
        // Each tuple holds the package, version code and certificate name passed to Launch.offer.
        // Each one differs from the accepted combination (own package, 2, release) in exactly one
        // field.
        Object[][] archives = {
                {"com.example.other", 2L, "release"}, {"com.vallatec.panel", 3L, "release"},
                {"com.vallatec.panel", 2L, "tls"}};
        for (Object[] a : archives) {
            Launch.offer(app, server, (String) a[0], (Long) a[1], server.certificate((String) a[2]));
            rejects("refused", null, "ApkUpdate", "install", "{}");
            // A refused archive must not stay behind as 2.apk.
            assertFalse(new File(dir(), "2.apk").exists());
        }
    }

    /** The status target install committed: the receiver, carrying the version. */
    PendingIntent status(int session) {
        // FLAG_NO_CREATE makes getBroadcast return the existing PendingIntent or null, never a new
        // one. It must be mutable so that answer's fill-in extras are merged into the broadcast.
        return PendingIntent.getBroadcast(app, session, new Intent(app, InstallResultReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    void answer(int session, int status) throws Exception {
        // These are the extras PackageInstaller puts on its status broadcast: the status, a
        // message and the confirm intent.
        Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "answered")
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        status(session).send(app, 0, fill);
        // Idling the main looper makes the receiver run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installerAnswersReachTheReceiver() throws Exception {
        call("FleetApp", "setUpdateToken", "{\"token\":\"" + TOKEN + "\"}");
        Launch.offer(app, server, "com.vallatec.panel", 2, server.certificate("release"));
        call("ApkUpdate", "install", "{}");
        int session = app.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();

        // While the activity is in the foreground, a pending user action starts the confirm
        // activity directly.
        answer(session, PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                shadowOf(app).getNextStartedActivity().getAction());

        // After pause the app is in the background. The same answer then becomes a notification,
        // and no activity starts.
        main.pause();
        answer(session, PackageInstaller.STATUS_PENDING_USER_ACTION);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Update ready – Install", shadowOf(nm).getAllNotifications().get(0)
                .extras.getString("android.title"));
        assertNull(shadowOf(app).getNextStartedActivity());

        answer(session, PackageInstaller.STATUS_FAILURE_ABORTED);
        answer(session, PackageInstaller.STATUS_FAILURE);
        // Robolectric's own commit answer carries no status; ours carry the message "answered".
        server.awaitReports(2);
        // The extra wait gives any further report time to arrive, so an unexpected one would show
        // in the list.
        Thread.sleep(300);
        List<String> answered = new ArrayList<>();
        for (org.json.JSONObject r : server.reports) {
            if (r.getString("message").endsWith("answered")) {
                answered.add(r.getString("status") + " " + r.getString("offered") + " " + r.getString("message"));
            }
        }
        // Only STATUS_FAILURE (value 1) is reported, together with the offered version from the
        // manifest. Pending-user-action and aborted answers send no report.
        assertEquals(List.of("failed 1.1 status 1: answered"), answered);
    }
}
