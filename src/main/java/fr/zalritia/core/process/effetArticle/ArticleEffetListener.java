/*
 * Abstract hook that the injector supplies. It hands core code the application's effect instances
 * and a UI callback for retrying the Smartbox popup, which reports its answer through the given
 * GetResponse.
 */
package fr.zalritia.core.process.effetArticle;

import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.process.effetArticle.effects.ClientIdentifie;
import fr.zalritia.core.process.effetArticle.effects.CoffretSmartbox;
import fr.zalritia.core.process.effetArticle.effects.EffectDatas;
import fr.zalritia.core.process.effetArticle.effects.PermissionVendeur;
import fr.zalritia.core.process.effetArticle.effects.RemboursementAvoir;
import fr.zalritia.core.process.effetArticle.effects.RemboursementPorteMonnaie;

public abstract class ArticleEffetListener {
	public abstract ClientIdentifie getClientIdentifie();
	public abstract RemboursementAvoir getRemboursementAvoir();
	public abstract RemboursementPorteMonnaie getRemboursementPorteMonnaie();
	public abstract PermissionVendeur getPermissionVendeur();

	public abstract void needRetrySmartBoxPopup(CoffretSmartbox coffretSmartbox, LMBDocLineVente.VentesContenuSN line, EffectDatas.EffectLineData effectLineData, GetResponse<Boolean> listener);

	/**
	 * Asks CoreInjector on every call, so this class keeps no instance of its own.
	 */
	public static ArticleEffetListener get(){
		return CoreInjector.get().getArticleEffetListener();
	}
}
