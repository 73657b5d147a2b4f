package fr.zalritia.core.monnayeur;

import com.glory.fcc.helper.DenominationDetail;
import com.glory.fcc.helper.DenominationType;
import com.glory.fcc.helper.StatusCode;

import java.util.List;

/**
 * Événements du monnayeur pendant une opération : état, montants reçus et rendus, détail du dépôt.
 */
public interface GloryProcessListener {
	void onStatusChanged(StatusCode status, DenominationType type, String info);

	void displayGIF(String gifURL);

	void onDispensedAmountChanged(double dispensedAmount);

	void onDepositedAmountChanged(double depositedAmount);

	void onChangeFinished(double paid, double change);

	void onIncompleteChangeError(double expected, double given);

	void onDepositDetailChanged(List<DenominationDetail> listDetails);
}
