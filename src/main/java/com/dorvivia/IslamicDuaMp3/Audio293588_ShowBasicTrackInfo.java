package com.dorvivia.IslamicDuaMp3;

final class Audio293588_ShowBasicTrackInfo implements Runnable {

	@Override
	public final void run(){
		outer.removeDialog(3);
        outer.currentTask = null;
	    outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
    
	    outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

	private final Audio293588 outer;
	private final AudioItem item;	

	Audio293588_ShowBasicTrackInfo(Audio293588 captured_outer, AudioItem captured_item){
		super();
		outer = captured_outer;
		item = captured_item;
	}


}
