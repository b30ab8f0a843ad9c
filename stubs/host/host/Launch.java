// The host's part for this build (Android itself can't be had here): launches MainActivity under
// Robolectric as the launcher does, optionally with an open_path extra (-Dpath) or a link
// (-Dlink), prints the URL its WebView loaded, and then makes the page's calls (-Dcalls,
// "Plugin.method {json}" separated by ';') through the app's bridge, against the panel site's
// replacement in stubs/server. As Android's part it gives the app's PackageInfo the certificate
// the site signs with, and Robolectric the package facts of the APK the site offers.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import site.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    static final String APP = "com.vallatec.panel";

    @Test
    public void launch() throws Exception {
        PanelServer server = PanelServer.start();
        try {
            Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
            sign(ctx, server.certificate("release"));
            offer(ctx, server, APP, server.update().getLong("version_code"), server.certificate("release"));
            ActivityController<?> app = start(System.getProperty("path"), System.getProperty("link"));
            Bridge bridge = bridge(app);
            System.out.println("loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
            for (String plugin : new String[] {"ApkUpdate", "FleetApp"}) {
                bridge.getPlugin(plugin).addListener("progress", e -> System.out.println("  progress " + e));
            }
            String calls = System.getProperty("calls", "");
            for (String call : calls.split(";")) {
                call = call.trim();
                if (call.isEmpty()) continue;
                int dot = call.indexOf('.'), space = call.indexOf(' ');
                String plugin = call.substring(0, dot);
                String method = space < 0 ? call.substring(dot + 1) : call.substring(dot + 1, space);
                JSObject data = new JSObject(space < 0 ? "{}" : call.substring(space + 1));
                System.out.println("> " + plugin + "." + method + " " + data);
                try {
                    JSObject result = call(bridge, plugin, method, data);
                    System.out.println("  resolved " + result);
                } catch (PluginCall.Rejection r) {
                    System.out.println("  rejected \"" + r.getMessage() + "\" code " + r.code);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Starts MainActivity from the launcher, with a path extra and a link when given. */
    public static ActivityController<?> start(String path, String link) throws Exception {
        Intent intent = new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW)
                .setClassName(APP, APP + ".MainActivity");
        if (link == null) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        else intent.setData(Uri.parse(link));
        if (path != null) intent.putExtra("open_path", path);
        ActivityController<?> app = Robolectric.buildActivity(
                Class.forName(APP + ".MainActivity").asSubclass(android.app.Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    public static Bridge bridge(ActivityController<?> app) {
        return ((com.getcapacitor.BridgeActivity) app.get()).getBridge();
    }

    /** The page's call: waits for its answer. */
    public static JSObject call(Bridge bridge, String plugin, String method, JSObject data) throws Exception {
        CompletableFuture<JSObject> answer = bridge.call(plugin, method, data);
        try {
            return answer.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Android's part: the app is signed with this certificate. */
    public static void sign(Context ctx, byte[] certificate) {
        PackageInfo self = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(APP);
        self.signatures = certificate == null ? null : new Signature[] {new Signature(certificate)};
        self.signingInfo = null;
    }

    /** Android's part: what the package manager reads from the APK the app downloads. */
    public static void offer(Context ctx, PanelServer server, String pkg, long versionCode, byte[] certificate)
            throws Exception {
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.setLongVersionCode(versionCode);
        archive.versionName = server.update().getString("version");
        archive.signatures = new Signature[] {new Signature(certificate)};
        long offered = server.update().getLong("version_code");
        File apk = new File(new File(ctx.getNoBackupFilesDir(), "apk-update"), offered + ".apk");
        shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
    }
}
