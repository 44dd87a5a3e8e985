/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads
 * fit flags, an ancestor id and two ratios from XML once. onMeasure turns the parent's offered
 * size, optionally capped by a fraction of a named ancestor's size, into exact width and/or height
 * specs for ImageView's own measuring. With no drawable, no fit flag, or a drawable lacking a
 * positive intrinsic size, the plain ImageView measuring is used.
 */
package com.cydevia.laguran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// ImageView that sizes itself to its drawable's aspect ratio, optionally limited
// by a ratio of the size of a given ancestor view.
public class AspectRatioImageView extends ImageView {

  /**
   * Decoded from the fit attribute as a bit mask: bit 1 sets fitWidth and bit 2 sets fitHeight, so
   * a value of 3 sets both and 0 keeps normal measuring.
   */
  private final boolean fitWidth, fitHeight;

  /**
   * Fractions of the ancestor's size used as upper limits; both default to 1, and with both at 1
   * the ancestor is ignored entirely.
   */
  private final double widthRatio, heightRatio;

  /**
   * -1 when the attribute is absent, which turns off the ancestor search in onMeasure.
   */
  private final int parentViewId;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Load attributes
    final TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);

    fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1)
        == 1);

    fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2)
        == 2);

    parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId,
        -1);

    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
        1f);

    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
        1f);

    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    double targetWidth = 0;
    double targetHeight = 0;
    final int horizPadding = getPaddingLeft() + getPaddingRight();
    final int vertPadding = getPaddingTop() + getPaddingBottom();
    // Content space comes from the spec size whatever its mode; the padding is added back to the
    // final size further down.
    targetWidth = widthSize - horizPadding;
    targetHeight = heightSize - vertPadding;

    // Walks up from the direct parent to the first ancestor with the configured id and caps the
    // content size at that ancestor's size times the ratio, minus this view's padding; e.g.
    // ancestor width 1000, widthRatio 0.5 and padding 20 give pWidth 480.
    if (parentViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
      View ancestor = (View) getParent();
      while (ancestor != null) {

        if (ancestor.getId() == parentViewId) {

          ViewGroup.LayoutParams params = ancestor.getLayoutParams();
          if (params != null) {

            // A positive layout width is a fixed pixel size; match_parent and wrap_content are not
            // positive, so the ancestor's measured width is used, and while that is still 0 pWidth
            // is negative and the target stays uncapped.
            double pWidth =
                    (params.width > 0 ? params.width : ancestor.getMeasuredWidth()) * widthRatio - horizPadding;
            double pHeight =
                    (params.height > 0 ? params.height : ancestor.getMeasuredHeight()) * heightRatio - vertPadding;
            if (pWidth > 0 && targetWidth > pWidth) {
              targetWidth = pWidth;
            }

            if (pHeight > 0 && targetHeight > pHeight) {
              targetHeight = pHeight;
            }

          }
          // Stops at the first ancestor with a matching id, even when it has no layout params.
          break;
        }
        ancestor = (View) ancestor.getParent();
      }
    }

    Drawable d = getDrawable();

    if (d != null) {
      if (fitWidth && fitHeight) { // fit image
        double dIntrinsicWidth = d.getIntrinsicWidth();
        double dIntrinsicHeight = d.getIntrinsicHeight();
        if (dIntrinsicWidth > 0 && dIntrinsicHeight > 0) {
          // Scales uniformly by the smaller ratio so the image fits both targets; e.g. intrinsic
          // 200x100 in 480x300 gives scaleX 2.4, scaleY 3, scale 2.4 and 480x240 plus padding,
          // both sent as EXACTLY. Math.abs keeps the scale non-negative when the padding exceeds
          // the offered size.
          double scaleX = Math.abs(targetWidth / dIntrinsicWidth);
          double scaleY = Math.abs(targetHeight / dIntrinsicHeight);
          double scale = Math.min(scaleX, scaleY);

          int width = (int) (0.5 /* round */ + dIntrinsicWidth * scale) + horizPadding;
          int height = (int) (0.5 /* round */ + dIntrinsicHeight * scale) + vertPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (fitWidth) {
        double dIntrinsicWidth = d.getIntrinsicWidth();
        if (dIntrinsicWidth > 0) {
          double dIntrinsicHeight = d.getIntrinsicHeight();
          // Height follows the target width, rounded half up: 480 * 100 / 200 = 240, plus vertical
          // padding. The width spec is passed on unchanged, so an ancestor cap changes only the
          // computed height.
          int height = (int) (targetWidth * dIntrinsicHeight
              / dIntrinsicWidth + 0.5) + vertPadding;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (fitHeight) {
        double dIntrinsicHeight = d.getIntrinsicHeight();
        if (dIntrinsicHeight > 0) {
          double dIntrinsicWidth = d.getIntrinsicWidth();
          // Mirror of the width case: the width is derived from the target height and the height
          // spec is passed through.
          int width = (int) (targetHeight * dIntrinsicWidth
              / dIntrinsicHeight + 0.5) + horizPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
