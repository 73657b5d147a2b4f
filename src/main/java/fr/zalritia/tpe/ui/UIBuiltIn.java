/*
 * Shows payment-terminal prompts inside one reusable AlertDialog that is built from a single
 * inflated layout, answering the UITpeListener callbacks. Every prompt method first calls hideAll.
 * hideAll bumps the idAction counter, creates or re-shows the dialog through init, cancels any
 * pending MyTimer task and hides every section; the prompt then reveals and wires only the
 * sections it needs. The pending PaymentDevice.Result is kept in currentResult so the close button
 * can cancel it, and the answer handlers clear it after calling run. dismiss closes the dialog and
 * drops the view, so the next prompt rebuilds everything from scratch.
 */
package fr.zalritia.tpe.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UIBuiltIn implements TpeHandler.UITpeListener {
    /**
     * Created by the first init call and set back to null after a successful dismiss; protected,
     * so subclasses can reach it.
     */
    protected AlertDialog dialog;

    private Context context;
    private View view;
    private TextView txtMessage;
    /**
     * Sections of the shared layout. hideAll hides all of them and each prompt shows only the ones
     * it uses. They are assigned in init, so they stay null until the first prompt.
     */
    private ViewGroup containerInputs, containerQuestion, containerEditFile, containerPinPad, containerChoice, containerSignature;
    private TextView txtEditFile;
    private TextView btnYes;
    private TextView btnNo;
    private View loading;
    private View btnClose;
    private String titre;
    /**
     * Computed once per instance from Utils.getLargeur() with integer division, by 30 in portrait
     * and by 35 otherwise; a value of 1080 gives 36 in portrait and 30 in landscape.
     */
    private int textSize = calculTextSize();
    /**
     * Holds at most one delayed hiding task. hideAll and dismiss cancel it, so a late task cannot
     * hide sections that belong to a newer prompt.
     */
    private MyTimer timer = new MyTimer();
    /**
     * Result of the prompt on screen, which the close button cancels. Answer handlers set it to
     * null after calling run, so a later close does not cancel a prompt that was already answered.
     */
    private PaymentDevice.Result currentResult;
    private boolean displayErrorWithValidation = true;

    /**
     * Static counter shared by every instance. Each hideAll copies it into idAction and then
     * increments it, so every prompt gets a distinct number.
     */
    private static int ID_ACTION = 1;
    /**
     * Number of the current prompt. Delayed tasks capture it and act only while it still matches,
     * meaning no newer prompt has started.
     */
    private int idAction = 0;

    public UIBuiltIn(Context context, String titre) {
        this.context = context;
        this.titre = titre;
    }

    public UIBuiltIn(Context context) {
        this(context, null);
    }

    public void setDisplayErrorWithValidation(boolean displayErrorWithValidation) {
        this.displayErrorWithValidation = displayErrorWithValidation;
    }

    @Override
    public void onDisplayMessage(Object message) {
        // hideAll also creates and shows the dialog on first use, so it must run before any view
        // field is touched here or in the other prompt methods.
        hideAll();

        Log_Dev.i(UIBuiltIn.class,"onDisplayMessage");
        // The message may be a string resource id or another object; translateMessage yields a
        // String, which is then rendered as HTML.
        String msg = PaymentDevice.translateMessage(context, message);

        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(Html.fromHtml(msg));

        // Only an Integer message can match a resource id. The listed ids also show the loading
        // indicator; every other message leaves it hidden, as hideAll set it.
        if(message instanceof Integer) {
            int id = (int) message;
            if (
                    id == R.string.config_tpe_instructions
                            || id == R.string.searching
                            || id == R.string.config_tpe_connexion
                            || id == R.string.garvimex_popup_show_card
                            || id == R.string.garvimex_popup_save_operation
            ) {
                loading.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onInput(final String message, final String[] keys, String[] values, Integer[] inputTypes, final PaymentDevice.Result<String[]> result){
        // Stored before hideAll so the close button can cancel this input; hideAll does not touch
        // currentResult.
        currentResult = result;
        hideAll();

        Log_Dev.i(UIBuiltIn.class,"onInput");
        containerInputs.setVisibility(View.VISIBLE);
        // The container is reused across prompts, so rows from the previous input prompt are
        // removed first.
        containerInputs.removeAllViews();

        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(Html.fromHtml(message));

        // Keeps each row's field in key order so the validate handler can read them back by index.
        TextView[] inputs = new TextView[keys.length];

        // A single key uses its own row layout; two or more keys share the other one.
        int layout = keys.length == 1 ? R.layout.ui_built_in_input_one : R.layout.ui_built_in_input;

        for(int i=0 ; i<keys.length; i++){
            View item = LayoutInflater.from(context).inflate(layout, null);
            ((TextView) item.findViewById(R.id.txtKey)).setText(keys[i].trim());

            TextView txtInput = item.findViewById(R.id.txtInput);
            // values and inputTypes may be null or shorter than keys. Rows past their end keep the
            // layout defaults; for example, three keys with two values leave the third field
            // empty.
            if(values != null && i < values.length){
                txtInput.setText(values[i]);
            }
            if(inputTypes != null && i < inputTypes.length){
                txtInput.setInputType(inputTypes[i]);
            }
            if(RCTpe.getTheme().editTextBackgroundID != null){
                txtInput.setBackgroundResource(RCTpe.getTheme().editTextBackgroundID);
            }
            inputs[i] = txtInput;

            containerInputs.addView(item);
        }

        // Shows the question bar with only the yes button, labelled validate; the listener is
        // attached just after.
        showValidate();
        btnYes.setOnClickListener(new ValidateClickListener() {
            @Override
            public void onClick() {
                // The keyboard is hidden before answering so it does not stay over the next
                // prompt.
                Utils.hideKeyboard(context, view);
                // One entry per key in key order, possibly empty strings, because no field is
                // checked before result.run.
                String[] texts = new String[keys.length];
                for(int i=0 ; i<keys.length; i++){
                    texts[i] = inputs[i].getText().toString();
                }

                result.run(texts);
                currentResult = null;
            }
        });

        // Sets textSize on every TextView in the whole dialog, including the new rows and both
        // buttons. This overrides the smaller portrait button size set in init.
        applyTheme(view);
    }

    @Override
    public void onQuestion(String question, String yes, String no, final PaymentDevice.Result<Boolean> result) {
        currentResult = result;
        hideAll();

        Log_Dev.i(UIBuiltIn.class,"onQuestion", question);
        // Captured so the delayed hide below acts only if no newer prompt has replaced this one.
        final int myID = idAction;

        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(Html.fromHtml(question));

        containerQuestion.setVisibility(View.VISIBLE);

        // A blank label hides its button, so a question can offer a single answer.
        btnNo.setVisibility(Utils.isBlank(no) ? View.GONE : View.VISIBLE);
        btnNo.setOnClickListener(new ValidateClickListener() {
            @Override
            public void onClick() {
                // result may be null here. The question bar is hidden 300 ms later unless a newer
                // prompt has started, and ValidateClickListener keeps the button disabled for 1000
                // ms.
                if(result != null){
                    result.run(false);
                }
                currentResult = null;

                timer.start(300, new Runnable() {
                    @Override
                    public void run() {
                        if(myID == idAction){
                            containerQuestion.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        if(!Utils.isBlank(no)) {
            btnNo.setText(no);
        }

        btnYes.setVisibility(Utils.isBlank(yes) ? View.GONE : View.VISIBLE);
        btnYes.setOnClickListener(new ValidateClickListener() {
            @Override
            public void onClick() {
                if(result != null) {
                    result.run(true);
                }
                currentResult = null;

                timer.start(300, new Runnable() {
                    @Override
                    public void run() {
                        if(myID == idAction){
                            containerQuestion.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        if(!Utils.isBlank(yes)) {
            btnYes.setText(yes);
        }
    }

    @Override
    public void onEditFile(String question, List<String> lines, final PaymentDevice.Result<List<String>> result) {
        currentResult = result;
        hideAll();

        Log_Dev.i(UIBuiltIn.class,"onEditFile");
        final int myID = idAction;

        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(Html.fromHtml(question));

        containerQuestion.setVisibility(View.VISIBLE);
        containerEditFile.setVisibility(View.VISIBLE);

        // Adds a newline after every line, so ["a","b"] becomes "a\nb\n".
        String txt = "";
        for(String line : lines){
            txt+=line+"\n";
        }
        txtEditFile.setText(txt);

        btnNo.setVisibility(View.GONE);

        btnYes.setVisibility(View.VISIBLE);
        btnYes.setText(context.getString(R.string.validate));
        btnYes.setOnClickListener(new ValidateClickListener() {
            @Override
            public void onClick() {
                if(result != null) {
                    // String.split drops trailing empty strings, so "a\nb\n" comes back as [a, b],
                    // and blank lines at the end of the text are not returned.
                    String[] tab = txtEditFile.getText().toString().split("\\n");
                    // Copied into an ArrayList so the receiver gets a resizable list instead of
                    // the fixed-size list from Arrays.asList.
                    ArrayList<String> newLines = new ArrayList<String>(Arrays.asList(tab));

                    result.run(newLines);
                }
                currentResult = null;

                // Both the question bar and the edit area are hidden together, but only if this is
                // still the current prompt after 300 ms.
                timer.start(300, new Runnable() {
                    @Override
                    public void run() {
                        if(myID == idAction){
                            containerQuestion.setVisibility(View.GONE);
                            containerEditFile.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * mode 0 sends each digit key straight to result. Modes 1 and 2 build text in the input field:
     * mode 1 submits it with the yes button, and mode 2 shows the pad's corriger, valider and
     * annuler keys, which send "C", "V" and "A".
     */
    @Override
    public void onPinPad(String msg, final Integer inputType, final int mode, boolean minus, boolean comma, boolean cancelable, final PaymentDevice.Result<String> result) {
        currentResult = result;
        hideAll();

        Log_Dev.i(UIBuiltIn.class,"onPinPad");
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(Html.fromHtml(msg));

        containerPinPad.setVisibility(View.VISIBLE);

        // Must follow hideAll, which hides the close button at the start of every prompt.
        setCancelable(cancelable);

        // The field lives in the shared layout and is cleared so digits from an earlier pin prompt
        // do not carry over.
        final TextView txtInput = view.findViewById(R.id.txtPinPadInput);
        txtInput.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        txtInput.setText("");
        if(inputType != null){
            txtInput.setInputType(inputType);
        }

        final View pinPadView = view.findViewById(R.id.pin_pad);
        final PinPad pinPad = new PinPad(pinPadView, new PinPad.OnClickValue() {
            @Override
            public void onClick(PinPad.Value value) {
                // In mode 0 each key answers at once with its str value; comma and minus presses
                // are ignored.
                if(mode == 0){
                    if(value != PinPad.Value.COMMA && value != PinPad.Value.MINUS){
                        result.run(value.str);
                        currentResult = null;
                    }
                    return;
                }

                String txt = txtInput.getText().toString();
                // Minus acts as a backspace: "12" becomes "1", and an empty field is left as is.
                if(value == PinPad.Value.MINUS){
                    if(txt.length()>0){
                        txt = txt.substring(0, txt.length()-1);
                        txtInput.setText(txt);
                    }
                    return;
                }

                // Only one decimal separator is allowed, comma or dot; with "3.5" in the field, a
                // comma press is ignored.
                if(value == PinPad.Value.COMMA && (txt.contains(",") || txt.contains("."))){
                    return;
                }

                txtInput.setText(txt+value.str);
            }
        });
        pinPad.showMinus(minus);
        pinPad.showComma(comma);

        View btn = pinPadView.findViewById(R.id.corriger);
        btn.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        // These three keys are visible only in mode 2, and each listener checks the mode again
        // before answering.
        btn.setOnClickListener(view -> {
            if(mode == 2)
                result.run("C");
        });

        btn = pinPadView.findViewById(R.id.valider);
        btn.setVisibility(mode == 2 ? View.VISIBLE  : View.GONE);
        btn.setOnClickListener(view -> {
            if(mode == 2)
                result.run("V");
        });

        btn = pinPadView.findViewById(R.id.annuler);
        btn.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        btn.setOnClickListener(view -> {
            if(mode == 2)
                result.run("A");
        });


        // Mode 1 reuses the question bar. The no button becomes a backspace labelled with the
        // upper-cased corriger string, and the yes button submits the field.
        if(mode==1){
            containerQuestion.setVisibility(View.VISIBLE);

            btnNo.setVisibility(View.VISIBLE);
            btnNo.setText(Utils.getString(context, R.string.corriger).toUpperCase());
            // A plain listener, so backspace can be pressed repeatedly without the one-second
            // lockout of ValidateClickListener.
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        String txt = txtInput.getText().toString();
                        if(txt.length()<=0) return;
                        txt = txt.substring(0, txt.length()-1);
                        txtInput.setText(txt);
                }
            });
            btnYes.setVisibility(View.VISIBLE);
                btnYes.setOnClickListener(new ValidateClickListener() {
                    @Override
                    protected void onClick() {
                        String txt = txtInput.getText().toString();
                        // A blank field sends nothing, and the prompt stays open.
                        if(!Utils.isBlank(txt)){
                            try{
                                // For input types 2 and 8194 every comma becomes a dot, so "3,5"
                                // is sent as "3.5".
                                if(inputType != null && (inputType == 2 || inputType == 8194)) {
                                    txt = txt.replaceAll(",", ".");
                                }
                                result.run(txt);
                                currentResult = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        }
    }

    @Override
    public void onChoice(List choices, boolean cancelable, final PaymentDevice.Result<Integer> result) {
        currentResult = result;
        hideAll();

        Log_Dev.i(UIBuiltIn.class,"onChoice");
        containerChoice.setVisibility(View.VISIBLE);

        setCancelable(cancelable);

        // Creating the group empties containerChoice, which removes the choices of a previous
        // prompt.
        final RadioGroup radioGroup = new RadioGroup(containerChoice);
        // Theme drawables must be set before any add call, because add applies radioOffID at once.
        if(RCTpe.getTheme().radioOffID != null) radioGroup.radioOffID = RCTpe.getTheme().radioOffID;
        if(RCTpe.getTheme().radioOnID != null) radioGroup.radioOnID = RCTpe.getTheme().radioOnID;

        RadioGroup.RadioButton item;
        // Choices are shown through toString in list order, so the index sent to result is the
        // position in choices. Their text size is 1.2 × textSize, so 36 gives 43.
        for(Object choice : choices){
            View view = LayoutInflater.from(context).inflate(R.layout.ui_built_in_choice, null);
            item = new RadioGroup.RadioButton(view);
            item.setText(choice.toString());
            item.setTextSize((int) (textSize * 1.2f));

            radioGroup.add(item);
        }

        showValidate();
        btnYes.setOnClickListener(new ValidateClickListener() {
            @Override
            public void onClick() {
                // Indexes start at 0 and -1 means nothing is picked; in that case no value is
                // sent.
                if(radioGroup.getIndexChecked() >= 0){
                    result.run(radioGroup.getIndexChecked());
                }
                currentResult = null;
            }
        });
    }

    @Override
    public void onSignature(final PaymentDevice.Result<String> result) {
        currentResult = result;
        hideAll();

        Log_Dev.i(UIBuiltIn.class,"onSignature");

        txtMessage.setVisibility(View.VISIBLE);
        // Plain resource text, not rendered as HTML as in the other prompts.
        txtMessage.setText(Utils.getString(context, R.string.signature));

        containerSignature.setVisibility(View.VISIBLE);

        showValidate();
        btnYes.setOnClickListener(new ValidateClickListener() {
            @Override
            public void onClick() {

                // create returns early on an empty pad, so pressing validate without drawing
                // leaves the prompt open. Otherwise this wrapper forwards the Base64 PNG string
                // and clears currentResult.
                Signature.create((SignatureView) view.findViewById(R.id.signature), new PaymentDevice.Result<String>() {
                    @Override
                    public void run(String signature) {
                        if(result != null){
                            result.run(signature);
                        }
                        currentResult = null;
                    }

                    @Override
                    public void cancel() {
                        if(result != null){
                            result.cancel();
                        }
                        currentResult = null;
                    }
                });
            }
        });
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Callers must call this after hideAll, which hides the button for every new prompt.
        btnClose.setVisibility(cancelable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showLoading(boolean show) {
        // loading is set only by init, so this can be called before the first prompt without
        // failing.
        if(loading != null) loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean displayErrorWithValidation() {
        return displayErrorWithValidation;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Used by onInput, onChoice and onSignature; each caller then attaches its own listener to
     * btnYes.
     */
    private void showValidate(){
        Log_Dev.i(UIBuiltIn.class,"showValidate");
        containerQuestion.setVisibility(View.VISIBLE);

        btnNo.setVisibility(View.GONE);

        btnYes.setVisibility(View.VISIBLE);
        btnYes.setText(Utils.getString(context, R.string.validate).toUpperCase());
    }

    private void hideAll(){
        Log_Dev.i(UIBuiltIn.class,"hideAll");
        // Gives this prompt a new number, which turns every delayed task that captured an older
        // number into a no-op.
        idAction = ID_ACTION++;
        // init creates all the views on the first call, and re-shows the dialog if it has been
        // closed.
        init();

        // A pending 300 ms hide from the previous prompt would otherwise run over this one.
        timer.cancel();

        txtMessage.setVisibility(View.GONE);
        containerInputs.setVisibility(View.GONE);
        containerQuestion.setVisibility(View.GONE);
        containerEditFile.setVisibility(View.GONE);
        containerPinPad.setVisibility(View.GONE);
        containerChoice.setVisibility(View.GONE);
        containerSignature.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        btnClose.setVisibility(View.GONE);
        // Restores both buttons in case a ValidateClickListener left one dimmed; its own
        // one-second restore still runs later.
        btnNo.setEnabled(true);
        btnNo.setAlpha(1f);
        btnYes.setEnabled(true);
        btnYes.setAlpha(1f);
    }



    //Init, applyTheme & dismiss
    private void applyTheme(View view){
        // Walks the view tree depth-first and sets textSize on every TextView, including
        // subclasses such as the buttons.
        if(view instanceof TextView){
            ((TextView) view).setTextSize(textSize);
        }
        if(view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup) view;
            for(int i=0 ; i<vg.getChildCount() ; i++){
                applyTheme(vg.getChildAt(i));
            }
        }
    }

    protected void init(){
        // Builds the dialog only when view is null, which is on first use or after dismiss;
        // otherwise it only re-shows a dialog that is no longer showing.
        if(view == null) {
            boolean portrait = Utils.isPortrait();

            view = LayoutInflater.from(context).inflate(R.layout.ui_built_in, null);
            // The root consumes every touch that no child handles.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            // titre is optional; null keeps the text from the layout.
            if(titre != null) ((TextView) view.findViewById(R.id.txtTitre)).setText(titre);

            btnClose = view.findViewById(R.id.btnClose);
            // Cancels the pending prompt, if any, before closing, so the waiting caller is told
            // the user gave up.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentResult != null) {
                        currentResult.cancel();
                        currentResult = null;
                    }
                    dismiss();
                }
            });

            txtMessage = view.findViewById(R.id.txtMessage);
            txtMessage.setTextSize(textSize);

            containerInputs = view.findViewById(R.id.containerInputs);
            containerPinPad = view.findViewById(R.id.containerPinPad);
            containerChoice = view.findViewById(R.id.containerChoice);

            containerQuestion = view.findViewById(R.id.containerQuestion);
            if(portrait){
                ViewGroup.LayoutParams params = containerQuestion.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                containerQuestion.setLayoutParams(params);
            }

            containerEditFile = view.findViewById(R.id.containerEditFile);
            txtEditFile = view.findViewById(R.id.txtEditFile);

            // The signature pad is square. Its side is Utils.getLargeur() × 0.75 in portrait or ×
            // 0.5 otherwise, converted from dp to pixels; 400 gives 300 dp in portrait.
            int constraint = (int) Utils.convertDpToPixel(Utils.getLargeur() * (portrait ? 0.75f : 0.5f));
            containerSignature = view.findViewById(R.id.containerSignature);
            SignatureView signatureView = view.findViewById(R.id.signature);
            signatureView.setLayoutParams(new FrameLayout.LayoutParams(constraint, constraint));

            btnNo = view.findViewById(R.id.btnNo);
            // Portrait buttons use 0.75 × textSize, so 36 gives 27.
            btnNo.setTextSize(textSize * (portrait ? 0.75f : 1));
            btnYes = view.findViewById(R.id.btnYes);
            btnYes.setTextSize(textSize * (portrait ? 0.75f : 1));

            if (RCTpe.getTheme().buttonResourceID != null) {
                btnNo.setBackgroundResource(RCTpe.getTheme().buttonResourceID);
                btnYes.setBackgroundResource(RCTpe.getTheme().buttonResourceID);
            }
            if(RCTpe.getTheme().buttonTextColorID != null){
                btnNo.setTextColor(RCTpe.getTheme().buttonTextColorID);
                btnYes.setTextColor(RCTpe.getTheme().buttonTextColorID);
            }

            loading = view.findViewById(R.id.loading);

            // Back presses and outside touches cannot cancel the dialog, so only the close button
            // or dismiss ends it.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);

            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setView(view, 0, 0, 0, 0);

            Log_Dev.i(UIBuiltIn.class, "init", "Affichage de la popup");

            // Shows the dialog only when context is non-null and, if it is an Activity, neither
            // finishing nor destroyed. view is set either way, so later calls go to the retry
            // branch below.
            if(context != null && ((!(context instanceof Activity)) || !(((Activity) context).isFinishing() || ((Activity) context).isDestroyed()))) {
                dialog.show();
            } else {
                Log_Dev.e(getClass(), "init", "Impossible d'afficher le message "+txtMessage);
            }
        } else {
            if (!dialog.isShowing()) {
                Log_Dev.w(UIBuiltIn.class,"init", "La popup n'est plus affichée, nouvelle tentative");
                // show can throw here, so a failed retry is logged, and the next prompt tries
                // again.
                try {
                    dialog.show();
                } catch (Exception e) {
                    Log_Dev.e(getClass(), "init", "Nouvelle tentative échouée "+e.getMessage());
                }
            }
        }
    }

    @Override
    public void dismiss(){
        if(timer != null) timer.cancel();
        // The keyboard is hidden while the view is still attached.
        Utils.hideKeyboard(context, view);
        if(dialog != null && dialog.isShowing()){
            try{
                dialog.dismiss();
                Log_Dev.i(UIBuiltIn.class, "dismiss");
                // dialog becomes null only after a dismiss that succeeds.
                dialog = null;
            } catch (IllegalArgumentException e) {
                Log_Dev.w(UIBuiltIn.class, "dismiss", e.getMessage());
                e.printStackTrace();
            }
        }

        // Always reset, so the next prompt runs the full init and builds a new dialog.
        view = null;
    }

    private static int calculTextSize(){
        if(Utils.isPortrait()){
            // Integer division; in landscape a value of 720 gives 20.
            return Utils.getLargeur() / 30;
        }
        return Utils.getLargeur() / 35;
    }



    //Classes internes
    private abstract static class ValidateClickListener implements View.OnClickListener{
        public ValidateClickListener() {
        }

        /**
         * Disables and dims the clicked view, runs onClick, then restores the view 1000 ms later
         * on the main thread, so a quick double tap cannot answer twice.
         */
        @Override
        public final void onClick(final View view) {
            view.setEnabled(false);
            view.setAlpha(0.5f);
            onClick();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                    view.setAlpha(1f);
                }
            }, 1000);

        }

        protected abstract void onClick();
    }

    private static class Signature{
        private static void create(final SignatureView sView, final PaymentDevice.Result<String> result){
            // An empty pad returns without calling result, so the caller receives neither run nor
            // cancel.
            if(sView.isEmpty()) return;

            // The view is drawn into an ARGB bitmap on the calling thread. Cropping, PNG
            // compression and Base64 encoding run on a background thread, and the string is posted
            // back to the main thread before result.run.
            final Bitmap bitmap = Bitmap.createBitmap(sView.getWidth(), sView.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            sView.layout(sView.getLeft(), sView.getTop(), sView.getRight(), sView.getBottom());
            sView.draw(canvas);

            Utils.ThreadUtils.createAndStart(UIBuiltIn.class, "signature.create", new Runnable() {
                @Override
                public void run() {
                    // Background is the transparent colour (0)
                    Bitmap bmp = cropBitmapToBoundingBox(bitmap, 0);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    // NO_WRAP keeps the encoded string on one line, with no newline characters.
                    final String signature = new String(Base64.encode(byteArray, Base64.NO_WRAP));

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            result.run(signature);
                        }
                    });
                }
            });
        }

        /**
         * Returns the part of the bitmap inside the margins made of backgroundColor pixels; top,
         * bottom, left and right count the background rows or columns on each side.
         */
        private static Bitmap cropBitmapToBoundingBox(Bitmap originalBitmap, int backgroundColor) {
            int[] pixels = new int[originalBitmap.getWidth() * originalBitmap.getHeight()];
            originalBitmap.getPixels(pixels, 0, originalBitmap.getWidth(), 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;

            // Top is the row of the first marked pixel in row-major order; index 23 at width 10
            // gives row 2.
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] != backgroundColor) {
                    top = i / originalBitmap.getWidth();
                    break;
                }
            }

            // Scans the columns left to right, each one top to bottom, and stops at the first
            // marked pixel.
            leftSearch:
            for (int j = 0; j < originalBitmap.getWidth(); j++) {
                for (int i = j; i < pixels.length; i += originalBitmap.getWidth()) {
                    if (pixels[i] != backgroundColor) {
                        left = i % originalBitmap.getWidth();
                        break leftSearch;
                    }
                }
            }

            for (int i = pixels.length - 1; i >= 0; i--) {
                if (pixels[i] != backgroundColor) {
                    // With a width of 10 and 100 pixels, a last marked pixel at index 87 gives
                    // (100-1-87)/10 = 1 empty row at the bottom.
                    bottom = (pixels.length - 1 - i) / originalBitmap.getWidth();
                    break;
                }
            }

            rightSearch:
            for (int j = pixels.length - 1; j >= 0; j--) {
                for (int i = j; i >= 0; i -= originalBitmap.getWidth()) {
                    if (pixels[i] != backgroundColor) {
                        // Counts the empty columns to the right; with width 10, a pixel in column
                        // 7 gives 10-1-7 = 2.
                        right = originalBitmap.getWidth() - 1 - i % originalBitmap.getWidth();
                        break rightSearch;
                    }
                }
            }

            // On an all-background bitmap every margin stays 0, so the whole bitmap is returned.
            return Bitmap.createBitmap(originalBitmap, left, top, originalBitmap.getWidth() - left - right,
                    originalBitmap.getHeight() - top - bottom);
        }
    }

    private static class RadioGroup{
        /**
         * Default Android drawables, which onChoice replaces with theme values before any add.
         */
        private int radioOffID = android.R.drawable.radiobutton_off_background;
        private int radioOnID = android.R.drawable.radiobutton_on_background;

        private ViewGroup group;
        private RadioButton current;
        /**
         * -1 until an item is tapped.
         */
        private int currentIndex = -1;

        private RadioGroup(ViewGroup group) {
            this.group = group;
            group.removeAllViews();
        }

        private void add(final RadioButton radioButton){
            // The constructor empties the group, so the child count before adding equals the order
            // of add calls, starting at 0.
            final int index = group.getChildCount();
            radioButton.imgView.setImageResource(radioOffID);

            radioButton.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unmarks the previously picked item, so only one image shows radioOnID.
                    if(currentIndex >= 0){
                        current.imgView.setImageResource(radioOffID);
                    }

                    currentIndex = index;
                    current = radioButton;
                    current.imgView.setImageResource(radioOnID);
                }
            });

            group.addView(radioButton.view);
        }

        private int getIndexChecked() {
            return currentIndex;
        }

        private static class RadioButton{
            private View view;
            private ImageView imgView;
            private TextView txtView;
            private RadioButton(View v) {
                view = v;
                imgView = (ImageView) v.findViewById(R.id.radioImg);
                txtView = (TextView) v.findViewById(R.id.radioTxt);
            }

            private void setText(String text){
                txtView.setText(text);
            }

            private void setTextSize(int textSize){
                txtView.setTextSize(textSize);
            }
        }
    }

    public static class MyTimer {
        private Handler handler = new Handler(Looper.getMainLooper());
        private Runnable toExecute;

        /**
         * Only the latest task may run. Each posted callback compares toExecute with its own
         * execute, so a new start or a cancel turns earlier posts into no-ops.
         */
        public void start(int delay, final Runnable execute){
            toExecute = execute;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runnable r = toExecute;
                    if(r != null && r == execute) {
                        // Cleared before running, so the task runs at most once.
                        toExecute = null;
                        r.run();
                    }
                }
            }, delay);
        }

        public void cancel(){
            // The posted callback still fires later but finds toExecute null and does nothing.
            toExecute = null;
        }
    }
}
