package com.vallatec.apkupdate;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge for the two update calls; all the real work is in
 * {@link ApkUpdater}. Runs off the call thread and reports back through the
 * plugin call.
 */
@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {

  /** Turns a failure into a call rejection, keeping the message when we have one. */
  private static void fail(PluginCall call, Exception error, String fallback) {
    String message = error.getMessage() != null ? error.getMessage() : fallback;
    // UpdateError rejects with code "refused" and anything else with "failed", so the caller can
    // tell a declined update from a broken one.
    String code = error instanceof ApkUpdater.UpdateError ? "refused" : "failed";
    call.reject(message, code);
  }

  @PluginMethod
  public void check(PluginCall call) {
    // Running on a separate thread keeps the check from holding up the call thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ApkUpdater.Offer offer = ApkUpdater.check(getContext());
          JSObject result = new JSObject();
          result.put("installed", ApkUpdater.installedVersion(getContext()));
          // A null offer means no update, so version and size are sent only when one exists.
          result.put("available", offer != null);
          if (offer != null) {
            result.put("version", offer.version);
            result.put("size", offer.size);
          }
          call.resolve(result);
        } catch (Exception error) {
          fail(call, error, "Couldn't check for updates.");
        }
      }
    }, "apk-update-check").start();
  }

  @PluginMethod
  public void install(PluginCall call) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Progress goes to "progress" listeners while the call stays open; the call resolves
          // only once install returns.
          ApkUpdater.install(getContext(), new ApkUpdater.Progress() {
            @Override
            public void on(long done, long total) {
              JSObject event = new JSObject();
              event.put("done", done);
              event.put("total", total);
              notifyListeners("progress", event);
            }
          });
          call.resolve();
        } catch (Exception error) {
          fail(call, error, "The update didn't download. Try again.");
        }
      }
    }, "apk-update-install").start();
  }
}
