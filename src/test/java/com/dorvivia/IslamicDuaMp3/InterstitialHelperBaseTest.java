/*
 * Tests when InterstitialHelper runs its action for each ActionTiming, and how
 * InterstitialHelperBase's static broadcast receiver captures the current audio item. A plain
 * InterstitialHelper stands for the no-ad case, where show returns false, while ShownAd reports a
 * shown ad and logs "show". The action and ShownAd both append to one list, so assertions check
 * both what ran and in what order. The receiver and its currentItem and awaitingItem fields are
 * static, so each test unregisters it afterwards.
 */
package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shared log of what ran, in order.
     */
    private final List<String> calls = new ArrayList<>();
    private final Runnable action = () -> calls.add("action");

    /** An ad whose show succeeds, so that the action waits for its timing. */
    private class ShownAd extends InterstitialHelper {
        ShownAd(int timing) {
            super(timing);
        }

        @Override
        protected boolean tryShow(Activity activity) {
            calls.add("show");
            return true;
        }
    }

    @After
    public void dropReceiver() {
        InterstitialHelperBase.unregisterReceiver(app);
    }

    @Test
    public void beforeShowRunsTheActionBeforeTheShowIsTried() {
        // With BEFORE_SHOW the action must be logged before the show attempt.
        new ShownAd(ActionTiming.BEFORE_SHOW).show(null, action);
        assertEquals(Arrays.asList("action", "show"), calls);
    }

    @Test
    public void withNoAdTheActionRunsOnceWhateverTheTiming() {
        for (int timing : new int[] {ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW,
                ActionTiming.ON_RELEASE, ActionTiming.ON_RELEASE_OR_CLEANUP}) {
            calls.clear();
            InterstitialHelper ad = new InterstitialHelper(timing);
            // With no ad the action runs at once, whatever the timing; the later release and
            // cleanupOnFailure must not run it a second time.
            assertFalse(ad.show(null, action));
            ad.release();
            ad.cleanupOnFailure();
            assertEquals(Arrays.asList("action"), calls);
        }
    }

    @Test
    public void releaseAndCleanupRunTheActionByTiming() {
        ShownAd onRelease = new ShownAd(ActionTiming.ON_RELEASE);
        onRelease.show(null, action);
        // ON_RELEASE ignores cleanupOnFailure and runs the action only on release.
        onRelease.cleanupOnFailure();
        assertEquals(Arrays.asList("show"), calls);
        onRelease.release();
        assertEquals(Arrays.asList("show", "action"), calls);

        calls.clear();
        ShownAd onCleanup = new ShownAd(ActionTiming.ON_RELEASE_OR_CLEANUP);
        onCleanup.show(null, action);
        // ON_RELEASE_OR_CLEANUP runs the action on cleanup, and the release after it must not run
        // it again.
        onCleanup.cleanupOnFailure();
        onCleanup.release();
        assertEquals(Arrays.asList("show", "action"), calls);
    }

    @Test
    public void receiverStoresTheItemOfTheFirstPauseOnceAndRegistersOnce() {
        InterstitialHelperBase.registerReceiver(app);
        // A second registerReceiver must not add another receiver.
        InterstitialHelperBase.registerReceiver(app);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());

        AudioItem first = new AudioItem("a.wav", "First", "", AudioItem.Type.ASSET);
        // The receiver acts only while awaitingItem is set, so these fields are reset first.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = true;
        // Of these broadcasts, only the first Paused one should store its item: Playing is
        // ignored, and the store clears awaitingItem, so the second Paused is ignored too.
        app.sendBroadcast(stateChanged("Playing", first));
        app.sendBroadcast(stateChanged("Paused", first));
        app.sendBroadcast(stateChanged("Paused", new AudioItem("b.wav", "Second", "", AudioItem.Type.ASSET)));
        // Broadcasts reach the receiver through the paused main looper, so nothing is delivered
        // until it idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("First", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }

    private static Intent stateChanged(String state, AudioItem item) {
        // The action, category and extra keys must match the receiver's filter and the keys it
        // reads.
        Intent intent = new Intent("com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.STATE", state);
        intent.putExtra("com.dorvivia.IslamicDuaMp3.extra.CURRENT_ITEM", item);
        return intent;
    }
}
