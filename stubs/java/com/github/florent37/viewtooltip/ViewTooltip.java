// Small stand-in for com.github.florent37:viewtooltip (ViewTooltip); holds only the members the app calls.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A text bubble shown below a view, on top of the activity's window. */
public class ViewTooltip {

    /**
     * Only BOTTOM exists in this stub; the library's Position also has other sides, such as TOP,
     * LEFT and RIGHT.
     */
    public enum Position { BOTTOM }

    private final Activity activity;
    private final View anchor;
    private boolean autoHide;
    private long hideDelay;
    private boolean shadow = true;
    private float corner;
    private int color = Color.BLACK;
    private String text = "";

    private ViewTooltip(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    public ViewTooltip autoHide(boolean autoHide, long ms) {
        this.autoHide = autoHide;
        this.hideDelay = ms;
        return this;
    }

    public ViewTooltip withShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public ViewTooltip corner(int px) {
        this.corner = px;
        return this;
    }

    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    /** Only BOTTOM exists: the bubble goes below the view. */
    public ViewTooltip position(Position position) {
        // The argument is ignored here, so the bubble always goes below the anchor; the library
        // places the tooltip on the side the Position names.
        return this;
    }

    public ViewTooltip text(String text) {
        this.text = text;
        return this;
    }

    /** Adds the bubble to the window's decor view; returns it. */
    public TextView show() {
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        final TextView bubble = new TextView(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (10 * density);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.setText(text);
        bubble.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(corner);
        bubble.setBackground(background);
        bubble.setElevation(shadow ? 4 * density : 0);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(bubble);
            }
        });
        root.addView(bubble, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place(bubble, root);
        // Centre it again once its own size is known.
        bubble.post(new Runnable() {
            @Override
            public void run() {
                place(bubble, root);
            }
        });
        if (autoHide) {
            bubble.postDelayed(new Runnable() {
                @Override
                public void run() {
                    root.removeView(bubble);
                }
            }, hideDelay);
        }
        return bubble;
    }

    private void place(TextView bubble, ViewGroup root) {
        int[] at = new int[2];
        int[] rootAt = new int[2];
        anchor.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        float x = at[0] - rootAt[0] + (anchor.getWidth() - bubble.getWidth()) / 2f;
        float maxX = root.getWidth() - bubble.getWidth();
        bubble.setTranslationX(Math.max(0, Math.min(x, Math.max(0, maxX))));
        bubble.setTranslationY(at[1] - rootAt[1] + anchor.getHeight());
    }
}
