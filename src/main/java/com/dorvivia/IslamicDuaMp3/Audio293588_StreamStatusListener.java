package com.dorvivia.IslamicDuaMp3;

final class Audio293588_StreamStatusListener implements MetadataLoadTask.ResultListener {

	/**
	 * Passes the result on together with the item captured at construction.
	 */
	@Override
	public final void onResult(AudioResult result){
		outer.showTrackInfo(item,  result);
	}

	@Override
	public final void onStatus(String url, final int status) {
		// A bad page, or one that is not a status page, keeps the stream url in lastBadStatusUrl,
		// so that it is not fetched again. A network error is not kept.
		switch(status)
		{
		case MetadataLoadTask.STATUS_BAD_PAGE:
		case MetadataLoadTask.STATUS_NOT_A_STATUS_PAGE:
			outer.lastBadStatusUrl = url;
			break;
		}
	}

	
	private final Audio293588 outer;
	private final AudioItem item;
	

	Audio293588_StreamStatusListener(Audio293588 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}
}
