/*
 * Resolves four colours from resources once in the constructor and returns them from the
 * BootstrapBrand getters, so no getter uses the Context it is given.
 */
package belsavo.belsavo;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.beardedhen.androidbootstrap.api.attributes.BootstrapBrand;

/**
 * The search button's colours: the notification's dark grey, lighter while pressed, faded while
 * disabled. Colours are resolved once, as a brand must stay serializable.
 */
public class CustomBootstrapStyle implements BootstrapBrand {

    private final int dark;
    private final int gray;
    private final int light;
    private final int text;

    /**
     * A Context is needed only here; after construction the object holds plain colour ints.
     */
    public CustomBootstrapStyle(Context context) {
        dark = ContextCompat.getColor(context, R.color.bootstrap_gray_dark);
        gray = ContextCompat.getColor(context, R.color.bootstrap_gray);
        light = ContextCompat.getColor(context, R.color.bootstrap_gray_lighter);
        text = ContextCompat.getColor(context, android.R.color.white);
    }

    @Override public int defaultFill(Context context) { return dark; }

    @Override public int defaultEdge(Context context) { return dark; }

    @Override public int defaultTextColor(Context context) { return text; }

    /**
     * While pressed, the fill turns to the middle grey and the edge stays dark.
     */
    @Override public int activeFill(Context context) { return gray; }

    @Override public int activeEdge(Context context) { return dark; }

    @Override public int activeTextColor(Context context) { return text; }

    @Override public int disabledFill(Context context) { return light; }

    @Override public int disabledEdge(Context context) { return light; }

    /**
     * Disabled text uses the middle grey on the lightest fill.
     */
    @Override public int disabledTextColor(Context context) { return gray; }

    /**
     * Unlike the getters above, this returns the colour's resource id, not a resolved colour
     * value.
     */
    @Override public int getColor() { return R.color.bootstrap_gray_dark; }
}
