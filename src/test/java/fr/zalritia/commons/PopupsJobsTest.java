/*
 * Opens each communication popup on a plain activity, with the demo shop loaded and tablet mode
 * set, the same way the popup's callers open it. Each test then reads the popup's texts and
 * presses its buttons through the dialog's views. shown runs the main looper so that a posted show
 * has taken effect before the latest dialog is read. click runs the looper after a press so that
 * listeners and dismissal have run before the assertions. Tests check what reaches the validate
 * listener and, in most cases, whether the dialog closed. findText is also used by ViewsJobsTest
 * to reach views found only by their label, such as pad keys, list rows and buttons.
 */
package fr.zalritia.commons;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.MultiCheckChoicePopup;
import fr.zalritia.commons.popup.communication.PinPadInputPopup;
import fr.zalritia.commons.popup.communication.PriceInputPopup;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.DemoShop;
import fr.zalritia.core.Selectable;

import static org.junit.Assert.*;

/** The communication popups, opened on a tablet screen of the demo shop as their callers open them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PopupsJobsTest {

    /**
     * Rebuilt before each test and torn down after it, so a dialog never outlives the activity it
     * was opened on.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Shop data and tablet mode are both set before the activity exists, so the activity is
        // created with them already in place.
        DemoShop.open(RuntimeEnvironment.getApplication());
        CommonsCore.setTabletMode();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys the activity in lifecycle order, ending the activity the
        // test's popups were attached to.
        controller.pause().stop().destroy();
    }

    /**
     * A show may be posted to the main looper, so the looper is run before reading the latest
     * dialog.
     */
    static Dialog shown() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The cast requires the id to name a TextView or a subclass such as EditText. An id missing
     * from the dialog gives a NullPointerException.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Running the looper after the click executes anything the click posted, such as the listener
     * call or the dismissal, before the test asserts.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A minimal Selectable with a fixed label and id, so a test can check which id comes back.
     */
    static Selectable choice(long id, String label) {
        return new Selectable() {
            public String getLabel(android.content.Context context) { return label; }
            public long getId() { return id; }
        };
    }

    @Test
    public void messagePopupShowsTextAndValidates() {
        // One-element arrays let the listener lambdas store a result that the test reads
        // afterwards.
        boolean[] validated = new boolean[1];
        MessagePopupNice popup = new MessagePopupNice("Le ticket a été envoyé.", "Ticket");
        // The cast picks the Runnable form of the validate listener.
        popup.setOnValidateListener((Runnable) () -> validated[0] = true);
        popup.show(activity);
        Dialog dialog = shown();
        assertEquals("Le ticket a été envoyé.", text(dialog, R.id.message));
        assertEquals("Ticket", text(dialog, R.id.popup_title));
        // Validating runs the listener and closes the dialog.
        click(dialog, R.id.yes_button);
        assertTrue(validated[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void yesNoPopupHandsBackTheAnswer() {
        Boolean[] answer = new Boolean[1];
        YesNoPopupNice popup = YesNoPopupNice.open(activity, "Suppression", "Supprimer la ligne ?");
        popup.setOnValidateListener(validated -> answer[0] = validated);
        Dialog dialog = shown();
        assertEquals("Suppression", text(dialog, R.id.popup_title));
        assertEquals("Supprimer la ligne ?", text(dialog, R.id.popup_msg));
        // Pressing No hands back Boolean.FALSE, not null.
        click(dialog, R.id.no_button);
        assertEquals(Boolean.FALSE, answer[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputPopupRefusesEmptyRequiredInputThenHandsBackText() {
        String[] typed = new String[1];
        InputPopupNice popup = new InputPopupNice("Adresse mail");
        // With forced input, an empty field is refused: the dialog stays open, the listener is not
        // called, and the empty_search text is shown as a toast.
        popup.setForceInput(true);
        popup.setOnValidateListener(result -> typed[0] = result);
        popup.show(activity);
        Dialog dialog = shown();
        assertEquals("Adresse mail", text(dialog, R.id.popup_title));
        click(dialog, R.id.yes_button);
        assertTrue(dialog.isShowing());
        assertNull(typed[0]);
        assertEquals(activity.getString(R.string.empty_search), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.input)).setText("client@exemple.fr");
        click(dialog, R.id.yes_button);
        assertEquals("client@exemple.fr", typed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputPopupStaysOpenOnTheKeyboardsNextKey() {
        String[] typed = new String[1];
        InputPopupNice popup = new InputPopupNice("Numéro de commande");
        popup.setOnValidateListener(result -> typed[0] = result);
        popup.show(activity);
        Dialog dialog = shown();
        EditText input = (EditText) dialog.findViewById(R.id.input);
        input.setText("CMD42");
        // a soft keyboard's Next key sends its action with no key event
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(dialog.isShowing());
        assertNull(typed[0]);
    }

    @Test
    public void pinPadPopupHandsBackTheKeysTyped() {
        String[] typed = new String[1];
        PinPadInputPopup popup = PinPadInputPopup.open(activity, "Code du terminal");
        popup.setMode(1);
        popup.setCancelable(true);
        popup.setOnValidateListener(new PinPadInputPopup.OnPopupValidatedListener() {
            public void onPopupValidated(String val) { typed[0] = val; }
            public void onCanceled() { typed[0] = "annulé"; }
        });
        Dialog dialog = shown();
        assertEquals("Code du terminal", text(dialog, R.id.popup_title));
        // Validating with nothing typed leaves the pad open.
        click(dialog, R.id.validate);
        assertTrue(dialog.isShowing());
        // The keys are found by their labels. Typing 1, 2, 3 and then pressing the correction key
        // once removes the last digit, leaving 12.
        for (String key : new String[]{"1", "2", "3"}) {
            findText(dialog.getWindow().getDecorView(), key).performClick();
        }
        click(dialog, R.id.corriger);
        assertEquals("12", text(dialog, R.id.txtInput));
        click(dialog, R.id.validate);
        assertEquals("12", typed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pricePopupHandsBackTheAmount() {
        String[] typed = new String[1];
        PriceInputPopup popup = new PriceInputPopup("Pourboire");
        // The default value fills the input and is then replaced by what the test types.
        popup.setDefaultValue("2.50");
        popup.setOnValidateListener(result -> typed[0] = result);
        popup.show(activity);
        Dialog dialog = shown();
        assertEquals("Pourboire", text(dialog, R.id.popup_title));
        assertEquals("2.50", text(dialog, R.id.input));
        ((EditText) dialog.findViewById(R.id.input)).setText("3.5");
        click(dialog, R.id.yes_button);
        // The amount comes back exactly as typed, "3.5", not reformatted to two decimals.
        assertEquals("3.5", typed[0]);
    }

    @Test
    public void multiChoicePopupHandsBackTheCheckedIds() {
        // Java forbids creating a generic array, so a raw List array holds the result, at the cost
        // of an unchecked warning.
        List<Long>[] chosen = new List[1];
        MultiCheckChoicePopup popup = new MultiCheckChoicePopup(activity, "Chèques à remettre",
                Arrays.asList(choice(11, "Chèque 12,00 €"), choice(12, "Chèque 30,00 €"), choice(13, "Chèque 7,50 €")));
        popup.setOnPopupValidated(ids -> chosen[0] = ids);
        popup.show();
        Dialog dialog = shown();
        assertEquals("Chèques à remettre", text(dialog, R.id.popup_title));
        // Rows are found by their labels. Checking the second and third rows must hand back ids 12
        // and 13, in list order.
        ListView list = (ListView) dialog.findViewById(R.id.list);
        ((CheckBox) findText(list, "Chèque 30,00 €")).setChecked(true);
        ((CheckBox) findText(list, "Chèque 7,50 €")).setChecked(true);
        click(dialog, R.id.yes_button);
        assertEquals(Arrays.asList(12L, 13L), chosen[0]);
    }

    @Test
    public void radioPopupHandsBackTheChosenItem() {
        Selectable[] chosen = new Selectable[1];
        RadioPopupNice popup = new RadioPopupNice("Type d'imprimante");
        popup.setSelectableItems(Arrays.asList(choice(1, "Réseau"), choice(2, "USB"), choice(3, "Bluetooth")));
        popup.setOnValidateListener(selectable -> chosen[0] = selectable);
        popup.show(activity);
        Dialog dialog = shown();
        assertEquals("Type d'imprimante", text(dialog, R.id.popup_title));
        ((RadioButton) findText(dialog.getWindow().getDecorView(), "USB")).performClick();
        // The validate button is found by the text of the validate string, not by an id.
        findText(dialog.getWindow().getDecorView(), activity.getString(R.string.validate)).performClick();
        assertEquals(2, chosen[0].getId());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void switchSellerPopupTakesTypingBeforeItsListIsIn() throws Exception {
        // The latest dialog is taken without running the looper, so the search text is typed
        // before the seller list has been filled.
        fr.zalritia.commons.activities.popup.SwitchVendeurPopup.show(activity, null, selected -> { });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // typed at once, while the sellers are still being read
        ((EditText) dialog.findViewById(R.id.edt_search_vendeur)).setText("a");
        ViewGroup sellers = (ViewGroup) dialog.findViewById(R.id.container_vendeurs);
        // Waits for at most 100 rounds of 20 ms for seller rows. The dialog must still be open
        // once rows appear, even though the search text was typed before they existed.
        for (int i = 0; i < 100 && sellers.getChildCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(dialog.isShowing());
        assertTrue(sellers.getChildCount() > 0);
    }

    /** The smartbox retry popup, as a failed activation opens it: the back key leaves it open, for its buttons to answer the sale. */
    @Test
    public void smartboxRetryPopupIsNotClosedUnansweredByTheBackKey() throws Exception {
        // A sale with one line, built from the first article in the database, supplies the line
        // data the effect needs.
        fr.zalritia.core.model.document.LMBVente vente = new fr.zalritia.core.model.document.LMBVente();
        vente.addDocLineStdImpl(new fr.zalritia.core.model.articles.LMBArticle(fr.zalritia.core.database.QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1")), java.math.BigDecimal.ONE, null);
        // The retry popup is opened the way a failed activation opens it, with serial SN1 and an
        // answer callback that ignores the result.
        fr.zalritia.core.process.effetArticle.ArticleEffetListener.get().needRetrySmartBoxPopup(new fr.zalritia.core.process.effetArticle.effects.CoffretSmartbox(),
                new fr.zalritia.core.model.document.LMBDocLineVente.VentesContenuSN(0, 0, "SN1", java.math.BigDecimal.ONE, 1),
                new fr.zalritia.core.process.effetArticle.effects.EffectDatas.EffectLineData(activity, vente, (fr.zalritia.core.model.document.LMBDocLineStandard) vente.getContentList().get(0)), answer -> { });
        Dialog dialog = shown();
        // The back key must not dismiss the popup; it stays open until one of its buttons answers.
        dialog.onBackPressed();
        // shown runs the looper first, so any dismissal posted by the back key has already
        // happened before isShowing is read.
        assertTrue(shown().isShowing());
    }

    /**
     * Depth-first search that returns the first TextView (buttons and check boxes included) whose
     * text matches exactly, or null if none does. A missing label therefore surfaces as a
     * NullPointerException in the caller.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
