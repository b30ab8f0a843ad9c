// Stand-in for Capacitor's Android bridge (not served by a reachable registry): the base of a
// plugin, with its context and the events it sends to the page's listeners.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {

    Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

    public Context getContext() {
        return bridge.getActivity();
    }

    /** The page listens to this plugin's events by name. */
    public void addListener(String event, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
    }

    protected void notifyListeners(String event, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(event, List.of())) listener.accept(data);
    }
}
