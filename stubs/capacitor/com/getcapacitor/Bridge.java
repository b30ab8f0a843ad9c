// Stand-in for Capacitor's Android bridge (not served by a reachable registry): holds the WebView
// and the plugins, and carries the page's calls to a plugin's methods by name.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> classes) throws Exception {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> type : classes) {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /** The plugin the page knows by this name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * The page's call: the answer completes with the resolved data, or exceptionally with a
     * {@link PluginCall.Rejection}.
     */
    public CompletableFuture<JSObject> call(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        try {
            Plugin plugin = plugins.get(pluginName);
            if (plugin == null) throw new NoSuchMethodException(pluginName + " is not registered");
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName + " is not a plugin method");
            }
            method.invoke(plugin, call);
        } catch (Exception e) {
            call.reject(pluginName + "." + methodName + " not implemented", "UNIMPLEMENTED");
        }
        return call.answer;
    }
}
