/*
 * Extends the inherited test menu with extra entries. Each entry is a TestMenuComponant holding a
 * label, a Type category and either a click listener or a window object. getMenuComponantsList
 * starts from the parent's list and appends to it, so the inherited entries come first. Several
 * listeners open a popup and act in its validation callback: clearing application data, looking up
 * a client by reference over HTTP, registering a payment mode for a chosen ReglementsTypes value,
 * or toggling debug flags. The RAM popup toggles the static TestMenuActivity.afficheRam, which is
 * shared with the parent class, and the RamTest enum supplies that popup's labels and current
 * states.
 */
package fr.zalritia.rovercash.maintenance;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import fr.zalritia.commons.maintenance.GenerateCreateMessageVente;
import fr.zalritia.commons.maintenance.MockConnecteurV2Window;
import fr.zalritia.commons.maintenance.TestMenuActivity;
import fr.zalritia.commons.popup.communication.CheckPopupNice;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.printer.displayer.customerDisplay.RCAfficheur;

import java.util.ArrayList;
import java.util.List;

public class RCTestsMenu extends TestMenuActivity {

    @Override
    protected List<TestMenuComponant> getMenuComponantsList() {
        // The parent's list is extended in place, so it has to be a mutable list.
        List<TestMenuComponant> componantList = super.getMenuComponantsList();

        // The listener fields used in these entries are already set, because field initializers
        // run during construction, before this method can be called.
        componantList.add(new TestMenuComponant("Recherche client par ref", Type.GESTION, getClient));
        componantList.add(new TestMenuComponant("Clear app datas", Type.GESTION, clearAppDatas));
        // LyfPayWindow is given this activity so it can inflate its layout and show toasts on it.
        componantList.add(new TestMenuComponant("LyfPay", Type.DEV, new LyfPayWindow(this)));
        componantList.add(new TestMenuComponant("Afficher la RAM", Type.DEV, showRam));
        componantList.add(new TestMenuComponant("Créer articles", Type.GESTION, new CreateArticleMaintenance(this)));
        componantList.add(new TestMenuComponant("Animation Marketing", Type.DEV, new AnimationMarketingWindow(this)));
        componantList.add(new TestMenuComponant("Générateur vente_create", Type.MAINTENANCE, new GenerateCreateMessageVente(this)));
        componantList.add(new TestMenuComponant("Test layout", Type.DEV, testLayout));
        componantList.add(new TestMenuComponant("Générateur de mouvement de caisse libre", Type.GESTION, new GenerateurMouvementCaisseLibreMaintenance(this)));
        componantList.add(new TestMenuComponant("Système de mock pour le connecteur v2", Type.GESTION, new MockConnecteurV2Window(this)));
        componantList.add(new TestMenuComponant("Ajouter des modes de règlements", Type.DEV, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Selectable> list = new ArrayList<>();
                // i advances in step with values(), so each Selectable's id equals the position of
                // its type. Copying i into the final id lets the anonymous class capture it.
                int i = 0;
                for(final ReglementsTypes type : ReglementsTypes.values()){
                    final int id = i;
                    list.add(new Selectable() {
                        @Override
                        public long getId() {
                            return id;
                        }

                        @Override
                        public String getLabel(Context context) {
                            return type.name();
                        }
                    });
                    i++;
                }

                // The popup lists one radio item per ReglementsTypes constant, in declaration
                // order.
                RadioPopupNice radioPopupNice = new RadioPopupNice("Modes");
                radioPopupNice.setSelectableItems(list);
                radioPopupNice.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onChoiceDone(Selectable checkedItem) {
                        // Reverses the mapping built in the loop: an item made from the third
                        // constant has id 2, and values()[2] returns that same constant.
                        ReglementsTypes type = ReglementsTypes.values()[(int) checkedItem.getId()];
                        // Creates the mode from the chosen type, using the type's own direction
                        // and its name for both text arguments. The "OK" popup is then shown
                        // without checking any result.
                        ReglementMode.createForNoLMB(false, null, null, ReglementType.createForNoLMB(type, type.getDirection(), type.name(), type.name()));
                        MessagePopupNice.show(getActivity(), "OK");
                    }
                });
                radioPopupNice.show(getActivity());

            }
        }));
        componantList.add(new TestMenuComponant("Afficheur RC", Type.GESTION, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends through the display's singleton instance. Each outcome shows a popup and
                // writes a warning-level log line tagged with this class.
                RCAfficheur.getInstance().post(new LineDisplayerCallback() {
                    @Override
                    public void onSuccess() {
                        MessagePopupNice.show(getActivity(), "Success");
                        Log_Dev.afficheur_client.w(RCTestsMenu.class, "SendingThread.onSuccess", "Successfully sent!", false);
                    }

                    @Override
                    public void onFailed() {
                        MessagePopupNice.show(getActivity(), "Fail");
                        Log_Dev.afficheur_client.w(RCTestsMenu.class, "SendingThread.onFailed", "Fail to send the msg", false);

                    }
                });
            }
        }));
        componantList.add(new TestMenuComponant("FA Test", Type.GESTION, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagePopupNice.show(getActivity(), "Dans vos paramètres, connectez vos deux appareils en Bluetooth pour la première fois puis revenez scanner le QRCode.", "Veuillez appairer vos deux appareils", "OK");
            }
        }));
        return componantList;
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Pressing back closes this menu activity and returns true.
        finish();
        return true;
    }

    private View.OnClickListener testLayout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens TestLayoutActivity on top of this menu.
            Intent intent = new Intent(getActivity(), TestLayoutActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener clearAppDatas = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            YesNoPopupNice popup = new YesNoPopupNice("Supprimer toutes les données de l'application ?");
            popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    // Data is wiped only on a yes answer; a no does nothing.
                    if(yes){
                        CommonsCore.clearApplicationUserData(RCTestsMenu.this);
                    }
                }
            });

            popup.show(RCTestsMenu.this);
        }
    };

    private View.OnClickListener getClient = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The validation callback runs only after the user confirms the typed reference.
            InputPopupNice input = new InputPopupNice("Saisir la ref interne GL");
            input.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String enteredText) {
                    // The entered text is passed unchanged as the reference. A found client shows
                    // its display name, a not-found response shows a short toast, and any other
                    // error toasts its description.
                    GLHttpRequest.ClientRequest.get(enteredText, new GLHttpRequest.ClientRequest.GetClientListener() {
                        @Override
                        protected void onFound(GLClient glClient) {
                            new MessagePopupNice(glClient.getDisplayableName(), "").show(RCTestsMenu.this.getActivity());
                        }

                        @Override
                        protected void onNotFound(int responseCode) {
                            RCToast.makeText(RCTestsMenu.this.getActivity(),"pas trouvé");
                        }

                        @Override
                        protected void onError(int code, String descr) {
                            RCToast.makeText(RCTestsMenu.this.getActivity(),descr);
                        }
                    });
                }
            });
            input.show(RCTestsMenu.this.getActivity());
        }
    };

    PerformedClickListener showRam = new PerformedClickListener(null) {
        @Override
        public void performClick(View v) {
            // Built fresh on each click, so the checkbox states reflect the settings at that
            // moment.
            CheckPopupNice input = new CheckPopupNice("Debug Holder");
            RamTest[] values = RamTest.values();
            for (RamTest value : values) {
                // Each constant is refreshed first, because the values passed to the enum
                // constructors were read only once, when RamTest was initialised, and may be stale
                // by now.
                value.refreshValue();
                // The constant itself is stored as the item's payload so that the validation
                // callback can cast it back to RamTest.
                input.addCheckableItem(new CheckPopupNice.Checkable(value.lib, value.value, value));
            }

            input.setOnValidateListener(new CheckPopupNice.OnPopupValidatedListener() {
                @Override
                public void onChoiceDone(List<CheckPopupNice.Checkable> checkedItems, List<CheckPopupNice.Checkable> uncheckedItems) {
                    // A checked SHOW_RAM sets the shared flag to true.
                    for (CheckPopupNice.Checkable checkable : checkedItems) {
                        RamTest ramTest = (RamTest) checkable.get();
                        switch (ramTest) {
                            case SHOW_RAM:
                                TestMenuActivity.afficheRam = true;
                                break;
                            case AFFICHEUR_CLIENT:
                                break;
                        }
                    }

                    // An unchecked SHOW_RAM sets the shared flag to false.
                    for (CheckPopupNice.Checkable checkable : uncheckedItems) {
                        RamTest ramTest = (RamTest) checkable.get();
                        switch (ramTest) {
                            case SHOW_RAM:
                                TestMenuActivity.afficheRam = false;
                                break;
                            case AFFICHEUR_CLIENT:
                                break;
                        }
                    }
                }
            });

            input.show(RCTestsMenu.this.getActivity());
        }
    };

    /**
     * Entries of the debug popup, each with a label and the current state of the setting it
     * reflects.
     */
    public enum RamTest{

        SHOW_RAM("Afficher la RAM", TestMenuActivity.afficheRam),
        AFFICHEUR_CLIENT("Afficher l'afficheur client", Fonctionnalites.materiel.afficheurClient.get());

        public String lib;
        /**
         * Mutable and shared by every use of the constant, since each enum constant exists once;
         * refreshValue overwrites it.
         */
        public boolean value;

        RamTest(String lib, boolean value) {
            this.lib = lib;
            this.value = value;
        }

        /**
         * Re-reads the live setting behind this constant: the feature flag for the customer
         * display, or the static RAM flag.
         */
        void refreshValue(){
            switch (this){
                case AFFICHEUR_CLIENT:
                    this.value = Fonctionnalites.materiel.afficheurClient.get();
                    break;
                case SHOW_RAM:
                    this.value = TestMenuActivity.afficheRam;
                    break;
            }
        }

    }
}
