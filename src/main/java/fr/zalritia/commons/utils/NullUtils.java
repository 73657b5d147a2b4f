package fr.zalritia.commons.utils;

public class NullUtils {


	/**
	 *
	 * @param runnable Code a executer uniquement si aucune des variables en "values" n'est null
	 */
	public static void ifNotNull(Runnable runnable, boolean then, Object... values){
		// Any null element skips the runnable, and no arguments at all means it runs. The then
		// flag is never read.
		for(Object obj : values){
			if(obj ==null){
				return;
			}
		}
		runnable.run();
	}

	@Deprecated
	public static void ifNotNull(Runnable runnable, Object... values){
		ifNotNull(runnable, false, values);
	}
}
