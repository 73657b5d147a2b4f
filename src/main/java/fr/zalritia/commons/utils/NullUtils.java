package fr.zalritia.commons.utils;

public class NullUtils {


	/**
	 *
	 * @param runnable Code a executer uniquement si aucune des variables en "param2" n'est null
	 */
	public static void ifNotNull(Runnable runnable, boolean then, Object... param2){
		// Any null element skips the runnable, and no arguments at all means it runs. The then
		// flag is never read.
		for(Object obj : param2){
			if(obj ==null){
				return;
			}
		}
		runnable.run();
	}

	@Deprecated
	public static void ifNotNull(Runnable runnable, Object... param2){
		ifNotNull(runnable, false, param2);
	}
}
