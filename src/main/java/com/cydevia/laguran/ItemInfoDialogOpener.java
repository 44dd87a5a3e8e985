/*
 * Runnable that fills the activity's track-info fields from the item alone, with artist, album,
 * year and shoutcast blank. It then clears the pending task and item and swaps dialog 3 for dialog
 * 2.
 */
package com.cydevia.laguran;

final class ItemInfoDialogOpener implements Runnable {
	ItemInfoDialogOpener(Audio505333 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio505333.clearPendingTask(outer);
		Audio505333.clearPendingItem(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio505333.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio505333 outer;
	final AudioItem item;
}
