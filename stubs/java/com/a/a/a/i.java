/*
 * Stand-in for the tutorial overlay of a third-party library that CalcActivity knows only by
 * shrunk names (com.a.a.a.i, the overlay view, and its builder i.a). Written from CalcActivity's
 * calls, with only the members it calls: the overlay lies over the activity and shows a title, a
 * text and a button (id R.id.showcase_button, whose click goes to the listener given to the
 * builder), and rings the point of its target. An overlay built with a show-once id is not shown
 * again once d() has recorded that id in SharedPreferences.
 */
package com.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import si.telvanor.ballistic.lite.R;

public class i extends RelativeLayout {

    private static final String PREFS = "com.a.a.a.i";
    private static final int DEFAULT_BACKGROUND = 0xE0202020;

    private final Activity activity;
    private final TextView title;
    private final TextView text;
    private final Button button;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    private com.a.a.a.a.a target = com.a.a.a.a.a.a;
    private Point fixedPoint;
    private boolean singleShot;
    private long shotId;

    private i(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        // Touches stop at the overlay; only its button acts.
        setClickable(true);
        setBackground(new ColorDrawable(DEFAULT_BACKGROUND));

        int pad = dp(16);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, pad, pad, pad);
        title = new TextView(activity);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);
        text = new TextView(activity);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(0xFFDDDDDD);
        texts.addView(title);
        texts.addView(text);
        LayoutParams textsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textsParams.addRule(ALIGN_PARENT_TOP);
        addView(texts, textsParams);

        button = new Button(activity);
        button.setId(R.id.showcase_button);
        button.setText(android.R.string.ok);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(pad, pad, pad, pad);
        addView(button, buttonParams);

        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dp(4));
        ring.setColor(0xFFFFC000);
    }

    /** True when the overlay is not being shown: already seen, hidden or removed. */
    public boolean a() {
        return getParent() == null || getVisibility() != VISIBLE;
    }

    /** Points at the target; this stand-in moves at once, with or without animate. */
    public void a(com.a.a.a.a.a target, boolean animate) {
        this.target = target;
        fixedPoint = null;
        invalidate();
    }

    public void setTarget(com.a.a.a.a.a target) {
        a(target, false);
    }

    /** Points at x, y on the screen. */
    public void a(int x, int y) {
        fixedPoint = new Point(x, y);
        invalidate();
    }

    /** Takes the overlay's background (android:background) from the style. */
    public void setStyle(int style) {
        TypedArray attrs = getContext().obtainStyledAttributes(style, new int[] {android.R.attr.background});
        Drawable background = attrs.getDrawable(0);
        attrs.recycle();
        setBackground(background != null ? background : new ColorDrawable(DEFAULT_BACKGROUND));
    }

    public void setContentTitle(CharSequence title) {
        this.title.setText(title);
    }

    public void setContentText(CharSequence text) {
        this.text.setText(text);
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
    }

    /** Removes the overlay, without recording it as seen. */
    public void c() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Hides the overlay and records its show-once id as seen. */
    public void d() {
        setVisibility(GONE);
        if (singleShot) {
            prefs().edit().putBoolean(shotKey(), true).apply();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Point point = fixedPoint != null ? fixedPoint : target.a();
        if (point != null) {
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            canvas.drawCircle(point.x - origin[0], point.y - origin[1], dp(40), ring);
        }
    }

    private void show() {
        if (singleShot && prefs().getBoolean(shotKey(), false)) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String shotKey() {
        return "shot_" + shotId;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Builds the overlay and shows it over the activity. */
    public static class a {

        private final i overlay;

        /** CalcActivity asks for the new look (true); this stand-in has one look. */
        public a(Activity activity, boolean newStyle) {
            overlay = new i(activity);
        }

        public a a(com.a.a.a.a.a target) {
            overlay.setTarget(target);
            return this;
        }

        public a a(CharSequence title) {
            overlay.setContentTitle(title);
            return this;
        }

        public a b(CharSequence text) {
            overlay.setContentText(text);
            return this;
        }

        public a a(View.OnClickListener listener) {
            overlay.button.setOnClickListener(listener);
            return this;
        }

        public a a(int style) {
            overlay.setStyle(style);
            return this;
        }

        /** Shows the overlay only until d() records this id as seen. */
        public a a(long shotId) {
            overlay.singleShot = true;
            overlay.shotId = shotId;
            return this;
        }

        public i a() {
            overlay.show();
            return overlay;
        }
    }
}
