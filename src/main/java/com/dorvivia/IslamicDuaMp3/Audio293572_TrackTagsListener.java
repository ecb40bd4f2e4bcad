/*
 * Takes the tag result for one item, closes dialog 3 and clears the pending task. It fills the
 * owner's track-info fields from the item and from the tags, or with blanks when there are none,
 * then shows dialog 2.
 */
package com.dorvivia.IslamicDuaMp3;

final class Audio293572_TrackTagsListener implements TrackInfoListener
{

	Audio293572_TrackTagsListener(Audio293572 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}

	final Audio293572 audio;
	final AudioItem item;
}
