package com.dorvivia.IslamicDuaMp3;

/** The download cache's settings. The app offers no screen to change them. */
final class CachePrefs {
	private CachePrefs() {
	}

	/** Whether an expired entry keeps its mark while its file is still on disk. */
	static boolean isAutoDeleteEnabled() {
		return false;
	}

	/** Whether queued entries start downloading by themselves. */
	static boolean isQueueEnabled() {
		return false;
	}
}
