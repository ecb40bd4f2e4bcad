/*
 * Starts each launcher activity that the manifest declares, the way the home screen starts it, and
 * saves a rendering of its window as a PNG under target/screens. Tracks and the playback service
 * are prepared first, so each screen finds them as it opens. Each activity is then created and
 * resumed, and the main looper is drained before drawing, so work posted during startup shows in
 * the image. The events field of com.flurry.android.a is printed at the end.
 */
package com.dorvivia.IslamicDuaMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README, "Start the app"): every MAIN/LAUNCHER activity of
 * the manifest is started the way the launcher starts it, and a screenshot of each is saved as
 * target/screens/&lt;activity&gt;.png. The analytics stand-in's events (app_launch, page_view) are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ScreenHost.registerTracks(app, 60000);
		ScreenHost.audioService(app);
		// setPackage limits the query to this app's own activities, so each match yields one
		// screenshot.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		File dir = new File("target/screens");
		// mkdirs returns false when the folder already exists, so its result is not checked; a
		// missing folder would still make FileOutputStream fail below.
		dir.mkdirs();
		for (ResolveInfo resolved : app.getPackageManager().queryIntentActivities(main, 0)) {
			ActivityInfo info = resolved.activityInfo;
			// asSubclass throws ClassCastException if a launcher entry names a class that is not
			// an Activity, which fails the test instead of building the wrong type.
			Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
			// These flags match the ones a launcher adds when it starts or resumes the app's task.
			Intent launch = new Intent(main).setClassName(info.packageName, info.name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// setup() takes the activity through create, start, post-create and resume and makes
			// it visible, so the decor view is laid out at the configured 360x640 dp size.
			Activity activity = Robolectric.buildActivity(type, launch).setup().get();
			// Runs the work the activity posted during setup, so that work shows in the capture.
			shadowOf(Looper.getMainLooper()).idle();
			View view = activity.getWindow().getDecorView();
			// The size comes from layout; a zero width or height would make createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File(dir, type.getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + info.name + ": " + file);
		}
		System.out.println("Analytics events: " + com.flurry.android.a.events);
	}
}
