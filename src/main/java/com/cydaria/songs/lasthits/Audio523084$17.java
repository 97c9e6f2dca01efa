package com.cydaria.songs.lasthits;

/**
 * Fills the activity's track-info fields from a lookup result, removes dialog 3 and shows dialog
 * 2.
 */
final class Audio523084$17 implements TrackInfoCallback {
	final Audio523084 activity;
	final AudioItem item;

	Audio523084$17(Audio523084 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		Audio523084.access$5300(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if(info!=null) {
	        this.activity.trackInfoArtist = info.artist;
	        this.activity.trackInfoAlbum = info.album;
	        this.activity.trackInfoYear = info.year;
	
		} else {
	        this.activity.trackInfoArtist = "";
	        this.activity.trackInfoAlbum = "";
	        this.activity.trackInfoYear = "";

		}
		// The Shoutcast field is always cleared on this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio523084.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		Audio523084.access$5500(this.activity);
		this.activity.showDialog(2);
		return;
	}
}
