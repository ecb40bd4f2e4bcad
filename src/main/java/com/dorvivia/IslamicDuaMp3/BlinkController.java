package com.dorvivia.IslamicDuaMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). Calling start()
 * again restarts the cycle rather than adding a second one.
 */
final class BlinkController {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
