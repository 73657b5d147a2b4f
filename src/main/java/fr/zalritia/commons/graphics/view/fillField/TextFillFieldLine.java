/*
 * Builds a one-line or multi-line EditText, from a layout or plain, and keeps value in step with
 * its text through a text watcher. Settings given before initField (hint, input type, filter) are
 * stored and applied there; after it, the setters apply them to the field at once. The watcher
 * also clears the red warning frame and tells the text listener. The focus listener can empty the
 * text once, and the editor-action listener moves on to the next field after an outside listener
 * has had its turn. Subclasses change the look through getResLayoutId, getTextSize and
 * getMinLines.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.logger.Log_User;

/**
 * A line where a text is typed. The value follows the text; the keyboard's next action moves to the
 * following field. Variants differ by their look: Basic, Big (large text), ClientDataLine,
 * DoubleLine (two lines high).
 */
public abstract class TextFillFieldLine extends FillFieldLine<String> implements HasWarning {

    /** Told of every change of the text. */
    public static abstract class TextListener {
        /**
         * Gets the raw text, even when value becomes null because of setResetOnClear.
         */
        public abstract void textChange(String text);
    }

    /**
     * null until initField runs; each setter that touches it checks for that first.
     */
    protected EditText editText;
    private String hint;
    private Integer inputType;
    private InputFilter inputFilter;
    private TextListener textListener;
    private TextView.OnEditorActionListener editorActionListener;
    /**
     * Works once: it is cleared on the first focus, which empties the text.
     */
    private boolean purgeOnFocus;
    private boolean resetOnClear;

    public TextFillFieldLine(String lib, LINE_STYLE lineStyle, String defaultValue, boolean canBeEmpty, Log_User.Element element, Object... params) {
        super(lib, lineStyle, defaultValue, canBeEmpty, element, params);
    }

    public TextFillFieldLine(String lib, LINE_STYLE lineStyle, String defaultValue, Log_User.Element element, Object... params) {
        super(lib, lineStyle, defaultValue, element, params);
    }

    public TextFillFieldLine(LINE_STYLE lineStyle, String defaultValue, Log_User.Element element, Object... params) {
        super(lineStyle, defaultValue, element, params);
    }

    public TextFillFieldLine(String lib, LINE_STYLE lineStyle, Log_User.Element element, Object... params) {
        super(lib, lineStyle, element, params);
    }

    /** A layout holding the field's EditText; 0 builds a plain EditText. */
    protected int getResLayoutId() {
        return 0;
    }

    /** The text size of the field, in sp. */
    protected float getTextSize() {
        return 16;
    }

    protected int getMinLines() {
        return 1;
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        View view;
        if (getResLayoutId() != 0) {
            view = inflater.inflate(getResLayoutId(), container, false);
            // The layout must hold an EditText, as the steps below use editText without a null
            // check; the first one found depth-first is used.
            editText = findEditText(view);
        } else {
            editText = new EditText(inflater.getContext());
            view = editText;
        }
        editText.setTextSize(getTextSize());
        // More than one line allows line breaks; a single line shows Next on the keyboard instead.
        if (getMinLines() > 1) {
            editText.setSingleLine(false);
            editText.setMinLines(getMinLines());
        } else {
            editText.setSingleLine(true);
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        if (hint != null) {
            editText.setHint(hint);
        }
        if (inputType != null) {
            // The multi-line flag is added back, since an input type without it would make a
            // multi-line field single-line.
            editText.setInputType(getMinLines() > 1 ? inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE : inputType);
        }
        if (inputFilter != null) {
            editText.setFilters(new InputFilter[]{inputFilter});
        }
        // Set before the watcher is attached, so the starting text neither clears the warning nor
        // calls the text listener.
        editText.setText(value);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // An emptied field gives "" by default, or null after setResetOnClear; any edit
                // also removes the warning frame.
                value = (text.isEmpty() && resetOnClear) ? null : text;
                activeWarning(false);
                if (textListener != null) {
                    textListener.textChange(text);
                }
            }
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && purgeOnFocus) {
                // Cleared before setText, whose change runs the watcher and so sets value to "" or
                // null.
                purgeOnFocus = false;
                editText.setText("");
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // The outside listener goes first and can consume the action; otherwise Next and Done
            // move on through callNextFocus, and other actions get the default handling.
            if (editorActionListener != null && editorActionListener.onEditorAction(v, actionId, event)) {
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                callNextFocus();
                return true;
            }
            return false;
        });
        return view;
    }

    /**
     * Searches children in order, depth first, and returns the view itself when it is an EditText;
     * returns null when none is found.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void setValue(String value) {
        // setText runs the watcher, which sets value again from the text: setValue(null) shows an
        // empty field and leaves value "", or null with setResetOnClear. It also clears the
        // warning and calls the text listener.
        super.setValue(value);
        if (editText != null) {
            editText.setText(value);
        }
    }

    @Override
    public void requestFocus() {
        // A field not built yet or hidden passes focus on instead of taking it.
        if (editText != null && isVisible()) {
            editText.requestFocus();
        } else {
            callNextFocus();
        }
    }

    @Override
    public void callCloseKeyboard(Context ctx) {
        if (editText != null) {
            KeyboardUtils.hideKeyboard(ctx, editText);
        }
    }

    @Override
    public void activeWarning(boolean active) {
        if (editText == null) {
            return;
        }
        // The frame's stroke is about one dp and at least one pixel: density 2.0 gives 2 px, while
        // density 0.4 rounds to 0 and is raised to 1. No fill color is set, and the frame replaces
        // the current background.
        if (active) {
            GradientDrawable frame = new GradientDrawable();
            frame.setStroke(Math.max(1, Math.round(editText.getResources().getDisplayMetrics().density)), ContextCompat.getColor(editText.getContext(), R.color.red));
            editText.setBackground(frame);
        } else if (!(editText.getBackground() instanceof GradientDrawable)) {
            return;
        } else {
            editText.setBackgroundResource(android.R.drawable.edit_text);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public void setHint(String hint) {
        this.hint = hint;
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    public void setInputType(int inputType) {
        // With no class bits, the text class is added: a lone capitalization flag becomes text
        // class plus that flag, while a number class is kept as given.
        this.inputType = (inputType & InputType.TYPE_MASK_CLASS) == 0 ? inputType | InputType.TYPE_CLASS_TEXT : inputType;
        if (editText != null) {
            editText.setInputType(getMinLines() > 1 ? this.inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE : this.inputType);
        }
    }

    /** null: no filter. */
    public void setInputFilter(InputFilter inputFilter) {
        this.inputFilter = inputFilter;
        if (editText != null) {
            // null removes every filter from the field.
            editText.setFilters(inputFilter == null ? new InputFilter[0] : new InputFilter[]{inputFilter});
        }
    }

    public void setOnTextListener(TextListener textListener) {
        // Called after every text change, including those made by setValue and by the focus purge.
        this.textListener = textListener;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        this.editorActionListener = listener;
    }

    /** When set, the shown text (which the seller may not read) is emptied once the field is touched. */
    public void setPurgeOnFocus(boolean purgeOnFocus) {
        this.purgeOnFocus = purgeOnFocus;
    }

    /** An emptied field then has no value (null) instead of an empty text. */
    public void setResetOnClear() {
        // There is no call to turn this off.
        this.resetOnClear = true;
    }

    /**
     * Each constructor passes straight to the matching parent one.
     */
    public static abstract class Basic extends TextFillFieldLine {
        public Basic(String lib, LINE_STYLE lineStyle, String defaultValue, boolean canBeEmpty, Log_User.Element element, Object... params) {
            super(lib, lineStyle, defaultValue, canBeEmpty, element, params);
        }

        public Basic(String lib, LINE_STYLE lineStyle, String defaultValue, Log_User.Element element, Object... params) {
            super(lib, lineStyle, defaultValue, element, params);
        }

        public Basic(LINE_STYLE lineStyle, String defaultValue, Log_User.Element element, Object... params) {
            super(lineStyle, defaultValue, element, params);
        }

        public Basic(String lib, LINE_STYLE lineStyle, Log_User.Element element, Object... params) {
            super(lib, lineStyle, element, params);
        }
    }

    public static abstract class Big extends Basic {
        public Big(String lib, LINE_STYLE lineStyle, String defaultValue, boolean canBeEmpty, Log_User.Element element, Object... params) {
            super(lib, lineStyle, defaultValue, canBeEmpty, element, params);
        }

        @Override
        protected float getTextSize() {
            return 22;
        }
    }

    public static abstract class ClientDataLine extends Basic {
        public ClientDataLine(String lib, LINE_STYLE lineStyle, String defaultValue, boolean canBeEmpty, Log_User.Element element, Object... params) {
            super(lib, lineStyle, defaultValue, canBeEmpty, element, params);
        }

        public ClientDataLine(String lib, LINE_STYLE lineStyle, String defaultValue, Log_User.Element element, Object... params) {
            super(lib, lineStyle, defaultValue, element, params);
        }

        public ClientDataLine(String lib, LINE_STYLE lineStyle, Log_User.Element element, Object... params) {
            super(lib, lineStyle, element, params);
        }
    }

    public static abstract class DoubleLine extends Basic {
        public DoubleLine(String lib, LINE_STYLE lineStyle, String defaultValue, Log_User.Element element, Object... params) {
            super(lib, lineStyle, defaultValue, element, params);
        }

        public DoubleLine(LINE_STYLE lineStyle, String defaultValue, Log_User.Element element, Object... params) {
            super(lineStyle, defaultValue, element, params);
        }

        @Override
        protected int getMinLines() {
            // Two lines take the multi-line branch of initField, so this field gets no Next
            // keyboard action.
            return 2;
        }
    }
}
