/*
 * Exercises the cash drawer of the demo shop under Robolectric: opening with a counted float, cash
 * brought in and taken out, controls whose count differs from the expected amount, and closing.
 * Every count is built by especes, which adds one cash amount in the current currency to a
 * ControleDeCaisse, and every asynchronous validation reports into a one-element array read by
 * await. Within each test the steps run in order: initFirstTiroir before the opening, the opening
 * before any operation, control or closing. Expected totals are compared with compareTo, so
 * BigDecimal scale does not matter.
 */
package fr.zalritia.core.caisse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;

import fr.zalritia.core.DemoShop;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation.TiroirCaisseOperationType;

import static org.junit.Assert.*;

/** The till of the demo shop: opened with a float, cash in and out, a control that differs, closed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaisseJobsTest {

    /**
     * Polls box up to 400 times, 10 ms apart, idling the main looper so posted callbacks run, then
     * fails if nothing arrived; the unchecked cast lets callers assign or instanceof-test the
     * value, so a value of the wrong type only shows up at the caller.
     */
    private static <T> T await(Object[] box) throws InterruptedException {
        for (int i = 0; i < 400 && box[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(box[0]);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    private static ControleDeCaisse especes(ControleDeCaisse controle, String montant) {
        // The count is recorded against the incoming cash payment type and the shop's current
        // currency only, so every control built here is a cash count.
        ControleReglementType type = new ControleReglementType(ReglementType.getEspeceEntrantID());
        type.add(DeviseHolder.getInstance().getCurrentDevise().getKeyValue(), new BigDecimal(montant), 1);
        controle.addControle(type);
        return controle;
    }

    /**
     * Validates a cash deposit or withdrawal counted at montant and asserts it succeeded; both
     * callbacks fill the box, so an error result reaches the isSuccess assertion instead of
     * running out the wait.
     */
    private static void operation(OperationsDeCaisse.OperationType type, TiroirCaisseOperationType op, String montant) throws Exception {
        Object[] box = new Object[1];
        OperationsDeCaisse.validateOperation(new OperationsDeCaisse.ValidateOperationProcess.Classic(type, op, new TiroirCaisseOperationType.Infos()),
                especes(new ControleDeCaisse(), montant), new OperationsDeCaisse.ValidateOperationProcess.IValidateOperationProcess() {
                    public void onSuccess(OperationsDeCaisse.ResultValidateProcess result) { box[0] = result; }
                    public void onError(OperationsDeCaisse.ResultValidateProcess result) { box[0] = result; }
                });
        assertTrue(((OperationsDeCaisse.ResultValidateProcess) await(box)).isSuccess());
    }

    @Test
    public void tillOpensMovesIsControlledAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DemoShop.open(app);
        TerminalCaisseHolder.getInstance().initFirstTiroir();
        assertTrue(TerminalCaisseHolder.getInstance().hasTiroir());
        LMBVendeur vendeur = new LMBVendeur();
        long especes = ReglementType.getEspeceEntrantID();

        Object[] opened = new Object[1];
        OuvertureDeCaisse ouverture = new OuvertureDeCaisse();
        // The opening float is a counted 100 in cash.
        especes(ouverture.getControleDeCaisse(), "100");
        ouverture.valider(app, vendeur, null, new OuvertureDeCaisse.OuvertureValidationListener() {
            public void onFinished(TiroirCaisseControle controle, OperationsDeCaisse.ResultValidateProcess process) { opened[0] = controle; }
            public void onError(String message) { opened[0] = "error " + message; }
        });
        // onError stores a String, so a failed opening shows up as a failed instanceof check
        // rather than a timeout.
        assertTrue(await(opened) instanceof TiroirCaisseControle);
        assertTrue(TerminalCaisseHolder.getInstance().isTerminalOpen());

        // Expected cash after these two steps: 100 float + 50 brought in - 20 taken out = 130.
        operation(OperationsDeCaisse.OperationType.apport, TiroirCaisseOperationType.apport_externe, "50");
        operation(OperationsDeCaisse.OperationType.prelevement, TiroirCaisseOperationType.prelevement_externe, "20");

        // A count of 125 against the expected 130, a shortfall of 5; before validation the
        // expected total still reads 130.
        ControleDeCaisse controle = especes(new ControleDeCaisse(), "125");
        assertEquals(0, new BigDecimal("130").compareTo(controle.getTheoriqueReglementType(especes).getTotalByDevise(DeviseHolder.getInstance().getCurrentDevise().getKeyValue())));
        Object[] controlled = new Object[1];
        controle.valider(app, vendeur, new ControleDeCaisse.IControleValidation() {
            public void onSucess(TiroirCaisseControle c) { controlled[0] = c; }
            public void onFailed(TiroirCaisseControle c, String message) { controlled[0] = "error " + message; }
        });
        assertTrue(await(controlled) instanceof TiroirCaisseControle);
        // After validation a fresh control expects 125, so the validated count has become the new
        // expected cash.
        assertEquals(0, new BigDecimal("125").compareTo(new ControleDeCaisse().getTheoriqueReglementType(especes).getTotalByDevise(DeviseHolder.getInstance().getCurrentDevise().getKeyValue())));

        Object[] closed = new Object[1];
        FermetureDeCaisse fermeture = new FermetureDeCaisse();
        // The closing counts exactly the expected 125.
        especes(fermeture.getControleDeCaisse(), "125");
        fermeture.valider(app, vendeur, null, null, new FermetureDeCaisse.FermetureValidationListener() {
            public void onFailed(FermetureDeCaisse.ResultValidationControle result, String message) { closed[0] = "error " + message; }
            public void onFinished(FermetureDeCaisse.ResultValidationControle result) { closed[0] = result; }
        });
        assertTrue(await(closed) instanceof FermetureDeCaisse.ResultValidationControle);
        // The drawer held by the terminal, not only the terminal, must report closed.
        assertFalse(TerminalCaisseHolder.getInstance().getTiroirCaisse().isOpen());
    }

    @Test
    public void closingWithTwoCurrenciesWithdrawsTheExcessOfOneAndBringsTheShortfallOfTheOther() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.database.sqlite.SQLiteDatabase db = DemoShop.open(app);
        TerminalCaisseHolder.getInstance().initFirstTiroir();
        // A second currency with id 2 is inserted straight into the shop database, so the closing
        // has two currencies to settle.
        db.execSQL("INSERT INTO devises (id_devise, lib, libs, symbole, abrev, taux_change, active, symbole_is_after_price, nb_decimals) VALUES (2, 'Dollar', 'Dollars', 'USD', '$', 1, 1, '1', 2)");
        LMBVendeur vendeur = new LMBVendeur();
        long eur = DeviseHolder.getInstance().getCurrentDevise().getKeyValue();
        Object[] opened = new Object[1];
        OuvertureDeCaisse ouverture = new OuvertureDeCaisse();
        // The drawer opens with 125 counted in the current currency and nothing in currency 2.
        especes(ouverture.getControleDeCaisse(), "125");
        ouverture.valider(app, vendeur, null, new OuvertureDeCaisse.OuvertureValidationListener() {
            public void onFinished(TiroirCaisseControle controle, OperationsDeCaisse.ResultValidateProcess process) { opened[0] = controle; }
            public void onError(String message) { opened[0] = "error " + message; }
        });
        assertTrue(await(opened) instanceof TiroirCaisseControle);

        // the drawer holds 125 EUR and no USD; 100 EUR and 50 USD are carried over
        fr.zalritia.core.model.caisseControle.CaisseDetails fond = new fr.zalritia.core.model.caisseControle.CaisseDetails();
        // Amounts to carry over per currency: 100 of the current currency and 50 of currency 2.
        fond.addEspeceMouv(eur, new BigDecimal("100"), 1);
        fond.addEspeceMouv(2, new BigDecimal("50"), 1);
        Object[] closed = new Object[1];
        FermetureDeCaisse fermeture = new FermetureDeCaisse();
        especes(fermeture.getControleDeCaisse(), "125");
        // With fond passed, the closing moves cash so the drawer matches the carry-over: 125 - 100
        // = 25 of the current currency go out and 50 - 0 = 50 of currency 2 come in.
        fermeture.valider(app, vendeur, fond, null, new FermetureDeCaisse.FermetureValidationListener() {
            public void onFailed(FermetureDeCaisse.ResultValidationControle result, String message) { closed[0] = "error " + message; }
            public void onFinished(FermetureDeCaisse.ResultValidationControle result) { closed[0] = result; }
        });
        assertTrue(await(closed) instanceof FermetureDeCaisse.ResultValidationControle);
        // the 25 EUR too many leave the drawer and the 50 USD missing are brought in
        String moved = "SELECT sum(montant) FROM tiroir_caisses_moves WHERE source_type = 'transfert' AND id_devise = ";
        // Transfers are summed per currency with their sign: -25 is the outflow of the excess, 50
        // the inflow of the shortfall.
        assertEquals(-25, android.database.DatabaseUtils.longForQuery(db, moved + eur, null));
        assertEquals(50, android.database.DatabaseUtils.longForQuery(db, moved + 2, null));
    }

    /** A control, as the count screens validate it, that finds 90 € where 100 € are expected: the till then holds 90 €. */
    @Test
    public void controlWithAShortageBringsTheTillDownToTheCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DemoShop.open(app);
        TerminalCaisseHolder.getInstance().initFirstTiroir();
        long especes = ReglementType.getEspeceEntrantID();
        long eur = DeviseHolder.getInstance().getCurrentDevise().getKeyValue();
        Object[] opened = new Object[1];
        OuvertureDeCaisse ouverture = new OuvertureDeCaisse();
        especes(ouverture.getControleDeCaisse(), "100");
        ouverture.valider(app, new LMBVendeur(), null, new OuvertureDeCaisse.OuvertureValidationListener() {
            public void onFinished(TiroirCaisseControle controle, OperationsDeCaisse.ResultValidateProcess process) { opened[0] = controle; }
            public void onError(String message) { opened[0] = "error " + message; }
        });
        assertTrue(await(opened) instanceof TiroirCaisseControle);

        // The manager validates the control the way the count screens do; only the cash of the
        // current currency is counted, at 90 against an expected 100.
        fr.zalritia.core.model.caisseControle.ControleCaisseManager manager = new fr.zalritia.core.model.caisseControle.ControleCaisseManager();
        manager.setDetailsControledEspeces(eur, new BigDecimal("90"), 1);
        Object[] controlled = new Object[1];
        // The callback stores whatever result arrives, so await only checks that validation
        // answered; the outcome is judged by the expected total below.
        manager.validate(app, TiroirCaisseControle.CaisseControleType.controle, false, result -> controlled[0] = result);
        await(controlled);
        // The expected cash drops from 100 to the counted 90.
        assertEquals(0, new BigDecimal("90").compareTo(new ControleDeCaisse().getTheoriqueReglementType(especes).getTotalByDevise(eur)));
    }
}
