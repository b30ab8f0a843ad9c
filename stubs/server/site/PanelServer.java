// A small working replacement of the panel site's API (https://panel.example), which can't be had
// here: the widget's claim and servers, and the app update's signed manifest, APK and reports.
// It answers from data.json beside it and from each request, on 127.0.0.1:443; the JVM reaches it
// through a hosts file and a trust store (see the README).
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelServer {

    /** Wrong link codes one client may send before it is told to wait. */
    static final int WRONG_CODES_ALLOWED = 5;
    static final String PASSWORD = "panelpass";

    /** The accounts and the offered update; change it to change what the site answers. */
    public final JSONObject data;
    /** The bodies of the update reports received, in order. */
    public final List<JSONObject> reports = new ArrayList<>();

    private final File folder;
    private final KeyStore keys;
    private final Map<String, Integer> wrongCodes = new HashMap<>();
    private final HttpsServer server;

    private PanelServer(File dataFile) throws Exception {
        folder = dataFile.getAbsoluteFile().getParentFile();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("panel.keystore", "target/panel-server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
    }

    /** Starts the server on the data file named by the panel.data property. */
    public static PanelServer start() throws Exception {
        PanelServer s = new PanelServer(new File(System.getProperty("panel.data", "stubs/server/data.json")));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** The encoded certificate of a key in the server's key store: "release" signs the manifest. */
    public byte[] certificate(String alias) throws Exception {
        return keys.getCertificate(alias).getEncoded();
    }

    /** The APK file the update offers. */
    public File apk() throws Exception {
        return new File(folder, update().getString("apk"));
    }

    public JSONObject update() throws Exception {
        return data.getJSONObject("update");
    }

    private SSLContext tls() throws Exception {
        KeyStore only = KeyStore.getInstance("PKCS12");
        only.load(null, null);
        only.setKeyEntry("tls", keys.getKey("tls", PASSWORD.toCharArray()), PASSWORD.toCharArray(),
                keys.getCertificateChain("tls"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(only, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (path.equals("/api/widget/claim") && ex.getRequestMethod().equals("POST")) {
                    claim(ex, new JSONObject(body));
                } else if (path.equals("/api/widget/servers")) {
                    JSONObject account = account("widget_tokens", bearer(ex));
                    if (account == null) send(ex, 401, null);
                    else send(ex, 200, new JSONObject().put("servers", account.getJSONArray("servers")).toString());
                } else if (path.equals("/api/app/manifest")) {
                    if (account("update_tokens", bearer(ex)) == null) send(ex, 401, null);
                    else send(ex, 200, manifest());
                } else if (path.equals("/api/app/" + update().getString("apk"))) {
                    if (account("update_tokens", bearer(ex)) == null) send(ex, 401, null);
                    else send(ex, 200, Files.readAllBytes(apk().toPath()));
                } else if (path.equals("/api/app/report") && ex.getRequestMethod().equals("POST")) {
                    reports.add(new JSONObject(body));
                    notifyAll();
                    send(ex, 204, null);
                } else {
                    send(ex, 404, null);
                }
            }
        } catch (Exception e) {
            try { send(ex, 400, null); } catch (Exception ignored) { }
        }
    }

    /** Waits up to a few seconds for the report count to reach n. */
    public synchronized void awaitReports(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (reports.size() < n && System.currentTimeMillis() < end) wait(200);
    }

    private void claim(HttpExchange ex, JSONObject request) throws Exception {
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        if (wrongCodes.getOrDefault(client, 0) >= WRONG_CODES_ALLOWED) {
            send(ex, 429, null);
            return;
        }
        String code = request.optString("code").toUpperCase().replace("-", "").replace(" ", "");
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (!account.getString("link_code").equals(code)) continue;
            if (account.getBoolean("claimed")) {
                send(ex, 410, null);
                return;
            }
            String token = "wgt-" + UUID.randomUUID();
            account.put("claimed", true);
            account.getJSONArray("widget_tokens").put(token);
            send(ex, 201, new JSONObject().put("token", token).toString());
            return;
        }
        wrongCodes.merge(client, 1, Integer::sum);
        send(ex, 400, null);
    }

    private String manifest() throws Exception {
        JSONObject update = update();
        byte[] apk = Files.readAllBytes(apk().toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        byte[] payload = new JSONObject()
                .put("package", update.getString("package"))
                .put("version", update.getString("version"))
                .put("version_code", update.getLong("version_code"))
                .put("size", apk.length)
                .put("sha256", sha.toString())
                .put("url", update.getString("apk"))
                .toString().getBytes(StandardCharsets.UTF_8);
        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initSign((PrivateKey) keys.getKey("release", PASSWORD.toCharArray()));
        sign.update(payload);
        Base64.Encoder b64 = Base64.getEncoder();
        return new JSONObject()
                .put("payload", b64.encodeToString(payload))
                .put("sig", b64.encodeToString(sign.sign()))
                .toString();
    }

    private JSONObject account(String tokens, String token) throws Exception {
        if (token == null) return null;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONArray known = accounts.getJSONObject(i).getJSONArray(tokens);
            for (int j = 0; j < known.length(); j++) {
                if (known.getString(j).equals(token)) return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static void send(HttpExchange ex, int status, Object body) throws Exception {
        byte[] bytes = body == null ? new byte[0]
                : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }
}
