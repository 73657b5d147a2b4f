/*
 * Sets a TextView's typeface from a style name resolved by TypefaceManager, either from the
 * typeFaceAttr XML attribute at inflation or later through setTextStyle; when no registered
 * extractor knows the name, the view keeps its current typeface.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import fr.zalritia.commons.R;

/** A TextView whose typeface is the text style named by its typeFaceAttr attribute. */
public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context) {
        this(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built from code without attributes, no style is read, but setTextStyle can still be
        // called.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypeFaceTextView);
            setTextStyle(a.getString(R.styleable.TypeFaceTextView_typeFaceAttr));
            a.recycle();
        }
    }

    public void setTextStyle(String textStyle) {
        Typeface typeface = TypefaceManager.getTypeface(getContext(), textStyle);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
