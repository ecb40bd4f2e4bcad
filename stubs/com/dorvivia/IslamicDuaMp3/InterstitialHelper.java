/*
 * Stand-in for the interstitial ad helper. Ads are not rebuilt: no ad is ever loaded, so
 * tryShow fails and InterstitialHelperBase runs the pending action at once.
 */
package com.dorvivia.IslamicDuaMp3;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase
{
    private final int timing;

    /** @param timing one of the ActionTiming constants */
    public InterstitialHelper(int timing)
    {
        this.timing = timing;
    }

    @Override
    protected int getState()
    {
        return timing;
    }

    @Override
    protected boolean canShow(Activity activity)
    {
        return false;
    }

    @Override
    protected boolean isLoaded()
    {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity)
    {
        return false;
    }

    @Override
    protected void load()
    {
    }
}
