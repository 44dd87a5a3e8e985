package com.cydevia.laguran;

/**
 * Shows track info built only from the item's own title and description, with every looked-up
 * field empty.
 */
final class Audio505333$18 implements Runnable {
	Audio505333$18(Audio505333 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio505333.access$5300(outer);
		Audio505333.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio505333.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio505333 outer;
	final AudioItem item;
}
