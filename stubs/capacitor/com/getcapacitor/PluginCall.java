// Stand-in for Capacitor's Android bridge (not served by a reachable registry): one call from the
// page, answered once, by a resolve or a reject.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall {

    /** What the page sees of a reject. */
    public static final class Rejection extends Exception {
        public final String code;

        Rejection(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    private final JSObject data;
    final CompletableFuture<JSObject> answer = new CompletableFuture<>();

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        return data.has(key) ? data.optString(key) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer.complete(result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        answer.completeExceptionally(new Rejection(message, code));
    }
}
