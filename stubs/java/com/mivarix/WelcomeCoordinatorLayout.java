// Small stand-in for the welcome-pages layout com.mivarix.WelcomeCoordinatorLayout; holds only the
// members the app calls.
package com.mivarix;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Pages side by side, each as wide as this layout, scrolled horizontally; a swipe settles on the
 * nearest page. The selected page changes (and onPageSelected fires) as soon as it is chosen, before
 * any scrolling, so it does not depend on the layout having a size yet.
 */
public class WelcomeCoordinatorLayout extends HorizontalScrollView {

    public interface OnPageScrollListener {
        /** progress: scroll position in pages (0 .. maximum); maximum: number of pages - 1. */
        void onScrollPage(View v, float progress, float maximum);

        void onPageSelected(View v, int pageSelected);
    }

    private final LinearLayout strip;
    private int selected;
    private boolean scrollPending;
    private int laidOutWidth;
    private OnPageScrollListener listener;
    /** Animates the scroll to a page (frame-driven, unlike the scroller's draw-driven steps). */
    private ValueAnimator settle;

    public WelcomeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates each layout as a new page, after the existing ones. */
    public void addPage(int... layoutIds) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int id : layoutIds) {
            View page = inflater.inflate(id, strip, false);
            strip.addView(page, new LinearLayout.LayoutParams(getWidth(),
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public int getNumOfPages() {
        return strip.getChildCount();
    }

    public int getPageSelected() {
        return selected;
    }

    public void setCurrentPage(int page, boolean animated) {
        page = Math.max(0, Math.min(page, getNumOfPages() - 1));
        select(page);
        if (settle != null) {
            settle.cancel();
        }
        if (getWidth() == 0) {
            scrollPending = true;
        } else if (!animated) {
            scrollTo(page * getWidth(), 0);
        } else {
            settle = ValueAnimator.ofInt(getScrollX(), page * getWidth());
            settle.setDuration(300);
            settle.setInterpolator(new DecelerateInterpolator());
            settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollTo((Integer) animation.getAnimatedValue(), 0);
                }
            });
            settle.start();
        }
    }

    public void setOnPageScrollListener(OnPageScrollListener listener) {
        this.listener = listener;
    }

    private void select(int page) {
        if (page != selected) {
            selected = page;
            if (listener != null) {
                listener.onPageSelected(this, page);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).getLayoutParams().width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending || getWidth() != laidOutWidth) {
            scrollPending = false;
            laidOutWidth = getWidth();
            scrollTo(selected * getWidth(), 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null && getWidth() > 0) {
            listener.onScrollPage(this, l / (float) getWidth(), Math.max(0, getNumOfPages() - 1));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && settle != null) {
            settle.cancel();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return super.onTouchEvent(ev);
        }
        // Ends the drag as a cancel, so no fling starts, then settles on the nearest page.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        boolean handled = super.onTouchEvent(cancel);
        cancel.recycle();
        if (getWidth() > 0 && getNumOfPages() > 0) {
            setCurrentPage(Math.round(getScrollX() / (float) getWidth()), true);
        }
        return handled;
    }
}
