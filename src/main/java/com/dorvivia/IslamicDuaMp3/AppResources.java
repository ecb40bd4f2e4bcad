package com.dorvivia.IslamicDuaMp3;

import android.content.Context;

/** The app's own name, for texts that need it. */
final class AppResources {
	private AppResources() {
	}

	/** The resource id of the app's title, as the manifest labels the app. */
	static int getAppTheme(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppTitle(Context context, int titleResId) {
		return context.getString(titleResId);
	}
}
