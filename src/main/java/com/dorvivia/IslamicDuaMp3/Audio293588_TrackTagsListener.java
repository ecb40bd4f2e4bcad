package com.dorvivia.IslamicDuaMp3;

final class Audio293588_TrackTagsListener implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		{
			// Dialog 3 is removed before dialog 2 is shown.
			outer.removeDialog(3);
			outer.currentTask = null;
		    outer.trackInfoTitle = item.title;
		    // A null trackInfo clears artist, album and year. Title and description always come
		    // from the captured item.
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

		    outer.trackInfoScrollY = 0;
		    outer.showingTrackInfo = true;
		    outer.pendingTrackItem = null;
		    outer.showDialog(2);
		}
	}

	private final Audio293588 outer;
	private final AudioItem item;	

	Audio293588_TrackTagsListener(Audio293588 captured_outer, AudioItem captured_item){
		super();
		outer = captured_outer;
		item = captured_item;
	}


}
