/*
 * Shows the track info dialog from the item alone, with artist, album, year and Shoutcast text
 * left blank. Before that it closes GETTING_TRACK_INFO_DIALOG and clears currentTask and the
 * pending item, and TRACK_INFO_DIALOG opens only at the end.
 */
package com.dorvivia.IslamicDuaMp3;

final class Audio293588_ShowBasicTrackInfo implements Runnable {

	@Override
	public final void run(){
		outer.removeDialog(Audio293588.GETTING_TRACK_INFO_DIALOG);
        outer.currentTask = null;
	    outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // These are blanked on purpose, so values from the last track shown never carry over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
    
	    outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio293588.TRACK_INFO_DIALOG);
	}

	private final Audio293588 outer;
	private final AudioItem item;	

	Audio293588_ShowBasicTrackInfo(Audio293588 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}


}
