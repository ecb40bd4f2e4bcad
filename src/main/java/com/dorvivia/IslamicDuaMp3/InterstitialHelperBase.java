/*
 * Base class for interstitial ad helpers: show stores the caller's action, and the subclass's
 * getState decides whether it runs before the ad, after it, or later through release or
 * cleanupOnFailure. The pending action runs at most once per show, since it is cleared after
 * running. Any of these paths that runs the action also refreshes the banner through
 * AdBannerHelper.update. A single static receiver, shared by all helpers, listens for playback
 * state broadcasts and records the current audio item when a pause arrives while awaitingItem is
 * set.
 */
package com.dorvivia.IslamicDuaMp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && "com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED".equals(intent.getAction()))
            {
                // The extra holds the name of an AudioService.PlaybackState constant, which
                // valueOf turns back into the enum.
                String state = intent.getStringExtra("com.dorvivia.IslamicDuaMp3.extra.STATE");
                
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Paused:
                        // Only the first pause after awaitingItem is set stores the item; clearing
                        // the flag keeps later pauses from overwriting it.
                        if (awaitingItem)
                        {
                            currentItem = intent.getParcelableExtra("com.dorvivia.IslamicDuaMp3.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * These static fields are shared by every helper instance and by the broadcast receiver.
     */
    static Context context = null;
    static boolean interstitialReady = false;
    static boolean awaitingItem = false;
    
    static AudioItem currentItem = null;
    boolean active = true;
    
    
    private Runnable pendingAction;
    private static AudioServiceReceiver receiver;
    
    static void registerReceiver(Context context)
    {
        // The null check makes repeated registration a no-op until unregisterReceiver clears the
        // field.
        if (receiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvivia.IslamicDuaMp3.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }
    static void unregisterReceiver(Context context)
    {
        if (receiver != null)
        {
            try
            {
                // Unregistering a receiver that the context does not hold throws
                // IllegalArgumentException; the field is still cleared below, so a later
                // registerReceiver can register again.
                context.unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            
            receiver = null;
        }
    }
    
    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            // Clearing after the run means a later release or cleanup call finds nothing and does
            // not repeat the action.
            pendingAction = null;
        }
    }
    
    // Returns one of the ActionTiming constants, telling when the pending action runs.
    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);
    public final boolean show(Activity activity, Runnable action)
    {
        pendingAction = action;
        
        // With BEFORE_SHOW the action runs before the ad, so the later check below finds no
        // pending action.
        if (getState() == ActionTiming.BEFORE_SHOW)
        {
            runPendingAction();
            AdBannerHelper.update();
        }

        boolean success = tryShow(activity);
        
        // A failed show runs the action at once whatever the timing; for example, with ON_RELEASE
        // and no ad shown, release would never come, so the action would be lost otherwise.
        if (!success || getState() == ActionTiming.AFTER_SHOW)
        {
            runPendingAction();
            AdBannerHelper.update();
        }

        return success;
    }
    protected abstract boolean isLoaded();
    protected abstract boolean tryShow(Activity activity);
    protected abstract void load();
    protected void onClosed() {}
    
    protected final void release()
    {
        // Both release timings run here, while cleanupOnFailure only honours
        // ON_RELEASE_OR_CLEANUP.
        if (getState() == ActionTiming.ON_RELEASE || getState() == ActionTiming.ON_RELEASE_OR_CLEANUP)
        {
            runPendingAction();
        }
        
        AdBannerHelper.update();
    }
    
    protected final void cleanupOnFailure()
    {
        if (getState() == ActionTiming.ON_RELEASE_OR_CLEANUP)
        {
            runPendingAction();
        }
        
        AdBannerHelper.update();
    }
}
