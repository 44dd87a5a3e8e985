/*
 * Robolectric tests of the main activity with AudioService bound through ServiceHost, checking
 * what a user sees and does: the list built from the shipped string arrays, the idle player texts,
 * shuffle and repeat from buttons and menu, sharing, and the long-press menu. Before each test,
 * start() binds the service before launch() builds the activity, so the activity's bind call
 * receives the service's binder, and host.settle() runs whatever the screen started. The helpers
 * read results back through shadows: optionsMenu() rebuilds the menu, lit() compares tints with
 * the previous button, and sharedText() takes started activity intents one at a time, in order.
 */
package com.cydevia.laguran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as the app starts it: list, controls, shuffle and repeat, share, context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Application app;
    private ServiceHost host;
    /**
     * Kept so a test can pause, stop and destroy this activity and then build a new one with
     * launch().
     */
    private ActivityController<Audio505333> screen;
    /**
     * Replaced on every launch(), so a reference taken before a relaunch points at the destroyed
     * activity.
     */
    private Audio505333 activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Must come before launch(): the binder is registered for bind calls here, so binding
        // after the activity starts would not connect to this service.
        host.bindable(AudioService.class);
        launch();
    }

    private void launch() {
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // views, the action bar and the laid-out list exist on return.
        screen = Robolectric.buildActivity(Audio505333.class).setup();
        activity = screen.get();
        // Robolectric only records started service intents, so nothing the screen started during
        // setup runs until settle() delivers it.
        host.settle();
    }

    @Test
    public void opensWithTitleTracksAndIdleControls() {
        assertEquals("action bar title", "Laguran Tracks", activity.getActionBar().getTitle().toString());
        Resources res = activity.getResources();
        String[] titles = res.getStringArray(R.array.Audio505333_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio505333_track_descriptions);
        // Counts come from the same arrays the test reads, so the row count tracks whatever tracks
        // are shipped.
        assertEquals("shipped tracks listed", titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // row() fails if a holder is absent, so every shipped row must be laid out on the test
            // screen.
            assertEquals("row title", titles[i], text(row(i), R.id.item_title));
            assertEquals("row description", descriptions[i], text(row(i), R.id.item_description));
        }
        View decor = activity.getWindow().getDecorView();
        // Nothing has played yet, so the player shows the empty title and zero times.
        assertEquals("No track", text(decor, R.id.track_title));
        assertEquals("0:00", text(decor, R.id.time_current));
        assertEquals("0:00", text(decor, R.id.time_total));
        assertEquals("ad layout hidden", View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAndKeptOverRestart() {
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // Start state: repeat shows the plain icon, unlit, and both menu groups have their off
        // item checked.
        assertRepeat(repeat, R.drawable.ic_repeat_black_24dp, false);
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_off);

        // Each shuffle click toggles the mode and reports it in a toast.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue("shuffle lit", lit(shuffle));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse("shuffle dimmed", lit(shuffle));

        // Repeat cycles off, single, all, off; single is the only state with the repeat-one icon,
        // so all and off differ only in the tint checked by lit().
        repeat.performClick();
        assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
        assertRepeat(repeat, R.drawable.ic_repeat_one_black_24dp, true);
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_single);
        repeat.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertRepeat(repeat, R.drawable.ic_repeat_black_24dp, true);
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertRepeat(repeat, R.drawable.ic_repeat_black_24dp, false);

        // The menu items set the same modes as the buttons, and the buttons follow. optionsMenu()
        // rebuilds the menu on every call, so each item reflects the current mode.
        optionsMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        optionsMenu().performIdentifierAction(R.id.repeat_mode_single, 0);
        assertTrue("menu lights shuffle", lit(shuffle));
        assertRepeat(repeat, R.drawable.ic_repeat_one_black_24dp, true);
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);

        // Only the activity is torn down and rebuilt; the host and its bound AudioService stay,
        // and the new screen must show the modes set before.
        screen.pause().stop().destroy();
        launch();
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
        assertTrue("shuffle kept", lit((ImageButton) activity.findViewById(R.id.indicator_shuffle)));
        assertRepeat((ImageButton) activity.findViewById(R.id.indicator_repeat),
                R.drawable.ic_repeat_one_black_24dp, true);
    }

    @Test
    public void shareFromOptionsMenuAndRowSaysWhatIsListenedTo() {
        ArrayList<View> shareAction = new ArrayList<>();
        // The action-bar share icon is found by its content description, and exactly one view must
        // carry it.
        activity.getWindow().getDecorView().findViewsWithText(shareAction, "Share",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals("share action in the action bar", 1, shareAction.size());
        optionsMenu().performIdentifierAction(R.id.share, 0);
        // With no current track, the shared text names the app.
        assertEquals("nothing current: app name", "Listening to Laguran", sharedText());

        // Tapping row 1 plays it; settle() delivers whatever the tap started before the marks are
        // read.
        row(1).performClick();
        host.settle();
        // Only the current row shows its playing mark; other rows keep the mark INVISIBLE, not
        // GONE.
        assertEquals("tapped row marked", View.VISIBLE, row(1).findViewById(R.id.item_playing).getVisibility());
        assertEquals("other rows unmarked", View.INVISIBLE, row(0).findViewById(R.id.item_playing).getVisibility());
        optionsMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("playing track", "Listening to Noon Tone", sharedText());

        // After stop, the track is still current, so share keeps naming it.
        optionsMenu().performIdentifierAction(R.id.stop, 0);
        host.settle();
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        optionsMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("stopped: current track", "Listening to Noon Tone", sharedText());

        // A row's own share names that row's track, not the current one.
        assertEquals("row share", "Listening to Evening Tone", shareRow(2));
    }

    @Test
    public void longPressOpensTrackMenuAndGotoCurrentTrackToasts() {
        // The context menu depends on the phone type: with no telephony it has no ringtone entry,
        // and with GSM it adds "Set as ringtone" after "Track info".
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Application.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                contextMenu(1));
        // The dialog title is the long-pressed row's track title.
        assertEquals("menu header", "Noon Tone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(1));

        // No track has played in this test, so going to the current track only shows a toast.
        optionsMenu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listeningTextJoinsDetailsAndUrl() {
        // Cases show the rule: non-empty album, artist and year are joined with ", " in
        // parentheses after the title, and null and "" are both dropped. A URL item appends its
        // uri after a space, and an empty title with a URL gives the uri alone, e.g. "T", "Al",
        // null, "1999" gives "T (Al, 1999)".
        String url = "https://example.org/t.mp3";
        // title, album, artist, year, type, expected text after "Listening to "
        Object[][] cases = {
            {"T", "Al", "Ar", "1999", AudioItem.Type.URL, "T (Al, Ar, 1999) " + url},
            {"T", "Al", "Ar", "", AudioItem.Type.ASSET, "T (Al, Ar)"},
            {"T", "Al", null, "1999", AudioItem.Type.ASSET, "T (Al, 1999)"},
            {"T", "Al", "", null, AudioItem.Type.ASSET, "T (Al)"},
            {"T", null, "Ar", "1999", AudioItem.Type.ASSET, "T (Ar, 1999)"},
            {"T", "", "Ar", "", AudioItem.Type.ASSET, "T (Ar)"},
            {"T", null, null, "1999", AudioItem.Type.ASSET, "T (1999)"},
            {"", "Al", "Ar", "1999", AudioItem.Type.URL, url},
        };
        // The fields are assigned in place on the adapter's item 0 with no list refresh, so the
        // cases pass only if sharing reads this object at share time.
        AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        for (Object[] c : cases) {
            item.title = (String) c[0];
            item.album = (String) c[1];
            item.artist = (String) c[2];
            item.year = (String) c[3];
            item.type = (AudioItem.Type) c[4];
            // The uri is set on every case so the URL cases have something to append, while ASSET
            // cases must ignore it.
            item.uri = url;
            // The message prints the whole case, so a failure names the row of the table.
            assertEquals(Arrays.toString(c), "Listening to " + c[5], shareRow(0));
        }
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Returns null for a position with no laid-out row; the assert turns that into a named
        // failure.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " shown", holder);
        return holder.itemView;
    }

    /**
     * The id must be a TextView inside parent, or the cast or the lookup fails.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The options menu as the system builds and prepares it when it opens. */
    private Menu optionsMenu() {
        // invalidateOptionsMenu only posts the rebuild; idling the main looper runs the create and
        // prepare callbacks before the shadow hands back the menu, so without it the menu would be
        // stale.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    /**
     * Checks only that the two given items are checked, not that their siblings are unchecked.
     */
    private void assertChecked(int shuffleItem, int repeatItem) {
        Menu menu = optionsMenu();
        assertTrue("shuffle item checked", menu.findItem(shuffleItem).isChecked());
        assertTrue("repeat item checked", menu.findItem(repeatItem).isChecked());
    }

    /** A mode button is lit when it has the active tint of the always-lit previous button. */
    private boolean lit(ImageButton button) {
        ImageButton prev = (ImageButton) activity.findViewById(R.id.prev);
        // The previous button serves as the reference tint because it is always lit; two buttons
        // count as lit when their color filters are equal.
        return prev.getColorFilter().equals(button.getColorFilter());
    }

    private void assertRepeat(ImageButton repeat, int drawable, boolean lit) {
        // The shadow records which drawable resource the icon was created from, which tells the
        // repeat-one icon from the plain one.
        assertEquals("repeat icon", drawable, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("repeat lit", lit, lit(repeat));
    }

    /** Long-presses a row and returns the titles of the context menu it shows. */
    private List<String> contextMenu(int position) {
        // performLongClick returns true only when a listener handled it; the menu is then the
        // latest alert dialog.
        assertTrue("long press handled", row(position).performLongClick());
        Adapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Each entry's toString is its title as shown, which is what the list assertions
            // compare.
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    private String shareRow(int position) {
        int share = contextMenu(position).indexOf("Share");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Simulates tapping the "Share" entry at the index found in the menu just shown.
        shadowOf(dialog).clickOnItem(share);
        return sharedText();
    }

    private String sharedText() {
        // Takes the oldest started activity intent not yet read, so each call consumes one share,
        // and a missing share fails the assert instead of returning an earlier intent.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertNotNull("share started", sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
