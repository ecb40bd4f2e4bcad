package com.dorvivia.IslamicDuaMp3;

final class Audio293572_StreamStatusListener implements MetadataLoadTask.ResultListener
{
	final Audio293572 audio;
	final AudioItem item;

	Audio293572_StreamStatusListener(Audio293572 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(AudioResult audioResult)
	{
		audio.showTrackInfo(item, audioResult);
	}

	@Override
	public final void onStatus(String bhs, int bc)
	{
		// Only codes -3 and -1 keep the string in lastBadHtml. Every other code is ignored.
		switch(bc)
		{
			case -3:
			case -1:
				audio.lastBadHtml = bhs;
				break;
			default:
				break;
		}
	}
}
