package com.dorvivia.IslamicDuaMp3;

import android.widget.Toast;

final class Audio293588_ShowTrackInfoError implements Runnable {

	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio293588 outer;

	Audio293588_ShowTrackInfoError(Audio293588 captured_outer){
		super();
		outer = captured_outer;
	}


}
