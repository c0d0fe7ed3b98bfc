/*
 * Holds the look of one brand as final fields computed once in the constructor from a scale factor
 * and a colour array, plus two press animations. Sizes are base pixel counts multiplied by scale
 * and truncated to int; only font sizes have floors, so text stays legible on small screens.
 * Widgets read the fields directly, and animateButtonView is the one behaviour, applying
 * mAnim_Buttons to any view.
 */
package com.lanlara.b2c.Theme;

import android.animation.TimeInterpolator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Sizes, colours, font and animations of one brand, scaled to the screen (scale is the long
 * screen axis over 1280 pixels).
 */
public class ThemePack {

    /** The values of a press animation: views animate from ...From to ...To plus ...Amount. */
    public static class AnimSettings {
        public float mAlphaFrom;
        public float mAlphaTo;
        public float mAlphaAmount;
        public float mScaleFrom;
        public float mScaleTo;
        public float mScaleAmount;
        /**
         * mDuration and mStartOffset are milliseconds, handed to ViewPropertyAnimator's
         * setDuration and setStartDelay.
         */
        public long mDuration;
        public long mStartOffset;
        public TimeInterpolator mInterpolator;

        /**
         * The To values are fixed at 1 (full opacity, natural size) and the Amounts at 0; only the
         * start values, timing and interpolator differ per instance.
         */
        public AnimSettings(float alphaFrom, float scaleFrom, long duration, long startOffset, TimeInterpolator interpolator) {
            mAlphaFrom = alphaFrom;
            mAlphaTo = 1f;
            mAlphaAmount = 0f;
            mScaleFrom = scaleFrom;
            mScaleTo = 1f;
            mScaleAmount = 0f;
            mDuration = duration;
            mStartOffset = startOffset;
            mInterpolator = interpolator;
        }
    }

    public final float mScale;
    public final int mBrandResourceID;
    public final String mSVGButtonBack;
    public final int mThemeColour;
    public final int mThemeColourLight;
    public final int mTextColourLight;
    public final Typeface mTypeFace;
    public final int mFontSizeTiny;
    public final int mFontSizeSmall;
    public final int mFontSizeNormal;
    public final int mFontSizeLarge;
    public final int mFontSizeXLarge;
    public final int mElementMargin;
    public final int mElementPadding;
    public final int mMinViewWidth;
    public final int mMinViewWidthSmall;
    public final AnimSettings mAnim_Buttons;
    public final AnimSettings mAnim_AvatarClick;

    /**
     * @param colours theme colour, its light form, and two shades kept for the brand
     * @param typeFace the brand font, or null for the system font
     * @param buttonAnim the press animation of buttons, or null for the default one
     */
    public ThemePack(boolean landscape, int brandResID, float scale, String svgButtonBack, int[] colours,
                     Typeface typeFace, AnimSettings buttonAnim) {
        mScale = scale;
        mBrandResourceID = brandResID;
        mSVGButtonBack = svgButtonBack;
        // Only the first two entries are read, so colours must hold at least two or this throws
        // ArrayIndexOutOfBoundsException.
        mThemeColour = colours[0];
        mThemeColourLight = colours[1];
        // Light text is white for every brand.
        mTextColourLight = Color.WHITE;
        mTypeFace = typeFace;
        // With scale 0.5 (a 640-pixel long axis), 26 × 0.5 = 13 beats the floor of 10 and is used.
        // At scale 0.3, 7.8 truncates to 7 and the floor of 10 wins.
        mFontSizeTiny = Math.max(10, (int) (26 * scale));
        mFontSizeSmall = Math.max(12, (int) (32 * scale));
        mFontSizeNormal = Math.max(14, (int) (38 * scale));
        mFontSizeLarge = Math.max(16, (int) (46 * scale));
        mFontSizeXLarge = Math.max(18, (int) (54 * scale));
        // Margins, padding and minimum widths have no floor, so a tiny scale can make them 0: 20 ×
        // 0.04 = 0.8 truncates to 0.
        mElementMargin = (int) (20 * scale);
        mElementPadding = (int) (16 * scale);
        mMinViewWidth = (int) (640 * scale);
        mMinViewWidthSmall = (int) (480 * scale);
        // A null buttonAnim gives the default press animation. The view fades in from 60% opacity
        // and grows from 80% size to full over 400 ms, overshooting full size before it settles.
        mAnim_Buttons = buttonAnim != null ? buttonAnim
                : new AnimSettings(0.6f, 0.8f, 400, 0, new OvershootInterpolator());
        // The avatar animation is always this bounce; the constructor takes no override for it.
        mAnim_AvatarClick = new AnimSettings(0.8f, 0.9f, 600, 0, new BounceInterpolator());
    }

    /** Plays the button press animation on the view. */
    public void animateButtonView(View view) {
        // The start values are set at once, so the view jumps to the faded, shrunken state and
        // then animates back. A second press mid-animation restarts from the From values, and
        // animate() replaces the running animation of these properties.
        view.setAlpha(mAnim_Buttons.mAlphaFrom);
        view.setScaleX(mAnim_Buttons.mScaleFrom);
        view.setScaleY(mAnim_Buttons.mScaleFrom);
        view.animate()
                .scaleX(mAnim_Buttons.mScaleTo)
                .scaleY(mAnim_Buttons.mScaleTo)
                .alpha(mAnim_Buttons.mAlphaTo)
                .setDuration(mAnim_Buttons.mDuration)
                .setStartDelay(mAnim_Buttons.mStartOffset)
                .setInterpolator(mAnim_Buttons.mInterpolator)
                .start();
    }
}
