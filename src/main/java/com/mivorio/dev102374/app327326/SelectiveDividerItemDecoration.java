/*
 * Adds spacing and dividers between RecyclerView items in a vertical or horizontal list.
 * getItemOffsets reserves room for edge spacing, padding and the divider, and onDraw paints the
 * theme's list divider; both ask shouldDrawDivider and skip layout position 0, so they agree on
 * which items get one. A view holder decides for itself by implementing DividerProvider; any other
 * holder falls back to defaultDivide.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overrides the default divider with any view holder that implements the optional
 * DividerProvider interface
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
    public interface DividerProvider
    {
        public boolean shouldDivide();
    }

    /**
     * hasHeader is set to true in the constructor, so the first content item is taken to be
     * position 1; defaultDivide is never assigned and stays false, so only DividerProvider holders
     * returning true get a divider.
     */
    private boolean  hasHeader;
    private boolean  defaultDivide;

    private Drawable divider;
    private int      orientation;
    /**
     * padding goes before each divided item and edgeSpacing before the first content item and
     * after the last; both start as R.dimen.material_padding.
     */
    private int      padding;
    private int      edgeSpacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        // The divider is the theme's android:listDivider drawable.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();

        // Any orientation other than LinearLayoutManager VERTICAL or HORIZONTAL throws
        // IllegalArgumentException.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        Resources resources = context.getResources();
        padding = resources.getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent)
    {
        boolean shouldDivide = defaultDivide;
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerProvider)
        {
            shouldDivide = ((DividerProvider)holder).shouldDivide();
        }
        return shouldDivide;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Example with a header and 5 items: position 1 gets edgeSpacing before it and position 4
        // gets it after; since this is an else-if, when position 1 is also the last item it gets
        // only the spacing before.
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int paddingBefore = 0, paddingAfter = 0;
        // Add edge spacing before the first item and after the last one
        if (position == (hasHeader ? 1 : 0))
        {
            paddingBefore = edgeSpacing;
        }
        else if (position == parent.getAdapter().getItemCount() - 1)
        {
            paddingAfter = edgeSpacing;
        }

        // Example, vertical, with padding 16 px and a 2 px divider: a divided first content item
        // gets a top offset of 16 + 16 + 2 = 34 px, a divided middle item 16 + 2 = 18 px.
        if (position > 0 && shouldDrawDivider(view, parent))
        {
            paddingBefore += padding;
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, paddingBefore + divider.getIntrinsicHeight(), 0, paddingAfter);
            }
            else
            {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(paddingBefore + divider.getIntrinsicWidth(), 0, paddingAfter, 0);
            }
        }
        else
        {
            // Items without a divider, position 0 included, get only their edge spacing, or none.
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, paddingBefore, 0, paddingAfter);
            }
            else
            {
                outRect.set(paddingBefore, 0, paddingAfter, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            final int left = parent.getPaddingLeft();
            // The divider spans the parent's width inside its left and right padding.
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Like getItemOffsets, only adapter position 0 has no divider drawn above it.
            for (int i = 0; i < childCount; i++)
            {
                // seek the divider above this child view and try and draw it
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent))
                {

                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // The divider starts at the child's top edge outside its top margin and
                    // follows its translation, rounded by adding 0.5 and truncating, so 3.6
                    // becomes 4 and the divider moves with animating items.
                    final int dividerTop = (int)(child.getTranslationY() + 0.5f) + child.getTop()
                                           - params.topMargin;
                    final int dividerBottom = dividerTop + dividerHeight;
                    divider.setBounds(left, dividerTop, right, dividerBottom);
                    divider.draw(c);
                }
            }
        }
        else
        {
            // Horizontal dividers span the parent's height inside its top and bottom padding and
            // start at the child's left edge outside its left margin.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

                    final int dividerLeft = (int)(child.getTranslationX() + 0.5f) + child.getLeft()
                                            - params.leftMargin;
                    final int dividerRight = dividerLeft + dividerWidth;
                    divider.setBounds(dividerLeft, top, dividerRight, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
