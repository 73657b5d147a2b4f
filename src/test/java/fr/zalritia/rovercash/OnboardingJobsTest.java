/*
 * Runs the app's launch screen under Robolectric against a back office the test starts itself,
 * whose address reaches the app through a system property. The tests check the launch buttons, log
 * in with a known or an unknown access code and wait for synchronisation to write the seller. A
 * free account awaiting validation must start on the waiting page. Login and synchronisation
 * finish on other threads, so waits poll the main looper with sleeps.
 */
package fr.zalritia.rovercash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.zalritia.commons.activities.configuration.DemoStartActivity;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.profile.ProfileHolder;
import standin.backoffice.BackOfficeStandIn;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The onboarding (launch screen) as the app runs it, against the back-office stand-in. Native
 * graphics, as the start draws it; it also gives these tests their own sandbox, apart from the
 * core tests' statics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
public class OnboardingJobsTest {

    /**
     * Static: the back office is started by the first setUp and kept for every later test in the
     * JVM.
     */
    private static BackOfficeStandIn backOffice;

    @Before
    public void setUp() throws Exception {
        if (backOffice == null) backOffice = new BackOfficeStandIn("ONB-2026").start();
        // HTTP requests of the app go to the started back office's licence centre address.
        System.setProperty(RCHttpRequestNew.URL_PROPERTY, backOffice.getLicenceCentreUrl());
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the launch flow meets no permission
        // refusal.
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void tearDown() {
        // The till's daemons of this shop stop with the test, as they do when the app closes.
        ConnecteurManager.getInstance().stop();
    }

    @Test
    public void launchScreenOffersDemoAccountCreationAndLogin() {
        Activity launch = Robolectric.buildActivity(RCLaunchActivity.class).setup().get();
        assertTrue(launch.findViewById(R.id.btn_connecter).isShown());
        assertTrue(launch.findViewById(R.id.btn_creer_compte).isShown());
        // The demo link must start DemoStartActivity, read from the launch activity's next started
        // intent.
        launch.findViewById(R.id.txt_demo).performClick();
        assertEquals(DemoStartActivity.class.getName(), Shadows.shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    /** The shop's account is created on the back office from its access code, then the till logs in with it and pulls its messages. */
    @Test
    public void accountCreatedFromTheLaunchScreenLogsIn() throws Exception {
        // Seller 7 is placed on the back office; synchronisation must copy it into the vendeurs
        // table.
        backOffice.put("user", "7", new JSONObject().put("id_vendeur", 7).put("nom", "Durand").put("prenom", "Zoé"));
        connect(backOffice.getActivationCode());
        // Waits until synchronisation has written the seller.
        waitFor(() -> QueryExecutor.getCountOf("vendeurs", "id_vendeur = 7") == 1);
        assertTrue(ProfileHolder.getInstance().getActiveProfile().isLMBProfile());
        assertEquals(1, QueryExecutor.getCountOf("vendeurs", "id_vendeur = 7 AND nom = 'Durand'"));
        // The licence centre refuses: the shop runs unlicensed.
        assertFalse(RoverCashLicense.getInstance().isLicenseConnected());
    }

    @Test
    public void wrongAccessCodeRefused() throws Exception {
        // An unknown code must end in a dialog with the refusal text and leave no profile saved.
        connect("MAUVAIS-CODE");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Code d'activation inconnu"));
        assertTrue(RoverCashProfiles.getAllProfiles(false).isEmpty());
    }

    /** A shop on a free account that waits for its email validation starts again on the waiting page. */
    @Test
    public void freeAccountAwaitingValidationStartsOnTheWaitingPage() throws Exception {
        boolean[] created = new boolean[1];
        // Creates the free profile; the callback sets the flag, which the wait polls.
        RoverCashProfiles.handleLiteProfileConfiguration(RuntimeEnvironment.getApplication(), null, () -> created[0] = true);
        waitFor(() -> created[0]);
        try {
            Activity launch = Robolectric.buildActivity(RCLaunchActivity.class).setup().get();
            assertTrue(launch.findViewById(R.id.btn_renvoyer_lien).isShown());
        } finally {
            // The profile is unselected whatever the assertion's result, so later tests do not
            // start on it.
            ProfileHolder.getInstance().unselectActiveProfile();
        }
    }

    /** Launch screen: log in, type the back office's address and the code, validate; the synchronisation screen opens. */
    private void connect(String code) throws Exception {
        Activity launch = Robolectric.buildActivity(RCLaunchActivity.class).setup().get();
        launch.findViewById(R.id.btn_connecter).performClick();
        // Moves the looper clock 200 ms so the login form is shown before its fields are filled.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ((TextView) launch.findViewById(R.id.edt_identifiant_url)).setText(backOffice.getBackOfficeUrl());
        ((TextView) launch.findViewById(R.id.edt_code_acces)).setText(code);
        launch.findViewById(R.id.btn_valider_identifiants).performClick();
        // Validation must start the synchronisation screen; it is built and set up so
        // synchronisation actually runs.
        Intent sync = Shadows.shadowOf(launch).getNextStartedActivity();
        assertNotNull(sync);
        Robolectric.buildActivity(Class.forName(sync.getComponent().getClassName()).asSubclass(Activity.class), sync).setup();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds, each sleeping 25 ms and moving the looper clock 25 ms, about 15 s in
        // all. It returns silently on timeout, leaving the caller's assertions to fail.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
    }

    private static String texts(View view) {
        // Gathers depth-first the text of every TextView, each followed by a newline, so a message
        // can be found anywhere in a dialog.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
