/*
 * One shared instance loads the regular or bold OpenSans face from the assets on first use and
 * caches it by the lower-cased style; any other style name gives null.
 */
package fr.zalritia.commons.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import fr.zalritia.commons.graphics.typeface.TypefaceManager;

/** The OpenSans fonts of the assets (fonts/OpenSans-<Style>.ttf) by style name: regular, bold. */
public class OpenSansTextStyleExtractor implements TypefaceManager.TextStyleExtractor {

    private static final OpenSansTextStyleExtractor INSTANCE = new OpenSansTextStyleExtractor();
    private final Map<String, Typeface> cache = new HashMap<>();

    public static OpenSansTextStyleExtractor getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized guards the shared HashMap, so two threads neither load the same style at once
     * nor write the map together.
     */
    @Override
    public synchronized Typeface getTypeface(Context context, String textStyle) {
        String style = textStyle.toLowerCase();
        if (!style.equals("regular") && !style.equals("bold")) {
            return null;
        }
        Typeface typeface = cache.get(style);
        if (typeface == null) {
            // The first letter is upper-cased: "bold" gives fonts/OpenSans-Bold.ttf.
            String file = "fonts/OpenSans-" + Character.toUpperCase(style.charAt(0)) + style.substring(1) + ".ttf";
            typeface = Typeface.createFromAsset(context.getAssets(), file);
            cache.put(style, typeface);
        }
        return typeface;
    }
}
