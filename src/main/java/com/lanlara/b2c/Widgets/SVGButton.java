/*
 * A custom View that draws up to three layers on every draw. The outer SVG is stretched over the
 * whole view, the inner SVG is inset by a tenth of the width on each side, and a text label is
 * centred on top. Assets are loaded through AndroidSVG from the app's assets. addLabel sets the
 * label paint from a ThemePack, and it and changeOuterAsset invalidate so the next draw shows the
 * change. The view always measures itself as a size-by-size square.
 */
package com.lanlara.b2c.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.lanlara.b2c.Theme.ThemePack;

import java.io.IOException;

/**
 * A square button drawn from SVG assets: an outer (background) asset, an optional inner icon
 * and an optional text label.
 */
public class SVGButton extends View {

    public enum MENU_BUTTON_COMMANDS {
        SVG_BUTTON_COMMAND_SETTINGS, SVG_BUTTON_COMMAND_YOURCLAIM, SVG_BUTTON_COMMAND_UNSPECIFIED
    }

    /**
     * Side length in pixels, used for both measured width and height.
     */
    private final int mSize;
    private SVG mOuter;
    private SVG mInner;
    private String mLabel;
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Made clickable so it takes presses and fires click listeners without callers enabling that;
     * an asset that fails to load just leaves its layer empty.
     */
    public SVGButton(Context context, MENU_BUTTON_COMMANDS command, int size, String outerAsset, String innerAsset) {
        super(context);
        mSize = size;
        mOuter = load(outerAsset);
        mInner = load(innerAsset);
        setClickable(true);
    }

    /** A button with no inner icon; the int is the inner asset's id, 0 for none. */
    public SVGButton(Context context, MENU_BUTTON_COMMANDS command, int size, String outerAsset, int innerAsset) {
        this(context, command, size, outerAsset, (String) null);
    }

    public void addLabel(String label, ThemePack themePack, float textScale) {
        // The colour defaults to the pack's light text colour, which ThemePack fixes as white.
        addLabel(label, themePack, textScale, themePack.mTextColourLight);
    }

    public void addLabel(String label, ThemePack themePack, float textScale, int colour) {
        mLabel = label;
        mLabelPaint.setColor(colour);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        // The size is the pack's large font times textScale: 46 px and textScale 0.5 give 23 px.
        // onDraw may shrink it further to fit.
        mLabelPaint.setTextSize(themePack.mFontSizeLarge * textScale);
        if (themePack.mTypeFace != null) {
            mLabelPaint.setTypeface(themePack.mTypeFace);
        }
        // The label also becomes the content description read by accessibility services.
        setContentDescription(label);
        invalidate();
    }

    public void changeOuterAsset(String outerAsset) {
        mOuter = load(outerAsset);
        invalidate();
    }

    public void startOuterAnimation(Animation animation) {
        // The animation runs on the whole view, label and inner icon included, not on the outer
        // layer alone.
        startAnimation(animation);
    }

    public void stopAnimation() {
        clearAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored, so the parent's limits never change the size.
        setMeasuredDimension(mSize, mSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layers are drawn in order, so each later one paints over the earlier ones.
        RectF box = new RectF(0, 0, getWidth(), getHeight());
        if (mOuter != null) {
            mOuter.renderToCanvas(canvas, box);
        }
        if (mInner != null) {
            // Width 200 gives inset 20, so the inner icon fills the box from 20 to 180 on both
            // axes.
            float inset = getWidth() * 0.1f;
            mInner.renderToCanvas(canvas, new RectF(inset, inset, getWidth() - inset, getHeight() - inset));
        }
        if (mLabel != null) {
            float width = mLabelPaint.measureText(mLabel);
            // Shrink example: a view 200 wide with a label measuring 340 px at size 40 has a limit
            // of 170, so the new size is 40 × 170 / 340 = 20. The smaller size stays in
            // mLabelPaint for later draws until addLabel sets it again.
            if (width > getWidth() * 0.85f) {
                mLabelPaint.setTextSize(mLabelPaint.getTextSize() * getWidth() * 0.85f / width);
            }
            // ascent is negative and descent positive, so subtracting their mean lowers the
            // baseline until the glyphs sit centred. Ascent −30 and descent 8 give y = height/2 +
            // 11.
            float y = getHeight() / 2f - (mLabelPaint.descent() + mLabelPaint.ascent()) / 2f;
            canvas.drawText(mLabel, getWidth() / 2f, y, mLabelPaint);
        }
    }

    private SVG load(String asset) {
        if (asset == null) {
            return null;
        }
        try {
            SVG svg = SVG.getFromAsset(getContext().getAssets(), asset);
            // Fill whatever box it is drawn in, rather than its own width and height.
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");
            return svg;
        } catch (IOException | SVGParseException e) {
            // A missing asset or malformed SVG gives null, and onDraw skips that layer instead of
            // failing.
            return null;
        }
    }
}
