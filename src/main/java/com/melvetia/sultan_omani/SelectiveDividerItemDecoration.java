/*
 * Draws a divider drawable in front of list items whose view holder asks for one, and reserves
 * room for it. It also adds extra spacing at the first content item and at the last item. The
 * drawable comes from the theme's listDivider attribute. getItemOffsets and onDraw both decide
 * through shouldDrawDivider, so the gaps reserved and the dividers painted come from the same
 * per-holder answer. Gaps sit on the leading edge (top when vertical, left when horizontal), and
 * onDraw paints the drawable at the end of that gap, just before the child's margin.
 */
package com.melvetia.sultan_omani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Orientation codes; setOrientation rejects any other value with IllegalArgumentException.
     */
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    /**
     * Implemented by view holders that choose their own divider; other holders fall back to
     * defaultDividerVisible.
     */
    public interface DividerAware {
        boolean isDividerVisible();
    }

    private Drawable divider;
    /**
     * Fallback for holders without DividerAware; as a boolean field it starts false.
     */
    private boolean defaultDividerVisible;
    /**
     * Gap from the material_padding dimension, added before each divider on top of the divider's
     * own size.
     */
    private int padding;
    /**
     * Extra gap at the first content item and the last item; the constructor sets it equal to
     * padding.
     */
    private int spacing;
    private int orientation;
    /**
     * When true, position 0 counts as a header and the start spacing moves to position 1.
     */
    private boolean hasHeader;


    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Index 0 below refers to the single attribute in this array.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setOrientation(orientation);
        hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    private void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * Both the offset pass and the draw pass call this, so a holder's answer governs the space and
     * the painting alike.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder childViewHolder = parent.getChildViewHolder(view);
        return childViewHolder instanceof DividerAware
                ? ((DividerAware) childViewHolder).isDividerVisible() : defaultDividerVisible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int offsetStart = 0;
        int offsetEnd = 0;


        // Because of the else-if, an item that is both first content and last gets only start
        // spacing; with a header and 2 items, position 1 gets spacing at its start and none at its
        // end.
        if (position == (hasHeader ? 1 : 0)) {
            offsetStart = spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            offsetEnd = spacing;
        }

        // Position 0 never gets a divider gap, since nothing comes before it.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Leading gap = start spacing + padding + divider height; with spacing = padding =
                // 16 and a 1px divider at the first content item, top is 33 and bottom 0.
                outRect.set(0, offsetStart + padding + divider.getIntrinsicHeight(), 0, offsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(offsetStart + padding + divider.getIntrinsicWidth(), 0, offsetEnd, 0);
            }
        } else {
            // No divider here, so only the start and end spacing are applied.
            if (orientation == VERTICAL) {
                outRect.set(0, offsetStart, 0, offsetEnd);
            } else {
                outRect.set(offsetStart, 0, offsetEnd, 0);

            }

        }
    }


    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left;
        int right;
        int bottom;
        int top;
        final int size;
        final int childCount;

        if (orientation == VERTICAL) {
            // Vertical dividers span the parent's width inside its horizontal padding.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            childCount = parent.getChildCount();
            size = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child gets no painted divider,
            // whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider ends where the child's margin starts, in the reserved gap.
                    // Translation is added so dividers follow animating items. The +0.5f rounds
                    // non-negative values, so 2.6 becomes 3.
                    bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    // The divider fills the last size pixels before the margin: child top 100,
                    // margin 0, size 1 gives bounds 99 to 100, with the padding and spacing gap
                    // above it.
                    top = bottom - size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            // Horizontal case mirrors the vertical one; dividers span the parent's height inside
            // its vertical padding.
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            childCount = parent.getChildCount();
            size = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Right edge sits at the child's left margin, shifted by X translation and
                    // rounded as in the vertical case.
                    right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    left = right - size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
