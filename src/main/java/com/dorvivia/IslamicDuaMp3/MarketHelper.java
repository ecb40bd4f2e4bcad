package com.dorvivia.IslamicDuaMp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. This is a Google Play build.
 */
final class MarketHelper {

    private MarketHelper() {
    }

    static boolean isAmazonBuild() {
        return false;
    }

    static boolean isOtherStoreBuild() {
        return false;
    }

    /** Turns a "details?id=..." sublink into Amazon's "?p=..." parameters; empty when it has no id. */
    static String toAmazonParams(String sublink) {
        int i = sublink.indexOf("id=");
        return i < 0 ? "" : "?p=" + sublink.substring(i + 3);
    }

    static String resolveStoreLink(Context context, String sublink) {
        return sublink;
    }

    /** Opens the app link, or the web link when no app takes it. */
    static void openUri(Context context, String appUri, String webUri) {
        try {
            context.startActivity(viewIntent(appUri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(webUri));
        }
    }

    private static Intent viewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
