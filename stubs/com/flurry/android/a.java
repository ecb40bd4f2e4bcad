/*
 * Stand-in for the analytics SDK's agent class, which no registry serves under this name.
 * It keeps the names that the app calls and records the events and properties it is given,
 * in memory; nothing is sent anywhere. It tells its session listener when a session starts.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {

    public static final List<String> events = new ArrayList<>();
    public static final List<Map<String, String>> eventParams = new ArrayList<>();
    public static final Map<String, String> properties = new HashMap<>();
    public static boolean enabled = true;
    public static boolean sessionStarted;
    private static b listener;

    private a() {
    }

    /** Whether analytics are enabled. */
    public static boolean a() {
        return enabled;
    }

    /** Records an event with its parameters. */
    public static void a(String event, Map<String, String> params) {
        events.add(event);
        eventParams.add(new HashMap<>(params));
    }

    /** Records a session property. */
    public static void a(String key, String value) {
        properties.put(key, value);
    }

    /** Keeps the listener that is told when a session starts. */
    public static void a(b sessionListener) {
        listener = sessionListener;
    }

    /** Marks the session as started and tells the listener. */
    public static void b() {
        sessionStarted = true;
        if (listener != null) {
            listener.a();
        }
    }
}
