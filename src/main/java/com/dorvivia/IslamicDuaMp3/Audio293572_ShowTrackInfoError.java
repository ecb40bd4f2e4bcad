/*
 * Runnable that closes dialog 3 on its owner and shows a long toast saying the track info could
 * not be obtained.
 */
package com.dorvivia.IslamicDuaMp3;

import android.widget.Toast;

final class Audio293572_ShowTrackInfoError implements Runnable
{

	Audio293572_ShowTrackInfoError(Audio293572 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(
		                audio,
		                R.string.unable_to_get_track_info,
		                Toast.LENGTH_LONG)
		        .show();
	}

	final Audio293572 audio;
}
