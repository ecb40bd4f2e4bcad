package com.dorvivia.IslamicDuaMp3;

/**
 * When an interstitial's pending action runs, as InterstitialHelperBase.getState() tells.
 */
final class ActionTiming
{
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_RELEASE = 2;
    static final int ON_RELEASE_OR_CLEANUP = 3;

    private ActionTiming() {}
}
