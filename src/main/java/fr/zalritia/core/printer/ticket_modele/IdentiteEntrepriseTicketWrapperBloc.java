/*
 * Builds the identity header of a printed ticket from configured company and store variables.
 * Block parameters (source, position, which contact lines to show) are read by manageParams and
 * written back under the same keys by toJson. On print, manageJSONWrapper calls
 * addInfosEntreprise, which loads the holder through initInfosEntreprise, then the
 * addInfosDocument hook. This base class loads the holder but adds no line itself. Subclasses
 * override addInfosEntreprise, call super first, and then print from the holder. The nested holder
 * can also render a full identity block on its own.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.StringsUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IdentiteEntrepriseTicketWrapperBloc extends TicketWrapperBloc {

    public enum Source {
        centre_profit, entreprise
    }

    /**
     * Selects whether name, SIRET, address, city, country, email and phone come from the company
     * or from the store variables.
     */
    protected Source source = Source.entreprise;
    protected JsonWrapperReader.TextAlign position = JsonWrapperReader.TextAlign.CENTER;

    private static final String SHOW_TELEPHONE = "show_telephone";
    private static final String SHOW_EMAIL = "show_email";
    private static final String SHOW_WEBSITE = "show_website";
    private static final String SOURCE = "source";
    private static final String POSITION = "position";

    /**
     * Created once per block and refilled each time initInfosEntreprise runs.
     */
    protected IdentiteEntrepriseHolderWrapper holder;

    public IdentiteEntrepriseTicketWrapperBloc() {
        super();
        holder = new IdentiteEntrepriseHolderWrapper();
    }

    @Override
    public void manageParams() {
        try {
            // A value that names no Source constant is logged and falls back to the company.
            this.source = Source.valueOf(GetterUtil.getString(params, SOURCE));
        } catch (IllegalArgumentException e) {
            Log_Dev.ticket.w(getClass(), "manageParams", "Erreur lors de la lecture du param source "+e.getMessage());
            this.source = Source.entreprise;
        }
        // Each flag defaults to true when the parameter is absent.
        this.holder.showTelephone = GetterUtil.getBoolean(params, SHOW_TELEPHONE, true);
        this.holder.showEmail = GetterUtil.getBoolean(params, SHOW_EMAIL, true);
        this.holder.showWebSite = GetterUtil.getBoolean(params, SHOW_WEBSITE, true);


        try {
            // Same fallback as the source, but to centered text and without logging.
            this.position = JsonWrapperReader.TextAlign.valueOf(GetterUtil.getString(params, POSITION));
        } catch (IllegalArgumentException e) {
            this.position = JsonWrapperReader.TextAlign.CENTER;
        }
    }

    public void setSource(Source source) {
        this.source = source;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jblock = new JSONObject();
        try {
        	jblock.put(SHOW_TELEPHONE, this.holder.showTelephone);
        	jblock.put(SHOW_EMAIL, this.holder.showEmail);
        	jblock.put(SHOW_WEBSITE, this.holder.showWebSite);
        	jblock.put(SOURCE, source.toString());
        	jblock.put(POSITION, position.name());
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return jblock;
    }

    @Override
    public BlocType getType() {
        return BlocType.IdentiteEntreprise;
    }
 
	@Override
	public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBModelParam modelParam) {
		addInfosEntreprise(context, jsonWrapper);
		addInfosDocument(context, document, jsonWrapper);
		return jsonWrapper;
	}

	/**
	 * Reads the variables again on each call, so a changed configuration shows up on the next
	 * print.
	 */
	public static HashMap<String, String> getInfosEntreprise() {
		MappingManager mappingManager = MappingManager.getInstance();
		// The capacity is only a sizing hint; the map holds 19 entries and grows as needed.
		HashMap<String, String> variables = new HashMap<>(11);

		variables.put("informations_entreprise_nom", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_NAME));
		variables.put("informations_entreprise_text_adresse", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_ADDRESS));
		variables.put("informations_entreprise_code_postal", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_CP));
		variables.put("informations_entreprise_ville", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_CITY));
		variables.put("informations_entreprise_pays", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_COUNTRY));
		variables.put("informations_entreprise_email", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_MAIL));
		variables.put("informations_entreprise_tel", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_PHONE));
		variables.put("informations_entreprise_url", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_WEBSITE));
		variables.put("informations_entreprise_siret", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_SIRET));
		variables.put("informations_entreprise_tva_intra", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_TVA));
		variables.put("informations_entreprise_code_activite", mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_APE));

		variables.put("informations_magasin_lib", mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_NAME));
		variables.put("informations_magasin_siret", mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_SIRET));
		variables.put("informations_magasin_text_adresse", mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_ADDRESS));
		variables.put("informations_magasin_code_postal", mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_CP));
		variables.put("informations_magasin_ville", mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_CITY));
		variables.put("informations_magasin_pays", mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_COUNTRY));
		variables.put("informations_magasin_email", mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_MAIL));
		variables.put("informations_magasin_tel", mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_PHONE));
		return variables;
	}

    /**
     * Overwrites every holder field that it sets on each call, so values from an earlier print
     * never remain.
     */
    protected void initInfosEntreprise() {
        HashMap<String, String> variables = getInfosEntreprise();
        if (source.equals(Source.entreprise)) {
            this.holder.companyName = GetterUtil.getString(variables, "informations_entreprise_nom");
            this.holder.companySiret = GetterUtil.getString(variables, "informations_entreprise_siret");

            this.holder.companyAddress = GetterUtil.getString(variables, "informations_entreprise_text_adresse");
            this.holder.companyCP = GetterUtil.getString(variables, "informations_entreprise_code_postal");
            this.holder.companyCity = GetterUtil.getString(variables, "informations_entreprise_ville");
            this.holder.companyCountry = GetterUtil.getString(variables, "informations_entreprise_pays");

            this.holder.companyEmail = GetterUtil.getString(variables, "informations_entreprise_email");
            this.holder.companyPhone = GetterUtil.getString(variables, "informations_entreprise_tel");
        } else {
            this.holder.companyName = GetterUtil.getString(variables, "informations_magasin_lib");
            this.holder.companySiret = GetterUtil.getString(variables, "informations_magasin_siret");

            this.holder.companyAddress = GetterUtil.getString(variables, "informations_magasin_text_adresse");
            this.holder.companyCP = GetterUtil.getString(variables, "informations_magasin_code_postal");
            this.holder.companyCity = GetterUtil.getString(variables, "informations_magasin_ville");
            this.holder.companyCountry = GetterUtil.getString(variables, "informations_magasin_pays");

            this.holder.companyEmail = GetterUtil.getString(variables, "informations_magasin_email");
            this.holder.companyPhone = GetterUtil.getString(variables, "informations_magasin_tel");
        }
        // Website, VAT number and activity code always come from the company, whatever the source.
        this.holder.companyWebsite = GetterUtil.getString(variables, "informations_entreprise_url");
        this.holder.companyTva = GetterUtil.getString(variables, "informations_entreprise_tva_intra");
        this.holder.companyApe = GetterUtil.getString(variables, "informations_entreprise_code_activite");
    }

	/**
	 * Only loads the holder; overrides must call super before reading holder fields.
	 */
	protected void addInfosEntreprise(Context context, JsonWrapper jsonWrapper) {
		initInfosEntreprise();
	}

	/**
	 * Hook for document-specific lines, empty here, called after the company lines.
	 */
	protected void addInfosDocument(Context context, LMDocument document, JsonWrapper jsonWrapper) {
	}


	/**
	 * Plain value holder shared by the block and its subclasses, with public fields set directly.
	 */
	public static class IdentiteEntrepriseHolderWrapper {
    	public String companyName;
        public String companySiret;
        public String companyAddress;
        public String companyCP;
        public String companyCity;
        public String companyCountry;
        public String companyEmail;
        public String companyPhone;
        public String companyWebsite;
        public String companyTva;
        public String companyApe;


    	/**
    	 * False here, while manageParams defaults each flag to true when the parameter is missing.
    	 */
    	public boolean showTelephone = false;	
    	public boolean showEmail = false;
    	public boolean showWebSite = false;
    	
    	/**
    	 * Prints the full identity with default alignment. Name and address are skipped when
    	 * empty, while the city line, SIRET, VAT and activity code lines are always printed, with
    	 * a "not filled in" text when empty.
    	 */
    	public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper) {
    		StringBuilder sb = new StringBuilder();
            if(StringsUtils.isStr(companyCP)) sb.append(companyCP);
            // A missing postal code leaves a leading space, e.g. city "Lyon" and country "France"
            // give " Lyon France".
            if(StringsUtils.isStr(companyCity)) sb.append(" ").append(companyCity);
            if(StringsUtils.isStr(companyCountry)) sb.append(" ").append(companyCountry);
            
            if(StringsUtils.isStr(companyName))
            	jsonWrapper.addLine(new ColLine(companyName));
            
            if(StringsUtils.isStr(companyAddress))
            	for(String address : companyAddress.trim().split("\\r?\\n")){
            		jsonWrapper.addLine(new ColLine(address));
            	}


            // If postal code, city and country are all empty, the placeholder text becomes the
            // whole line.
            if(!StringsUtils.isStr(sb.toString())) {
                sb.append(CommonsCore.getResourceString(R.string.non_renseigne_masc));
            }

            String villeTxt = sb.toString();
            jsonWrapper.addLine(new ColLine(villeTxt));
            
            // Contact lines need both a value and their show flag set.
            if(StringsUtils.isStr(companyPhone) && showTelephone)
            	jsonWrapper.addLine(new ColLine(companyPhone));
            
            if(StringsUtils.isStr(companyEmail) && showEmail)
            	jsonWrapper.addLine(new ColLine(companyEmail));
            
            if(StringsUtils.isStr(companyWebsite) && showWebSite)
            	jsonWrapper.addLine(new ColLine(companyWebsite));

			if(!StringsUtils.isStr(companySiret)) {
				// The placeholder is written into the field itself, so after this call the holder
				// keeps it in place of the empty value.
				companySiret = CommonsCore.getResourceString(context, R.string.non_renseigne_masc);
			}
			String siretTxt = CommonsCore.getResourceString(context, R.string.document_wrapper_siret, companySiret);
			jsonWrapper.addLine(new ColLine(siretTxt));

			if(!StringsUtils.isStr(companyTva)) {
				companyTva = CommonsCore.getResourceString(context, R.string.non_renseigne_masc);
			}
			String tvaTxt = CommonsCore.getResourceString(context, R.string.document_wrapper_tva_intra, companyTva);
			jsonWrapper.addLine(new ColLine(tvaTxt));

			if(!StringsUtils.isStr(companyApe)) {
				companyApe = CommonsCore.getResourceString(context, R.string.non_renseigne_masc);
			}
			String apeTxt = CommonsCore.getResourceString(context, R.string.document_wrapper_ape, companyApe);
			jsonWrapper.addLine(new ColLine(apeTxt));
        	
        	return jsonWrapper;
        }
    }
}
