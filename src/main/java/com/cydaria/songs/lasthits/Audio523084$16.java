package com.cydaria.songs.lasthits;

final class Audio523084$16 implements StreamInfoTask.Callback {
	final Audio523084 activity;
	final AudioItem item;

	Audio523084$16(Audio523084 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// Hands the parsed Shoutcast metadata for this item to the activity.
		Audio523084.access$3300(this.activity, this.item, info);
		return;
	}

	@Override
	public final void onStreamResult(String html, int code) {
		// Only codes -3 and -1 store the HTML. Any other code leaves lastHtml unchanged.
		if (code != -3 && code != -1) return;
		activity.lastHtml = html;
	}
}
