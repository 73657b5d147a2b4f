package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the typeface of a text style name (as given by the typeFaceAttr attribute) through the
 * extractors the application registered, the first that knows the name winning.
 */
public class TypefaceManager {

    public interface TextStyleExtractor {
        /** The typeface of that style, or null when this extractor does not know it. */
        Typeface getTypeface(Context context, String textStyle);
    }

    private static final List<TextStyleExtractor> extractors = new ArrayList<>();

    public static void addTextStyleExtractor(TextStyleExtractor extractor) {
        if (!extractors.contains(extractor)) {
            extractors.add(extractor);
        }
    }

    public static Typeface getTypeface(Context context, String textStyle) {
        if (textStyle == null) {
            return null;
        }
        for (TextStyleExtractor extractor : extractors) {
            Typeface typeface = extractor.getTypeface(context, textStyle);
            if (typeface != null) {
                return typeface;
            }
        }
        return null;
    }
}
