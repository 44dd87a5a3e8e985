/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.cydevia.laguran;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	TrackInfoErrorToast(Audio505333 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio505333 outer;
}
