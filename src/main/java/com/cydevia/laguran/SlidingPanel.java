/*
 * A LinearLayout that reads a duration attribute from XML and loads a fade animation when
 * constructed. Its animation listener hides the panel with GONE once an animation ends. SavedState
 * carries a visibility value through a Parcel, after the base view state.
 */
package com.cydevia.laguran;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;

    private boolean hidden = false;

    private Animation hideAnimation = null;
    
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

        TypedArray a =  context.obtainStyledAttributes(
                attrs, R.styleable.SlidingPanel,0,0
        );

        // The default matches the field initializer.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);

        a.recycle();

        // Loaded once per panel from R.anim.fade and kept for reuse.
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

    /**
     * Sets GONE only after the animation finishes, so the panel stays laid out while it plays;
     * repeat and start events need no action.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
        @Override public final void onAnimationRepeat(Animation animation) {}
        @Override public final void onAnimationStart(Animation animation) {}
    };

    /**
     * Extends BaseSavedState so the parent's view state is written first and the visibility int is
     * appended after it.
     */
    static class SavedState extends View.BaseSavedState {

        int visibility;

        @SuppressWarnings("deprecation")
        private SavedState(Parcel in) {

            super(in);

            // Must read in the same order writeToParcel writes: base state first, then visibility.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {

            super.writeToParcel(out, flags);

            out.writeInt(this.visibility);
        }

        @SuppressWarnings("rawtypes")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final Object[] newArray(int i) {
                return new SavedState[i];
            }
        };
    }

}
