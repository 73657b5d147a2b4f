package fr.zalritia.core.marketPlace;

import fr.zalritia.core.marketPlace.modules.LMBModule;

import java.util.EnumSet;
import java.util.Set;

/**
 * Modules actifs du compte, relus après chaque mise à jour de la place de marché.
 */
public class ModulesHolder {

	private static Set<LMBModule.RefModules> actifs;

	public static synchronized void reload() {
		Set<LMBModule.RefModules> set = EnumSet.noneOf(LMBModule.RefModules.class);
		for (LMBModule.RefModules ref : LMBModule.RefModules.values()) {
			LMBModule module = LMBModule.getModule(ref);
			if (module != null && module.isActif()) {
				set.add(ref);
			}
		}
		actifs = set;
	}

	public static synchronized boolean isActif(LMBModule.RefModules ref) {
		if (actifs == null) {
			reload();
		}
		return actifs.contains(ref);
	}
}
