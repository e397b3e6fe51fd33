/*
 * Builds one tab view per page of a ViewPager into a horizontal strip and keeps the strip's
 * scroll, selected state and underline in step with the pager. setCustomTabView must come before
 * setViewPager, which inflates the tabs and installs a PageListener that also forwards events to
 * the pager's earlier listener. Page scrolling moves the strip continuously through scrollToTab,
 * which stores the position and offset that onLayout and dispatchDraw reuse, and a tab tap sets
 * the pager's page.
 */
package com.qualafen.petcheck.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualafen.petcheck.util.SlidingTabHelper;

import java.lang.reflect.Field;

/**
 * A scrolling row of tabs, one per ViewPager page, each a fifth of the screen wide. A page title
 * "DAY=date" fills the tab's day and date texts. Tapping a tab selects its page; the selected
 * page's tab is marked selected, underlined in the indicator colour and scrolled to
 * SlidingTabHelper's offset.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout mTabStrip;
    private final Paint mPaint = new Paint();
    /**
     * Colours are picked by index modulo the array length, so a single colour applies to every
     * divider or tab.
     */
    private int[] mDividerColors = {0x20000000};
    private int[] mIndicatorColors = {0xFF33B5E5};
    /**
     * Zero until setCustomTabView is called; setViewPager inflates and looks up views with these
     * ids.
     */
    private int mTabLayoutId, mDayTextId, mDateTextId;
    private ViewPager mViewPager;
    /**
     * The last position and fractional offset scrolled to, reused by onLayout and by the indicator
     * drawing.
     */
    private int mPosition;
    private float mPositionOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabStrip = new LinearLayout(context);
        // The strip wraps its tabs' width and fills the height, so its width is the tab count
        // times the tab width and it can scroll.
        addView(mTabStrip, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    public void setDividerColors(int... colors) {
        mDividerColors = colors;
        invalidate();
    }

    public void setSelectedIndicatorColors(int... colors) {
        mIndicatorColors = colors;
        invalidate();
    }

    public void setCustomTabView(int layoutResId, int dayTextViewId, int dateTextViewId) {
        mTabLayoutId = layoutResId;
        mDayTextId = dayTextViewId;
        mDateTextId = dateTextViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Calling again with a new adapter rebuilds the tabs from scratch.
        mTabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int tabWidth = SlidingTabHelper.getTabWidth(getResources());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(mTabLayoutId, mTabStrip, false);
            // Splits at the first "=" only; a title without one leaves the date text empty.
            String[] title = adapter.getPageTitle(i).toString().split("=", 2);
            ((TextView) tab.findViewById(mDayTextId)).setText(title[0]);
            ((TextView) tab.findViewById(mDateTextId)).setText(title.length > 1 ? title[1] : "");
            tab.setOnClickListener(mTabClickListener);
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(tabWidth, LayoutParams.MATCH_PARENT));
        }
        // Replaces the pager's listener; the one read back is kept inside PageListener so it still
        // gets events.
        viewPager.setOnPageChangeListener(new PageListener(currentListener(viewPager), viewPager.getCurrentItem()));
        // Scrolls right away, though the tabs may not be laid out yet; onLayout repeats the scroll
        // once they are.
        selectTab(viewPager.getCurrentItem(), true);
    }

    /**
     * This ViewPager keeps one page listener and has no getter. The one set before (the
     * schedule's, which loads more days) is read here so that it still hears every change.
     */
    private static ViewPager.OnPageChangeListener currentListener(ViewPager viewPager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mOnPageChangeListener");
            field.setAccessible(true);
            return (ViewPager.OnPageChangeListener) field.get(viewPager);
        } catch (Exception e) {
            // If the field can't be read, no earlier listener is kept and only the tabs react to
            // page changes.
            return null;
        }
    }

    private void selectTab(int position, boolean scroll) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // Exactly one tab is selected; a position past the end selects none.
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        if (scroll) {
            scrollToTab(position, 0);
        }
    }

    private void scrollToTab(int position, float positionOffset) {
        mPosition = position;
        mPositionOffset = positionOffset;
        int tabWidth = SlidingTabHelper.getTabWidth(getResources());
        // E.g. tab width 200, position 3, offset 0.5 and tab offset 400 give scrollX 700 - 400 =
        // 300; HorizontalScrollView keeps the value within its scroll range.
        scrollTo((int) ((position + positionOffset) * tabWidth) - SlidingTabHelper.getTabOffset(getResources()), 0);
        // Redraws so the indicator follows the new offset.
        invalidate();
    }

    /** The tabs have no width until laid out, so the first layout scrolls to the selected one. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only when the size or position changed, reusing the stored position and offset.
        if (changed) {
            scrollToTab(mPosition, mPositionOffset);
        }
    }

    /** Draws the dividers between tabs and the selected indicator over the tabs. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int height = getHeight();
        float density = getResources().getDisplayMetrics().density;
        // One divider after every tab but the last, at that tab's right edge.
        for (int i = 0; i < mTabStrip.getChildCount() - 1; i++) {
            int right = mTabStrip.getChildAt(i).getRight();
            mPaint.setColor(mDividerColors[i % mDividerColors.length]);
            // One density unit wide, spanning the middle half of the height.
            canvas.drawRect(right, height / 4, right + density, height * 3 / 4, mPaint);
        }
        View tab = mTabStrip.getChildAt(mPosition);
        if (tab != null) {
            // The offset slides the underline toward the next tab; at 0.5 it sits half a tab to
            // the right.
            float left = tab.getLeft() + mPositionOffset * tab.getWidth();
            mPaint.setColor(mIndicatorColors[mPosition % mIndicatorColors.length]);
            // Three density units tall along the bottom edge and one tab wide.
            canvas.drawRect(left, height - 3 * density, left + tab.getWidth(), height, mPaint);
        }
    }

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tab's index in the strip is its page index, since tabs were added in page order.
            mViewPager.setCurrentItem(mTabStrip.indexOfChild(v));
        }
    };

    private class PageListener implements ViewPager.OnPageChangeListener {
        private final ViewPager.OnPageChangeListener mPrevious;
        /**
         * Starts idle, so a selection before any drag scrolls the strip.
         */
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
        /**
         * The page last passed on, seeded with the pager's page when the tabs were built.
         */
        private int mSelected;

        PageListener(ViewPager.OnPageChangeListener previous, int selected) {
            mPrevious = previous;
            mSelected = selected;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Moves the strip with the pager's fractional position on every scroll frame.
            scrollToTab(position, positionOffset);
            if (mPrevious != null) {
                mPrevious.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mPrevious != null) {
                mPrevious.onPageScrollStateChanged(state);
            }
        }

        /**
         * While the pager is still moving, onPageScrolled keeps the tabs in step instead. A new
         * adapter set back to the same page (a redraw) is not a new choice of day, so only a
         * change of page is passed on.
         */
        @Override
        public void onPageSelected(int position) {
            selectTab(position, mScrollState == ViewPager.SCROLL_STATE_IDLE);
            if (mPrevious != null && position != mSelected) {
                mPrevious.onPageSelected(position);
            }
            // Updated even when nothing was forwarded, so the next comparison is against the page
            // now shown.
            mSelected = position;
        }
    }
}
