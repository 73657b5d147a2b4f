/*
 * Prints the company identity block of an invoice, left-aligned and always taken from the store
 * (centre_profit) details. It builds on the parent ticket identity block: the parent prints name,
 * address, postal code with city, and phone, then this class appends cash register code, capital,
 * RCS, VAT number and registration city. The holder and the three extra fields are filled by
 * initInfosEntreprise, which the base addInfosEntreprise calls before any line is added.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.StringsUtils;

public class GLIdentiteEntrepriseFactureWrapperBloc extends GLIdentiteEntrepriseTicketWrapperBloc {

	private String capital;
	private String rcs;
	private String villeImmat;

	@Override
	public void manageParams() {
		super.manageParams();
		// Forced after super so that neither the parent nor any block parameter can change the
		// alignment or the source.
		this.position = JsonWrapperReader.TextAlign.LEFT;
		this.source = Source.centre_profit;
	}

	@Override
	protected void initInfosEntreprise() {
		super.initInfosEntreprise();
		String nomMagasinGL = RoverCashVariableInstance.MAGASIN_REF_INTERNE.get();
		if(StringsUtils.isStr(nomMagasinGL)){
			// The store's internal reference prefixes the name, e.g. "M12" and "Shop" give "M12
			// Shop", which the parent then prints as "M12 SHOP".
			this.holder.companyName = nomMagasinGL+" "+this.holder.companyName;
		}
		// Stored in fields because addInfosEntreprise reads them after the super chain has run
		// this method.
		this.capital = RoverCashVariableInstance.GL_CAPITAL.get();
		this.rcs = RoverCashVariableInstance.GL_RCS.get();
		this.villeImmat = RoverCashVariableInstance.GL_VILLE_IMMAT.get();
	}

	@Override
	protected void addInfosEntreprise(Context context, JsonWrapper jsonWrapper) {
		super.addInfosEntreprise(context, jsonWrapper);
		// Each extra line is added only when its value is non-empty, in this fixed order, after
		// the parent's lines.
		String codeCaisse = RoverCashVariableInstance.CAISSE_REF_INTERNE.get();
		if(StringsUtils.isStr(codeCaisse)) {
			jsonWrapper.addLine(new ColLine(context.getString(R.string.code_caisse)+" : "+codeCaisse, position));
		}
		if(StringsUtils.isStr(this.capital)){
			jsonWrapper.addLine(new ColLine(context.getString(R.string.capital)+"     : "+this.capital, position));
		}
		if(StringsUtils.isStr(this.rcs)){
			jsonWrapper.addLine(new ColLine(context.getString(R.string.rcs)+"         : "+this.rcs, position));
		}
		if(StringsUtils.isStr(this.holder.companyTva)){
			jsonWrapper.addLine(new ColLine(context.getString(R.string.tva_intra)+"   : "+this.holder.companyTva, position));
		}
		if(StringsUtils.isStr(this.villeImmat)){
			jsonWrapper.addLine(new ColLine(context.getString(R.string.ville_immat)+" : "+this.villeImmat, position));
		}
	}

	@Override
	public TicketWrapperBloc.BlocType getType() {
		return TicketWrapperBloc.BlocType.IdentiteEntrepriseFactureGL;
	}
}
