package com.dorvivia.IslamicDuaMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour that a theme attribute such as colorPrimary holds. */
	static int getThemeColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	/** The resource id that a theme attribute points at, or 0 if the theme does not set it. */
	static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, the colour of things drawn on its background. */
	static int getForegroundColor(Context themedContext) {
		return getColor(themedContext, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	/** The theme's secondary text colour, or the given colour if the theme has none. */
	static int getInactiveColor(Context themedContext, int fallbackColor) {
		return getColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int getColor(Context context, int attr, int fallbackColor) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, fallbackColor);
		a.recycle();
		return color;
	}
}
