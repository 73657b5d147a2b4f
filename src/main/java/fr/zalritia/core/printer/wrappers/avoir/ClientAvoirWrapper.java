/*
 * Base class for printing a customer credit note. createAvoirWrapper returns the GL subclass when
 * the GL template is active, and the RC subclass otherwise. initJsonWrapper fixes the layout
 * order: a fresh JsonWrapper keyed on the credit's id and barcode, the logo bloc, a blank line,
 * the subclass header, the shared amount block, the subclass extra info and footer, then a cut and
 * the end. Context and mappingManager are assigned in initJsonWrapper, so the abstract hooks
 * depend on it running first.
 */
package fr.zalritia.core.printer.wrappers.avoir;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.LogoTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.WrapperType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientAvoirWrapper extends LMBWrapper {


	/**
	 * Passed as the version argument of every JsonWrapper this class creates.
	 */
	protected static final int idVersion = 1;
	/**
	 * Null until initJsonWrapper runs; the subclass hooks read it.
	 */
	protected Context context;
	protected MappingManager mappingManager;
	protected LMBClientAvoir avoir;
	/**
	 * May be null, for example when the reprint path finds no source type or id on the credit.
	 */
	protected LMDocument documentOrigine;

	protected ClientAvoirWrapper(LMBClientAvoir avoir, LMDocument documentOrigine) {
		this.avoir = avoir;
		this.documentOrigine = documentOrigine;
	}

	public static ClientAvoirWrapper createAvoirWrapper(LMBClientAvoir avoir, LMDocument documentOrigine) {
		if(ApplicationTemplate.isGL()){
			return new GLClientAvoirWrapper(avoir, documentOrigine);
		} else {
			return new RCClientAvoirWrapper(avoir, documentOrigine);
		}
	}

	@Override
	public String getRefDoc() {
		return avoir.getCodeAvoir();
	}
	
	protected abstract void addAvoirHeader();
	protected abstract void addInfosSupp();
	protected abstract void addFooter();

	@Override
	protected void addCompanyHeader(Context context) {
		if (RoverCashProfiles.getCompanyLogo() == null) {
			super.addCompanyHeader(context);
		} else {
			this.jsonWrapper.addLogo(LogoTicketWrapperBloc.ImgSrc.centre_profit, "");
		}
	}

	@Override
	public void initJsonWrapper(Context context) {
		this.context = context;
		// Replaces any previous wrapper, so each call builds the output from scratch.
		jsonWrapper = new JsonWrapper(idVersion, avoir.getKeyValue(), avoir.getCodeBarre());
		mappingManager = MappingManager.getInstance();

		LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
		LogoTicketWrapperBloc logoTicketWrapperBloc = new LogoTicketWrapperBloc();
		// The logo bloc receives the document currently held in DocHolder, not documentOrigine.
		logoTicketWrapperBloc.manageJSONWrapper(context, jsonWrapper, currentDoc, null);

		jsonWrapper.jumpLine();

		// Subclass hooks and the shared amount block run in this fixed order, which is the order
		// they appear on paper.
		addAvoirHeader();
		addAmount();
		addInfosSupp();
		addFooter();

		jsonWrapper.addCut();
		jsonWrapper.end();
	}

	/**
	 * Prints the uppercased amount label on the left and the formatted credit amount on the right,
	 * each taking half the width, in bold. A blank line and a dashed line follow.
	 */
	private void addAmount() {

		List<ColLine> fields = new ArrayList<>();
		fields.add(new ColLine(CommonsCore.getResourceString(context, R.string.amount).toUpperCase(), JsonWrapperReader.TextAlign.LEFT, 50f));
		fields.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(avoir.getMontant(), true), JsonWrapperReader.TextAlign.RIGHT, 50f));
		jsonWrapper.addLines(fields, JsonWrapper.TextStyle.BOLD);

		jsonWrapper.jumpLine();
		jsonWrapper.addDashLines();
	}

	@Override
	public WrapperType getTypeObjet() {
		return WrapperType.CLIENT_AVOIR;
	}

	@Override
	public long getIdObjet() {
		return avoir.getKeyValue();
	}

	@Override
	public String getUuidObjet() {
		return avoir.getLmUuid();
	}

	/**
	 * Reads a JSON object with "value" and "unit", where unit is the name of a string resource
	 * looked up at runtime. For value 6, the text becomes "6 " followed by that resource's text.
	 * If either key is missing, the JSONException is caught and the default validity text is kept.
	 */
	protected String getMessageAvoirDureeValidite(Context context) {
		JSONObject dureeValiditeAvoir = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AVOIR_CLIENT_DUREE_VALIDITE);

		String dureeValideString = CommonsCore.getResourceString(context, R.string.default_avoir_validite);
		try {
			String uniteDureeValidite = CommonsCore.getResourceString(context, context.getResources().getIdentifier(dureeValiditeAvoir.getString("unit"), "string", context.getPackageName()));
			dureeValideString = dureeValiditeAvoir.getString("value") + " " + uniteDureeValidite;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return CommonsCore.getResourceString(context, R.string.message_avoir_validite, dureeValideString);
	}

}
