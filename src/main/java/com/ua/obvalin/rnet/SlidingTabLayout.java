/*
 * Builds one TextView tab for each page of the ViewPager's adapter inside an inner LinearLayout
 * strip, and keeps two things in step with the pager. The first is the indicator, which
 * TabStrip.onDraw draws from a selected position plus a fractional offset; the second is the
 * horizontal scroll, which keeps the selected tab centred. The pager's page-change listener drives
 * both, while a tab click works the other way and sets the pager's current item. The tabs are
 * built once, so setViewPager has to be called after the pager has its adapter.
 */
package com.ua.obvalin.rnet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tabs, one per page of a ViewPager, with the page titles of its adapter. The
 * tab of the current page is underlined in the colour the TabColorizer gives for it; the line
 * follows the pager while it is swiped, and a tap on a tab opens its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colour of the line under the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * These sizes are in dp or sp and are converted with the display density when tabs and the
     * strip are built.
     */
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    /**
     * Opaque ARGB colour used whenever no TabColorizer is set.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final TabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // With fillViewport the strip stretches to the full width when the tabs are narrower than
        // the view, so the weighted tabs share the spare space.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.tabColorizer = tabColorizer;
        // The strip is redrawn at once so the indicator picks up the new colour.
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // The old tabs are removed before any new ones are built, so a second call never doubles
        // the row.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // This listener moves both the indicator and the scroll while the pager moves.
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The page count and titles are read only here, so later changes to the adapter's pages
        // appear only after another setViewPager call.
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            // Copied into a final variable for the click listener, so each tab opens its own page
            // rather than the last value of i.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Weight 1 together with wrap_content lets the tabs share any extra width in the strip
            // equally.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Puts the indicator under the pager's current page before any scroll event has arrived.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setSingleLine(true);
        // Example: at density 2.0, 16 dp gives 32 px of padding on every side.
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Centres the tab, shifted by positionOffset pixels, by taking its left edge minus
            // half the room left beside it. Example: a tab at left 300 and width 200 in a view 600
            // wide gives scrollX 300 - (600 - 200) / 2 = 100. HorizontalScrollView clamps values
            // that fall outside its content.
            scrollTo(selectedChild.getLeft() + positionOffset - (getWidth() - selectedChild.getWidth()) / 2, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        /**
         * The last scroll state the pager reported, used to tell a settled selection apart from
         * one made during a drag.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions without a tab are ignored, for example when the adapter has more pages
            // than the tabs that were built.
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // The scroll follows the swipe by the same fraction of the current tab's width; for
            // example, offset 0.5 on a 200 px tab adds 100 px.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the indicator,
            // so this method acts only on a selection made while the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
        }
    }

    private static class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        /**
         * Indicator height in pixels, fixed at construction from the display density.
         */
        private final int indicatorThickness;
        private TabColorizer tabColorizer;
        /**
         * Together with selectionOffset, this says which tab the indicator starts from and how
         * far, between 0 and 1, it has moved toward the next tab.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on so the indicator gets
            // painted.
            setWillNotDraw(false);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        /**
         * Only stores the new state and asks for a redraw; the actual painting happens in onDraw.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return tabColorizer != null ? tabColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getChildCount() == 0) {
                return;
            }
            // getChildAt returns null for a position out of range, so a stale selectedPosition
            // draws nothing.
            View selectedTitle = getChildAt(selectedPosition);
            if (selectedTitle == null) {
                return;
            }
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // The colour stays that of the starting tab for the whole swipe; only the edges of the
            // indicator move.
            int color = indicatorColor(selectedPosition);
            // The last tab has no next tab, so its offset is ignored.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation between the edges of the two tabs; for example, offset 0.25
                // with left 0 and next left 200 gives 50.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            int height = getHeight();
            // Drawn along the bottom edge, indicatorThickness pixels tall, between the
            // interpolated left and right edges.
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
    }
}
