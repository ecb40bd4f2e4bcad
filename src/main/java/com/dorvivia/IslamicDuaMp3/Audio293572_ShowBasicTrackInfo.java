package com.dorvivia.IslamicDuaMp3;

final class Audio293572_ShowBasicTrackInfo implements Runnable
{

	Audio293572_ShowBasicTrackInfo(Audio293572 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Used when no track info is available: only the title and description are filled.
		audio.removeDialog(3);
		audio.pendingTask = null;
		// Unlike the listener path, the pending item is cleared here before the fields are set.
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio293572 audio;
	final AudioItem item;
}
