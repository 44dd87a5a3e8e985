/*
 * Checks that a fully filled AudioItem comes back equal after a round trip through a Parcel. Also
 * checks that each string in the Audio505333_track_types array is the name of an AudioItem.Type
 * constant.
 */
package com.cydevia.laguran;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void survivesParcelRoundTrip() {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "http://127.0.0.1/stream";
        builder.title = "Title";
        builder.description = "Description";
        builder.type = AudioItem.Type.LIVE_STREAM;
        AudioItem item = builder.build();
        // album, artist and year are set after build(), so the round trip covers fields that the
        // Builder does not carry.
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte that writeToParcel
        // wrote.
        parcel.setDataPosition(0);
        assertEquals("the activity restores its pending item from a parcel",
                item, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void typeNamesAreTrackTypeValues() {
        String[] values = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Audio505333_track_types);
        for (String value : values) {
            // valueOf throws IllegalArgumentException for any string that is not an exact constant
            // name, so a misspelled array entry fails the test.
            assertEquals(value, AudioItem.Type.valueOf(value).name());
        }
    }
}
