/*
 * Syncs marketplace categories, modules and configs into the local database, then runs a callback.
 * Outside the demo profile, execute fires three asynchronous fetches that share one counter set to
 * 3. Each success or failure decrements it, and when it reaches zero ModulesHolder is reloaded and
 * the callback runs. In the demo profile, fixed rows are inserted directly, but only when the
 * ak_pad module is not found. The callback then runs at once, without a holder reload.
 */
package fr.zalritia.core.marketPlace.modules;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internet.connecteurs.clientRC.GetOnClientRC;
import fr.zalritia.core.internet.connecteurs.clientRC.RCGetMessage;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.MarketplaceCateg;
import fr.zalritia.core.marketPlace.MarketplaceConfig;
import fr.zalritia.core.marketPlace.MarketplaceModule;
import fr.zalritia.core.marketPlace.ModulesHolder;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.List;

public class GetAllModules<T extends LMBMetaModel & GetOnClientRC> {

	private Runnable ok;
	/**
	 * One slot per asynchronous task started in execute, so this value must match that number.
	 */
	private int count = 3;
	private RCGetMessage.getListener basicGetListener = new RCGetMessage.getListener<T>() {
		@Override
		public void onFailed() {
			decrement();
		}

		@Override
		public void ok(List<T> tab) {
			try {
				for (T d : tab) {
					Log_Dev.start.d(MarketplaceConfig.class, "ok", "Thread : " + Thread.currentThread().getName());
					// Upsert: a row with no matching key is inserted, and an existing one is
					// updated through save.
					if (QueryExecutor.getCountOf(d.getSQLTable(), d.getKeyName() + "= " + d.getKeyValue()) == 0) {
						QueryExecutor.insert(d);
					} else {
						d.save();
					}
				}
				decrement();
			} catch (IllegalStateException e){
				decrement();
			}
		}
	};
	private MarketplaceConfig.RefreshConfigListener getConfigListener = new MarketplaceConfig.RefreshConfigListener() {

		@Override
		public void onFailed() {
			decrement();
		}

		@Override
		public void onSucceed() {
			decrement();
		}
	};

	public void execute(Runnable ok) {
		// Stored before any request starts, because decrement reads it when the count reaches
		// zero.
		this.ok = ok;
		if (ProfileHolder.isActiveProfileDemo()) {
			insertForDemo();
		} else {
			new RCGetMessage<>(new MarketplaceCateg(), basicGetListener).execute();
			new RCGetMessage<>(new MarketplaceModule(), basicGetListener).execute();
			MarketplaceConfig.refreshConfigs(getConfigListener);
		}


	}

	private void insertForDemo() {
		// Checking for ak_pad first keeps repeated demo runs from inserting the same rows again.
		if (LMBModule.getModule(LMBModule.RefModules.ak_pad) == null) {
			QueryExecutor.rawQuery("insert into marketplace_categs (ref_mkp_categ, lib, actif) values('ak','Modules internes','1')");
			QueryExecutor.rawQuery("insert into marketplace_modules (ref_mkp_module,lib,id_mkp_categ,disponible) values ('ak_cuisine','AirKitchen Cuisine','1','1')");
			QueryExecutor.rawQuery("insert into marketplace_modules (ref_mkp_module,lib,id_mkp_categ,disponible) values ('ak_pad','AirKitchen PAD','1','1')");
			// The modules are looked up again after the inserts so the config rows can reference
			// their keys.
			LMBModule ak_pad = LMBModule.getModule(LMBModule.RefModules.ak_pad);
			LMBModule ak_cuisine = LMBModule.getModule(LMBModule.RefModules.ak_cuisine);
			QueryExecutor.rawQuery("insert into marketplace_configs (id_mkp_module,config,actif) values ('" + ak_pad.getMarketplaceModule().getKeyValue() + "','{\"nb_licence_max\":\"1\"}','1');");
			QueryExecutor.rawQuery("insert into marketplace_configs (id_mkp_module,config,actif) values ('" + ak_cuisine.getMarketplaceModule().getKeyValue() + "','{\"nb_licence_max\":\"1\"}','1');");

		}
		if (ok != null) {
			ok.run();
		}
	}

	private void decrement() {
		// count is never reset, so the callback fires only for the first round of three results.
		count--;
		if (count == 0 && ok != null) {
			ModulesHolder.reload();
			ok.run();
		}
	}
}
