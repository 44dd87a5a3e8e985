/*
 * Track-info callback that swaps dialog 3 for dialog 2 after filling the activity's fields from
 * the item and from the returned TrackInfo's artist, album and year.
 */
package com.cydevia.laguran;

final class TrackInfoDialogOpener implements TrackInfoListener {
	TrackInfoDialogOpener(Audio505333 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio505333.clearPendingTask(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with those three fields left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio505333.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio505333.clearPendingItem(outer);
		outer.showDialog(2);
	}

	final Audio505333 outer;
	final AudioItem item;
}
