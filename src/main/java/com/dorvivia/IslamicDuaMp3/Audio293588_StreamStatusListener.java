package com.dorvivia.IslamicDuaMp3;

final class Audio293588_StreamStatusListener implements MetadataLoadTask.ResultListener {

	/**
	 * Passes the result on together with the item captured at construction.
	 */
	@Override
	public final void onResult(AudioResult expandResult){
		outer.showTrackInfo(item,  expandResult);
	}

	@Override
	public final void onStatus(String error, final int errorCode) {
		// Only codes -3 and -1 keep the error text on the outer activity. Other codes are ignored.
		switch(errorCode)
		{
		case -3:
		case -1:
			outer.lastBadHtml = error;
			break;
		}
	}

	
	private final Audio293588 outer;
	private final AudioItem item;
	

	Audio293588_StreamStatusListener(Audio293588 captured_outer, AudioItem captured_item){
		super();
		outer = captured_outer;
		item = captured_item;
	}
}
