package com.dorvivia.IslamicDuaMp3;

final class Audio293572_StreamStatusListener implements MetadataLoadTask.ResultListener
{
	final Audio293572 audio;
	final AudioItem item;

	Audio293572_StreamStatusListener(Audio293572 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult audioResult)
	{
		audio.showTrackInfo(item, audioResult);
	}

	@Override
	public final void onStatus(String url, int status)
	{
		// A bad page, or one that is not a status page, keeps the stream url in lastBadStatusUrl,
		// so that it is not fetched again. A network error is not kept.
		switch(status)
		{
			case MetadataLoadTask.STATUS_BAD_PAGE:
			case MetadataLoadTask.STATUS_NOT_A_STATUS_PAGE:
				audio.lastBadStatusUrl = url;
				break;
			default:
				break;
		}
	}
}
