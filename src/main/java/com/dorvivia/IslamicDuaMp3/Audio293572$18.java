package com.dorvivia.IslamicDuaMp3;

final class Audio293572$18 implements Runnable
{

	Audio293572$18(Audio293572 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Used when no track info is available: only the title and description are filled.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Unlike the listener path, updateTrackInfo runs here before the fields are set.
		audio.updateTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.addTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio293572 audio;
	final AudioItem item;
}
