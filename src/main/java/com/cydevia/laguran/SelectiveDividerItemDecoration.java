/*
 * Adds spacing and optional divider drawables between RecyclerView items in a vertical or
 * horizontal linear list. getItemOffsets reserves room for each item: edge spacing before the
 * first content item and after the last, plus the divider's thickness and padding when the item
 * wants a divider. onDraw then paints each divider into the space reserved just before its item.
 * Drawing uses the same rule as getItemOffsets, so the gaps and the dividers agree. Each view
 * holder decides through DividerVisibility whether it gets a divider, and position 0 never gets
 * one.
 */
package com.cydevia.laguran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	
	/**
	 * Its intrinsic height (vertical) or width (horizontal) is the divider's thickness in both
	 * offsets and drawing.
	 */
	private Drawable divider;
	/**
	 * Extra gap added on top of the divider's thickness; the constructor loads it from
	 * material_padding and reuses that value for edgeSpacing.
	 */
	private int dividerPadding;

	private int edgeSpacing;

	private int orientation;

	private boolean showDividerByDefault;
	/**
	 * When true, position 1 rather than 0 counts as the first content item for the leading edge
	 * spacing; the constructor always sets it to true.
	 */
	private boolean hasHeader;
	
	public SelectiveDividerItemDecoration(Context ctx, AttributeSet xmlAttributes, int orientation) {

		// Reads the theme's listDivider drawable; index 0 refers to the only attribute in the
		// array, and the TypedArray is recycled right after.
		TypedArray a = ctx.obtainStyledAttributes(xmlAttributes, new int[]{android.R.attr.listDivider});

		this.divider = a.getDrawable(0);
		a.recycle();

		// Rejecting other values means later branches can test only VERTICAL and treat everything
		// else as horizontal.
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}

		this.orientation = orientation;
		this.hasHeader = true;
		this.dividerPadding = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		this.edgeSpacing = dividerPadding;
	}

	/**
	 * Shared by getItemOffsets and both draw methods so gaps and dividers stay in step; holders
	 * implementing DividerVisibility decide for themselves, others fall back to
	 * showDividerByDefault.
	 */
	private boolean shouldDrawDivider(View view, RecyclerView recyclerView) {
		RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
		
		if (holder instanceof DividerVisibility) {
			return ((DividerVisibility)holder).shouldShowDivider();
		} else {
			return this.showDividerByDefault;
		}
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		
		// Uses the layout position, and counting items requires an adapter to be attached.
		final int itemPosition = parent.getChildLayoutPosition(view);
		final int adapterSize = parent.getAdapter().getItemCount();
		
		int startOffset = 0;
		int endOffset = 0;
		
		// With hasHeader true, the item at position 1 gets the leading edge spacing and the header
		// at 0 does not; an item that is both first and last gets both edges.
		if (itemPosition == (hasHeader ? 1 : 0)) {
			startOffset = edgeSpacing;
		}
		if (itemPosition == (adapterSize - 1)) {
			endOffset = edgeSpacing;
		}
		
		// Example: with 16px padding, 16px edge spacing and a 2px divider, a vertical item at
		// position 1 that shows a divider gets top 2 + 16 + 16 = 34 and bottom 0, unless it is
		// also the last item.
		if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
			startOffset += dividerPadding;
			if (this.orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, this.divider.getIntrinsicHeight() + startOffset, 0, endOffset);
			} else {
				outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(this.divider.getIntrinsicWidth() + startOffset, 0, endOffset, 0);
			}
		} else {
			// Without a divider only edge spacing applies, so a middle item gets an all-zero rect.
			if (this.orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, startOffset, 0, endOffset);
			} else {
				outRect.set(startOffset, 0, endOffset, 0);
			}
		}
		
	}
	
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Drawn beneath the items, so dividers show only in the gaps getItemOffsets opened.
		if (this.orientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}
	
	private void drawVertical(Canvas c, RecyclerView parent) {

		// Dividers span the list's width inside its horizontal padding.
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		int dividerHeight = this.divider.getIntrinsicHeight();

		// Position 0 never gets a divider, as in getItemOffsets; any other attached view may.
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {

				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				// The divider ends where the child's margin starts, inside the offset reserved above
				// it. Rounds the translation to the nearest pixel so the divider follows an animating
				// child, e.g. 2.6 becomes 3.
				final int top = child.getTop() - params.topMargin - dividerHeight + Math.round(child.getTranslationY());

				this.divider.setBounds(left, top, right, top + dividerHeight);
				this.divider.draw(c);

			}
		}
	}

	private void drawHorizontal(Canvas c, RecyclerView parent) {

		// Horizontal mirror of drawVertical: each divider spans the padded height and ends where
		// the child's left margin begins, shifted by the rounded translationX.
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		int childCount = parent.getChildCount();

		int dividerWidth = this.divider.getIntrinsicWidth();

		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {

				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				final int left = child.getLeft() - params.leftMargin - dividerWidth + Math.round(child.getTranslationX());

				this.divider.setBounds(left, top, left + dividerWidth, bottom);
				this.divider.draw(c);
			}
		}
	}

	/**
	 * Implemented by view holders that choose, per item, whether a divider precedes them.
	 */
	public interface DividerVisibility {

		boolean shouldShowDivider();
		
	}

}
