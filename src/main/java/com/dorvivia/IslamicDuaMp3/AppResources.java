package com.dorvivia.IslamicDuaMp3;

import android.content.Context;

/** The app's theme and name, for texts that need them. */
final class AppResources {
	private AppResources() {
	}

	/** The app's theme, as the manifest sets it. */
	static int getAppTheme(Context context) {
		return context.getApplicationInfo().theme;
	}

	/** The app's title, as the manifest labels the app; it is the same under every theme. */
	static String getAppTitle(Context context, int theme) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
