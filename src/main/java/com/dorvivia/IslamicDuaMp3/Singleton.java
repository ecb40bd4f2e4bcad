/*
 * A private constructor and a nested holder provide one lazily created instance.
 */
package com.dorvivia.IslamicDuaMp3;

public final class Singleton {
    private Singleton() {

    }

    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
