/*
 * Builds an editable identity form for an invoice as three titled blocks (organisation, client,
 * address) and writes edited values back into the same LMBFacture. The constructor creates the
 * blocks, addViewToContainer adds each block's view to the given layout in that order, and save
 * asks each block to save in the same order. Each block lists its FillFieldLine rows through
 * getLines. Every row seeds itself from the invoice, an empty string or a default, and its save
 * override calls the matching setter on the invoice. All rows share the activity and facture held
 * by the enclosing instance.
 */
package fr.zalritia.commons.popup.factureEdition;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.clients.ClientEditionBlocs;
import fr.zalritia.commons.graphics.view.fillField.CountrySelectorFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.SpinnerFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.document.LMBFacture;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FactureEditionBlocs {
    private Activity activity;
    private LMBFacture facture;
    private OrganisationBloc organisationBloc;
    private ClientBloc clientBloc;
    private AdresseBloc adresseBloc;
    /**
     * activity and facture must be assigned before initBlocs, because each block's constructor
     * already reads them to build its title, icon and rows.
     */
    public FactureEditionBlocs(Activity activity, LMBFacture facture){
        this.activity = activity;
        this.facture = facture;

        initBlocs();
    }

    private void initBlocs(){
        organisationBloc = new OrganisationBloc();
        clientBloc = new ClientBloc();
        adresseBloc = new AdresseBloc();
    }

    /**
     * Adds the blocks top to bottom as organisation, client, address; each initBloc receives the
     * activity to build its view.
     */
    public void addViewToContainer(LinearLayout container){
        container.addView(organisationBloc.initBloc(activity));
        container.addView(clientBloc.initBloc(activity));
        container.addView(adresseBloc.initBloc(activity));
    }

    /**
     * Saves the blocks in the order they are displayed. Values reach the invoice through the
     * setters called in the row save overrides below.
     */
    public void save(){
        organisationBloc.save();
        clientBloc.save();
        adresseBloc.save();
    }

    /**
     * Adds the block's rows at construction time by calling getLines from this constructor. That
     * call runs before any subclass constructor body, so implementations build rows only from the
     * enclosing activity and facture and keep no fields of their own.
     */
    public abstract class FactureEditionBloc extends ClientEditionBlocs.ClientDataBloc {
        public FactureEditionBloc(String title, Drawable icon) {
            super(title, icon);
            for(FillFieldLine line : getLines()){
                addFieldFillLine(line);
            }
        }
        /**
         * Returns the rows in display order. It is called once per block, from the constructor
         * above.
         */
        protected abstract List<FillFieldLine> getLines();
    }

    public class ClientBloc extends FactureEditionBloc{

        public ClientBloc(){
            super(activity.getString(R.string.client), ContextCompat.getDrawable(activity,R.drawable.user_full_64));
        }

        @Override
        protected List<FillFieldLine> getLines() {
            List<FillFieldLine> out = new ArrayList<>();
            FillFieldLine civilite = getClientCivilite();
            out.add(civilite);
            out.addAll(getClientNomPrenom());
            return out;
        }

        private FillFieldLine getClientCivilite(){
            List<LMBCivilite> list;
            // GL applications only offer the civilities whose ref is M or MME; other applications
            // list every stored civility.
            if(ApplicationTemplate.isGL()){
                list = UIFront.getListOf(new LMBSimpleSelect(LMBCivilite.class, "ref_civilite IN ('M','MME')"));
            } else {
                list = UIFront.getListOf(new LMBSimpleSelect(LMBCivilite.class));
            }
            LMBCivilite selectedValue = null;
            // An empty civility leaves the spinner with no preselection. Otherwise the stored
            // abbreviation is wrapped in quotes by sqlEscapeString, with any inner quote doubled,
            // before it is joined into the where clause.
            if(!facture.getCivilite().isEmpty()){
                String finalCivilite = DatabaseUtils.sqlEscapeString(facture.getCivilite());
                selectedValue = UIFront.get(LMBCivilite.class, "abrev = " + finalCivilite);
            }
            return new SpinnerFillFieldLine.ClientData<LMBCivilite>(activity.getResources().getString(R.string.hint_civ), LINE_STYLE.CLIENT_DATA, list, selectedValue, null) {
                @Override
                public void save(LMBCivilite data) {
                    facture.setCivilite(data, activity);
                }

                @Override
                public boolean checkValue(LMBCivilite value) {
                    // The row is valid only once a civility is chosen; a null selection fails.
                    return value != null;
                }
            };
        }
        private List<FillFieldLine> getClientNomPrenom(){
            List<FillFieldLine> out = new ArrayList<>();
            // Last and first names are read from the invoice's raw data keys nom and prenom. Both
            // rows reject blank input and log under their own Log_User elements.
            String nom = facture.getDataAsString("nom");
            String prenom = facture.getDataAsString("prenom");
            out.add(new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_nom), LINE_STYLE.CLIENT_DATA, nom, Log_User.Element.FICHE_CLIENT_NOM) {
                @Override
                public void save(String data) {
                    facture.setNom(data);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }
            });
            out.add(new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_prenom), LINE_STYLE.CLIENT_DATA, prenom, Log_User.Element.FICHE_CLIENT_PRENOM) {
                @Override
                public void save(String data) {
                    facture.setPrenom(data);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }
            });
            return out;
        }
    }
    public class OrganisationBloc extends FactureEditionBloc{
        public OrganisationBloc(){
            super(activity.getString(R.string.organisation), ContextCompat.getDrawable(activity,R.drawable.building));
        }

        @Override
        protected List<FillFieldLine> getLines() {
            List<FillFieldLine> out = new ArrayList<>();
            out.add(getOrganisationType());
            out.add(getNomEntreprise());
            out.add(getTvaIntraLine());
            out.add(getSirenLine());
            return out;
        }

        private FillFieldLine getOrganisationType(){
            // The organisation type, VAT number and SIREN rows start empty instead of reading the
            // invoice, and pass no Log_User element. Like the other text rows, they reject blank
            // input.
            return new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.type_organisation), LINE_STYLE.CLIENT_DATA, "", null) {
                @Override
                public void save(String data) {
                    facture.setOrganisationType(data);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }
            };
        }

        private FillFieldLine getNomEntreprise(){
            // The company name is prefilled from the organisation data key and written back
            // through setOrganisation.
            String value = facture.getDataAsString("organisation");
            return new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.nom_entreprise), LINE_STYLE.CLIENT_DATA, value, null) {
                @Override
                public void save(String data) {
                    facture.setOrganisation(data);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }
            };
        }
        private FillFieldLine getTvaIntraLine(){
            return new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.company_tva), LINE_STYLE.CLIENT_DATA, "", null) {
                @Override
                public void save(String data) {
                    facture.setOrganisationFiscalId(data);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }
            };
        }
        private FillFieldLine getSirenLine(){
            return new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.siren), LINE_STYLE.CLIENT_DATA, "", null) {
                @Override
                public void save(String data) {
                    facture.setOrganisationLegalId(data);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }
            };
        }
    }

    public class AdresseBloc extends FactureEditionBloc{
        public AdresseBloc(){
            super(activity.getString(R.string.address), ContextCompat.getDrawable(activity,R.drawable.letter_grey));
        }


        @Override
        protected List<FillFieldLine> getLines() {
            List<FillFieldLine> out = new ArrayList<>();
            out.add(getAdresseLine());
            out.add(getCpLine());
            out.add(getVilleLine());
            out.add(getPaysLine());
            return out;
        }

        private FillFieldLine getAdresseLine(){
            // The address, postcode and city rows each prefill from the invoice data key of the
            // same name and reject blank input.
            String value = facture.getDataAsString("adresse");
            return new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.hint_adresse), LINE_STYLE.CLIENT_DATA, value, null) {
                @Override
                public void save(String data) {
                    facture.setAdresse(data);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }
            };
        }
        private FillFieldLine getCpLine(){
            String value = facture.getDataAsString("cp");
            return new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.cp), LINE_STYLE.CLIENT_DATA, value, null) {
                @Override
                public void save(String data) {
                    facture.setCp(data);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }
            };
        }
        private FillFieldLine getVilleLine(){
            String value = facture.getDataAsString("ville");
            return new TextFillFieldLine.ClientDataLine(activity.getResources().getString(R.string.city), LINE_STYLE.CLIENT_DATA, value, null) {
                @Override
                public void save(String data) {
                    facture.setVille(data);
                }

                @Override
                public boolean checkValue(String value) {
                    return StringUtils.isNotBlank(value);
                }
            };
        }
        private FillFieldLine getPaysLine(){
            List<LMBPays> list = UIFront.getListOf(new LMBSimpleSelect(LMBPays.class));
            // A negative id means the invoice holds no country. The ROVERCASH_ID_COUNTRY mapping
            // variable then supplies the id, so for example a stored -1 opens the selector on that
            // configured country.
            long id_pays = facture.getDataAsLong("id_pays");
            if (id_pays < 0) {
                id_pays = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY);
            }
            // The resolved id, stored or default, picks the initial selection among the full
            // country list loaded above.
            LMBPays value = UIFront.getById(LMBPays.class, id_pays);
            return new CountrySelectorFillFieldLine(activity.getResources().getString(R.string.country), LINE_STYLE.CLIENT_DATA, list, value, null) {
                @Override
                public void save(LMBPays data) {
                    facture.setPays(data, activity);
                }

                @Override
                public boolean checkValue(LMBPays value) {
                    // checkValue returns true for any value, including null, so the country row
                    // imposes no check of its own.
                    return true;
                }
            };
        }
    }
}
