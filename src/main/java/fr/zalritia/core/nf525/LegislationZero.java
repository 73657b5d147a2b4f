/*
 * Legislation with no norme: every hook is empty, so nothing is initialised, traced or archived.
 * handlePrint returns false, and getNormeName returns the resource text for no norme.
 */
package fr.zalritia.core.nf525;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;

import java.util.Date;

public class LegislationZero extends Legislation {
	public LegislationZero() {
		super();
	}

	@Override
	public void enregistrerGrandTotalTicket(LMBVente vente) {
	}

	@Override
	public void autoArchivageNF(Date date) {

	}

	@Override
	public boolean handlePrint() {
		return false;
	}

	@Override
	public void onLaunchApplication() {

	}

	@Override
	public String getNormeName() {
		// Read from resources rather than a constant, so the returned name follows the app's
		// strings.
		return CommonsCore.getResourceString(R.string.nf_aucune_norme);
	}

	@Override
	public void initNorme(NormeNFBehavior normeNFBehavior) {
	}

	@Override
	public void initNorme(DocContentNormeNFBehavior docContentNFBehavior) {
	}

	@Override
	public void initNorme(TiroirCaisseMove caisseMove, LMDocument currDoc) {

	}

	@Override
	public void validateNFDatas(NormeNFBehavior normeNFBehavior) {

	}
}
