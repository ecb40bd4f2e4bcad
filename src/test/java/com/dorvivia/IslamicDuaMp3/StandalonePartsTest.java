/*
 * Robolectric tests of parts checked apart from the playback services, all on the shared
 * Robolectric application. They cover AudioFocusHelper turning focus codes into FocusListener
 * calls, and Market239773 opening the store link only when some activity resolves it, otherwise
 * the web page. They also check the events recorded in com.flurry.android.a's in-memory lists at
 * start-up and when a screen opens, and the decode format Glide takes from the manifest
 * configuration.
 */
package com.dorvivia.IslamicDuaMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StandalonePartsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void audioFocusHelperTurnsFocusChangesIntoCallbacks() {
        final List<String> calls = new ArrayList<>();
        AudioFocusHelper helper = new AudioFocusHelper(app, new FocusListener() {
            public void onFocusGained() {
                calls.add("gained");
            }

            public void onFocusLost(boolean canDuck) {
                calls.add("lost " + canDuck);
            }
        });
        // GAIN gives gained; both LOSS and LOSS_TRANSIENT give lost false; only
        // LOSS_TRANSIENT_CAN_DUCK gives lost true.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(Arrays.asList("gained", "lost false", "lost false", "lost true"), calls);
    }

    @Test
    public void marketLinkOpensTheStoreAppOrElseTheWebPage() {
        String sublink = app.getString(R.string.Market239773_sublink);
        String web = "http://play.google.com/store/apps/" + sublink;
        // With activity checking on, starting an intent no activity resolves throws, which forces
        // runIntent to fall back when the market link has no viewer.
        shadowOf(app).checkActivities(true);
        addViewer(web);

        // Only the web URL has a viewer yet, so the market attempt fails and the web page is
        // opened.
        new Market239773().runIntent(app);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData().toString());

        // Once a market viewer exists, the market link is preferred over the web page.
        addViewer("market://" + sublink);
        new Market239773().runIntent(app);
        assertEquals("market://" + sublink, shadowOf(app).getNextStartedActivity().getData().toString());
    }

    /**
     * Registers a fake activity for ACTION_VIEW on exactly this URI so the package manager
     * resolves it.
     */
    private void addViewer(String uri) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), viewer);
    }

    @Test
    public void theStartLogsAppLaunchAndAScreenItsPageView() {
        // The manifest's Application has started the analytics session before the test runs.
        List<String> events = com.flurry.android.a.events;
        // Application start-up must leave app_launch as the latest event.
        assertEquals("app_launch", events.get(events.size() - 1));
        // Both lists are cleared so that only the events from the steps below are compared.
        events.clear();
        com.flurry.android.a.eventParams.clear();

        ScreenHost.audioService(app);
        Robolectric.buildActivity(Audio293557.class).setup();
        AnalyticsHelper.trackPageView("");

        // One page view comes from setting up the Audio293557 screen, the other from the direct
        // trackPageView call.
        assertEquals(Arrays.asList("page_view", "page_view"), events);
        Map<String, String> typed = new HashMap<>();
        typed.put("package_name", "com.dorvivia.IslamicDuaMp3");
        Map<String, String> plain = new HashMap<>(typed);
        typed.put("activity_type", "Audio");
        // The screen's event adds activity_type Audio to package_name, while the direct call sends
        // package_name alone, in that order.
        assertEquals(Arrays.asList(typed, plain), com.flurry.android.a.eventParams);
    }

    @Test
    public void glideAppliesTheConfigurationFromTheManifest() throws Exception {
        // getDecodeFormat is private, so it is reached through reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // PREFER_ARGB_8888 must come from the Glide configuration declared in the manifest.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }
}
