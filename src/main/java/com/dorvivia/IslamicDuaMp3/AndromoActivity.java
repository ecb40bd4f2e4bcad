package com.dorvivia.IslamicDuaMp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. onCreate lays out the screen through the setContentView() hook,
 * so a subclass can look up its views right after super.onCreate. The theme's action bar is the
 * toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether Up can lead anywhere: true when the screen's parent list names a class that
	 * exists in the app.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String style) {
			for (String className : activity.getParentClassNamesArray()) {
				try {
					Class.forName(className);
					return true;
				}
				catch (ClassNotFoundException e) {
					// Not part of this app; try the next one.
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (isToolbarEnabled() && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.trackPageView(getActivityTypeForAnalytics());
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	/**
	 * Called by a subclass after it has inflated its own items into the menu, so that the menu
	 * shows. Every screen passes false for the flag, and the base adds nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Inflates the screen's layout with setContentView(int). */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/** Class names of the screens that Up may lead to. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/** Colours of the toolbar, each -1 when unknown, for the screen to match its controls. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);
}
