package com.cydaria.songs.lasthits;

import android.widget.Toast;

final class Audio523084$19 implements Runnable {
	final Audio523084 activity;

	Audio523084$19(Audio523084 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
