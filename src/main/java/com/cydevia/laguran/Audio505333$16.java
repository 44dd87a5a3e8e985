package com.cydevia.laguran;

/**
 * Listener for one remote metadata fetch for a single audio item.
 */
final class Audio505333$16 implements RemoteInfoTask.Listener {
	Audio505333$16(Audio505333 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override public final void onMetadata(IcyMetadata metadata) {
		Audio505333.access$3300(outer, item, metadata);
	}

	/**
	 * Case -1 has no break and falls through to -3, so both codes store the returned HTML; any
	 * other code is ignored.
	 */
	@Override public final void onError(String html, int statusCode) {
		switch (statusCode) {
		case -1: outer.lastHtml = html;
		case -3: outer.lastHtml = html;
		}
	}

	final Audio505333 outer;
	final AudioItem item;
}
