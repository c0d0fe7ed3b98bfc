/*
 * Maps the app's package name to one of the preset brands, picks that brand's colour set, and
 * builds a single ThemePack in the constructor; getCurrentThemePack then returns it unchanged.
 * Every brand shares the same logo drawable, button background asset and login background, and
 * only the colours vary. No brand font or button animation is passed, so ThemePack uses its system
 * font and default press animation.
 */
package com.lanlara.b2c.Theme;

import android.content.Context;

import com.lanlara.b2c.R;

/**
 * Picks the brand of this build from its package name, as the login screen does, and makes its
 * theme pack.
 */
public class ThemeManager {

    public enum PRESET_BRAND {
        BRAND_LANLARA, BRAND_DAVIES, BRAND_COVENTBRIDGE, BRAND_CRAWFORDINTERVIEW, BRAND_SEDGWICK,
        BRAND_EXAMWORKS, BRAND_QASSS, BRAND_BROWNSWORD, BRAND_NFUMLIVE, BRAND_EVIIDLIVE
    }

    /**
     * Built once per manager, so callers that keep the manager always get the same pack object.
     */
    private final ThemePack mThemePack;

    public ThemeManager(Context context, boolean landscape, float scale) {
        PRESET_BRAND brand = brandOf(context.getPackageName());
        mThemePack = new ThemePack(landscape, R.drawable.company_logo, scale, "svg_button_blueball.svg",
                coloursOf(brand), null, null);
    }

    public ThemePack getCurrentThemePack() {
        return mThemePack;
    }

    public int getCurrentBackgroundResourceID() {
        return R.drawable.login_background;
    }

    /**
     * Only exact matches count. Any package not listed, including "com.lanlara.b2c" itself, falls
     * to BRAND_LANLARA. Several names can share one brand, as the two coventbridge and three
     * davies names do.
     */
    static PRESET_BRAND brandOf(String packageName) {
        switch (packageName) {
            case "com.lanlara.b2c.coventbridge":
            case "com.lanlara.b2c.coventbridgeuk":
                return PRESET_BRAND.BRAND_COVENTBRIDGE;
            case "com.lanlara.b2c.crawfordinterview":
                return PRESET_BRAND.BRAND_CRAWFORDINTERVIEW;
            case "com.lanlara.b2c.sedgwick":
                return PRESET_BRAND.BRAND_SEDGWICK;
            case "com.lanlara.b2c.examworks":
                return PRESET_BRAND.BRAND_EXAMWORKS;
            case "com.lanlara.b2c.qasss":
                return PRESET_BRAND.BRAND_QASSS;
            case "com.lanlara.b2c.davies":
            case "com.lanlara.b2c.daviesliveus":
            case "com.lanlara.b2c.davieslive":
                return PRESET_BRAND.BRAND_DAVIES;
            case "com.lanlara.b2c.brownsword":
                return PRESET_BRAND.BRAND_BROWNSWORD;
            case "com.lanlara.b2c.nfumlive":
                return PRESET_BRAND.BRAND_NFUMLIVE;
            case "com.lanlara.b2c.eviidlive":
                return PRESET_BRAND.BRAND_EVIIDLIVE;
            default:
                return PRESET_BRAND.BRAND_LANLARA;
        }
    }

    /** Theme colour, its light form and two darker shades, opaque enough to carry white text. */
    private static int[] coloursOf(PRESET_BRAND brand) {
        // Values are Android ARGB ints, whose leading byte is alpha, so the same RGB appears at
        // several opacities. BROWNSWORD and CRAWFORDINTERVIEW share one set, and brands without a
        // case here, such as COVENTBRIDGE or SEDGWICK, get the default set.
        switch (brand) {
            case BRAND_DAVIES:
                return new int[]{0xDD00594F, 0x5500594F, 0x2100594F, 0xFF003D36};
            case BRAND_NFUMLIVE:
                return new int[]{0xDD3D3D3D, 0x553D3D3D, 0x213D3D3D, 0xFF1F1F1F};
            case BRAND_EVIIDLIVE:
                return new int[]{0xDD2E6B57, 0x552E6B57, 0x212E6B57, 0xFF1C4536};
            case BRAND_EXAMWORKS:
                return new int[]{0xDD002F87, 0x55002F87, 0x21002F87, 0xFF001B4F};
            case BRAND_BROWNSWORD:
            case BRAND_CRAWFORDINTERVIEW:
                return new int[]{0xDD5A2D82, 0x555A2D82, 0x215A2D82, 0xFF3A1D54};
            default:
                return new int[]{0xBB243C86, 0x55243C86, 0x21243C86, 0xDD243C86};
        }
    }
}
