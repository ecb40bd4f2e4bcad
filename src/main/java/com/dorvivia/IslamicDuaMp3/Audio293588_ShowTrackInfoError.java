/*
 * Closes GETTING_TRACK_INFO_DIALOG and shows a long toast saying the track info could not be got.
 * No track info field changes.
 */
package com.dorvivia.IslamicDuaMp3;

import android.widget.Toast;

final class Audio293588_ShowTrackInfoError implements Runnable {

	@Override
	public final void run(){
		outer.removeDialog(Audio293588.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio293588 outer;

	Audio293588_ShowTrackInfoError(Audio293588 outer){
		this.outer = outer;
	}


}
