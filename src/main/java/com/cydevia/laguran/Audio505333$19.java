package com.cydevia.laguran;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of track info.
 */
final class Audio505333$19 implements Runnable {
	Audio505333$19(Audio505333 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio505333 outer;
}
