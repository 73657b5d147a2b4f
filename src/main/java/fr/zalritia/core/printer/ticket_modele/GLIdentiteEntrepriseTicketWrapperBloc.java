/*
 * Prints the company or store identity as separate left-to-right lines: uppercased name, trimmed
 * address, postal code with city, then phone. Each line is skipped when its value is empty.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.StringsUtils;

public class GLIdentiteEntrepriseTicketWrapperBloc extends IdentiteEntrepriseTicketWrapperBloc {


	@Override
	public void manageParams() {
		// Does not call super, so no block parameter is read: position stays at its default and
		// the source is always the store.
		this.source = Source.centre_profit;
	}

	@Override
	protected void addInfosEntreprise(Context context, JsonWrapper jsonWrapper) {
		// Super only fills the holder through initInfosEntreprise, so the holder is ready before
		// the lines below.
		super.addInfosEntreprise(context, jsonWrapper);
		if(StringsUtils.isStr(this.holder.companyName)) {
			jsonWrapper.addLine(new ColLine(this.holder.companyName.toUpperCase(), position));
		}
		if(StringsUtils.isStr(this.holder.companyAddress)){
			jsonWrapper.addLine(new ColLine(this.holder.companyAddress.trim(), position));
		}
		// "75001" and "Paris" give "75001 Paris"; with no postal code the line is " Paris", and
		// with neither value no line is added.
		StringBuilder rue = new StringBuilder();
		if(StringsUtils.isStr(this.holder.companyCP)){
			rue.append(this.holder.companyCP);
		}
		if(StringsUtils.isStr(this.holder.companyCity)){
			rue.append(" ").append(this.holder.companyCity);
		}
		if (!rue.toString().isEmpty()){
			jsonWrapper.addLine(new ColLine(rue.toString(), position));
		}
		if(StringsUtils.isStr(this.holder.companyPhone)){
			jsonWrapper.addLine(new ColLine(this.holder.companyPhone, position));
		}

	}
}
