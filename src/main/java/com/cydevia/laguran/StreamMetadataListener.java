package com.cydevia.laguran;

/**
 * Listener for one remote metadata fetch for a single audio item.
 */
final class StreamMetadataListener implements RemoteInfoTask.Listener {
	StreamMetadataListener(Audio505333 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	/**
	 * Passes the metadata on together with the item it was fetched for, because one activity can
	 * have several fetches.
	 */
	@Override public final void onMetadata(IcyMetadata metadata) {
		Audio505333.showStreamInfo(outer, item, metadata);
	}

	/**
	 * ERROR_PARSE has no break and falls through to ERROR_HTTP, so both codes store the URL; any
	 * other code is ignored.
	 */
	@Override public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case RemoteInfoTask.ERROR_PARSE: outer.lastBadStatusUrl = url;
		case RemoteInfoTask.ERROR_HTTP: outer.lastBadStatusUrl = url;
		}
	}

	final Audio505333 outer;
	final AudioItem item;
}
