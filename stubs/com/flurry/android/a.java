/*
 * Stand-in for the analytics SDK's agent class, which no registry serves under this name.
 * It keeps the names that the app calls and records the events and properties it is given,
 * in memory; nothing is sent anywhere.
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

    /** Marks the session as started. */
    public static void b() {
        sessionStarted = true;
    }
}
