package com.cydaria.songs.lasthits;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast are
 * blanked.
 */
final class Audio523084$18 implements Runnable {
	final Audio523084 activity;
	final AudioItem item;

	Audio523084$18(Audio523084 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio523084.access$5300(this.activity);
		Audio523084.access$5500(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio523084.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		return;
	}
}
