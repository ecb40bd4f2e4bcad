/*
 * Receives the tags for one AudioItem and copies the item's title and description, plus the
 * artist, album and year from the tags, into fields of the Audio293588 activity. It then replaces
 * the progress dialog with the track info dialog.
 */
package com.dorvivia.IslamicDuaMp3;

final class Audio293588_TrackTagsListener implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		{
			// The progress dialog is removed before the track info dialog is shown.
			outer.removeDialog(Audio293588.GETTING_TRACK_INFO_DIALOG);
			outer.currentTask = null;
		    outer.trackInfoTitle = item.title;
		    // A null result stores empty strings, so the dialog shows blanks rather than values
		    // left from an earlier track.
		    if(trackInfo != null)
		    {
			    outer.trackInfoArtist = trackInfo.artist;
			    outer.trackInfoAlbum = trackInfo.album;
			    outer.trackInfoYear = trackInfo.year;
		    }
		    else
		    {
			    outer.trackInfoArtist = "";
			    outer.trackInfoAlbum = "";
			    outer.trackInfoYear = "";
		    }
		    outer.trackInfoShoutcast = "";
		    outer.trackInfoDescription = item.description;

		    // The dialog fields and flags are all set before showDialog, so the dialog is built
		    // from this track's values and opens at scroll position 0.
		    outer.trackInfoScrollY = 0;
		    outer.showingTrackInfo = true;
		    outer.pendingTrackItem = null;
		    outer.showDialog(Audio293588.TRACK_INFO_DIALOG);
		}
	}

	private final Audio293588 outer;
	private final AudioItem item;	

	Audio293588_TrackTagsListener(Audio293588 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}


}
