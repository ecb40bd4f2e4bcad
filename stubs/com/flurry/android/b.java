/*
 * Stand-in for the analytics SDK's session listener interface, which no registry serves under
 * this name: its one call tells that a session has started.
 */
package com.flurry.android;

public interface b {

    void a();
}
