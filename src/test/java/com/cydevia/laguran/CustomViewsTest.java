/*
 * Builds AspectRatioImageView, SlidingPanel and SelectiveDividerItemDecoration from Robolectric
 * attribute sets. It checks measured sizes, attribute defaults and the parcelling of
 * SlidingPanel's saved state. It also checks the decoration's row offsets and where it draws
 * inside a measured and laid-out RecyclerView. Private fields that nothing public exposes are read
 * by reflection through field().
 */
package com.cydevia.laguran;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** The custom views, built from attribute sets as the layout inflater builds them. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static AttributeSetBuilder fit(String flags) {
        // flags is the XML form of the fit attribute, such as "width" or "width|height".
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fit, flags);
    }

    /** Measures a 200x100 drawable in an AspectRatioImageView offered w x h; returns "WxH". */
    private String measure(ViewGroup parent, AttributeSetBuilder attrs, int w, int h) {
        AspectRatioImageView view = new AspectRatioImageView(ctx, attrs.build());
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        parent.addView(view);
        // Both specs are EXACTLY, yet the expected sizes differ from the offered ones, so the view
        // replaces the offered sizes.
        view.measure(makeMeasureSpec(w, EXACTLY), makeMeasureSpec(h, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesItselfToItsDrawable() {
        LinearLayout row = new LinearLayout(ctx);
        // With a 200x100 drawable: a width of 300 gives a height of 300*100/200 = 150, and a
        // height of 60 gives a width of 60*200/100 = 120. With both flags and 300x300 offered,
        // 300x150 already fits, so the width sets the scale.
        assertEquals("fit width: height follows the width", "300x150", measure(row, fit("width"), 300, 999));
        assertEquals("fit height: width follows the height", "120x60", measure(row, fit("height"), 999, 60));
        assertEquals("fit both: scaled to fit inside", "300x150", measure(row, fit("width|height"), 300, 300));

        // The named ancestor (not the direct parent), 400x400, caps the targets at 200x100.
        FrameLayout ancestor = new FrameLayout(ctx);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(row);
        AttributeSetBuilder capped = fit("width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25");
        // The caps are 400*0.5 = 200 and 400*0.25 = 100. The 2:1 drawable fills 200x100 exactly,
        // so neither side is cut further.
        assertEquals("capped by the parentViewId ancestor times widthRatio/heightRatio", "200x100",
                measure(row, capped, 300, 300));
    }

    /** Nothing public shows what a view loaded or drew with, so its fields are read directly. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field that a superclass declares
        // throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void slidingPanelInflatesAndSavesItsVisibility() throws Exception {
        SlidingPanel timed = new SlidingPanel(ctx,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        SlidingPanel plain = new SlidingPanel(ctx, Robolectric.buildAttributeSet().build());
        // 500 is boxed to Integer, so these checks pass only if duration holds an int.
        assertEquals("duration attribute read", 500, field(timed, "duration"));
        assertEquals("duration defaults to 300 ms", 300, field(plain, "duration"));
        assertTrue("fade hide animation loaded", field(plain, "hideAnimation") instanceof AlphaAnimation);

        // A state as the framework restores it (base view state, then visibility), changed and re-parcelled.
        Parcel in = Parcel.obtain();
        // The parcel is laid out as SavedState is expected to read it: the base state first, then
        // one int.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(View.VISIBLE);
        in.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(in);
        state.visibility = View.GONE;
        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals("visibility survives the parcel", View.GONE,
                SlidingPanel.SavedState.CREATOR.createFromParcel(out).visibility);
    }

    /**
     * Lets each row report through DividerVisibility whether it wants a divider. onBindViewHolder
     * sets the flag.
     */
    static class Holder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerVisibility {
        boolean divider;
        Holder(View view) { super(view); }
        @Override public boolean shouldShowDivider() { return divider; }
    }

    @Test
    public void selectiveDividerSpacesRowsOfAVerticalList() throws Exception {
        RecyclerView list = new RecyclerView(ctx);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(ctx, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(ctx);
                // -1 is MATCH_PARENT, so each row spans the list's 480 px width at 50 px high.
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, 50));
                return new Holder(row);
            }
            @Override public void onBindViewHolder(Holder holder, int position) {
                holder.divider = position % 2 == 0; // asked for at 0 (the header), 2 and 4
            }
            @Override public int getItemCount() { return 5; }
        });
        // Five rows of 50 px plus their offsets fit in 800 px, so all five are laid out as
        // children. The count check below relies on that.
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        list.layout(0, 0, 480, 800);

        int line = ctx.obtainStyledAttributes(new int[] {android.R.attr.listDivider}).getDrawable(0)
                .getIntrinsicHeight();
        assertTrue("theme gives a divider with a height", line > 0);
        int edge = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Header: nothing; first row: edge spacing; divider rows: divider + padding; last: end spacing.
        int[][] expected = {{0, 0}, {edge, 0}, {line + edge, 0}, {0, 0}, {line + edge, edge}};
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        assertEquals(5, list.getChildCount());
        for (int i = 0; i < 5; i++) {
            View child = list.getChildAt(i);
            assertEquals("top offset of row " + i, expected[i][0], lm.getTopDecorationHeight(child));
            assertEquals("bottom offset of row " + i, expected[i][1], lm.getBottomDecorationHeight(child));
        }
        // The last divider drawn, row 4's, lies in the gap reserved above that row.
        list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // A single divider drawable is read after the whole draw, so its bounds are those of the
        // last row drawn.
        Rect drawn = ((Drawable) field(decoration, "divider")).getBounds();
        View row = list.getChildAt(4);
        assertTrue("divider at " + drawn + " is outside the gap above " + row.getTop(),
                drawn.top >= lm.getDecoratedTop(row) && drawn.bottom <= row.getTop());

        try {
            // 7 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1), so the constructor
            // must throw.
            new SelectiveDividerItemDecoration(ctx, null, 7);
            fail("bad orientation accepted");
        } catch (IllegalArgumentException rejected) {
        }
    }
}
